package com.ibm.ensemble.common.exceptions;

public class StaleOperationSetException extends Exception {

  private static final long serialVersionUID = 1L;

  public StaleOperationSetException() {
    super();
  }

  public StaleOperationSetException(String message) {
    super(message);
  }

  public StaleOperationSetException(String message, Throwable cause) {
    super(message, cause);
  }

  public StaleOperationSetException(Throwable cause) {
    super(cause);
  }
}
