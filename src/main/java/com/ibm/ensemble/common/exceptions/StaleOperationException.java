package com.ibm.ensemble.common.exceptions;

/**
 * An operation can no longer be applied to the environment, for example because the server or
 * host it names is gone.
 */
public class StaleOperationException extends PlacementServiceException {

	private static final long serialVersionUID = 1L;

	public StaleOperationException(String message) {
		super(message);
	}
}
