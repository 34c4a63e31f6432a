/*
 * Records that a physical entity cannot take a proposed set of virtual entities because of its
 * capacity. Only the host ID takes part in equals and hashCode, so two violations for the same
 * host with different VE sets are equal. The VE set is stored and returned by reference.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

/**
 * Standalone implementation of a node capacity violation, raised when a set of VirtualEntities
 * cannot be placed on a PhysicalEntity because of a capacity violation.
 * 
 */
public class SAHostCapacityViolation implements HostCapacityViolation {

	private PhysicalEntityID peID;
	private Set<VirtualEntityID> placedVeIDs;

	public SAHostCapacityViolation(PhysicalEntityID peID, Set<VirtualEntityID> veIdSet) {
		this.peID = peID;
		this.placedVeIDs = veIdSet;
	}

	public String toString() {
		// The VE list is appended only when the set is non-null and non-empty.
		return " Host capacity violation for host with peID " + peID + " "
				+ ((placedVeIDs == null || placedVeIDs.isEmpty()) ? ""
						: " proposed placed ve ids:" + SetUtil.stringify(placedVeIDs, " ") + "\n");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SAHostCapacityViolation other = (SAHostCapacityViolation) obj;
		if (peID == null) {
			if (other.peID != null)
				return false;
		} else if (!peID.equals(other.peID))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return (peID == null) ? 0 : peID.hashCode();
	}

	@Override
	public Set<PhysicalEntityID> getPhysicalEntityIDs() {
		// Always a one-element set; with a null host ID it holds a single null.
		Set<PhysicalEntityID> set = new HashSet<PhysicalEntityID>();
		set.add(peID);
		return set;
	}

	@Override
	public Set<VirtualEntityID> getVirtualEntityIDs() {
		return placedVeIDs;
	}
}
