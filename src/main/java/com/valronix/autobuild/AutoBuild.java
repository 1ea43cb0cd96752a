/*
 * Reads the command-line flags into an ordered list of build tools, then asks each tool in turn
 * for build commands. The first tool that returns a non-empty list has its commands run in
 * sequence from the source checkout directory, or only printed on a dry run. Running stops at the
 * first non-zero exit code, which is returned. Output captured from that failed command is
 * classified and written as diagnostics when a diagnostics directory is configured. If no tool
 * yields commands, an error diagnostic is written and a UserError is thrown; it says either that
 * there was no candidate at all or that no unique top-level project was found. parseArgs must run
 * before runApi, because every field the build uses is set there.
 */
package com.valronix.autobuild;

import com.valronix.util.build.Ant;
import com.valronix.util.build.BuildTool;
import com.valronix.util.build.ExplicitBuildCommand;
import com.valronix.util.build.Gradle;
import com.valronix.util.build.Maven;
import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.build.config.GradleLgtmConfig;
import com.valronix.util.build.config.MavenLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.data.Pair;
import com.valronix.util.diagnostic.DiagnosticLevel;
import com.valronix.util.diagnostic.DiagnosticMessage;
import com.valronix.util.diagnostic.DiagnosticVisibility;
import com.valronix.util.diagnostic.DiagnosticWriter;
import com.valronix.util.exception.UserError;
import com.valronix.util.expansion.ExpansionEnvironment;
import com.valronix.util.process.ArgsParser;
import com.valronix.util.process.CliCommand;
import com.valronix.util.process.Env;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/** Implementation of auto-build functionality. */
public class AutoBuild extends CliCommand {
  /**
   * Echoes each build command and records errors, and is handed to every command run so that its
   * output is logged too.
   */
  private final Logger log = LoggerFactory.getLogger(AutoBuild.class);
  /**
   * Set by parseArgs from --dry-run: commands are logged but not executed.
   */
  private boolean dryRun;
  private File sourceCheckoutDir;
  /**
   * True unless --no-indexing was given; passed to every tool and to each CommandLine it creates.
   */
  private boolean index;
  /**
   * Ordered by priority, because deduceAndRunBuildCommands stops at the first tool that returns
   * commands.
   */
  private List<BuildTool> buildTools;

  @Override
  protected String getDescription() {
    return "Identify and run some build commands for the given source checkout directory.";
  }

  @Override
  protected void addArgs(ArgsParser parser) {
    super.addArgs(parser);
    // Accepted only so that old invocations still parse; parseArgs never reads it, and indexing is
    // controlled solely by --no-indexing.
    parser.addDeprecatedFlag(
        "--index",
        0,
        "Indexing is now the default mode, and can be disabled with --no-indexing. "
            + "The --index flag will be removed in the next version.");
    parser.addOptionalFlag(
        "--dry-run",
        0,
        "If this flag is selected, the generated build commands will be printed to the console, "
            + "but will not be executed.");
    parser.addOptionalFlag(
        "--no-indexing",
        0,
        "If this flag is selected, the generated build commands will not be indexed. "
            + "This enables testing outside a Valronix project file.");
    parser.addOptionalFlag(
        "--source-checkout-dir",
        1,
        "The directory containing the checkout of source of the program to be built.");
    parser.addOptionalFlag(
        "--maven-local-repo", 1, "Folder for local maven repository cache.");
    parser.addDeprecatedFlag("--maven-local-repo-options", 1, "Unused");
    parser.addDeprecatedFlag("--lgtm", 0);
    // Keep skip clean flag for backwards compatibility
    parser.addToleratedFlag("--skip-clean", 0);
  }

