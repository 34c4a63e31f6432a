package com.ibm.ensemble.common.exceptions;

/**
 * The set of hosts or servers given with a request does not fit the request.
 */
public class InvalidInputSetException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidInputSetException(String message) {
		super(message);
	}
}
