package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * An implementation of a Residual Capacity Advice Element that is associated
 * with a VirtualEntity.
 */
public class SAVirtualEntityResidualCapacityAdviceElement 
                    extends SAVirtualEntityAdviceElement 
                    implements ResidualCapacityAdviceElement {

	private Resource _resCap;
	/**
	 * @param aeID
	 *        the AdviceElement ID
	 * @param type
	 *        the type of AdviceElement
	 * @param adviceid adviceID assoc with this AE
	 * @param rigor the rigor of this AdviceElement
	 * @param advisorid the Advisor ID of the advisor that produced this AdviceElement
	 * @param assocVEs the VirtualEntity ids that are involved in this AdviceElement
	 * @param reason specifies the reason for the advice
	 * @param resCap the available offered capacity for VE.
	 */
	protected SAVirtualEntityResidualCapacityAdviceElement(AdviceElementID aeID, AdviceElementType type,
                                    AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
								    Set<VirtualEntityID> assocVEs, String reason, Resource resCap) {
    	// The type argument is not used; every element built here is recorded as
    	// RESIDUAL_CAPACITY_AE.
    	super(aeID, AdviceElementType.RESIDUAL_CAPACITY_AE, adviceid, rigor, advisorid, assocVEs, reason);
    	// Keeps a new SAResource built from resCap instead of the caller's reference.
    	_resCap = new SAResource(resCap);
	}

	/**
	 * @param rigor the rigor of this AdviceElement
	 * @param advisorid the Advisor ID of the advisor that produced this AdviceElement
	 * @param assocVEs the VirtualEntity ids that are involved in this AdviceElement
	 * @param reason specifies the reason for the advice
	 * @param resCap the available offered capacity for VE.
	 */
	public SAVirtualEntityResidualCapacityAdviceElement(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, Resource resCap) {
		
		super(AdviceElementType.RESIDUAL_CAPACITY_AE, rigor, advisorid, assocVEs, reason);
		// As in the other constructor, a new SAResource is built from resCap.
		_resCap = new SAResource(resCap);
	}


	@Override
	public Resource getResidualCapacity() {
		// Returns the held instance itself with no further copy, so callers share it with this
		// element.
		return _resCap;
	}

}
