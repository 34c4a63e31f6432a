package com.ibm.vrps.placement.adapter.impl.gec;

/**
 * Thrown when there is an issue running the gec command.
 *
 */
public class GecExecutionException extends Exception {

  public GecExecutionException() {
    super();
  }

  public GecExecutionException(String msg) {
    super(msg);
  }

  /**
   * GecInvoker.exec wraps every failure while running the command in this exception.
   */
  public GecExecutionException(Throwable cause) {
    super(cause);
  }

  public GecExecutionException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
