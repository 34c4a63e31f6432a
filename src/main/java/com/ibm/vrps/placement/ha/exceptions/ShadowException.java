package com.ibm.vrps.placement.ha.exceptions;

/**
 * Thrown when a virtual entity cannot be given shadow or evacuation space.
 */
public class ShadowException extends Exception {

	private static final long serialVersionUID = 1L;

	public ShadowException(String message) {
		super(message);
	}

	public ShadowException(String message, Throwable cause) {
		super(message, cause);
	}
}
