package com.ibm.ensemble.common.exceptions;

public class PivotExecutionException extends Exception {

  private static final long serialVersionUID = 1L;

  public PivotExecutionException() {
    super();
  }

  public PivotExecutionException(String message) {
    super(message);
  }

  public PivotExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

  public PivotExecutionException(Throwable cause) {
    super(cause);
  }
}
