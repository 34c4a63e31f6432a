package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.AdvisorID;

/**
 * An advisor id made of a string. Ids with the same string are equal.
 */
public class SAAdvisorID extends SAStringID implements AdvisorID {

	public SAAdvisorID(String id) {
		super(id, "advisor");
	}
}
