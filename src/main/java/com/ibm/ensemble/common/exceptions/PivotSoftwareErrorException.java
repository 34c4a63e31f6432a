package com.ibm.ensemble.common.exceptions;

public class PivotSoftwareErrorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PivotSoftwareErrorException() {
    super();
  }

  public PivotSoftwareErrorException(String message) {
    super(message);
  }

  public PivotSoftwareErrorException(String message, Throwable cause) {
    super(message, cause);
  }

  public PivotSoftwareErrorException(Throwable cause) {
    super(cause);
  }
}
