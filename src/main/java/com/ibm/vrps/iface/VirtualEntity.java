package com.ibm.vrps.iface;

public interface VirtualEntity extends EnvironmentElement {

	int getPriority();

	/**
	 * @return the id of the group holding this entity, or null when it belongs to none
	 */
	VirtualEntityID getContainingGroupID();
}
