package com.valronix.util.build;

import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.build.config.MavenLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.data.Pair;
import com.valronix.util.data.PathWithVariables;
import com.valronix.util.data.StringUtil;
import com.valronix.util.diagnostic.DiagnosticWriter;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.expansion.ExpansionEnvironment;
import com.valronix.util.files.FileUtil;
import com.valronix.util.io.StreamUtil;
import com.valronix.util.process.Env;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Integration with Maven. */
public class Maven extends UniqueDirectoryBuildTool {

  private static final Logger LOG = LoggerFactory.getLogger(Maven.class);

  /**
   * List of preferred Maven versions, in decreasing order of priority. This list should contain all
   * major and minor Maven versions, such that the behavior on a clean machine is always as expected.
   */
  private static final String[] PREFERRED_MAVEN_VERSIONS =
      new String[] {"3.8.1", "3.6.3", "3.5.4", "3.3.9", "3.2.5", "3.1.1", "3.0.5"};

  /**
   * List of all Maven versions to consider if {@code requireMavenVersion} specifies a Maven version
   * that is not matched by {@link #PREFERRED_MAVEN_VERSIONS}, in decreasing order of priority. This
   * list includes patch levels.
   */
  private static final String[] MAVEN_VERSIONS =
      new String[] {
        "3.8.1",
        "3.6.3",
        "3.6.2",
        "3.6.1",
        "3.6.0",
        "3.5.4",
        "3.5.3",
        "3.5.2",
        "3.5.0",
        "3.3.9",
        "3.3.3",
        "3.3.1",
        "3.2.5",
        "3.2.3",
        "3.2.2",
        "3.2.1",
        "3.1.1",
        "3.1.0",
        "3.0.5",
        "3.0.4",
        "3.0.3",
        "3.0.2",
        "3.0.1",
        "3.0",
        "2.2.1",
        "2.2.0",
        "2.1.0",
        "2.0.11",
        "2.0.10",
        "2.0.9"
      };

  // File for Maven
  private static final String POM_FILE_NAME = "pom.xml";
  private MavenLgtmConfig mavenConfig;

  /**
   * Create a configuration for building an extracted snapshot using Maven.
   *
   * @param depth The maximum depth in the file system hierarchy to search for build definition
   *     files. A depth of 0 means that the build definition file must be in the root directory of
   *     the project. A depth of 1 means that the build file can be either be in the root directory,
   *     or in a direct child of the root directory.
   */
  public Maven(int depth, GlobalLgtmConfig globalConfig, MavenLgtmConfig mavenConfig) {
    super(depth, globalConfig);
    this.mavenConfig = mavenConfig;
  }

  @Override
  public boolean containsBuildFiles(File directory) {
    File script = new File(directory, POM_FILE_NAME);
    return script.isFile();
  }

  @Override
  public String getToolName() {
    return "Maven";
  }

