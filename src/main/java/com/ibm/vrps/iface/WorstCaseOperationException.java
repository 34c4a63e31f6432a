package com.ibm.vrps.iface;

public class WorstCaseOperationException extends Exception {

  private static final long serialVersionUID = 1L;

  public WorstCaseOperationException() {
    super();
  }

  public WorstCaseOperationException(String message) {
    super(message);
  }

  public WorstCaseOperationException(String message, Throwable cause) {
    super(message, cause);
  }

  public WorstCaseOperationException(Throwable cause) {
    super(cause);
  }
}
