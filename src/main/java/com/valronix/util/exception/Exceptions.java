package com.valronix.util.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helpers for handling exceptions. */
public class Exceptions {
  private static final Logger LOG = LoggerFactory.getLogger(Exceptions.class);

  private Exceptions() {}

  /** Marks an exception as dropped on purpose, for the given reason; it is logged at debug level. */
  public static void ignore(Throwable e, String reason) {
    LOG.debug("Ignoring exception (" + reason + ")", e);
  }
}
