package com.ibm.ensemble.common.services.exception;

/**
 * A service the program needs has not been registered by the host.
 */
public class ServiceNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceNotAvailableException(String message) {
		super(message);
	}
}
