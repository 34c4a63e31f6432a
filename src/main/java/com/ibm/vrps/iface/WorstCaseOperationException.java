package com.ibm.vrps.iface;

/**
 * Thrown when the worst case impact of an operation cannot be applied to an environment.
 */
public class WorstCaseOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public WorstCaseOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
