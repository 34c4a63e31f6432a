/*
 * Advice element whose type is always MAY_NOT_LOCATE_AE. Unlike the single-set elements, it passes
 * both a physical entity set and a virtual entity set straight to SAAdviceElement, so one element
 * relates the listed virtual entities to the listed physical entities.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SAMayNotLocateAdviceElement extends SAAdviceElement implements
		MayNotLocateAdviceElement {

	protected SAMayNotLocateAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs,
			String reason) {
		// Passes the physical set and then the virtual set, in the order SAAdviceElement takes
		// them.
		super(aeID, AdviceElementType.MAY_NOT_LOCATE_AE, adviceid, rigor, advisorid,
		      assocPEs, assocVEs, reason);
	}

	/**
	 * Same pairing of sets, without a preassigned element ID or advice ID.
	 */
	public SAMayNotLocateAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, Set<PhysicalEntityID> assocPEs,
            Set<VirtualEntityID> assocVEs, String reason) {
	    super(AdviceElementType.MAY_NOT_LOCATE_AE, rigor, advisorid, assocPEs, assocVEs,
	          reason);
    }
}
