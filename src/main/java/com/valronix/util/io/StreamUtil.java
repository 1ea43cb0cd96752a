package com.valronix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public class StreamUtil {
  private StreamUtil() {}

  /** Copies everything that remains in the input to the output. */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    in.transferTo(out);
  }
}
