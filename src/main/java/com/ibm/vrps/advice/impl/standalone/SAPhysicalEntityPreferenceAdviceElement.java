/*
 * Advice element whose type is always PE_PREFERENCE_AE. It carries an ordered list of CostValuedID
 * entries in place of a physical entity set. Each constructor copies the given list into a new
 * ArrayList, so later changes to the caller's list do not reach this element, and
 * getCostValuedPEList exposes the copy read-only.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.PhysicalEntityPreferenceAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.CostValuedID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SAPhysicalEntityPreferenceAdviceElement extends SAAdviceElement
		implements PhysicalEntityPreferenceAdviceElement {

	/**
	 * Owned copy of the constructor's list. Its order and any duplicates are kept as given.
	 */
	private List<CostValuedID> _cvidList;

	protected SAPhysicalEntityPreferenceAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor,
			Set<VirtualEntityID> assocVEs, String reason,
			List<CostValuedID> cvidList) {
		// Passes null for both the advisor ID and the physical entity set. The virtual entity set
		// goes through as given.
		super(aeID, AdviceElementType.PE_PREFERENCE_AE, adviceid, rigor, null,
				null, assocVEs, reason);
		// The ArrayList copy constructor throws NullPointerException if cvidList is null, so a
		// list is required, even an empty one.
		_cvidList = new ArrayList<CostValuedID>(cvidList);
	}

	public SAPhysicalEntityPreferenceAdviceElement(AdviceRigorType rigor,
            AdvisorID advisorid, String reason, List<CostValuedID> cvidList) {
	    // Unlike the protected form, this passes the advisor ID and sets both the physical and the
	    // virtual entity sets to null.
	    super(AdviceElementType.PE_PREFERENCE_AE, rigor, advisorid, null, null, reason);
	    _cvidList = new ArrayList<CostValuedID>(cvidList);
    }

	/**
	 * Returns a read-only view of the internal copy, not a new list. A call that tries to change
	 * it throws UnsupportedOperationException.
	 */
	public List<CostValuedID> getCostValuedPEList() {
		return Collections.unmodifiableList(_cvidList);
	}
}
