/*
 * Gives a relocation its environment, the moved entity and the target host;
 * RemoteRestartVEOperation extends it to move the entity by restarting it on the target.
 */
package com.ibm.avsm.planning.operation.common.iface;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Moves a placed virtual entity to another host.
 */
public interface RelocateVEOperation extends Operation {

  Environment getEnvironment();

  VirtualEntityID getVEID();

  PhysicalEntityID getTargetPEID();
}
