package com.ibm.vrps.iface;

/**
 * The virtual entities, the physical entities and the placement of the one on the other.
 */
public interface Environment {

	/**
	 * The name also serves as the ensemble id.
	 */
	String getEnvironmentName();

	VirtualConfiguration getVirtualConfiguration();

	PhysicalConfiguration getPhysicalConfiguration();

	Placement getPlacement();

	/**
	 * @return a copy that operations can be projected onto, or null when this environment cannot
	 *         make one
	 */
	ProjectableEnvironment getProjectableEnvironmentCopy();
}
