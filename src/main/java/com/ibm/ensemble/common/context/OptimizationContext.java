package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;

/**
 * The context of a request to optimize the placement of an ensemble.
 */
public class OptimizationContext extends EnsembleContext {

	public OptimizationContext(IJobContext jobContext) throws InvalidEnsembleIdException {
		super(jobContext);
	}
}
