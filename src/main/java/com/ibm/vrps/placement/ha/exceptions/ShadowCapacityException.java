/*
 * Shadow exception that can carry the resource values found missing; only the ResourceValues
 * constructor sets them and puts them in the message, so getRv returns null for the message
 * constructors.
 */
package com.ibm.vrps.placement.ha.exceptions;

import com.ibm.vrps.iface.ResourceValues;

public class ShadowCapacityException extends ShadowException {
 	
	private static final long serialVersionUID = 1002125829352079252L;
	private ResourceValues missingResourceValues;

	public ResourceValues getRv() {
		return missingResourceValues;
	}

	public ShadowCapacityException(final String message) {
		super(message);
	}	
	
	public ShadowCapacityException(final String message, final Throwable cause) {
		super( message, cause);
	}

	public ShadowCapacityException(final ResourceValues missingRv) {
		super(" ShadowCapacityExpection missingRv=" + missingRv );     
		this.missingResourceValues = missingRv;
	}
}
