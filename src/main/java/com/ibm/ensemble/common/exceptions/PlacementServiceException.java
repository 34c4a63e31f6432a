package com.ibm.ensemble.common.exceptions;

/**
 * A planning request of the placement service failed. The more specific failures of the service
 * (invalid placements, planner and stale plan failures) are PlacementServiceExceptions.
 */
public class PlacementServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlacementServiceException(String message) {
		super(message);
	}

	public PlacementServiceException(Throwable cause) {
		super(cause);
	}
}
