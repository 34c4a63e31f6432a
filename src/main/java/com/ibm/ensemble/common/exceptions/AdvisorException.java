package com.ibm.ensemble.common.exceptions;

/**
 * The advice for a request could not be obtained, for example for a context no advisor supports.
 */
public class AdvisorException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdvisorException(String message) {
		super(message);
	}
}
