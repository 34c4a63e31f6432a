package com.ibm.vrps.iface;

import java.util.SortedSet;

/**
 * A virtual entity standing for several others.
 */
public interface AggregatedVirtualEntity extends VirtualEntity {

	SortedSet<VirtualEntityID> getRepresentedVEIDs();
}
