package com.ibm.vrps.iface;

/**
 * A host that also states its number of virtual CPUs and the strength of each.
 */
public interface ExtendedHostMachine extends PhysicalEntity {

	Long getTotalVCPUCapacity();

	Long getVCPUStrength();
}
