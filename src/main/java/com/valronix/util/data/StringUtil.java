package com.valronix.util.data;

import java.util.Arrays;

/** String helpers. */
public class StringUtil {
  private StringUtil() {}

  /** The toString()s of the parts, joined by the separator. */
  public static String glue(String separator, Object... parts) {
    return glue(separator, Arrays.asList(parts));
  }

  /** The toString()s of the parts, joined by the separator. */
  public static String glue(String separator, Iterable<?> parts) {
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (Object part : parts) {
      if (!first) {
        result.append(separator);
      }
      result.append(part);
      first = false;
    }
    return result.toString();
  }
}
