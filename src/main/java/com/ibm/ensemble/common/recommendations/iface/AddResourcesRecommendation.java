package com.ibm.ensemble.common.recommendations.iface;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * The resources to add to an ensemble so that the servers that could not be placed fit: the
 * servers short of resources, the hosts with free resources, the groups of servers that must be
 * located together, and the host additions or extensions that would do.
 */
public interface AddResourcesRecommendation {

	Set<LocationGroup> getLocationGroups();

	/**
	 * @return the least number of hosts to add
	 */
	int getMinimumRequiredHosts();

	/**
	 * @return the least number of hosts to add for the servers to stay available when a host fails
	 */
	int getMinimumRequiredHostsHA();

	Set<PossibleSolution> getPossibleSolutions();

	/**
	 * @return the free resources of a host
	 */
	HSAvailableResourcesInfo getHSResources(PhysicalEntityID entityID);

	Set<PhysicalEntityID> getHostsWithAvailableResources();

	/**
	 * @return what a server short of resources requires
	 */
	VSRequiremnentInfo getVSResources(VirtualEntityID entityID);

	/**
	 * @return the servers short of resources
	 */
	Set<VirtualEntityID> getViolatedVS();
}
