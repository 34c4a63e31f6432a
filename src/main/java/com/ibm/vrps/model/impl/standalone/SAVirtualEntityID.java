package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.VirtualEntityID;

/**
 * A virtual entity id made of a string. Ids with the same string are equal.
 */
public class SAVirtualEntityID extends SAStringID implements VirtualEntityID {

	public SAVirtualEntityID(String id) {
		super(id, "virtual entity");
	}

	/**
	 * Copies the id string of the given id.
	 */
	public SAVirtualEntityID(VirtualEntityID veid) {
		this(veid.toString());
	}
}
