package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;

/**
 * The context of a request to deploy a virtual server collection. The instance number of the
 * request is recorded on the job (IJob.Property.INSTANCE_NUMBER), where the plans read it.
 */
public class DeployContext extends EnsembleContext {

	private final VSCInfo _vscInfo;
	private final int _instanceNumber;

	public DeployContext(IJobContext jobContext, VSCInfo vscInfo, int instanceNumber)
			throws InvalidEnsembleIdException {
		super(jobContext);
		_vscInfo = vscInfo;
		_instanceNumber = instanceNumber;
		IJob job = jobContext.getJob();
		if (job != null) {
			job.setProperty(IJob.Property.INSTANCE_NUMBER, Integer.valueOf(instanceNumber));
		}
	}

	/**
	 * @return the collection to deploy
	 */
	public VSCInfo getVSCInfo() {
		return _vscInfo;
	}

	/**
	 * A collection is deployed whole, so its plan stops at the first failed operation.
	 */
	public boolean isAbortOnFirstFailure() {
		return true;
	}

	@Override
	protected String detailsString() {
		return ", vsc=" + (_vscInfo == null ? null : _vscInfo.getId()) + ", instance=" + _instanceNumber;
	}
}
