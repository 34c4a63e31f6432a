/*
 * Advice element whose type is always VE_PLACEMENT_AE and which names a set of virtual entity IDs.
 * It holds no fields and passes every argument, plus that type, to SAVirtualEntityAdviceElement.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.MustPlaceVirtualEntityAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SAMustPlaceAdviceElement extends SAVirtualEntityAdviceElement
		implements MustPlaceVirtualEntityAdviceElement {

	/**
	 * Takes an element ID and an advice ID that already exist. The public constructor below takes
	 * neither and passes only the type, rigor, advisor, entities and reason.
	 */
	protected SAMustPlaceAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> veIDs, String reason) {
		super(aeID, AdviceElementType.VE_PLACEMENT_AE, adviceid, rigor, advisorid,
		      veIDs, reason);
	}

	public SAMustPlaceAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, Set<VirtualEntityID> veIDs, String reason) {
	    super(AdviceElementType.VE_PLACEMENT_AE, rigor, advisorid, veIDs, reason);
    }
}
