package com.ibm.ensemble.common.placementoptimizer.pubint;

public class MissingCapacityException extends Exception {

  private static final long serialVersionUID = 1L;

  public MissingCapacityException() {
    super();
  }

  public MissingCapacityException(String message) {
    super(message);
  }

  public MissingCapacityException(String message, Throwable cause) {
    super(message, cause);
  }

  public MissingCapacityException(Throwable cause) {
    super(cause);
  }
}
