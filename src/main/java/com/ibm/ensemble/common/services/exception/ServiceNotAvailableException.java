package com.ibm.ensemble.common.services.exception;

public class ServiceNotAvailableException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ServiceNotAvailableException() {
    super();
  }

  public ServiceNotAvailableException(String message) {
    super(message);
  }

  public ServiceNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServiceNotAvailableException(Throwable cause) {
    super(cause);
  }
}
