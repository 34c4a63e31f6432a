package com.ibm.ensemble.common.exceptions;

/**
 * A job names no ensemble, or one the data model does not know.
 */
public class InvalidEnsembleIdException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEnsembleIdException(String message) {
		super(message);
	}
}
