package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * The context of a request to move encapsulated servers off their host at once, along a ready
 * evacuation plan. The servers are moved, never unencapsulated.
 */
public class UrgentEvacuationContext extends VsEvacuationContext {

	public UrgentEvacuationContext(IJobContext jobContext, IPlacementService.MigrationMethod method,
			Set<VirtualEntityID> evacSet) throws InvalidEnsembleIdException {
		super(jobContext, evacSet, method, false, false);
	}

	/**
	 * Each server is moved on its own, so one failed move must not keep the others on the host.
	 */
	public boolean isAbortOnFirstFailure() {
		return false;
	}
}
