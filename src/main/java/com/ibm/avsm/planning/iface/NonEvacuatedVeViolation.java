package com.ibm.avsm.planning.iface;

import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A virtual entity that had to leave its host stays on it.
 */
public interface NonEvacuatedVeViolation {

  Set<VirtualEntityID> getVirtualEntityIDs();
}
