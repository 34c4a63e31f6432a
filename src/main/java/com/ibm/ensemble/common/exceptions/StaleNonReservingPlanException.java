package com.ibm.ensemble.common.exceptions;

public class StaleNonReservingPlanException extends Exception {

  private static final long serialVersionUID = 1L;

  public StaleNonReservingPlanException() {
    super();
  }

  public StaleNonReservingPlanException(String message) {
    super(message);
  }

  public StaleNonReservingPlanException(String message, Throwable cause) {
    super(message, cause);
  }

  public StaleNonReservingPlanException(Throwable cause) {
    super(cause);
  }
}
