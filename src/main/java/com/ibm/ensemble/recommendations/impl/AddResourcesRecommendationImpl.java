/*
 * Holds the outcome of a resource-shortfall analysis: the violated virtual servers with their
 * info, the hosts with spare capacity, the location groups, the possible solutions and the minimum
 * host counts for normal and HA demand. The constructor stores every collection the caller passes
 * by reference, and the getters return those same objects, so later changes on either side show
 * through. The per-entity lookups wrap the stored map entry in a new info object on each call.
 */
package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.AddResourcesRecommendation;
import com.ibm.ensemble.common.recommendations.iface.HSAvailableResourcesInfo;
import com.ibm.ensemble.common.recommendations.iface.LocationGroup;
import com.ibm.ensemble.common.recommendations.iface.PossibleSolution;
import com.ibm.ensemble.common.recommendations.iface.VSRequiremnentInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Map;
import java.util.Set;

public class AddResourcesRecommendationImpl implements AddResourcesRecommendation
{
	Set<LocationGroup>				_locationGroups;

	/**
	 * Keyed by violated VS ID; the key set is what getViolatedVS returns and each value feeds
	 * getVSResources.
	 */
	Map<VirtualEntityID, VSInfo>		_vsViolations;
	Set<PossibleSolution>			_possibleSolutions;

	/**
	 * Keyed by host ID; the key set backs getHostsWithAvailableResources and each value feeds
	 * getHSResources, while toString prints the values.
	 */
	Map<PhysicalEntityID, ExtendedHostMachine>	_availableHosts;
	int								_hostDemand;
	int								_haHostDemand;

	/**
	 * Constructor
	 * 
	 * @param vsViolations
	 * @param availableHosts
	 * @param locationGroups
	 * @param hostsDemand
	 * @param haHostDemand
	 * @param possibleSolutions
	 */
	public AddResourcesRecommendationImpl(Map<VirtualEntityID, VSInfo> vsViolations,
			Map<PhysicalEntityID, ExtendedHostMachine> availableHosts, Set<LocationGroup> locationGroups, int hostsDemand, int haHostDemand,
			Set<PossibleSolution> possibleSolutions)
	{
		_locationGroups = locationGroups;
		_possibleSolutions = possibleSolutions;

		_availableHosts = availableHosts;
		_vsViolations = vsViolations;

		_hostDemand = hostsDemand;
		_haHostDemand = haHostDemand;

	}

	/**
	 * @return Set of location groups
	 */
	public Set<LocationGroup> getLocationGroups()
	{
		return _locationGroups;
	}

	/**
	 * @return number of resources demand (minimum)
	 */
	public int getMinimumRequiredHosts()
	{
		return _hostDemand;
	}

	/**
	 * @return number of HA resources demand(minimum)
	 */
	public int getMinimumRequiredHostsHA()
	{
		return _haHostDemand;
	}

	/**
	 * @return Recommended solutions for resource demands
	 */
	public Set<PossibleSolution> getPossibleSolutions()
	{
		return _possibleSolutions;
	}

	/**
	 * 
	 * @return Available resource of the specified host
	 */
	public HSAvailableResourcesInfo getHSResources(PhysicalEntityID entityID)
	{
		// An ID missing from the map is wrapped as a null host, and any resource read on the
		// returned object then throws NullPointerException.
		return new HSAvailableResourcesInfoImpl(_availableHosts.get(entityID));
	}

	/**
	 * 
	 * @return Host machines IDs with available resources
	 */
	public Set<PhysicalEntityID> getHostsWithAvailableResources()
	{
		// This is the map's live key-set view, so removing an ID through it also removes that host
		// from the map.
		return _availableHosts.keySet();
	}

	/**
	 * 
	 * @return resource demand for specified VS
	 */
	public VSRequiremnentInfo getVSResources(VirtualEntityID entityID)
	{
		// A new wrapper is created on each call from whatever the map holds, which is null for an
		// ID not in the map.
		return new VSRequiremnentInfoImpl(_vsViolations.get(entityID));
	}

	/**
	 * 
	 * @return VsIds that need resources
	 */
	public Set<VirtualEntityID> getViolatedVS()
	{
		return _vsViolations.keySet();
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		// Violated servers are listed only by ID, whereas available hosts are printed in full from
		// the map values.
		buf.append("violated vs : ").append(_vsViolations.keySet()).append("\n");
		buf.append("available hosts : ").append(_availableHosts.values()).append("\n");
		buf.append("location groups: ").append(_locationGroups).append("\n");
		buf.append("possible solution: ").append(_possibleSolutions).append("\n");
		buf.append("Minimum required hosts: ").append(_hostDemand).append("\n");
		buf.append("Minimum required hosts for HA: ").append(_haHostDemand).append("\n");
		
		return buf.toString();
	}

}
