package com.ibm.vrps.placement.ha.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.placementoptimizer.pubint.MissingCapacityException;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * Adds shadow VEs to an environment so it holds room for the listed VEs.
 */
public interface ShadowEstimator {

	/**
	 * Augments the given environment with shadow VEs for the given VEs
	 * 
	 * @param jobContext
	 * @param env
	 * @param ar
	 * @param veIds
	 * @throws MissingCapacityException
	 * @throws PlacementServiceException
	 * @throws InvalidEnsembleIdException
	 * @throws DataModelException
	 */
	void augmentEnvironmentWithShadows(IJobContext jobContext, Environment env, AdviceRepository ar, Set<VirtualEntityID> veIds)
			throws MissingCapacityException, PlacementServiceException, InvalidEnsembleIdException, DataModelException;

}
