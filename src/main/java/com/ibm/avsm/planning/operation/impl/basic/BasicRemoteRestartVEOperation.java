package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.RemoteRestartVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * A relocate operation under its own name and interface. It takes the same target PE and
 * allocation arguments as BasicRelocateVEOperation.
 */
public class BasicRemoteRestartVEOperation extends BasicRelocateVEOperation implements RemoteRestartVEOperation
{
    /**
     * The AVSM operation name for this operation.
     */
    public static final String OP_NAME = "remoteRestartVE";
    
    /**
     * Creates an operation whose name is "remoteRestartVE".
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
    public BasicRemoteRestartVEOperation(Environment env, VirtualEntityID veID, PhysicalEntityID targetPEID, 
                                         ResourceValues allocation, Parameter... params)
    {
        // There is no protected constructor here, so any subclass reports the name
        // "remoteRestartVE".
        super(OP_NAME, RemoteRestartVEOperation.class, env, veID, targetPEID, allocation, params); 
    }
    
}
