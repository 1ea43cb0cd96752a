package com.valronix.util.process;

import java.util.Locale;
import java.util.Map;

/** Facts about the process's environment: the operating system and the environment variables. */
public class Env {
  /** The operating systems that the tools tell apart. */
  public enum OS {
    WINDOWS,
    MACOS,
    LINUX,
    OTHER
  }

  /** Environment variables that the tools read. */
  public enum Var {
    /** The root of the analysis distribution, which holds the indexer. */
    VALRONIX_DIST
  }

  private Env() {}

  /** The operating system, from the os.name system property. */
  public static OS getOS() {
    String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (name.startsWith("windows")) return OS.WINDOWS;
    if (name.startsWith("mac")) return OS.MACOS;
    if (name.startsWith("linux")) return OS.LINUX;
    return OS.OTHER;
  }

  /** The process environment. */
  public static Map<String, String> systemEnv() {
    return System.getenv();
  }
}
