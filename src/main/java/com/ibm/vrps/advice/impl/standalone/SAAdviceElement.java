/*
 * Holds the fields shared by every standalone advice element: its ID, type, owning advice ID,
 * rigor, advisor, associated physical and virtual entity IDs and a reason. Both constructors
 * funnel into init, and the second generates a fresh element ID while leaving the advice ID null.
 * The entity sets are copied on the way in and on the way out, so a caller holding a passed or
 * returned set cannot change the element's associations, and toString hands formatting to
 * AdviceUtil.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.AdviceUtil;

import java.util.HashSet;
import java.util.Set;

abstract class SAAdviceElement implements AdviceElement {

	protected AdviceElementID _aeID;
	protected AdviceElementType _aeType;
	protected AdviceID _adviceID;
	protected AdviceRigorType _arType;
	protected AdvisorID _advisorID;
	protected Set<PhysicalEntityID> _associatedPEs;
	protected Set<VirtualEntityID> _associatedVEs;
	protected String _reason;

	protected SAAdviceElement(AdviceElementID aeID, AdviceElementType type,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs,
			String reason) {
		this.init(aeID, type, adviceid, rigor, advisorid, assocPEs, assocVEs,
				reason);
	}

	protected SAAdviceElement(AdviceElementType type, AdviceRigorType rigor,
			AdvisorID advisorid, Set<PhysicalEntityID> assocPEs,
			Set<VirtualEntityID> assocVEs, String reason) {
		// Generates a new element ID and sets no advice ID, so getAdviceID returns null for
		// elements built this way.
		this.init(SAAdviceElementID.createAdviceElementID(), type, null, rigor,
				advisorid, assocPEs, assocVEs, reason);
	}

	/**
	 * Stores the scalar fields as given, nulls included; only the two entity sets are normalized.
	 */
	protected void init(AdviceElementID aeID, AdviceElementType type,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs,
			String reason) {
		this._aeID = aeID;
		this._aeType = type;
		this._adviceID = adviceid;
		this._arType = rigor;
		this._advisorID = advisorid;
		// A null set becomes an empty set, so the entity getters never return null; a non-null set
		// is copied so later changes to the caller's set do not reach this element.
		this._associatedPEs = (assocPEs == null) ? new HashSet<PhysicalEntityID>()
				: new HashSet<PhysicalEntityID>(assocPEs);
		this._associatedVEs = (assocVEs == null) ? new HashSet<VirtualEntityID>()
				: new HashSet<VirtualEntityID>(assocVEs);
		this._reason = reason;
	}

	public AdviceElementID getAdviceElementID() {
		return _aeID;
	}

	public AdviceElementType getAdviceElementType() {
		return this._aeType;
	}

	public AdviceID getAdviceID() {
		return this._adviceID;
	}

	public AdviceRigorType getAdviceRigor() {
		return _arType;
	}

	public AdvisorID getAdvisorID() {
		return _advisorID;
	}

	public Set<PhysicalEntityID> getPhysicalEntityIDs() {
		// Returns a fresh copy on every call, so modifying the result leaves this element's
		// associations unchanged.
		return new HashSet<PhysicalEntityID>(_associatedPEs);
	}

	public String getReason() {
		return _reason;
	}

	public Set<VirtualEntityID> getVirtualEntityIDs() {
		return new HashSet<VirtualEntityID>(_associatedVEs);
	}

	@Override
	public String toString() {
		return AdviceUtil.toString(this);
	}

}
