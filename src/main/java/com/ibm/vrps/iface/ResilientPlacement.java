package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;

/**
 * A placement that also knows where its protected virtual entities go when a host fails.
 */
public interface ResilientPlacement extends Placement {

	/**
	 * @return the evacuation plan last built or set, or null
	 */
	PEEvacuationPlan getCachedEvacuationPlan();

	PEEvacuationPlan buildEvacuationPlan(IJobContext jobContext, PhysicalConfiguration pc,
			VirtualConfiguration vc, AdviceRepository theAdviceRepository)
			throws InvalidEnsembleIdException, PlacementServiceException;

	/**
	 * Removes the placement elements of the shadow virtual entities.
	 */
	void removeShadowsPels();
}
