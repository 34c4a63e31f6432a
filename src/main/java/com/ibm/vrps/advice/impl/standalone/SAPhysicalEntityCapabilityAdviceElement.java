/*
 * Physical-entity advice element tagged PE_CAPABILITY_AE that records how many virtual entities
 * its associated physical entities can hold. Both constructors hand the shared fields to the
 * superclass with that fixed type and then store the slot count; the shorter one takes no element
 * or advice ID.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.PhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.Set;

/**
 * SAPhysicalEntityCapabilityAdviceElement implements PhysicalEntityCapability
 * AdviceElement.
 */
public class SAPhysicalEntityCapabilityAdviceElement extends
		SAPhysicalEntityAdviceElement implements
		PhysicalEntityCapabilityAdviceElement {

	/**
	 * Stored as given with no range check, so zero or negative values pass through to
	 * getMaxVirtualEntities unchanged.
	 */
	private int _slots;

	public SAPhysicalEntityCapabilityAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason, int slots) {
		super(aeID, AdviceElementType.PE_CAPABILITY_AE, adviceid, rigor,
				advisorid, assocPEs, reason);
		this._slots = slots;
	}

	public SAPhysicalEntityCapabilityAdviceElement(AdviceRigorType rigor,
			AdvisorID advisorid, Set<PhysicalEntityID> assocPEs, String reason,
			int slots) {
		super(AdviceElementType.PE_CAPABILITY_AE, rigor, advisorid, assocPEs,
				reason);
		this._slots = slots;
	}

	public int getMaxVirtualEntities() {
		return _slots;
	}

}
