package com.ibm.ensemble.common.exceptions;

public class PlacementServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public PlacementServiceException() {
    super();
  }

  public PlacementServiceException(String message) {
    super(message);
  }

  public PlacementServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public PlacementServiceException(Throwable cause) {
    super(cause);
  }
}
