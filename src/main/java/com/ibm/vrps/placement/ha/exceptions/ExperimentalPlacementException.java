/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package com.ibm.vrps.placement.ha.exceptions;

public class ExperimentalPlacementException extends Exception {

	private static final long serialVersionUID = 9161968722977963064L;

	public ExperimentalPlacementException(final String message) {
		super(message);
	}	
}
