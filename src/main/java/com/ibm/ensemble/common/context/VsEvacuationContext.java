/*
 * Carries a request to move a set of servers off their host: the servers, the migration method and
 * two flags, all fixed at construction. UrgentEvacuationContext extends it with both flags false.
 * Only the server set has a getter; the rest is exposed only as text, through detailsString.
 */
package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * The context of a request to move a set of servers off the host they share.
 */
public class VsEvacuationContext extends EnsembleContext implements EvacuationContext {

	private final Set<VirtualEntityID> _evacSet;
	private final IPlacementService.MigrationMethod _method;
	private final boolean _allowUnencapsulation;
	private final boolean _noRelocation;

	public VsEvacuationContext(IJobContext jobContext, Set<VirtualEntityID> evacSet,
			IPlacementService.MigrationMethod method, boolean allowUnencapsulation, boolean noRelocation)
			throws InvalidEnsembleIdException {
		super(jobContext);
		// The caller's set is kept, not copied, so later changes to it show through getEvacSet.
		_evacSet = evacSet;
		_method = method;
		_allowUnencapsulation = allowUnencapsulation;
		_noRelocation = noRelocation;
	}

	/**
	 * @return the servers to move
	 */
	public Set<VirtualEntityID> getEvacSet() {
		return _evacSet;
	}

	@Override
	protected String detailsString() {
		return ", servers=" + _evacSet + ", method=" + _method + ", allowUnencapsulation=" + _allowUnencapsulation
				+ ", noRelocation=" + _noRelocation;
	}
}
