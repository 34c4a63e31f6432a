/*
 * A BasicLocationGroupImpl that is typed as a LocationGroupExclusion, so it can be held in a
 * LocationGroupImpl's exclusion set; it adds no state of its own.
 */
package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.GeneralContext;
import com.ibm.ensemble.common.recommendations.iface.LocationGroupExclusion;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class LocationGroupExclusionImpl extends BasicLocationGroupImpl implements LocationGroupExclusion
{

	public LocationGroupExclusionImpl(Set<VirtualEntityID> vsSet)
	{
		// The one-argument base constructor starts with empty possible-target, like-target and
		// context sets.
		super(vsSet);
	}

	/**
	 * Constructor
	 */
	public LocationGroupExclusionImpl(Set<VirtualEntityID> vsSet,
			Set<PhysicalEntityID> possibleTargets,
			Set<PhysicalEntityID> likeTargets,
			Set<GeneralContext> contexts, Set<LocationGroupExclusion> exclusionSet)
	{
		super(vsSet, possibleTargets, likeTargets, contexts);
	}

}
