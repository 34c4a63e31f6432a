package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;

/**
 * The placement services common to every broker.
 */
public interface VRPSPlacementServices {

	/**
	 * Checks the environment's current placement against the registered advisors' advice.
	 */
	void checkPlacementCompliance(IJobContext jobContext,
			CheckComplianceContext planContext,
			boolean updateEvacuationPlansPermitted)
			throws InvalidPlacementException, AdvisorException,
			PlacementServiceException, DataModelException,
			InvalidEnsembleIdException;
}
