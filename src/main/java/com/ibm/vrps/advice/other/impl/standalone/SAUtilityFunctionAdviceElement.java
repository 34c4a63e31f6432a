package com.ibm.vrps.advice.other.impl.standalone;

import com.ibm.vrps.advice.impl.standalone.SAVirtualEntityAdviceElement;
import com.ibm.vrps.advice.other.iface.UtilityFunctionAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.ws.xd.placement.interfaces.UtilityFunction;

import java.util.Set;

/**
 * Advice element of type OTHER_AE whose only added payload is a utility function. The associated
 * virtual entities, rigor, advisor and reason are passed to the superclass.
 */
public class SAUtilityFunctionAdviceElement extends SAVirtualEntityAdviceElement implements
		UtilityFunctionAdviceElement {
	private UtilityFunction _uf;

	/**
	    * Construct an AdviceElement that carries a utility function for the
	    * associated virtual entities. The provided AdviceElementID is to be used.
	    *
	    * @param aeID
	    *            The provided AdviceElementID.
	    * @param adviceid
	    *            A scalar identifier that links advice with an advicesession.
	    * @param rigor
	    *            The rigor of the advice element.
	    * @param advisorid
	    *            The identifier of the advisor producing the advice element.
	    * @param assocVEs
	    *            The collection of virtual entity ids associated with this
	    *            advice.
	    * @param reason
	    *            The reason why the element was selected.
	    * @param uf
	    *            The utility function.
	    */
	public SAUtilityFunctionAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, UtilityFunction uf) {
		// Both constructors fix the element type to OTHER_AE, so callers cannot choose it.
		super(aeID, AdviceElementType.OTHER_AE, adviceid, rigor, advisorid,
				assocVEs, reason);
		_uf = uf;
	}

	/**
	    * Construct an AdviceElement that carries a utility function for the
	    * associated virtual entities.
	    *
	    * @param rigor
	    *            The rigor of the advice element.
	    * @param advisorid
	    *            The identifier of the advisor producing the advice element.
	    * @param assocVEs
	    *            The collection of virtual entity ids associated with this
	    *            advice.
	    * @param reason
	    *            The reason why the element was selected.
	    * @param uf
	    *            The utility function.
	    */
	public SAUtilityFunctionAdviceElement(AdviceRigorType rigor,
			AdvisorID advisorid, Set<VirtualEntityID> assocVEs, String reason,
			UtilityFunction uf) {
		// Unlike the first constructor, this one takes no element ID and no advice ID.
		super(AdviceElementType.OTHER_AE, rigor, advisorid, assocVEs, reason);
		_uf = uf;

	}

	/**
	    * 
	    * @return the utility function carried by this advice element
	    */
	public UtilityFunction getUtilityFunction() {

		// Returns the stored reference itself. It may be null, since neither constructor checks
		// it.
		return _uf;
	}

}
