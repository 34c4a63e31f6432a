package com.ibm.vrps.placement.ha.exceptions;

public class ShadowException extends Exception {

  private static final long serialVersionUID = 1L;

  public ShadowException() {
    super();
  }

  public ShadowException(String message) {
    super(message);
  }

  public ShadowException(String message, Throwable cause) {
    super(message, cause);
  }

  public ShadowException(Throwable cause) {
    super(cause);
  }
}
