package com.valronix.util.exception;

/** An internal error: a state that the code itself should never reach. */
public class CatastrophicError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public CatastrophicError(String message) {
    super(message);
  }

  /** Throws a CatastrophicError with the given message if the condition holds. */
  public static void throwIf(boolean condition, String message) {
    if (condition) {
      throw new CatastrophicError(message);
    }
  }

  /** Throws a CatastrophicError if the given value is null. */
  public static void throwIfNull(Object value) {
    throwIf(value == null, "Unexpected null value.");
  }
}
