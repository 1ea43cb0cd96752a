package com.valronix.autobuild;

import static com.valronix.autobuild.ProgramRun.POM;
import static com.valronix.autobuild.ProgramRun.autoBuild;
import static com.valronix.autobuild.ProgramRun.stubDist;
import static com.valronix.autobuild.ProgramRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Running the commands: the explicit command, indexing, JAVA_HOME and argument splitting. */
class CommandRunTest {
  @TempDir File dir;

  private String read(String name) throws Exception {
    return Files.readString(new File(dir, name).toPath()).trim();
  }

  @Test
  void explicitCommandWinsAndKeepsItsExitCode() throws Exception {
    write(dir, "pom.xml", String.format(POM, ""));
    write(dir, "build.gradle", "");
    // The explicit command is used though a pom.xml and a build.gradle are present; it sees
    // GRADLE_OPTS with -Dorg.gradle.daemon=false appended, and its exit code 3 becomes the tool's.
    ProgramRun run =
        autoBuild(
            Map.of(
                "GRADLE_OPTS", "-Xmx1g",
                "LGTM_EXPLICIT_BUILD_COMMAND", "sh -c \"echo $GRADLE_OPTS > opts.txt; exit 3\""),
            "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(3, run.exitCode, run.output);
    assertEquals("-Xmx1g -Dorg.gradle.daemon=false", read("opts.txt"));
  }

  @Test
  void indexingRunsThroughTheDistributionsIndexer() throws Exception {
    String command = "sh -c \"echo built > out.txt\"";
    ProgramRun run =
        autoBuild(
            Map.of("VALRONIX_DIST", stubDist(), "LGTM_EXPLICIT_BUILD_COMMAND", command),
            "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    // The logged command shows the split words sh, -c and echo built with the double quotes gone;
    // out.txt proves the command ran.
    assertTrue(run.output.contains("[index] Indexing the build command: sh -c echo built"), run.output);
    assertEquals("built", read("out.txt"));

    ProgramRun codeqlWins =
        autoBuild(
            Map.of("VALRONIX_DIST", "/nonexistent", "CODEQL_DIST", stubDist(),
                "LGTM_EXPLICIT_BUILD_COMMAND", command),
            "--source-checkout-dir", dir.getPath());
    assertEquals(0, codeqlWins.exitCode, codeqlWins.output);

    // Without either distribution and without --no-indexing, the run fails with exit code 1 and a
    // hint.
    ProgramRun noDist =
        autoBuild(Map.of("LGTM_EXPLICIT_BUILD_COMMAND", command), "--source-checkout-dir", dir.getPath());
    assertEquals(1, noDist.exitCode);
    assertTrue(noDist.output.contains("set VALRONIX_DIST, or pass --no-indexing"), noDist.output);
  }

  @Test
  void javaVersionSelectsJavaHomeFromTheToolchains() throws Exception {
    File toolchains =
        write(dir, "toolchains.xml",
            "<toolchains><toolchain><type>jdk</type><provides><version>1.8</version></provides>"
                + "<configuration><jdkHome>/opt/jdk8</jdkHome></configuration></toolchain></toolchains>");
    ProgramRun run =
        autoBuild(
            Map.of(
                "LGTM_JAVA_VERSION", "8",
                "LGTM_MAVEN_TOOLCHAINS_FILE", toolchains.getPath(),
                "LGTM_EXPLICIT_BUILD_COMMAND", "sh -c \"echo $JAVA_HOME > home.txt\""),
            "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    assertEquals("/opt/jdk8", read("home.txt"));
  }

  @Test
  void quotedArgumentsAndVariablesReachTheProgramWhole() throws Exception {
    // The script prints each argument after $0 followed by |: "a  b" stays one argument with both
    // spaces, and ${valronix_dist} comes out as the VALRONIX_DIST value.
    ProgramRun run =
        autoBuild(
            Map.of(
                "VALRONIX_DIST", stubDist(),
                "LGTM_EXPLICIT_BUILD_COMMAND",
                "sh -c \"printf '%s|' \\\"$@\\\" > args.txt\" sh \"a  b\" ${valronix_dist}/x"),
            "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    assertEquals("a  b|" + stubDist() + "/x|", read("args.txt"));

    // A program that cannot be started ends in a user error with exit code 1.
    ProgramRun missing =
        autoBuild(Map.of("LGTM_EXPLICIT_BUILD_COMMAND", "no-such-program-here"), "--no-indexing",
            "--source-checkout-dir", dir.getPath());
    assertEquals(1, missing.exitCode);
    assertTrue(missing.output.contains("ERROR: Could not run no-such-program-here"), missing.output);
  }
}
