/*
 * Advice element whose type is always MUST_COLLOCATE_AE and which names a set of virtual entity
 * IDs. It holds no fields and relies on SAVirtualEntityAdviceElement for all storage and access.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.MustCollocateAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SAMustCollocateAdviceElement extends SAVirtualEntityAdviceElement
		implements MustCollocateAdviceElement {

	/**
	 * Takes an element ID and an advice ID that already exist. The public constructor below takes
	 * neither and passes only the type, rigor, advisor, entities and reason.
	 */
	protected SAMustCollocateAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> veIDs, String reason) {
		super(aeID, AdviceElementType.MUST_COLLOCATE_AE, adviceid, rigor, advisorid, veIDs,
		      reason);
	}

	public SAMustCollocateAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, Set<VirtualEntityID> veIDs, String reason) {
	    super(AdviceElementType.MUST_COLLOCATE_AE, rigor, advisorid, veIDs, reason);
    }
}
