package com.ibm.avsm.planning.iface;

import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A virtual entity is placed where some constraint forbids it.
 */
public interface PlacedVeViolation {

  Set<VirtualEntityID> getVirtualEntityIDs();
}
