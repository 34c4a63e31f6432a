package com.ibm.ensemble.common.datamodel.pubint;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;

/**
 * The host's data model: the inventory of each ensemble.
 */
public interface IDataModelService {

	/**
	 * @param jobContext the job the inventory is read for
	 * @param ensembleId the ensemble
	 * @param copy true for an inventory the caller may change without affecting the data model
	 * @return the ensemble's hosts, servers, server collections and placement
	 * @throws InvalidEnsembleIdException when the data model knows no such ensemble
	 * @throws DataModelException when the inventory cannot be read
	 */
	EnsembleInfo getEnsembleInfo(IJobContext jobContext, String ensembleId, boolean copy)
			throws DataModelException, InvalidEnsembleIdException;
}