  @Override
  public Pair<List<CommandLine>, Boolean> deduceBuildCommands(
      ExpansionEnvironment env,
      File workingDirectory,
      boolean index,
      DiagnosticWriter diagnosticWriter) {
    CatastrophicError.throwIfNull(workingDirectory);
    CatastrophicError.throwIf(
        !workingDirectory.isDirectory(),
        "The working directory " + workingDirectory + " does not exist, or is not a directory.");
    List<CommandLine> buildCommands = new ArrayList<CommandLine>();
    Pair<Optional<File>, Boolean> buildDirResult =
        findBuildDirectory(workingDirectory, getDepth(), diagnosticWriter);
    Optional<File> buildDirOpt = buildDirResult.fst();
    if (buildDirOpt.isPresent()) {
      File buildDir = buildDirOpt.get();
      File pomFile = new File(buildDir, POM_FILE_NAME);

      LOG.info("Build directory is " + buildDir);
      String mavenOpts =
          StringUtil.glue(
              " ",
              "-f",
              "\"pom.xml\"",
              "-B",
              "-V",
              "-e",
              "-Dfindbugs.skip",
              "-Dcheckstyle.skip",
              "-Dpmd.skip=true",
              "-Dspotbugs.skip",
              "-Denforcer.skip",
              "-Dmaven.javadoc.skip",
              "-DskipTests",
              "-Dmaven.test.skip.exec",
              "-Dlicense.skip=true",
              "-Drat.skip=true",
              "-Dspotless.check.skip=true",
              mavenConfig.getMavenLocalRepoFlag());

      mavenOpts += getMavenSettingsOption(workingDirectory);

      String profileId = getProfileId(pomFile);
      if (profileId != null) {
        mavenOpts += (" -P " + profileId);
      }

      // If the build directory is not the same as the root directory, we need to run the
      // compile command from the appropriate working directory (relative to build root).
      // Specifying the build file is not always possible, as different versions of Maven
      // behave in different ways.
      PathWithVariables relativeBuildDir =
          FileUtil.isSamePath(workingDirectory, buildDir)
              ? null
              : new PathWithVariables(FileUtil.relativePath(buildDir, workingDirectory));

      String mvnBinary = (Env.getOS() == Env.OS.WINDOWS) ? "mvn.cmd" : "mvn";
      // Indicates whether the command will use a Maven wrapper script
      boolean foundMavenWrapper = false;
      // Try to use a Maven wrapper script mvnw if it exists and if no Maven version was set explicitly
      if (mavenConfig.mavenVersion == null) {
        if (Env.getOS() == Env.OS.WINDOWS) {
          // On Windows, check for baseline mvnw batch script
          File mvnwCmd = new File(buildDir, "mvnw.cmd");
          File mvnwBat = new File(buildDir, "mvnw.bat");

          if (mvnwCmd.isFile()) {
            mvnwInstallCheck(buildDir, buildCommands, relativeBuildDir);
            mvnBinary = mvnwCmd.getAbsolutePath();
            foundMavenWrapper = true;
          } else if (mvnwBat.isFile()) {
            mvnwInstallCheck(buildDir, buildCommands, relativeBuildDir);
            mvnBinary = mvnwBat.getAbsolutePath();
            foundMavenWrapper = true;
          }
        } else {
          // On POSIX platforms, check for mvnw shell script
          File mvnw = new File(buildDir, "mvnw");
          if (mvnw.isFile()) {
            // Ensure we have the executable flag set
            mvnw.setExecutable(true);
            mvnwInstallCheck(buildDir, buildCommands, relativeBuildDir);
            mvnBinary = mvnw.getAbsolutePath();
            foundMavenWrapper = true;
          }
        }
      }

      // Figure out whether we need to download a version of Maven other than the default one
      String version = mavenConfig.mavenVersion;
      if (!foundMavenWrapper && version == null) {
        // try our best to parse the Maven version specification
        String versionRange = getRequiredMavenVersion(pomFile);
        if (versionRange != null) {
          try {
            VersionRange range = VersionRange.createFromVersionSpec(versionRange);
            for (String v : PREFERRED_MAVEN_VERSIONS) {
              ArtifactVersion av = new DefaultArtifactVersion(v);
              if (range.containsVersion(av)) {
                LOG.info("Maven version " + v + " matches specification " + versionRange);
                version = av.toString();
                break;
              }
            }
            if (version == null) {
              // no match so far, let's consider all versions (new to old)
              for (String v : MAVEN_VERSIONS) {
                ArtifactVersion av = new DefaultArtifactVersion(v);
                if (range.containsVersion(av)) {
                  LOG.info("Maven version " + v + " matches specification " + versionRange);
                  version = av.toString();
                  break;
                }
              }
            }
          } catch (InvalidVersionSpecificationException e) {
            LOG.warn("Could not parse Maven version specification: " + versionRange, e);
          }
          if (version == null) {
            LOG.info("No match found for Maven version specification: " + versionRange);
          }
        }
      }
      // Download Maven using a fake Maven project

      // Use the LGTM workspace if available, otherwise use a temp dir
      File downloadDir =
          globalConfig().lgtmWorkspace != null
              ? globalConfig().lgtmWorkspace
              : FileUtil.createTempDir();

      if (mavenConfig.mavenToolchainsFile != null && (version == null || !version.startsWith("2")))
        mavenOpts += " -t " + mavenConfig.mavenToolchainsFile;
      if (version != null) {
        // Copy pom.xml to download directory
        try (InputStream in = Maven.class.getResourceAsStream(POM_FILE_NAME);
            FileOutputStream out = new FileOutputStream(new File(downloadDir, POM_FILE_NAME))) {
          StreamUtil.copy(in, out);
        } catch (IOException e) {
          throw new ResourceError("Failed to copy " + POM_FILE_NAME + " to: " + downloadDir, e);
        }
        String mvnDownloadCmd = "mvn dependency:copy -Dmaven-version=" + version;
        mvnDownloadCmd += getMavenSettingsOption(workingDirectory);
        CommandLine mavenDownloadCmd = new CommandLine(mvnDownloadCmd);
        LOG.info("Downloading Maven version " + version + " ...");
        int exitCode = mavenDownloadCmd.run(env, downloadDir, LOG, "autobuild");
        if (exitCode != 0) throw new ResourceError("Failed to download Maven version " + version);

        // Extract downloaded Maven zip
        File zipFile = new File(downloadDir, "apache-maven.zip");
        LOG.info("Extracting archive " + zipFile.getAbsolutePath() + " ...");
        File buildSysBinDir =
            BuildUtil.extractBuildSystemArchive(zipFile, downloadDir, "apache-maven", version);
        if (buildSysBinDir == null)
          throw new ResourceError("Failed to download or unzip Maven version " + version);
        File pathToMavenBinary = new File(buildSysBinDir, mvnBinary);
        pathToMavenBinary.setExecutable(true);
        mvnBinary = pathToMavenBinary.getAbsolutePath();
      }

      String cleanTarget = globalConfig().skipClean ? "" : "clean ";
      CommandLine commandLine =
          new CommandLine(mvnBinary + " " + cleanTarget + "package " + mavenOpts, index);

      String javaVersion = globalConfig().javaVersion;
      if (javaVersion == null) {
        // automatically determine Java version used by project
        for (int ver : new int[] {18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8}) {
          if (isSourceJava(pomFile, ver)) {
            javaVersion = String.valueOf(ver);
            break;
          }
        }
      }
      if (javaVersion != null && mavenConfig.mavenToolchainsFile != null) {
        BuildUtil.setJdkHome(commandLine, mavenConfig.mavenToolchainsFile, javaVersion, LOG);
      }

      buildCommands.add(commandLine.withWorkingDir(relativeBuildDir));
    }
    return Pair.make(buildCommands, buildDirResult.snd());
  }

