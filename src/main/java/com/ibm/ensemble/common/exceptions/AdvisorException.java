package com.ibm.ensemble.common.exceptions;

public class AdvisorException extends Exception {

  private static final long serialVersionUID = 1L;

  public AdvisorException() {
    super();
  }

  public AdvisorException(String message) {
    super(message);
  }

  public AdvisorException(String message, Throwable cause) {
    super(message, cause);
  }

  public AdvisorException(Throwable cause) {
    super(cause);
  }
}
