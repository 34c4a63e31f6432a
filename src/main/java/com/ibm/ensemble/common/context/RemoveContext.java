package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;

/**
 * The context of a request to remove a virtual server collection.
 */
public class RemoveContext extends EnsembleContext {

	private final VSCInfo _vscInfo;

	public RemoveContext(IJobContext jobContext, VSCInfo vscInfo) throws InvalidEnsembleIdException {
		super(jobContext);
		_vscInfo = vscInfo;
	}

	/**
	 * @return the collection to remove
	 */
	public VSCInfo getVscInfo() {
		return _vscInfo;
	}

	@Override
	protected String detailsString() {
		return ", vsc=" + (_vscInfo == null ? null : _vscInfo.getId());
	}
}
