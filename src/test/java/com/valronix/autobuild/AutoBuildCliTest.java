/*
 * Drives the autoBuild command line through ProgramRun.autoBuild, which takes an environment map
 * and arguments and gives back an exit code and the captured output. Checks cover --help, flag
 * errors, dry runs that only list commands, a logged error failing a run, and Maven configuration
 * read from the environment.
 */
package com.valronix.autobuild;

import static com.valronix.autobuild.ProgramRun.POM;
import static com.valronix.autobuild.ProgramRun.autoBuild;
import static com.valronix.autobuild.ProgramRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line: help, flag errors, dry runs, logged errors and configuration. */
class AutoBuildCliTest {
  @TempDir File dir;

  @Test
  void helpListsTheFlagsAndBadArgumentsEndInTheHelpHint() throws Exception {
    ProgramRun help = autoBuild(Map.of(), "--help");
    assertEquals(0, help.exitCode);
    for (String flag : new String[] {"--dry-run", "--no-indexing", "--source-checkout-dir", "--maven-local-repo"}) {
      assertTrue(help.output.contains(flag), flag);
    }
    assertFalse(help.output.contains("--lgtm") || help.output.contains("--skip-clean"));

    // An undeclared flag, a value flag given no value, and a stray word after a flag that takes no
    // value, which the parser reads as an unknown argument: each gives exit code 1 and a message
    // ending in the help hint.
    for (String[] args :
        new String[][] {{"--bogus"}, {"--source-checkout-dir"}, {"--dry-run", "positional"}}) {
      ProgramRun bad = autoBuild(Map.of(), args);
      assertEquals(1, bad.exitCode);
      assertTrue(bad.output.trim().endsWith("See \"autoBuild --help\"."), bad.output);
    }
    // This parses fine; the missing directory is only caught when the flag's file is checked.
    ProgramRun missingDir =
        autoBuild(Map.of(), "--source-checkout-dir", new File(dir, "nope").getPath());
    assertEquals(1, missingDir.exitCode);
    assertTrue(missingDir.output.contains("ERROR: The directory " + new File(dir, "nope")));
  }

  @Test
  void dryRunListsTheMavenCommandAndRunsNothing() throws Exception {
    write(dir, "pom.xml", String.format(POM, ""));
    ProgramRun run = autoBuild(Map.of(), "--dry-run", "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    // Commands are listed after "> ", and the absent target directory shows Maven never ran.
    assertTrue(run.output.contains("> mvn clean package -f \"pom.xml\" -B -V -e -Dfindbugs.skip"), run.output);
    assertFalse(new File(dir, "target").exists());
  }

  @Test
  void loggedErrorMakesASuccessfulBuildFail() throws Exception {
    // The command true succeeds, but the diagnostic directory is missing; the run is expected to
    // log an error and fail with a count of the logged errors.
    ProgramRun run =
        autoBuild(
            Map.of(
                "CODEQL_EXTRACTOR_JAVA_DIAGNOSTIC_DIR", new File(dir, "missing").getPath(),
                "LGTM_EXPLICIT_BUILD_COMMAND", "true"),
            "--no-indexing",
            "--source-checkout-dir",
            dir.getPath());
    assertNotEquals(0, run.exitCode);
    assertTrue(run.output.contains("error(s) were logged"), run.output);
  }

  @Test
  void deprecatedFlagsWarnAndSkipCleanDropsTheCleanStep() throws Exception {
    write(dir, "pom.xml", String.format(POM, ""));
    // X is the value of --maven-local-repo-options; were that flag valueless, X would be an
    // unknown argument and the exit code 1. The --index warning is the deprecation text plus the
    // flag's own message.
    ProgramRun run =
        autoBuild(Map.of(), "--dry-run", "--no-indexing", "--index", "--lgtm", "--maven-local-repo-options",
            "X", "--skip-clean", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("--index is deprecated. Indexing is now the default mode"));
    assertTrue(run.output.contains("--lgtm is deprecated"));
    // With --skip-clean the Maven command starts at package.
    assertTrue(run.output.contains("> mvn package -f"), run.output);
  }

  @Test
  void configurationFromTheEnvironmentReachesTheMavenCommand() throws Exception {
    write(dir, "pom.xml", String.format(POM, ""));
    File settings = write(dir, "conf/settings.xml", "<settings/>");
    File toolchains = write(dir, "toolchains.xml", "<toolchains/>");
    ProgramRun run =
        autoBuild(
            Map.of(
                "LGTM_MAVEN_SETTINGS_FILE", "conf/settings.xml",
                "LGTM_MAVEN_TOOLCHAINS_FILE", toolchains.getPath()),
            "--dry-run", "--no-indexing", "--maven-local-repo", "/tmp/repo", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("-Dmaven.repo.local=/tmp/repo"), run.output);
    // The relative settings path is listed made absolute against the checkout; the absolute
    // toolchains path appears as given.
    assertTrue(run.output.contains(" -s " + settings.getAbsolutePath()), run.output);
    assertTrue(run.output.contains(" -t " + toolchains.getPath()), run.output);

    ProgramRun missing =
        autoBuild(Map.of("LGTM_MAVEN_SETTINGS_FILE", "nope.xml"), "--dry-run", "--no-indexing",
            "--source-checkout-dir", dir.getPath());
    assertEquals(1, missing.exitCode);
    assertTrue(missing.output.contains("ERROR: Maven settings file "), missing.output);
  }
}
