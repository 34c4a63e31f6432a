package com.ibm.avsm.planning.operation.common.iface;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Places an unplaced virtual entity on a host.
 */
public interface PlaceVEOperation extends Operation {

  VirtualEntityID getVEID();

  PhysicalEntityID getTargetPEID();
}
