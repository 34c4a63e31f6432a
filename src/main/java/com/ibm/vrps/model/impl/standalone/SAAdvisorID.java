package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.AdvisorID;

/**
 * An advisor id made of a string. Ids with the same string are equal.
 */
public class SAAdvisorID implements AdvisorID, Comparable<SAAdvisorID> {
	private final String _id;

	public SAAdvisorID(String id) {
		if (id == null) {
			throw new IllegalArgumentException("null advisor id");
		}
		_id = id;
	}

	@Override
	public int compareTo(SAAdvisorID o) {
		return _id.compareTo(o._id);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SAAdvisorID)) {
			return false;
		}
		return _id.equals(((SAAdvisorID) o)._id);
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
