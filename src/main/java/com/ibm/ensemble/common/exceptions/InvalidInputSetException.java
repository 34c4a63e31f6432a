package com.ibm.ensemble.common.exceptions;

public class InvalidInputSetException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidInputSetException() {
    super();
  }

  public InvalidInputSetException(String message) {
    super(message);
  }

  public InvalidInputSetException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidInputSetException(Throwable cause) {
    super(cause);
  }
}
