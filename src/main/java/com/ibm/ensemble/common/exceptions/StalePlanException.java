package com.ibm.ensemble.common.exceptions;

public class StalePlanException extends Exception {

  private static final long serialVersionUID = 1L;

  public StalePlanException() {
    super();
  }

  public StalePlanException(String message) {
    super(message);
  }

  public StalePlanException(String message, Throwable cause) {
    super(message, cause);
  }

  public StalePlanException(Throwable cause) {
    super(cause);
  }
}
