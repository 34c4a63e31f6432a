/*
 * Resource demand advice element whose type is always MAX_DEMAND_AE. It pairs a Resource value
 * with a set of virtual entity IDs. Neither constructor takes physical entities: each passes null
 * in the physical entity position to SAResourceDemandAdviceElement.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.MaximumResourceDemandAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SAMaximumResourceDemandAdviceElement extends
SAResourceDemandAdviceElement implements MaximumResourceDemandAdviceElement {

	protected SAMaximumResourceDemandAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, Resource resources) {
		// The null is the physical entity argument. The virtual entity set and the resources go
		// through as given.
		super(aeID, AdviceElementType.MAX_DEMAND_AE, adviceid, rigor, advisorid,
		      null, assocVEs, reason, resources);
	}

	/**
	 * Same as the protected form, without a preassigned element ID or advice ID.
	 */
	public SAMaximumResourceDemandAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, Set<VirtualEntityID> assocVEs, String reason,
            Resource resources) {
	    super(AdviceElementType.MAX_DEMAND_AE, rigor, advisorid, null, assocVEs,
	          reason, resources);
    }
}
