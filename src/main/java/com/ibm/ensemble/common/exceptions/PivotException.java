package com.ibm.ensemble.common.exceptions;

/**
 * Base of the unchecked failures of the service.
 */
public class PivotException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Where in the life of a request a failure happened.
	 */
	public enum ExecutionPoint {
		OPERATION_EXECUTION
	}

	public PivotException(String message) {
		super(message);
	}

	public PivotException(Throwable cause) {
		super(cause);
	}
}
