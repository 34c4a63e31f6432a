/*
 * A location group that also holds a set of exclusion groups, exposed through getExclusions and
 * addExclusion. GroupBasedPossibleSolution walks these exclusions and sizes each one as a separate
 * host requirement.
 */
package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.GeneralContext;
import com.ibm.ensemble.common.recommendations.iface.LocationGroup;
import com.ibm.ensemble.common.recommendations.iface.LocationGroupExclusion;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

public class LocationGroupImpl extends BasicLocationGroupImpl implements LocationGroup
{

	private Set<LocationGroupExclusion>		_exclusions = null;;

	public LocationGroupImpl(Set<VirtualEntityID> vsSet)
	{
		super(vsSet);
		// Each of the first two constructors starts a new empty set, so addExclusion works
		// immediately.
		_exclusions = new HashSet<LocationGroupExclusion>();
	}
	
	/**
	 * Constructor
	 */
	public LocationGroupImpl(Set<VirtualEntityID> vsSet,
									Set<PhysicalEntityID> possibleTargets,
									Set<PhysicalEntityID> likeTargets,
									Set<GeneralContext> contexts)
	{
		super(vsSet, possibleTargets, likeTargets, contexts);
		_exclusions = new HashSet<LocationGroupExclusion>();
	}

	/**
	 * Constructor
	 */
	public LocationGroupImpl(Set<VirtualEntityID> vsSet,
			Set<PhysicalEntityID> possibleTargets,
			Set<PhysicalEntityID> likeTargets,
			Set<GeneralContext> contexts, Set<LocationGroupExclusion> exclusionSet)
	{
		super(vsSet, possibleTargets, likeTargets, contexts);
		// The caller's set is kept by reference, so addExclusion writes into it, and a null set
		// makes addExclusion throw.
		_exclusions = exclusionSet;
	}

	/**
	 *
	 * @return the exclusisons set for the specified VS
	 */
	@Override
	public Set<LocationGroupExclusion> getExclusions()
	{
		return _exclusions;
	}

	public void addExclusion(LocationGroupExclusion exclusion)
	{
		// For the HashSet created here, adding an exclusion that is already present by equals has
		// no effect.
		_exclusions.add(exclusion);
	}

}
