package com.ibm.vrps.model.impl.standalone;

/**
 * An id made of a string. Ids of the same class with the same string are equal, and the string is
 * the id's printed form.
 */
abstract class SAStringID {
	private final String _id;

	protected SAStringID(String id, String kind) {
		if (id == null) {
			throw new IllegalArgumentException("null " + kind + " id");
		}
		_id = id;
	}

	public String getID() {
		return _id;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && _id.equals(((SAStringID) o)._id);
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
