package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * The basic implementation of a relocate operation object
 */
public class BasicRelocateVEOperation extends BasicEnvVEPEAllocOperation implements RelocateVEOperation
{
    /**
     * The AVSM operation name for this operation.
     */
    public static final String OP_NAME = "relocateVE";
    
    /**
     * Creates an operation whose name is "relocateVE".
     * 
     * @param env
     *          Environment
     * @param veID
     *          the ID of the virtual entity associated with the operation
     * @param targetPEID
     *          the target PE for the operation
     * @param allocation
     *          the resource allocation for the VE
     * @param params
     *          zero or more additional optional parameters
     */
    public BasicRelocateVEOperation(Environment env, VirtualEntityID veID, PhysicalEntityID targetPEID, 
                                    ResourceValues allocation, Parameter... params)
    {
        // The target PE and allocation are passed up unchanged. This class adds only its operation
        // name and interface.
        super(OP_NAME, RelocateVEOperation.class, env, veID, targetPEID, allocation, params); 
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
     * @param targetPEID
     *          the target PE for the operation
     * @param allocation
     *          the resource allocation for the VE
     * @param params
     *          zero or more additional optional parameters 
     */
    protected BasicRelocateVEOperation(String opName, Class<? extends RelocateVEOperation> opClass, Environment env, 
                                       VirtualEntityID veID, PhysicalEntityID targetPEID, 
                                       ResourceValues allocation, Parameter... params)
    {
        // Because opClass is bound to RelocateVEOperation, subclasses such as
        // BasicRemoteRestartVEOperation can reuse the relocate arguments while reporting their own
        // interface. They are then also RelocateVEOperation instances for instanceof checks.
        super(opName, opClass, env, veID, targetPEID, allocation, params);
    }
}
