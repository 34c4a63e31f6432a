package com.ibm.avsm.planning.iface;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * The virtual entities placed on a host exceed its capacity.
 */
public interface HostCapacityViolation {

  Set<PhysicalEntityID> getPhysicalEntityIDs();

  Set<VirtualEntityID> getVirtualEntityIDs();
}
