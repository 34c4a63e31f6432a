/*
 * Advice element whose type is always MAY_ONLY_LOCATE_AE. It ties a set of virtual entity IDs to
 * exactly one physical entity ID. Each constructor takes a single PhysicalEntityID and wraps it
 * with SetUtil.setOf before calling SAAdviceElement, which takes a set of physical entities.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.MayOnlyLocateAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SAMayOnlyLocateAdviceElement extends SAAdviceElement implements
		MayOnlyLocateAdviceElement {

	protected SAMayOnlyLocateAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			PhysicalEntityID peID, Set<VirtualEntityID> assocVEs, String reason) {
		// Wrapping peID in a set lets this element use the same constructor as elements that name
		// several physical entities. For example, peID P and the virtual entities {V1, V2} are
		// stored as the physical set {P} with {V1, V2}.
		super(aeID, AdviceElementType.MAY_ONLY_LOCATE_AE, adviceid, rigor, advisorid,
		      SetUtil.setOf(PhysicalEntityID.class, peID), assocVEs, reason);
	}

	/**
	 * Builds the one-element physical set the same way, without a preassigned element ID or advice
	 * ID.
	 */
	public SAMayOnlyLocateAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, PhysicalEntityID peID,
            Set<VirtualEntityID> assocVEs, String reason) {
	    super(AdviceElementType.MAY_ONLY_LOCATE_AE, rigor, advisorid,
	          SetUtil.setOf(PhysicalEntityID.class, peID), assocVEs, reason);
    }
}
