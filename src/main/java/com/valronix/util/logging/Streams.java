package com.valronix.util.logging;

import java.io.PrintStream;

/** The process's standard streams, for text that is printed rather than logged. */
public class Streams {
  private Streams() {}

  /** Standard output. */
  public static PrintStream out() {
    return System.out;
  }

  /** Standard error. */
  public static PrintStream err() {
    return System.err;
  }
}
