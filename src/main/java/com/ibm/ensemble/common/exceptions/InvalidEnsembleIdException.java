package com.ibm.ensemble.common.exceptions;

public class InvalidEnsembleIdException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidEnsembleIdException() {
    super();
  }

  public InvalidEnsembleIdException(String message) {
    super(message);
  }

  public InvalidEnsembleIdException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidEnsembleIdException(Throwable cause) {
    super(cause);
  }
}
