package com.valronix.util.build.config;

import com.valronix.util.process.ArgsParser;

import java.io.File;

/**
 * Settings that every build tool reads. Each comes from the parsed flags, or where no flag holds
 * it, from the environment variable LGTM_ followed by the field's name in upper snake case.
 */
public class GlobalLgtmConfig {
  /** A command to run instead of deducing one (LGTM_EXPLICIT_BUILD_COMMAND). */
  public final String explicitBuildCommand;
  /** The Java version to build with (LGTM_JAVA_VERSION). */
  public final String javaVersion;
  /** A folder for the files that the tools download or write (LGTM_WORKSPACE). */
  public final File lgtmWorkspace;
  /** Whether the build commands leave out their clean step (--skip-clean). */
  public final boolean skipClean;

  private File mavenToolchainsFile;

  public GlobalLgtmConfig(ArgsParser parser) {
    explicitBuildCommand = fromEnv("LGTM_EXPLICIT_BUILD_COMMAND");
    javaVersion = fromEnv("LGTM_JAVA_VERSION");
    String workspace = fromEnv("LGTM_WORKSPACE");
    lgtmWorkspace = workspace == null ? null : new File(workspace);
    skipClean = parser.has("--skip-clean");
  }

  /** The value of the environment variable, or null where it is unset or empty. */
  static String fromEnv(String name) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? null : value;
  }

  /** The Maven toolchains file that selects a JDK for the Java version, or null. */
  public File getMavenToolchainsFile() {
    return mavenToolchainsFile;
  }

  public void setMavenToolchainsFile(File mavenToolchainsFile) {
    this.mavenToolchainsFile = mavenToolchainsFile;
  }
}
