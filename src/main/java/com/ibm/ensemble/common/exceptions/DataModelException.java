package com.ibm.ensemble.common.exceptions;

/**
 * The data model service could not hand out the inventory of an ensemble.
 */
public class DataModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataModelException(String message) {
		super(message);
	}

	public DataModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
