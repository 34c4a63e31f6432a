/*
 * A placement element that also links to its reserved virtual entity.
 */
package com.ibm.vrps.iface;

public interface ReservedPlacementElement extends PlacementElement {

	ReservedVirtualEntity getAssociatedReservedVE();
}
