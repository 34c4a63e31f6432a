package com.ibm.ensemble.common.exceptions;

/**
 * A planner could not turn a target placement into a plan.
 */
public class PlannerException extends PlacementServiceException {

	private static final long serialVersionUID = 1L;

	public PlannerException(String message) {
		super(message);
	}

	public PlannerException(Throwable cause) {
		super(cause);
	}
}
