package com.valronix.util.exception;

/** An error caused by the user's input or setup; its message is shown to the user as it is. */
public class UserError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UserError(String message) {
    super(message);
  }
}
