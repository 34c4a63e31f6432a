package com.ibm.vrps.iface;

/**
 * A virtual entity placed on a physical entity with the resources allocated to it there.
 */
public interface PlacementElement {

	VirtualEntityID getVEID();

	PhysicalEntityID getPEID();

	ResourceValues getAllocation();
}
