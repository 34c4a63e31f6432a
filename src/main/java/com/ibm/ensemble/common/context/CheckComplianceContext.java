package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;

/**
 * The context of a request to check the current placement of an ensemble against its advice.
 */
public class CheckComplianceContext extends EnsembleContext {

	public CheckComplianceContext(IJobContext jobContext) throws InvalidEnsembleIdException {
		super(jobContext);
	}
}
