package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;

/**
 * The context of a request on an ensemble: the job it serves and the ensemble the job names,
 * which is read once, when the context is made. A new context holds no plan computation lock and
 * counts as resource reserving.
 */
public abstract class EnsembleContext implements Context {

	private final IJobContext _jobContext;
	private final String _ensembleId;
	private volatile boolean _computationLockObtained = false;
	private volatile boolean _resourceReserving = true;

	/**
	 * @throws InvalidEnsembleIdException when the job names no ensemble
	 */
	protected EnsembleContext(IJobContext jobContext) throws InvalidEnsembleIdException {
		_jobContext = jobContext;
		_ensembleId = JobUtilities.extractEnsembleId(jobContext, true);
	}

	@Override
	public IJobContext getJobContext() {
		return _jobContext;
	}

	@Override
	public String getEnsembleId() {
		return _ensembleId;
	}

	@Override
	public boolean getComputationLockObtained() {
		return _computationLockObtained;
	}

	@Override
	public void setComputationLockObtained(boolean lockObtained) {
		_computationLockObtained = lockObtained;
	}

	@Override
	public boolean isResourceReserving() {
		return _resourceReserving;
	}

	@Override
	public void setResourceReserving(boolean reserving) {
		_resourceReserving = reserving;
	}

	/**
	 * @return what the subclass adds to toString, empty by default
	 */
	protected String detailsString() {
		return "";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[ensemble=" + _ensembleId + detailsString() + ", lockObtained="
				+ _computationLockObtained + ", reserving=" + _resourceReserving + "]";
	}
}
