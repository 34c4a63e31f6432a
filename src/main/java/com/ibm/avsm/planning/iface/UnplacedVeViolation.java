package com.ibm.avsm.planning.iface;

import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A virtual entity that must be placed is not.
 */
public interface UnplacedVeViolation {

  Set<VirtualEntityID> getVirtualEntityIDs();
}
