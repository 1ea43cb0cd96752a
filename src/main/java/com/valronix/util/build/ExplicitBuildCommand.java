/*
 * Supplies the command configured in the global config instead of deducing one. containsBuildFiles
 * ignores the directory and is true exactly when such a command is set, and the inherited
 * findBuildDirectory decides whether a build directory is found. When one is found, a single
 * command line is returned with the Java version applied and GRADLE_OPTS extended to disable the
 * Gradle daemon. The ambiguity flag is always false.
 */
package com.valronix.util.build;

import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.data.Pair;
import com.valronix.util.diagnostic.DiagnosticWriter;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.expansion.ExpansionEnvironment;
import com.valronix.util.process.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the explicit build command given in the configuration, without deducing one.
 */
public class ExplicitBuildCommand extends UniqueDirectoryBuildTool {
  private static final Logger LOG = LoggerFactory.getLogger(ExplicitBuildCommand.class);

  public ExplicitBuildCommand(int depth, GlobalLgtmConfig globalConfig) {
    super(depth, globalConfig);
  }

  @Override
  public String getToolName() {
    return "explicit build command";
  }

  @Override
  public boolean containsBuildFiles(File directory) {
    // The answer is the same for every directory: any directory is accepted once a command is
    // configured.
    return globalConfig().explicitBuildCommand != null;
  }

  @Override
  public Pair<List<CommandLine>, Boolean> deduceBuildCommands(
      ExpansionEnvironment env, File workingDirectory, boolean index, DiagnosticWriter diagnosticWriter) {
    CatastrophicError.throwIf(
        !workingDirectory.isDirectory(),
        "The working directory " + workingDirectory + " does not exist, or is not a directory.");
    List<CommandLine> buildCommands = new ArrayList<>();

    Pair<Optional<File>, Boolean> buildDirResult =
        findBuildDirectory(workingDirectory, getDepth(), diagnosticWriter);
    Optional<File> buildDirOpt = buildDirResult.fst();
    // With no build directory the list stays empty, so AutoBuild goes on to the next tool.
    if (buildDirOpt.isPresent()) {

      File buildDir = buildDirOpt.get();

      LOG.info("Build directory for explicit build command is " + buildDir.getAbsolutePath());

      CommandLine cmdLine = new CommandLine(globalConfig().explicitBuildCommand, index);

      setJavaVersion(cmdLine, LOG);

      // Turn off the Gradle daemon for the build command.
      String gradleOpts = Env.systemEnv().get("GRADLE_OPTS");
      // A missing GRADLE_OPTS counts as empty, so the value becomes " -Dorg.gradle.daemon=false"
      // and any existing options are kept in front.
      if (gradleOpts == null) {
        gradleOpts = "";
      }

      cmdLine.setEnvironmentVariable("GRADLE_OPTS", gradleOpts + " -Dorg.gradle.daemon=false");
      buildCommands.add(cmdLine);
    }

    // The second value is always false, whatever the directory search reported.
    return Pair.make(buildCommands, false);
  }
}
