package com.valronix.util.build.config;

import com.valronix.util.process.ArgsParser;

import java.io.File;

/** Settings for Maven builds, from the flags and the environment as in {@link GlobalLgtmConfig}. */
public class MavenLgtmConfig {
  /** The Maven version to download and build with (LGTM_MAVEN_VERSION). */
  public final String mavenVersion;
  /** The settings file, relative to the checkout or absolute (LGTM_MAVEN_SETTINGS_FILE). */
  public final String mavenSettingsFile;
  /** The toolchains file that selects a JDK (LGTM_MAVEN_TOOLCHAINS_FILE). */
  public final File mavenToolchainsFile;

  private final String mavenLocalRepo;

  public MavenLgtmConfig(ArgsParser parser) {
    mavenVersion = GlobalLgtmConfig.fromEnv("LGTM_MAVEN_VERSION");
    mavenSettingsFile = GlobalLgtmConfig.fromEnv("LGTM_MAVEN_SETTINGS_FILE");
    String toolchains = GlobalLgtmConfig.fromEnv("LGTM_MAVEN_TOOLCHAINS_FILE");
    mavenToolchainsFile = toolchains == null ? null : new File(toolchains);
    mavenLocalRepo = parser.getString("--maven-local-repo");
  }

  /** The flag that points Maven at the folder of --maven-local-repo, or "" without it. */
  public String getMavenLocalRepoFlag() {
    return mavenLocalRepo == null
        ? ""
        : "-Dmaven.repo.local=" + new File(mavenLocalRepo).getAbsolutePath();
  }
}