  private String getMavenSettingsOption(File workingDirectory) {
    String settingsOpt = "";
    if (mavenConfig.mavenSettingsFile != null) {
      // maven --settings can be either an absolute or relative path
      // if it is relative, it is relative to working directory
      File mavenSettings = new File(mavenConfig.mavenSettingsFile);
      if (!mavenSettings.isAbsolute()) {
        mavenSettings = new File(workingDirectory, mavenConfig.mavenSettingsFile);
      }

      if (!mavenSettings.isFile()) {
        throw new ResourceError(
            "Maven settings file " + mavenSettings.getAbsolutePath() + " does not exist");
      } else {
        settingsOpt = " -s " + mavenSettings.getAbsolutePath();
      }
    }
    return settingsOpt;
  }

  private static void mvnwInstallCheck(
      File buildDir, List<CommandLine> buildCommands, PathWithVariables relativeBuildDir) {
    // If we don't see the expected location ${buildDir}/.mvn/wrapper/maven-wrapper.jar, we need to do the legacy
    // install step for mvnw
    if (!mavenWrapperJarExists(buildDir)) {
      buildCommands.add(
          new CommandLine("mvn -N io.takari:maven:wrapper ", false).withWorkingDir(relativeBuildDir));
    }
  }

  private static boolean mavenWrapperJarExists(File buildDir) {
    return new File(
            new File(new File(buildDir, ".mvn"), "wrapper"), "maven-wrapper.jar")
        .isFile();
  }

