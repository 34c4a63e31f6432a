/*
 * Holds an evacuation plan for one ensemble: a map from each protected virtual entity to the
 * physical entity it should move to, an optional specific host, and a set of soft advice-element
 * violations. Targets are written with setRelocationTarget and removeRelocationTarget and read
 * through the PEEvacuationPlan methods. addAeViolationSet admits only violations whose advice
 * rigor is WANT. The copy constructor gives the new plan its own map and set, so later edits to
 * one plan's collections do not reach the other.
 */
package com.ibm.vrps.placement.ha;

import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SAPEEvacuationPlan implements PEEvacuationPlan {
	
	/**
	 * Never holds a null target through setRelocationTarget, so a null from getRelocationTarget
	 * means the VE is not protected by this plan.
	 */
	private HashMap<VirtualEntityID, PhysicalEntityID> evacMap = new HashMap<VirtualEntityID, PhysicalEntityID>();
	private String ensembleId;
	private PhysicalEntityID specificHostId = null;
	/**
	 * The same set object is handed out by getAeViolationSet, so changes made by a caller through
	 * that reference show up in this plan.
	 */
	public Set<AdviceElementSoftViolation> aeViolationSet;
	
	/**
	 * Creates an evac plan for the given ensemble, optionally bound to a specific host.
	 * 
	 * @param ensembleId
	 * @param specificHost
	 */
	public SAPEEvacuationPlan(final String ensembleId, final PhysicalEntityID specificHost) {
		super();
		this.ensembleId = ensembleId;
		this.specificHostId = specificHost;
		this.evacMap = new HashMap<VirtualEntityID, PhysicalEntityID>();
		this.aeViolationSet = new HashSet<AdviceElementSoftViolation>();
	}
	
	/**
	 * Copy constructor - copies the evacuation map and the AE violation set into new collections.
	 * 
	 * @param evacuationPlan
	 */
	public SAPEEvacuationPlan(final SAPEEvacuationPlan evacuationPlan) {
		super();
		this.ensembleId = evacuationPlan.ensembleId;
		this.specificHostId = evacuationPlan.specificHostId;
		this.evacMap = new HashMap<VirtualEntityID, PhysicalEntityID>();
		evacMap.putAll(evacuationPlan.evacMap);
		this.aeViolationSet = new HashSet<AdviceElementSoftViolation>();
		// The getter returns the source's own set, so the new set shares its elements but not the
		// set itself.
		this.aeViolationSet.addAll(evacuationPlan.getAeViolationSet());
	}

	@Override
	public Set<VirtualEntityID> getProtectedVEs() {
		// Returns the map's live key view, so it reflects later set and remove calls on this plan.
		return evacMap.keySet();
	}

	@Override
	public PhysicalEntityID getRelocationTarget(VirtualEntityID veId) {
		return evacMap.get(veId);
	}
	
	/** 
	 * Sets the relocation target of the given VE.
	 * 
	 * @param veId The VirtualEntity Id
	 * @param peId The PhysicalEntity associated to this VE, must not be null
	 */
	public void setRelocationTarget(VirtualEntityID veId, PhysicalEntityID peId) {
		if (peId == null ) {
			throw new RuntimeException("peId should not be null!");
		}
		/** Overrides the target if it was existing */
		evacMap.put(veId, peId);
	}
	
	/** Removes a given relocation target or the ve protection
	 * 
	 * @param veId
	 */
	public void removeRelocationTarget(VirtualEntityID veId) {
		// Removing a VE that has no target leaves the map unchanged.
		evacMap.remove(veId);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("SAPEEvacPlan [ensembleId=" + ensembleId);
		if (this.specificHostId!= null) {
			sb.append(", specific Host=");
			sb.append(this.specificHostId);
		}		
		// Each optional section is appended only when present; a plan with no host, no targets and
		// no violations prints just the ensemble part.
		if (!evacMap.isEmpty()) {
			sb.append(", evacMap=");
			sb.append( printMap(evacMap));
		}
		if (this.aeViolationSet != null && !this.aeViolationSet.isEmpty()) {
			sb.append(", AE violation set=");
			sb.append(SetUtil.stringify(this.aeViolationSet, " ,"));
		}
		return sb.toString();
	}

	private String printMap(final HashMap<VirtualEntityID, PhysicalEntityID> theMap) {
		final StringBuffer sb = new StringBuffer();
		for (final VirtualEntityID nextKey : theMap.keySet()) {
			// Each entry becomes key->target followed by a space, in HashMap iteration order.
			sb.append(nextKey + "->" + theMap.get(nextKey) + " ");
		}
		return sb.toString();
	}

	public String getEnsembleId() {
		return ensembleId;
	}
	
	public PhysicalEntityID getSpecificHostId() {
		return specificHostId;
	}
	
	public Set<AdviceElementSoftViolation> getAeViolationSet() {
		return aeViolationSet;
	}
	
	public void addAeViolationSet(final Set<AdviceElementSoftViolation> moreViolations) {
		final String METHOD = "addAeViolationSet";
		// The whole incoming set is checked before anything is added, so one non-WANT violation
		// ends the call with none of the set added.
		final Iterator<AdviceElementSoftViolation> violationIterator = moreViolations.iterator();
		while (violationIterator.hasNext()) {
			final AdviceElementViolation nextViol = violationIterator.next();
			if (!nextViol.getViolatedAdviceElement().getAdviceRigor().equals(AdviceRigorType.WANT)){
				throw new PivotSoftwareErrorException(METHOD + " invoked with a non soft AE Violation! " + nextViol.getViolatedAdviceElement());
			}
		}
		this.aeViolationSet.addAll(moreViolations);
	}
}
