package com.ibm.ensemble.common.exceptions;

public class InvalidPlacementException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidPlacementException() {
    super();
  }

  public InvalidPlacementException(String message) {
    super(message);
  }

  public InvalidPlacementException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidPlacementException(Throwable cause) {
    super(cause);
  }
}
