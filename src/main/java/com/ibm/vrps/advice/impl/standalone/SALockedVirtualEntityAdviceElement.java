package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.LockedVirtualEntityAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SALockedVirtualEntityAdviceElement extends
		SAVirtualEntityAdviceElement implements LockedVirtualEntityAdviceElement {

	/**
	 * Takes an element ID and an advice ID that already exist. The public constructor below omits
	 * both and takes only the rigor, advisor, entities and reason.
	 */
	protected SALockedVirtualEntityAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> veIDs, String reason) {
		super(aeID, AdviceElementType.LOCKED_VE_AE, adviceid, rigor, advisorid, veIDs,
		      reason);
	}

	public SALockedVirtualEntityAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, Set<VirtualEntityID> veIDs, String reason) {
	    super(AdviceElementType.LOCKED_VE_AE, rigor, advisorid, veIDs, reason);
    }
}
