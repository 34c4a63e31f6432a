package com.ibm.ensemble.common.exceptions;

public class StaleOperationException extends Exception {

  private static final long serialVersionUID = 1L;

  public StaleOperationException() {
    super();
  }

  public StaleOperationException(String message) {
    super(message);
  }

  public StaleOperationException(String message, Throwable cause) {
    super(message, cause);
  }

  public StaleOperationException(Throwable cause) {
    super(cause);
  }
}
