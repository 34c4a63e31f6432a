/*
 * Carries a request to empty a set of hosts: the hosts, the migration method and two flags, all
 * fixed at construction. Only the host set has a getter; the method and flags are exposed only as
 * text, through detailsString.
 */
package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.Set;

/**
 * The context of a request to move every server off a set of hosts.
 */
public class HostEvacuationContext extends EnsembleContext implements EvacuationContext {

	private final Set<PhysicalEntityID> _evacSet;
	private final IPlacementService.MigrationMethod _method;
	private final boolean _allowUnencapsulation;
	private final boolean _noRelocation;

	public HostEvacuationContext(IJobContext jobContext, Set<PhysicalEntityID> evacSet,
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
	 * @return the hosts to empty
	 */
	public Set<PhysicalEntityID> getEvacSet() {
		return _evacSet;
	}

	@Override
	protected String detailsString() {
		// Starts with a comma to follow other details; a null set or method prints as null.
		return ", hosts=" + _evacSet + ", method=" + _method + ", allowUnencapsulation=" + _allowUnencapsulation
				+ ", noRelocation=" + _noRelocation;
	}
}
