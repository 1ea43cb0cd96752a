package com.valronix.util.exception;

/** An error caused by an outside resource: a file, a program or a download that failed. */
public class ResourceError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ResourceError(String message) {
    super(message);
  }

  public ResourceError(String message, Throwable cause) {
    super(message, cause);
  }
}
