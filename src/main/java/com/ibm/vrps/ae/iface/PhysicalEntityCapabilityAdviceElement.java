package com.ibm.vrps.ae.iface;

/**
 * Each associated physical entity may hold at most a given number of virtual entities.
 */
public interface PhysicalEntityCapabilityAdviceElement extends AdviceElement {

	int getMaxVirtualEntities();
}