  @Override
  protected void parseArgs(ArgsParser parser) {
    super.parseArgs(parser);
    // Falls back to the current directory; the parser requires the directory to exist.
    sourceCheckoutDir =
        parser.getFile("--source-checkout-dir", ArgsParser.FileMode.DIRECTORY_MUST_EXIST, new File("."));
    dryRun = parser.has("--dry-run");
    index = !parser.has("--no-indexing");
    // Parse the config from the flags
    GlobalLgtmConfig globalConfig = new GlobalLgtmConfig(parser);
    // Add config for each build system
    GradleLgtmConfig gradleConfig = new GradleLgtmConfig(parser);
    MavenLgtmConfig mavenConfig = new MavenLgtmConfig(parser);
    // Pass the maven toolchains file to the global config
    globalConfig.setMavenToolchainsFile(mavenConfig.mavenToolchainsFile);
    // The first constructor argument is the depth handed to findBuildDirectory, so every depth-0
    // tool is tried before any depth-1 tool. At the same depth, an explicit command wins over
    // Gradle, Gradle over Maven, and Maven over Ant. Both Ant instances prefer the build file's
    // default target.
    buildTools =
        Arrays.asList(
            new ExplicitBuildCommand(0, globalConfig),
            new Gradle(0, globalConfig, gradleConfig),
            new Maven(0, globalConfig, mavenConfig),
            new Ant(0, globalConfig, true),
            new Gradle(1, globalConfig, gradleConfig),
            new Maven(1, globalConfig, mavenConfig),
            new Ant(1, globalConfig, true));
  }

  /** Whether auto-build should perform indexing (in addition to building). */
  protected final boolean isIndexing() {
    return index;
  }

  /** The source checkout directory (the root path of all the source to be built). */
  protected final File getSourceCheckoutDir() {
    return sourceCheckoutDir;
  }

  @Override
  protected final int runApi() {
    // Diagnostics are optional. The writer stays null when the variable is unset, the directory is
    // missing or the file cannot be opened, and the build goes ahead anyway.
    String diagnosticsDir = System.getenv("CODEQL_EXTRACTOR_JAVA_DIAGNOSTIC_DIR");
    DiagnosticWriter diagnosticWriter = null;
    if (diagnosticsDir != null) {
      File diagnosticsDirFile = new File(diagnosticsDir);
      if (!diagnosticsDirFile.isDirectory()) {
        log.error("Diagnostics directory " + diagnosticsDir + " does not exist");
      } else {
        File diagnosticsFile = new File(diagnosticsDirFile, "autobuilder.jsonl");
        try {
          diagnosticWriter = new DiagnosticWriter(diagnosticsFile);
        } catch (FileNotFoundException e) {
          log.error("Failed to open diagnostics file " + diagnosticsFile, e);
        }
      }
    }

    // Try-with-resources closes the writer even when the build throws, and Java skips the close
    // when the resource is null.
    try (DiagnosticWriter writerToClose = diagnosticWriter) {
      return deduceAndRunBuildCommands(diagnosticWriter);
    }
  }

