package com.ibm.ensemble.common.placementoptimizer.pubint;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;

import java.util.Set;

/**
 * The hosts of an ensemble together lack the capacity a demand needs.
 */
public class MissingCapacityException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param ensembleId the ensemble
	 * @param hostIds the hosts whose capacity was summed
	 * @param demand the demand to meet
	 * @param capacity the summed capacity of the hosts
	 * @param message what the demand was for
	 */
	public MissingCapacityException(String ensembleId, Set<PhysicalEntityID> hostIds, ResourceValues demand,
			ResourceValues capacity, String message) {
		super(message + ": ensemble " + ensembleId + " hosts " + hostIds + " offer " + capacity + " for a demand of "
				+ demand);
	}
}
