package com.ibm.avsm.planning.operation.common.iface;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Changes the resources allocated to a virtual entity on its current host.
 */
public interface ReallocateVEOperation extends Operation {

  VirtualEntityID getVEID();

  ResourceValues getAllocation();
}
