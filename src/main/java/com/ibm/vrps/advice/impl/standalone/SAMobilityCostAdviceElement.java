/*
 * Virtual-entity advice element that carries a mobility cost and is tagged with the OTHER_AE type,
 * so the repository indexes it under that type. Both constructors pass the type, rigor, advisor,
 * virtual entities and reason to the superclass and keep the cost object as given; the second
 * takes no element or advice ID.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.MobilityCostAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.IMobilityCost;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.Set;

public class SAMobilityCostAdviceElement extends SAVirtualEntityAdviceElement
		implements MobilityCostAdviceElement {
	/**
	 * Held by reference as passed in, unlike the residual-capacity element, which builds a new
	 * SAResource from its input.
	 */
	private IMobilityCost cost;

	public SAMobilityCostAdviceElement(AdviceElementID aeID, AdviceID adviceid,
			AdviceRigorType rigor, AdvisorID advisorid,
			HashMap<VirtualEntityID, PhysicalEntityID> assocEvacTargets,
			Set<VirtualEntityID> assocVEs, String reason, IMobilityCost cost) {
		super(aeID, AdviceElementType.OTHER_AE, adviceid, rigor, advisorid,
				assocVEs, reason);
		this.cost = cost;
	}

	public SAMobilityCostAdviceElement(AdviceRigorType rigor,
			AdvisorID advisorid, Set<VirtualEntityID> assocVEs, String reason,
			IMobilityCost cost) {
		super(AdviceElementType.OTHER_AE, rigor, advisorid, assocVEs, reason);
		this.cost = cost;
	}

	public IMobilityCost getMobilityCost() {
		return this.cost;
	}

}
