package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.VirtualEntityID;

/**
 * A virtual entity id made of a string. Ids with the same string are equal, and order as their
 * strings do.
 */
public class SAVirtualEntityID implements VirtualEntityID, Comparable<VirtualEntityID> {
	private final String _id;

	public SAVirtualEntityID(String id) {
		if (id == null) {
			throw new IllegalArgumentException("null virtual entity id");
		}
		_id = id;
	}

	/**
	 * Copies the id string of the given id.
	 */
	public SAVirtualEntityID(VirtualEntityID veid) {
		this(veid.toString());
	}

	public String getID() {
		return _id;
	}

	@Override
	public int compareTo(VirtualEntityID o) {
		return _id.compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SAVirtualEntityID)) {
			return false;
		}
		return _id.equals(((SAVirtualEntityID) o)._id);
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
