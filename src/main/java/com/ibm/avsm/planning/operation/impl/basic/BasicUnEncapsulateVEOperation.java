package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Defines an operation for un-encapsulating a virtual entity.
 */
public class BasicUnEncapsulateVEOperation extends BasicEnvVEOperation implements UnEncapsulateVEOperation
{
    /**
     * The AVSM operation name for this operation.
     */
    public static final String OP_NAME = "unEncapsulateVE";
    /**
     * Creates an operation whose name is "unEncapsulateVE".
     * 
     * @param env
     *          Environment
     * @param veID
     *          the ID of the virtual entity associated with the operation
     * @param params
     *          zero or more additional optional parameters
     */
	public BasicUnEncapsulateVEOperation(Environment env, VirtualEntityID veID, Parameter... params)
	{
		// Un-encapsulation has no required parameter beyond the VE. Everything else arrives
		// through params.
		super(OP_NAME, UnEncapsulateVEOperation.class, env, veID, params);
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
     * @param params
     *          zero or more additional optional parameters 
     */
    protected BasicUnEncapsulateVEOperation(String opName, Class<? extends UnEncapsulateVEOperation> opClass, Environment env, 
                                            VirtualEntityID veID, Parameter... params)
    {
        // The opClass bound keeps subclasses within UnEncapsulateVEOperation.
        super(opName, opClass, env, veID, params);
    }
}
