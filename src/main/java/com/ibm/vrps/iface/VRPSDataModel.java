package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;

/**
 * Hands out the environment a job works on.
 */
public interface VRPSDataModel {

	Environment getEnvironment(IJobContext jobContext) throws DataModelException,
			PlacementServiceException, InvalidEnsembleIdException;

	/** Reloads the job's environment from the data model service. */
	void refresh(IJobContext jobContext) throws DataModelException,
			PlacementServiceException, InvalidEnsembleIdException;

	/** Drops what was kept for the job. */
	void afterJobCleanup(IJobContext jobContext);
}
