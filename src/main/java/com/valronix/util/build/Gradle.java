package com.valronix.util.build;

import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.build.config.GradleLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.data.Pair;
import com.valronix.util.data.PathWithVariables;
import com.valronix.util.diagnostic.DiagnosticLevel;
import com.valronix.util.diagnostic.DiagnosticMessage;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gradle extends UniqueDirectoryBuildTool {
  private static final Logger LOG = LoggerFactory.getLogger(Gradle.class);

  private static final String DISTRIBUTION_URL_HTTP =
      "(distributionUrl[\\s]*=[\\s]*http)((\\\\)?://services\\.gradle\\.org/distributions/)";

  public Gradle(int depth, GlobalLgtmConfig globalConfig, GradleLgtmConfig gradleConfig) {
    super(depth, globalConfig);
    this.gradleConfig = gradleConfig;
  }

  private GradleLgtmConfig gradleConfig;

  private static boolean gradleBuildScriptsExist(File directory) {
    return new File(directory, "build.gradle").isFile()
        || new File(directory, "build.gradle.kts").isFile()
        || new File(directory, "settings.gradle").isFile()
        || new File(directory, "settings.gradle.kts").isFile();
  }

  @Override
  public boolean containsBuildFiles(File directory) {
    return
    // The Gradle Wrapper
    (!isWindows() && (new File(directory, "gradlew").isFile()))
        || (isWindows() && (new File(directory, "gradlew.bat").isFile()))
        || gradleBuildScriptsExist(directory);
  }

  @Override
  public String getToolName() {
    return "Gradle";
  }

  @Override
  public Pair<List<CommandLine>, Boolean> deduceBuildCommands(
      ExpansionEnvironment env,
      File workingDirectory,
      boolean index,
      DiagnosticWriter diagnosticWriter) {
    CatastrophicError.throwIf(
        !workingDirectory.isDirectory(),
        "The working directory "
            + workingDirectory
            + " does not exist, or is not a directory.");
    List<CommandLine> buildCommands = new ArrayList<>();
    Pair<Optional<File>, Boolean> buildDirResult =
        findBuildDirectory(workingDirectory, getDepth(), diagnosticWriter);
    Optional<File> buildDirOpt = buildDirResult.fst();
    if (buildDirOpt.isPresent()) {
      File buildDir = buildDirOpt.get();
      LOG.info("Build directory is " + buildDir.getAbsolutePath());
      if (!FileUtil.isWithin(buildDir, workingDirectory)) {
        LOG.warn(
            "Gradle: Auto detected build directory {} is outside source directory {}. This build directory will be ignored.",
            buildDir.getAbsolutePath(),
            workingDirectory.getAbsolutePath());
        return Pair.make(buildCommands, buildDirResult.snd());
      }
      PathWithVariables relativeBuildDir =
          FileUtil.isSamePath(workingDirectory, buildDir)
              ? null
              : new PathWithVariables(FileUtil.relativePath(buildDir, workingDirectory));
      String gradleBinary = null;
      boolean isWindows = isWindows();
      boolean useGradlewBat = isWindows && (new File(buildDir, "gradlew.bat").isFile());
      boolean useGradlew = !isWindows && (new File(buildDir, "gradlew").isFile());
      String gradleVersion = this.gradleConfig.gradleVersion;
      boolean forceVersion = gradleVersion != null;
      if (!gradleWrapperPropertiesExists(buildDir)) {
        AndroidPluginVersion apv = getAndroidPluginVersion(buildDir);
        if (gradleVersion == null && apv != null) {
          // Auto-detect the required version of the wrapper.
          gradleVersion = getGradleVersionFromAndroidPluginVersion(apv);
        }
        // else - a version has been supplied, so fall through and install it.
      }
      forceWrapperHttps(buildDir);
      // If a gradle version has been configured then we want to force use of that
      // version and therefore install its wrapper, even if one already exists.
      // On the other hand if the wrapper is present we would normally use it as this ensures that
      // the version satisfies any build constraints. However if only a partial wrapper exists then
      // we need to download a copy...
      boolean partialGradleWrapper = isPartialGradleWrapper(buildDir, useGradlewBat, useGradlew);
      // ...either because it doesn't yet exist, or because then we need the wrapper *properties*
      // file so that we know what version of the Gradle binary is being asked for.
      if (forceVersion || partialGradleWrapper) {
        if (getGradleDir(buildDir).isFile()) {
          // The "gradle" entry in the build directory is a file, so we can't install the
          // wrapper in the usual location.
          LOG.warn(
              "Unable to install Gradle Wrapper. File "
                  + getGradleDir(buildDir).getAbsolutePath()
                  + " conflicts with standard installation directory.");
        } else {
          // We use a separate directory both as a Gradle workspace, to avoid polluting the user
          // workspace with a `build` folder, and to store the downloaded wrapper files.
          File downloadDir;
          if (this.globalConfig().lgtmWorkspace != null) {
            // use the configured LGTM workspace if there is one
            downloadDir =
                FileUtil.createUniqueDirectory(
                    this.globalConfig().lgtmWorkspace, "gradle-wrapper-tmp");
          } else {
            // otherwise use the system temp directory
            downloadDir = FileUtil.createTempDir();
          }
          String gradleWrapperCmd = "gradle wrapper --no-daemon";
          if (gradleVersion != null) {
            gradleWrapperCmd += " --gradle-version " + gradleVersion;
          }
          // Make sure to add a Gradle settings file to the download directory
          FileUtil.createUniqueFile(downloadDir, "settings.gradle");
          CommandLine wrapperCmd = new CommandLine(gradleWrapperCmd);
          LOG.info(
              "Downloading Gradle wrapper"
                  + (gradleVersion == null ? "" : " version " + gradleVersion)
                  + " ...");
          if (gradleVersion == null && diagnosticWriter != null) {
            // If no version is known, then produce a warning to inform
            // the user of what we're doing.
            try {
              diagnosticWriter.write(
                  DiagnosticMessage.makeMarkdown(
                      DiagnosticLevel.Warning,
                      "java",
                      "java/autobuilder/guessed-gradle-version",
                      "Required Gradle version not specified",
                      "Built a Gradle project without the [Gradle wrapper](https://docs.gradle.org/current/userguide/gradle_wrapper.html). This may use an incompatible version of Gradle."));
            } catch (IOException e) {
              LOG.warn("Failed to log Gradle version warning", e);
            }
          }
          int exitCode = wrapperCmd.run(env, downloadDir, LOG, "autobuild");
          if (exitCode != 0) {
            throw new ResourceError("Failed to download Gradle wrapper");
          }
          if (forceVersion || !gradleWrapperPropertiesExists(buildDir)) {
            File sourceProperties =
                new File(getGradleWrapperDir(downloadDir), "gradle-wrapper.properties");
            // When a Gradle version is configured, this might mean overwriting the properties
            // file in an existing partial gradle wrapper (if any).
            FileUtil.mkdirs(getGradleWrapperDir(buildDir));
            File targetProperties = getGradleWrapperPropertiesFile(buildDir);
            LOG.info(
                (targetProperties.isFile() ? "Overwriting" : "Copying")
                    + " Gradle wrapper properties");
            FileUtil.copy(sourceProperties, targetProperties);
          }
          if (forceVersion
              || !gradleWrapperJarExists(buildDir)
              || (!useGradlew && !useGradlewBat)) {
            File sourceJar = new File(getGradleWrapperDir(downloadDir), "gradle-wrapper.jar");
            // The wrapper directories may need to be created if only the scripts are present.
            FileUtil.mkdirs(getGradleWrapperDir(buildDir));
            File targetJar = getGradleWrapperJarFile(buildDir);
            LOG.info((targetJar.isFile() ? "Overwriting" : "Copying") + " Gradle wrapper jar");
            FileUtil.copy(sourceJar, targetJar);
          }
          if (forceVersion || (!useGradlew && !useGradlewBat)) {
            String gradlewScript = isWindows ? "gradlew.bat" : "gradlew";
            File sourceScript = new File(downloadDir, gradlewScript);
            File targetScript = new File(buildDir, gradlewScript);
            LOG.info((targetScript.isFile() ? "Overwriting" : "Copying") + " Gradle wrapper script");
            FileUtil.copy(sourceScript, targetScript);
          }
          if (isWindows) useGradlewBat = true;
          else useGradlew = true;
        }
      }
      if (useGradlewBat) {
        gradleBinary = "gradlew.bat";
      } else if (useGradlew) {
        buildCommands.add(new CommandLine("chmod +x gradlew", false).withWorkingDir(relativeBuildDir));
        gradleBinary = "./gradlew";
      } else if (gradleBuildScriptsExist(buildDir)) {
        gradleBinary = "gradle";
      }
      if (gradleBinary != null) {
        String javaVersion = globalConfig().javaVersion;
        if (javaVersion == null) {
          String[] versions = new String[] {"18", "17", "16", "15", "14", "13", "12", "11", "10", "9", "8"};
          for (String version : versions) {
            if (isSourceCompatibility(buildDir, version)) {
              javaVersion = version;
              break;
            }
          }
        }
        boolean mavenToolchainsExists = globalConfig().getMavenToolchainsFile() != null;
        // Dependency verification is turned off for every Gradle invocation.
        gradleBinary += " --no-daemon -S -Dorg.gradle.dependency.verification=off";

        // The init script can be disabled via CODEQL_EXTRACTOR_JAVA_DISABLE_GRADLE_INIT; the
        // build cache is then turned off instead.
        if ("true".equals(System.getenv("CODEQL_EXTRACTOR_JAVA_DISABLE_GRADLE_INIT"))) {
          gradleBinary += " -Dorg.gradle.caching=false";
        } else {
          File initScript = createInitScript();
          String arg = ExpansionEnvironment.escapeArgument(initScript.getAbsolutePath());
          gradleBinary += " --init-script \"" + arg + "\"";
        }
        if (javaVersion != null && mavenToolchainsExists) {
          gradleBinary +=
              BuildUtil.getGradleJdkHome(
                  this.globalConfig().getMavenToolchainsFile(), javaVersion, LOG);
        }
        CommandLine cleanCmdLine = null;
        if (!globalConfig().skipClean) {
          cleanCmdLine = new CommandLine(gradleBinary + " clean", false);
          buildCommands.add(cleanCmdLine.withWorkingDir(relativeBuildDir));
        }
        String target = getGradleTarget(buildDir);
        CommandLine buildCmdLine = new CommandLine(gradleBinary + " " + target, index);
        buildCommands.add(buildCmdLine.withWorkingDir(relativeBuildDir));
        if (javaVersion != null && mavenToolchainsExists) {
          if (cleanCmdLine != null) {
            BuildUtil.setJdkHome(
                cleanCmdLine,
                this.globalConfig().getMavenToolchainsFile(),
                javaVersion,
                LOG);
          }
          BuildUtil.setJdkHome(
              buildCmdLine, this.globalConfig().getMavenToolchainsFile(), javaVersion, LOG);
        }
      }
    }
    return Pair.make(buildCommands, buildDirResult.snd());
  }

  /**
   * Copies init.gradle to a unique location within the LGTM workspace (or a temporary directory if
   * there is none) and returns its path.
   */
  private File createInitScript() {
    File dir = this.globalConfig().lgtmWorkspace;
    if (dir == null) {
      dir = FileUtil.createTempDir();
    }
    File target = FileUtil.createUniqueFile(dir, "init.gradle");
    try (InputStream in = Gradle.class.getResourceAsStream("init.gradle");
        FileOutputStream out = new FileOutputStream(target)) {
      StreamUtil.copy(in, out);
    } catch (IOException e) {
      throw new ResourceError("Failed to copy init.gradle to: " + target, e);
    }
    return target;
  }

  private void forceWrapperHttps(File buildDir) {
    File wrapperProperties = getGradleWrapperPropertiesFile(buildDir);
    String wrapperPropContent = null;

    if (wrapperProperties.exists()) {
      try {
        wrapperPropContent = FileUtil.readText(wrapperProperties);
      } catch (IOException e) {
        throw new ResourceError("Error reading " + wrapperProperties.getAbsolutePath(), e);
      }
    }

    if (wrapperPropContent != null) {
      String wrapperHttps =
          wrapperPropContent.replaceAll(Gradle.DISTRIBUTION_URL_HTTP, "$1s$2");

      if (wrapperHttps.length() > wrapperPropContent.length()) {
        LOG.info("Forcing use of HTTPS for distributionUrl in gradle-wrapper.properties file");
        FileUtil.write(wrapperProperties, wrapperHttps);
      }
    }
  }

  private boolean isWindows() {
    return Env.getOS() == Env.OS.WINDOWS;
  }

  // Check if contents of the top-level build.gradle file indicate that this is an
  // Android project.
  private boolean looksLikeAndroidProject(String topLevelBuildFileContents) {
    return topLevelBuildFileContents.contains("com.android.tools.build:gradle")
        || topLevelBuildFileContents.contains("com.android.application")
        || topLevelBuildFileContents.contains("com.android.library");
  }

  private String getGradleTarget(File buildDir) {
    String content = readBuildDotGradle(buildDir);
    return content != null && looksLikeAndroidProject(content) ? "assemble" : "testClasses";
  }

  private static String readBuildDotGradle(File buildDir) {
    File buildDotGradle = new File(buildDir, "build.gradle");
    if (!buildDotGradle.exists()) {
      buildDotGradle = new File(buildDir, "build.gradle.kts");
    }
    if (buildDotGradle.exists()) {
      try {
        return FileUtil.readText(buildDotGradle);
      } catch (IOException e) {
        throw new ResourceError("Error reading " + buildDotGradle.getAbsolutePath(), e);
      }
    } else {
      return null;
    }
  }

  private boolean isSourceCompatibility(File buildDir, String version) {
    // Look for properties of the form
    //
    // sourceCompatibility = 1.8
    // sourceCompatibility = 8
    // sourceCompatibility = '1.8'
    // sourceCompatibility = JavaVersion.VERSION_1_8
    // sourceCompatibility = JavaVersion.VERSION_18
    // sourceCompatibility(1.8)
    // sourceCompatibility(JavaVersion.VERSION_18)
    //
    // NB: the "1." / "1_" prefix is optional, so e.g. VERSION_1_8 and VERSION_8 both match version 8

    String content = readBuildDotGradle(buildDir);
    // Construct alternation regex
    String versionRegex = "(?:1\\.)?" + version;
    versionRegex = versionRegex + "|'(?:1\\.)?" + version + "'";
    versionRegex = versionRegex + "|JavaVersion\\.VERSION_(?:1_)?" + version;
    versionRegex = "(?:" + versionRegex + ")";
    return content != null && content.matches("(?s).*\\s+sourceCompatibility\\s*[=(]\\s*" + versionRegex + "(\\s|\\)).*");
  }

  private static boolean isPartialGradleWrapper(
      File buildDir, boolean useGradlewBat, boolean useGradlew) {
    return (!useGradlewBat && !useGradlew)
        || !gradleWrapperJarExists(buildDir)
        || !gradleWrapperPropertiesExists(buildDir);
  }

  private static boolean gradleWrapperJarExists(File buildDir) {
    return getGradleWrapperJarFile(buildDir).isFile();
  }

  private static boolean gradleWrapperPropertiesExists(File buildDir) {
    return getGradleWrapperPropertiesFile(buildDir).isFile();
  }

  private static File getGradleWrapperJarFile(File buildDir) {
    return new File(getGradleWrapperDir(buildDir), "gradle-wrapper.jar");
  }

  private static File getGradleWrapperPropertiesFile(File buildDir) {
    return new File(getGradleWrapperDir(buildDir), "gradle-wrapper.properties");
  }

  private static File getGradleWrapperDir(File buildDir) {
    return new File(getGradleDir(buildDir), "wrapper");
  }

  private static File getGradleDir(File buildDir) {
    return new File(buildDir, "gradle");
  }

  private static final String ANDROID_VERSION_REGEX = "([0-9]+)\\.([0-9]+)\\.([0-9]+)";
  private static final Pattern ANDROID_PLUGIN_TOOLS_BUILD =
      Pattern.compile(
          "(?s).*['\"]com\\.android\\.tools\\.build:gradle:" + ANDROID_VERSION_REGEX + "[^\n]*?['\"].*");
  private static final Pattern ANDROID_PLUGIN_APPLICATION_OR_LIBRARY =
      Pattern.compile(
          "(?s).*id\\s*(?:'|\\(\\s*\")com\\.android\\.(?:application|library)['\"][^\n]*version\\s*['\"]"
              + ANDROID_VERSION_REGEX
              + "[^\n]*?['\"].*");

  private static class AndroidPluginVersion {
    private int[] ver;

    private AndroidPluginVersion(int[] ver) {
      this.ver = ver;
    }

    // Compare this version with other, using ordinary lexical ordering on the version components.
    private boolean lessThanOrEqual(int[] other) {
      for (int i = 0; i < this.ver.length && i < other.length; i++) {
        if (this.ver[i] > other[i]) {
          return false;
        } else if (this.ver[i] < other[i]) {
          return true;
        }
      }
      return this.ver.length <= other.length;
    }

    private boolean inRange(int[] start, int[] end) {
      return this.lessThanOrEqual(end) && new AndroidPluginVersion(start).lessThanOrEqual(this.ver);
    }
  }

  private static AndroidPluginVersion getAndroidPluginVersion(File buildDir) {
    String content = readBuildDotGradle(buildDir);
    if (content == null) {
      // We didn't find a build.gradle, so the version can't be detected.
    } else {
      Matcher m = ANDROID_PLUGIN_TOOLS_BUILD.matcher(content);
      if (!m.matches()) {
        m = ANDROID_PLUGIN_APPLICATION_OR_LIBRARY.matcher(content);
      }
      if (m.matches()) {
        String major = m.group(1);
        String minor = m.group(2);
        String patch = m.group(3);
        try {
          return new AndroidPluginVersion(
              new int[] {
                Integer.parseInt(major), Integer.parseInt(minor), Integer.parseInt(patch)
              });
        } catch (NumberFormatException e) {
          LOG.warn("Unexpected build.gradle version string in " + buildDir);
        }
      }
    }
    return null;
  }

  // Maps Android plugin versions to the Gradle version to use with them.
  private static String getGradleVersionFromAndroidPluginVersion(AndroidPluginVersion apv) {
    if (apv.inRange(
        new int[] {1, 0, 0},
        new int[] {1, 1, 3})) return "2.3";
    if (apv.inRange(
        new int[] {1, 2, 0},
        new int[] {1, 3, 1})) return "2.9";
    if (apv.inRange(
        new int[] {1, 5, 0},
        new int[] {2, 1, 2})) return "2.13";
    if (apv.inRange(
        new int[] {2, 1, 3},
        new int[] {2, 2, 3})) return "2.14.1";
    if (apv.inRange(
        new int[] {2, 3, 0},
        new int[] {2, 99, 99})) return "3.3";
    if (apv.inRange(
        new int[] {3, 0, 0},
        new int[] {3, 0, 99})) return "4.1";
    if (apv.inRange(
        new int[] {3, 1, 0},
        new int[] {3, 1, 99})) return "4.4";
    if (apv.inRange(
        new int[] {3, 2, 0},
        new int[] {3, 2, 1})) return "4.6";
    if (apv.inRange(
        new int[] {3, 3, 0},
        new int[] {3, 3, 3})) return "4.10.1";
    if (apv.inRange(
        new int[] {3, 4, 0},
        new int[] {3, 4, 3})) return "5.1.1";
    if (apv.inRange(
        new int[] {3, 5, 0},
        new int[] {3, 5, 4})) return "5.4.1";
    if (apv.inRange(
        new int[] {3, 6, 0},
        new int[] {3, 6, 4})) return "5.6.4";
    if (apv.inRange(
        new int[] {4, 0, 0},
        new int[] {4, 0, 99})) return "6.1.1";
    if (apv.inRange(
        new int[] {4, 1, 0},
        new int[] {4, 1, 99})) return "6.5";
    if (apv.inRange(
        new int[] {4, 2, 0},
        new int[] {4, 99, 99})) return "6.7.1";
    if (apv.inRange(
        new int[] {7, 0, 0},
        new int[] {7, 0, 99})) return "7.0.2";
    if (apv.inRange(
        new int[] {7, 1, 0},
        new int[] {7, 1, 99})) return "7.2";
    if (apv.inRange(
        new int[] {7, 2, 0},
        new int[] {7, 2, 99})) return "7.3.3";
    if (apv.inRange(
        new int[] {7, 3, 0},
        new int[] {7, 3, 99})) return "7.4";
    if (apv.inRange(
        new int[] {7, 4, 0},
        new int[] {7, 4, 99})) return "7.5";

    // We don't know which version of Gradle we should use, so use a plausible default.
    return "8.0";
  }
}
