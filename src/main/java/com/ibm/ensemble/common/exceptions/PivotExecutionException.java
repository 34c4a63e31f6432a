package com.ibm.ensemble.common.exceptions;

/**
 * A failure while a plan is carried out. The message starts with the execution point.
 */
public class PivotExecutionException extends PivotException {

	private static final long serialVersionUID = 1L;

	public PivotExecutionException(ExecutionPoint executionPoint, String message) {
		super("[" + executionPoint + "] " + message);
	}
}
