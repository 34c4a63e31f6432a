package com.ibm.ensemble.common.exceptions;

public class PlannerException extends Exception {

  private static final long serialVersionUID = 1L;

  public PlannerException() {
    super();
  }

  public PlannerException(String message) {
    super(message);
  }

  public PlannerException(String message, Throwable cause) {
    super(message, cause);
  }

  public PlannerException(Throwable cause) {
    super(cause);
  }
}
