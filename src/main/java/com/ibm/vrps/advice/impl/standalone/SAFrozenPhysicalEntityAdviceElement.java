/*
 * Advice element whose type is always FROZEN_PE_AE and which names a set of physical entity IDs.
 * Both constructors pass their arguments unchanged to SAPhysicalEntityAdviceElement, and that
 * class passes null for the virtual entity set.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.FrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.Set;

public class SAFrozenPhysicalEntityAdviceElement extends SAPhysicalEntityAdviceElement implements FrozenPhysicalEntityAdviceElement {

	/**
	 * Takes an element ID and an advice ID that already exist. The public constructor below has no
	 * such parameters.
	 */
	protected SAFrozenPhysicalEntityAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> peIDs, String reason) {
		super(aeID, AdviceElementType.FROZEN_PE_AE, adviceid, rigor, advisorid, peIDs,
		      reason);
	}

	public SAFrozenPhysicalEntityAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, Set<PhysicalEntityID> peIDs, String reason) {

	    super(AdviceElementType.FROZEN_PE_AE, rigor, advisorid, peIDs, reason);
    }
}
