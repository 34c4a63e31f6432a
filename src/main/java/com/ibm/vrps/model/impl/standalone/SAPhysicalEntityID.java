package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.PhysicalEntityID;

/**
 * A physical entity id made of a string. Ids with the same string are equal, and order as their
 * strings do.
 */
public class SAPhysicalEntityID implements PhysicalEntityID, Comparable<PhysicalEntityID> {
	private final String _id;

	public SAPhysicalEntityID(String id) {
		if (id == null) {
			throw new IllegalArgumentException("null physical entity id");
		}
		_id = id;
	}

	/**
	 * Copies the id string of the given id.
	 */
	public SAPhysicalEntityID(PhysicalEntityID peid) {
		this(peid.toString());
	}

	public String getID() {
		return _id;
	}

	@Override
	public int compareTo(PhysicalEntityID o) {
		return _id.compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SAPhysicalEntityID)) {
			return false;
		}
		return _id.equals(((SAPhysicalEntityID) o)._id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public String toString() {
		return _id;
	}
}
