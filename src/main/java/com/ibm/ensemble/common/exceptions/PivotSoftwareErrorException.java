package com.ibm.ensemble.common.exceptions;

/**
 * An internal error: the service met a state its own code should never produce.
 */
public class PivotSoftwareErrorException extends PivotException {

	private static final long serialVersionUID = 1L;

	public PivotSoftwareErrorException(String message) {
		super(message);
	}

	public PivotSoftwareErrorException(Throwable cause) {
		super(cause);
	}
}
