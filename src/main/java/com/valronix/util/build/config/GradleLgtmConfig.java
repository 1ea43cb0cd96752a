package com.valronix.util.build.config;

import com.valronix.util.process.ArgsParser;

/** Settings for Gradle builds, from the environment as in {@link GlobalLgtmConfig}. */
public class GradleLgtmConfig {
  /** The Gradle version whose wrapper is installed (LGTM_GRADLE_VERSION). */
  public final String gradleVersion;

  public GradleLgtmConfig(ArgsParser parser) {
    gradleVersion = GlobalLgtmConfig.fromEnv("LGTM_GRADLE_VERSION");
  }
}
