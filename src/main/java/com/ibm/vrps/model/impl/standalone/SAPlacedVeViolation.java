/*
 * Reports one virtual entity whose placement breaks some constraint, with an optional priority and
 * a flag for whether it was already placed before. The value -999 stands for an unknown priority:
 * the one-argument constructor sets it, and toString then leaves the priority out.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.PlacedVeViolation;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

/**
 * Standalone implementation of a PlacedVeViolation, indicating that an existing placed VE
 * is not feasible with respect to some constraint(s).
 * 
 */
public class SAPlacedVeViolation implements PlacedVeViolation {

	private VirtualEntityID veID;
	// -999 marks an unknown priority
	private int vePriority = -999;
	private boolean knownAsPreviouslyPlaced = false;
	
	public SAPlacedVeViolation(VirtualEntityID veID, int priority, boolean previouslyPlaced) {
		this.veID = veID;
		this.vePriority = priority;
		this.knownAsPreviouslyPlaced = previouslyPlaced;
	}
	
	public SAPlacedVeViolation(VirtualEntityID veID) {
		this(veID, -999, true);
	}
	
	public Object[] getRelevantObjects() {
		return new Object[] {veID};
	}

	/**
	 * Prints "still" for a previously placed VE and "now" otherwise.
	 */
	public String toString() {
		return "Following VE is " + (knownAsPreviouslyPlaced? " still " : " now ")
				+ " placed: " + veID
				+ (vePriority != -999 ? (" its vePriority: " + vePriority) : "");
	}

	/**
	 * Returns null rather than an empty set, so callers must check before iterating.
	 */
	public Set<PhysicalEntityID> getPhysicalEntityIDs() {
		return null;
	}

	@Override
	public Set<VirtualEntityID> getVirtualEntityIDs() {
		Set<VirtualEntityID> set = new HashSet<VirtualEntityID>();
		set.add(veID);
		return set;
	}

	public int getVEPriority() {
		return vePriority;
	}

	public boolean isKnownAsPreviouslyPlaced() {
		return knownAsPreviouslyPlaced;
	}
}
