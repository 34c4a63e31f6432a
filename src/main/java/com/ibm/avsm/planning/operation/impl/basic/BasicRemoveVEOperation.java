package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.RemoveVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Defines an operation for removing a VE.
 */
public class BasicRemoveVEOperation extends BasicUnplaceVEOperation implements RemoveVEOperation
{
    /**
     * The AVSM operation name for this operation.
     */
    public static final String OP_NAME = "removeVE";
    /**
     * Creates an operation whose name is "removeVE".
     * 
     * @param env
     *          Environment
     * @param veID
     *          the ID of the virtual entity associated with the operation
     * @param params
     *          zero or more additional optional parameters
     */
	public BasicRemoveVEOperation(Environment env, VirtualEntityID veID, Parameter... params)
	{
		// A remove is built through BasicUnplaceVEOperation, so it is also an UnplaceVEOperation.
		// It still passes its own name and interface rather than the unplace ones.
		super(OP_NAME, RemoveVEOperation.class, env, veID, params);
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
    protected BasicRemoveVEOperation(String opName, Class<? extends RemoveVEOperation> opClass, Environment env, VirtualEntityID veID, 
                                     Parameter... params)
    {
        // Subclasses supply a RemoveVEOperation subtype, so instances stay both remove and unplace
        // operations.
        super(opName, opClass, env, veID, params);
    }
}