  private static boolean isSourceJava(File pom, int expectedVersion) {
    String versionProperty = getMavenCompilerSourceProperty(pom);
    if (isJavaVersion(pom, versionProperty, expectedVersion)) {
      return true;
    }
    String sourceVersion = getMavenCompilerPluginSourceVersion(pom);
    if (isJavaVersion(pom, sourceVersion, expectedVersion)) {
      return true;
    }
    String releaseVersion = getMavenCompilerPluginReleaseVersion(pom);
    if (isJavaVersion(pom, releaseVersion, expectedVersion)) {
      return true;
    }

    return false;
  }

  private static boolean isJavaVersion(File pom, String version, int expectedVersion) {
    if (matchesJavaVersion(version, expectedVersion)) {
      return true;
    }

    // expand properties
    if (version != null && version.startsWith("${") && version.endsWith("}")) {
      String property = version.substring(2, version.length() - 1);
      String value =
          BuildUtil.getXPathValue(pom, "/project/properties/" + property + "/text()", LOG);
      return matchesJavaVersion(value, expectedVersion);
    }

    return false;
  }

  /** Check if {@code version} matches the given Java version. */
  private static boolean matchesJavaVersion(String version, int expectedVersion) {
    if (version != null) {
      switch (expectedVersion) {
        case 8:
          return version.matches("(8|1.8)");
        case 9:
          return version.matches("(9|1.9)");
        case 10:
          return version.matches("(10)");
        case 11:
          return version.matches("(11)");
        case 12:
          return version.matches("(12)");
        case 13:
          return version.matches("(13)");
        case 14:
          return version.matches("(14)");
        case 15:
          return version.matches("(15)");
        case 16:
          return version.matches("(16)");
        case 17:
          return version.matches("(17)");
        case 18:
          return version.matches("(18)");
        default:
          throw new CatastrophicError("Invalid Java version: " + expectedVersion);
      }
    } else {
      return false;
    }
  }

  /**
   * Obtain the {@code maven.compiler.source} property from the given POM file, or {@code null} if
   * none has been set.
   */
  private static String getMavenCompilerSourceProperty(File pom) {
    return BuildUtil.getXPathValue(pom, "/project/properties/maven.compiler.source/text()", LOG);
  }

  /**
   * Obtain the value of the source configuration element in the maven compiler plugin, or {@code
   * null} if none has been set.
   */
  private static String getMavenCompilerPluginSourceVersion(File pom) {
    String expr =
        "/project/build/plugins/plugin[artifactId=\"maven-compiler-plugin\"]/"
            + "configuration/source/text()";
    return BuildUtil.getXPathValue(pom, expr, LOG);
  }

  /**
   * Obtain the value of the release configuration element in the maven compiler plugin, or {@code
   * null} if none has been set.
   */
  private static String getMavenCompilerPluginReleaseVersion(File pom) {
    String expr =
        "/project/build/plugins/plugin[artifactId=\"maven-compiler-plugin\"]/"
            + "configuration/release/text()";
    return BuildUtil.getXPathValue(pom, expr, LOG);
  }

  private static String getRequiredMavenVersion(File pom) {
    String expr =
        "/project/build/plugins/plugin[" +
          "artifactId=\"maven-enforcer-plugin\"]/" +
          "executions/execution/configuration/rules/requireMavenVersion/" +
          "version/text()";
    String expr2 =
        "/project/build/pluginManagement/plugins/plugin[" +
          "artifactId=\"maven-enforcer-plugin\"]/" +
          "executions/execution/configuration/rules/requireMavenVersion/" +
          "version/text()";
    String value = BuildUtil.getXPathValue(pom, expr, LOG);
    if (value == null) value = BuildUtil.getXPathValue(pom, expr2, LOG);
    return value;
  }

  /**
   * If the POM names a parent POM by `relativePath` and that path does not exist, return the ID of
   * a profile that declares a `repository` URL, so that the parent can be resolved from it;
   * otherwise return {@code null}.
   */
  private static String getProfileId(File pom) {
    String relativePath = BuildUtil.getXPathValue(pom, "/project/parent/relativePath/text()", LOG);
    if (relativePath != null && !(new File(pom.getParentFile(), relativePath).exists())) {
      String expr =
          "/project/profiles/profile/repositories/repository/url/../../../id/text()";
      return BuildUtil.getXPathValue(pom, expr, LOG);
    }
    return null;
  }
}
