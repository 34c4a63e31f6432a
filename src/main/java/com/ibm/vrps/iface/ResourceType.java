package com.ibm.vrps.iface;

/**
 * The kinds of resource a host offers and a virtual entity demands. All amounts are whole numbers.
 */
public enum ResourceType {
	CPU, MEMORY, VCPU, VIRTUAL_MEMORY, CORE_PERCENT, DISK_SIZE, NETWORK_BANDWIDTH, STORAGE_BANDWIDTH,
	SSP_HOSTING, RR_HOSTING, VIRTUAL_ADPATERS_HOSTING;

	/**
	 * @return the class of the amounts of this resource type
	 */
	public Class<Long> getAssociatedType() {
		return Long.class;
	}
}