  private final int deduceAndRunBuildCommands(DiagnosticWriter diagnosticWriter) {
    ExpansionEnvironment env = new ExpansionEnvironment(false);
    String valronixDist = System.getenv(Env.Var.VALRONIX_DIST.name());
    String codeqlDist = System.getenv("CODEQL_DIST");
    if (codeqlDist != null) {
      env.defineVar("env.CODEQL_DIST", codeqlDist);
    } else {
      env.defineVar("valronix_dist", valronixDist);
    }
    if (dryRun) {
      log.info("Performing dry run - no commands will be executed.");
    }
    // Look for a candidate build command to run
    boolean multipleBuildCandidatesSeen = false;
    // Tools that return no commands can still report ambiguous build directories. That flag is
    // ORed across every tool tried, so it decides which error is reported if all of them fail.
    for (BuildTool tool : buildTools) {
      // Try out a build tool
      Pair<List<CommandLine>, Boolean> buildCommandsResult =
          tool.deduceBuildCommands(env, sourceCheckoutDir, index, diagnosticWriter);
      // Take the build commands if they exist
      List<CommandLine> buildCommands = buildCommandsResult.fst();
      // And if the build tool found multiple conflicting build directories
      multipleBuildCandidatesSeen |= buildCommandsResult.snd();
      // Did this tool find anything?
      if (!buildCommands.isEmpty()) {
        for (CommandLine buildCommand : buildCommands) {
          // Logged with the autobuild marker before the dry-run check, so a dry run still lists
          // every command.
          log.info(MarkerFactory.getMarker("autobuild"), "> " + buildCommand);
          if (dryRun) {
            // A dry run attaches no classifiers and executes nothing, then returns 0 once all
            // commands are listed.
            continue;
          }
          BuildCommandFailureClassifier outputClassifier = null;
          BuildCommandFailureClassifier errorClassifier = null;
          if (diagnosticWriter != null) {
            // Separate classifiers receive copies of standard output and standard error. They are
            // created only when a writer exists, which makes the dereferences in the failure
            // branch below safe.
            outputClassifier = new BuildCommandFailureClassifier(100);
            errorClassifier = new BuildCommandFailureClassifier(100);
            buildCommand.addOutputTeeStream(outputClassifier);
            buildCommand.addErrorTeeStream(errorClassifier);
          }
          int returnCode = buildCommand.run(env, sourceCheckoutDir, log, "autobuild");
          if (returnCode != 0) {
            if (diagnosticWriter != null) {
              // Diagnostics from both streams are merged and sorted by timestamp, so they read in
              // the order they happened before filterDiagnostics marks which ones stay visible.
              List<DiagnosticMessage> allDiagnostics = new ArrayList<>(outputClassifier.getDiagnostics());
              allDiagnostics.addAll(errorClassifier.getDiagnostics());
              allDiagnostics.sort(Comparator.comparing(w -> w.getTimestamp()));
              List<DiagnosticMessage> diagnosticsToOutput = filterDiagnostics(allDiagnostics);
              try {
                diagnosticWriter.write(
                    diagnosticsToOutput.toArray(new DiagnosticMessage[diagnosticsToOutput.size()]));
              } catch (Exception e) {
                log.error("Exception recording autobuilder diagnostics", e);
              }
            }
            // The remaining commands of this tool are skipped once one fails.
            return returnCode;
          }
        }
        // Every command from the chosen tool exited with 0.
        return 0;
      }
    }

    // We did not find a build command.
    if (!multipleBuildCandidatesSeen) {
      writeDiagnosticMarkdown(
          diagnosticWriter,
          DiagnosticLevel.Error,
          "java/autobuilder/no-build-command",
          "No build command found",
          "Could not find a Gradle, Maven or Ant top-level project to build. "
              + "[Supply a manual build command]"
              + "(https://docs.github.com/en/code-security/code-scanning/automatically-scanning-your-code-for-vulnerabilities-and-errors/configuring-the-codeql-workflow-for-compiled-languages"
              + "#adding-build-steps-for-a-compiled-language).",
          log);
    } else {
      writeDiagnosticMarkdown(
          diagnosticWriter,
          DiagnosticLevel.Error,
          "java/autobuilder/multiple-candidate-build-directories-fatal",
          "No build system could identify a unique top-level project",
          "Could not identify a unique top-level project to build. "
              + "[Supply a manual build command]"
              + "(https://docs.github.com/en/code-security/code-scanning/automatically-scanning-your-code-for-vulnerabilities-and-errors/configuring-the-codeql-workflow-for-compiled-languages"
              + "#adding-build-steps-for-a-compiled-language).",
          log);
    }

    // Reached only after every tool returned an empty list; the matching diagnostic has already
    // been written if a writer exists.
    throw new UserError("Could not detect a suitable build command for the source checkout.");
  }

  // Hides every diagnostic after the first error from the status page and the CLI summary table.
  private static List<DiagnosticMessage> filterDiagnostics(List<DiagnosticMessage> diagnostics) {
    // Edits the list in place and returns the same list. Example: warning, error, warning, error
    // leaves the first two unchanged and hides the last two; the first error itself stays visible.
    boolean seenError = false;
    for (int i = 0; i < diagnostics.size(); i++) {
      DiagnosticMessage diagnostic = diagnostics.get(i);
      if (seenError) {
        DiagnosticVisibility hiddenVisibility =
            diagnostic
                .getVisibility()
                .get()
                .toBuilder()
                .setStatusPage(false)
                .setCliSummaryTable(false)
                .build();
        DiagnosticMessage hidden = diagnostic.toBuilder().setVisibility(hiddenVisibility).build();
        // Each hidden diagnostic is a rebuilt copy that replaces the original at the same index.
        diagnostics.set(i, hidden);
      } else if (diagnostic.getSeverity().get().equals(DiagnosticMessage.DiagnosticSeverity.error)) {
        seenError = true;
      }
    }
    return diagnostics;
  }

  /** Writes the markdown message through the given diagnostic writer, if there is one. */
  public static void writeDiagnosticMarkdown(
      DiagnosticWriter writer,
      DiagnosticLevel level,
      String sourceId,
      String sourceDescription,
      String messageMarkdown,
      Logger log) {
    // A missing writer makes this a silent no-op, and write failures are only logged, so callers
    // never have to guard the call.
    if (writer == null) {
      return;
    }
    try {
      writer.writeMarkdown(level, "java", sourceId, sourceDescription, messageMarkdown);
    } catch (Exception e) {
      log.error("Exception writing diagnostic output", e);
    }
  }
}
