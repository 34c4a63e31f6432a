/*
 * Physical-entity advice element tagged RESIDUAL_CAPACITY_AE that carries the remaining capacity
 * of its physical entities as a Resource. Both constructors give the superclass the fixed type and
 * the shared fields, then wrap the given resource in a new SAResource; the shorter one takes no
 * element or advice ID.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Resource;

import java.util.Set;

public class SAResidualCapacityAdviceElement extends
		SAPhysicalEntityAdviceElement implements ResidualCapacityAdviceElement {

	private Resource _resCap;

	public SAResidualCapacityAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason, Resource resCap) {
		super(aeID, AdviceElementType.RESIDUAL_CAPACITY_AE, adviceid, rigor,
				advisorid, assocPEs, reason);
		// A new SAResource is built from the argument, so the stored object is never the caller's
		// own instance.
		this._resCap = new SAResource(resCap);
	}

	public SAResidualCapacityAdviceElement(AdviceRigorType rigor,
			AdvisorID advisorid, Set<PhysicalEntityID> assocPEs, String reason,
			Resource resCap) {
		super(AdviceElementType.RESIDUAL_CAPACITY_AE, rigor, advisorid,
				assocPEs, reason);
		this._resCap = new SAResource(resCap);
	}

	/**
	 * Returns the stored SAResource itself rather than a fresh one on each call.
	 */
	public Resource getResidualCapacity() {
		return _resCap;
	}

}
