package com.ibm.ensemble.common.exceptions;

public class PivotException extends Exception {

  private static final long serialVersionUID = 1L;

  public PivotException() {
    super();
  }

  public PivotException(String message) {
    super(message);
  }

  public PivotException(String message, Throwable cause) {
    super(message, cause);
  }

  public PivotException(Throwable cause) {
    super(cause);
  }
}
