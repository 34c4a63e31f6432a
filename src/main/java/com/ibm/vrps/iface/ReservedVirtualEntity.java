package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.Operation;

/**
 * A virtual entity standing for the resources an operation holds for another one.
 */
public interface ReservedVirtualEntity extends VirtualEntity {

	Operation getAssociatedOp();

	VirtualEntity getOriginalVE();

	VirtualEntityGroup getOriginalGroup();
}
