/*
 * Abstract base for advice elements that name only physical entities, used here by the frozen
 * element and the energy element. Each constructor passes the caller's type and physical entity
 * set to SAAdviceElement and fixes the virtual entity set to null.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.Set;

public abstract class SAPhysicalEntityAdviceElement extends SAAdviceElement {

	protected SAPhysicalEntityAdviceElement(AdviceElementID aeID,
	                                        AdviceElementType type,
	                                        AdviceID adviceid, AdviceRigorType rigor,
	                                        AdvisorID advisorid,
	                                        Set<PhysicalEntityID> assocPEs, String reason) {
		// The null is the virtual entity argument, so subclasses cannot attach virtual entities
		// through this class.
		super(aeID, type, adviceid, rigor, advisorid, assocPEs, null, reason);
	}

	/**
	 * Same as the protected form, without a preassigned element ID or advice ID. The virtual
	 * entity argument is again null.
	 */
	public SAPhysicalEntityAdviceElement(AdviceElementType type,
            AdviceRigorType rigor, AdvisorID advisorid,
            Set<PhysicalEntityID> assocPEs, String reason) {
	    super(type, rigor, advisorid, assocPEs, null, reason);
    }
}
