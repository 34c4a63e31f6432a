package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.PhysicalEntityID;

/**
 * A physical entity id made of a string. Ids with the same string are equal.
 */
public class SAPhysicalEntityID extends SAStringID implements PhysicalEntityID {

	public SAPhysicalEntityID(String id) {
		super(id, "physical entity");
	}

	/**
	 * Copies the id string of the given id.
	 */
	public SAPhysicalEntityID(PhysicalEntityID peid) {
		this(peid.toString());
	}
}
