package com.valronix.util.data;

import com.valronix.util.expansion.ExpansionEnvironment;

/** A path that may hold ${var}s, which are expanded when a command runs. */
public class PathWithVariables {
  private final String path;

  public PathWithVariables(String path) {
    this.path = path;
  }

  /** The path with its variables expanded in the given environment. */
  public String expand(ExpansionEnvironment env) {
    return env.expand(path);
  }

  @Override
  public String toString() {
    return path;
  }
}
