package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Reallocation of a VE in an environment. The new allocation has no field of its own. It is kept
 * as a named parameter under ALLOC_PARAM, and getAllocation reads it back by that name.
 */
public class BasicReallocateVEOperation extends BasicEnvVEOperation implements ReallocateVEOperation
{
    /**
     * The AVSM operation name for this operation.
     */
    public static final String OP_NAME = "reallocateVE";
    
    /**
     * Creates an operation whose name is "reallocateVE".
     * 
     * @param env
     *          Environment
     * @param veID
     *          the ID of the virtual entity associated with the operation
     * @param allocation
     *          the new resource allocation, added as the first parameter
     * @param params
     *          zero or more additional optional parameters 
     */
	public BasicReallocateVEOperation(Environment env, VirtualEntityID veID, ResourceValues allocation, 
	                                 Parameter... params)
	{
		// Callers should not also pass a parameter named ALLOC_PARAM in params. Which of the two
		// getAllocation returns is then up to getExpectedParam.
		super(OP_NAME, ReallocateVEOperation.class, env, veID, 
		      PlanUtil.prependParams(params, new Parameter[] {
              new BasicParameter(ParamNames.ALLOC_PARAM, allocation) })
		);
	}
    
    /**
     * This constructor should be used only by subclasses. It allows subclasses to supply
     * their own operation name.
     * 
     * @param opName
     *          the short name of the operation
     * @param opClass
     *          the operation interface class of the subclass
     * @param env
     *          Environment
     * @param veID
     *          the ID of the virtual entity associated with the operation
     * @param allocation
     *          the new resource allocation, added as the first parameter
     * @param params
     *          zero or more additional optional parameters 
     */
    protected BasicReallocateVEOperation(String opName, Class<? extends ReallocateVEOperation> opClass, 
                                         Environment env, VirtualEntityID veID, ResourceValues allocation, 
                                         Parameter... params)
    {
        // Build the allocation parameter exactly as the public constructor does, so subclasses
        // store it under the name getAllocation reads.
        super(opName, opClass, env, veID, 
              PlanUtil.prependParams(params, new Parameter[] {
              new BasicParameter(ParamNames.ALLOC_PARAM, allocation) })
        );
    }
	
    /* (non-Javadoc)
     * @see com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation#getAllocation()
     */
    @Override
    public ResourceValues getAllocation()
    {
        // The cast is unchecked. A non-ResourceValues value under ALLOC_PARAM throws
        // ClassCastException here.
        return (ResourceValues) getExpectedParam(ParamNames.ALLOC_PARAM);
    }
}
