package com.ibm.avsm.planning.iface;

public class UnbreakableCycleException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnbreakableCycleException() {
    super();
  }

  public UnbreakableCycleException(String message) {
    super(message);
  }

  public UnbreakableCycleException(String message, Throwable cause) {
    super(message, cause);
  }

  public UnbreakableCycleException(Throwable cause) {
    super(cause);
  }
}
