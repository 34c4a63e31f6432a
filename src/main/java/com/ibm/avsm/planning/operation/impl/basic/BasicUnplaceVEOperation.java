package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Defines an operation for un-placing a virtual entity.
 */
public class BasicUnplaceVEOperation extends BasicEnvVEOperation implements UnplaceVEOperation
{
    /**
     * The AVSM operation name for this operation.
     */
    public static final String OP_NAME = "unplaceVE";
    /**
     * Creates an operation whose name is "unplaceVE".
     * 
     * @param env
     *          Environment
     * @param veID
     *          the ID of the virtual entity associated with the operation
     * @param params
     *          zero or more additional optional parameters
     */
	public BasicUnplaceVEOperation(Environment env, VirtualEntityID veID, Parameter... params)
	{
		// Only the VE and optional params are required. BasicRemoveVEOperation builds on this
		// class.
		super(OP_NAME, UnplaceVEOperation.class, env, veID, params);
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
    protected BasicUnplaceVEOperation(String opName, Class<? extends UnplaceVEOperation> opClass, Environment env, 
                                      VirtualEntityID veID, Parameter... params)
    {
        // BasicRemoveVEOperation calls this constructor so that a remove keeps its own name while
        // sharing unplace behaviour.
        super(opName, opClass, env, veID, params);
    }
}
