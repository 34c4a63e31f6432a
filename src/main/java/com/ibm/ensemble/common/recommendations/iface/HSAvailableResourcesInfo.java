package com.ibm.ensemble.common.recommendations.iface;

/**
 * The free resources of a host.
 */
public interface HSAvailableResourcesInfo {

	long getAvailableCPU();

	long getAvailableMemory();

	long getAvailableVCPU();
}
