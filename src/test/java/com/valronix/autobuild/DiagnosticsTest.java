package com.valronix.autobuild;

import static com.valronix.autobuild.ProgramRun.POM;
import static com.valronix.autobuild.ProgramRun.autoBuild;
import static com.valronix.autobuild.ProgramRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The diagnostics that a run leaves in autobuilder.jsonl. */
class DiagnosticsTest {
  @TempDir File dir;

  private ProgramRun run(File checkout, Map<String, String> env) throws Exception {
    File diagnostics = new File(dir, "diagnostics");
    diagnostics.mkdirs();
    // Copies the map because a Map.of map cannot take the added entry.
    Map<String, String> all = new HashMap<>(env);
    all.put("CODEQL_EXTRACTOR_JAVA_DIAGNOSTIC_DIR", diagnostics.getPath());
    return autoBuild(all, "--no-indexing", "--source-checkout-dir", checkout.getPath());
  }

  private List<JsonObject> diagnostics() throws Exception {
    List<JsonObject> result = new ArrayList<>();
    for (String line : Files.readAllLines(new File(dir, "diagnostics/autobuilder.jsonl").toPath())) {
      result.add(JsonParser.parseString(line).getAsJsonObject());
    }
    return result;
  }

  private static String id(JsonObject diagnostic) {
    return diagnostic.getAsJsonObject("source").get("id").getAsString();
  }

  /**
   * Shown means visible both on the status page and in the CLI summary table.
   */
  private static boolean shown(JsonObject diagnostic) {
    JsonObject visibility = diagnostic.getAsJsonObject("visibility");
    return visibility.get("statusPage").getAsBoolean() && visibility.get("cliSummaryTable").getAsBoolean();
  }

  @Test
  void nothingToBuildWritesOneError() throws Exception {
    File empty = new File(dir, "empty");
    empty.mkdirs();
    ProgramRun run = run(empty, Map.of());
    assertEquals(1, run.exitCode);
    assertTrue(run.output.contains("ERROR: Could not detect a suitable build command for the source checkout."));
    List<JsonObject> diagnostics = diagnostics();
    assertEquals(1, diagnostics.size());
    JsonObject d = diagnostics.get(0);
    assertEquals("java/autobuilder/no-build-command", id(d));
    assertEquals("java", d.getAsJsonObject("source").get("extractorName").getAsString());
    assertEquals("error", d.get("severity").getAsString());
    assertTrue(shown(d));
    assertTrue(d.get("markdownMessage").getAsString().startsWith("Could not find a Gradle, Maven or Ant"));
    // Instant.parse throws unless the timestamp is an ISO-8601 instant, which is the whole check.
    Instant.parse(d.get("timestamp").getAsString());
  }

  @Test
  void severalCandidatesWarnThenFailWhileOneIsBuiltThere() throws Exception {
    File multi = new File(dir, "multi");
    write(multi, "a/pom.xml", String.format(POM, ""));
    write(multi, "b/pom.xml", String.format(POM, ""));
    // Two sibling directories each with a pom.xml make two candidates: a warning listing both,
    // comma-joined with a first, comes before a fatal diagnostic, and the exit code is 1.
    assertEquals(1, run(multi, Map.of()).exitCode);
    List<JsonObject> diagnostics = diagnostics();
    assertEquals("java/autobuilder/multiple-candidate-build-directories", id(diagnostics.get(0)));
    String message = diagnostics.get(0).get("markdownMessage").getAsString();
    assertTrue(message.contains(new File(multi, "a") + "," + new File(multi, "b")), message);
    assertEquals("java/autobuilder/multiple-candidate-build-directories-fatal", id(diagnostics.get(1)));

    File single = new File(dir, "single");
    write(single, "only/pom.xml", String.format(POM, ""));
    // A single pom.xml one folder down is taken as the build directory without complaint.
    ProgramRun run =
        autoBuild(Map.of(), "--dry-run", "--no-indexing", "--source-checkout-dir", single.getPath());
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("Build directory is " + new File(single, "only")), run.output);
  }

  @Test
  void failedBuildOutputIsClassifiedAndLaterDiagnosticsHidden() throws Exception {
    // The three lines go to standard output, standard error and standard output again, and the
    // pauses keep their arrival order fixed for the indexed checks below.
    String command =
        "sh -c \"echo 'Could not transfer artifact a:b:1 from central'; sleep 0.3;"
            + " echo 'Could not resolve dependencies for project x' >&2; sleep 0.3;"
            + " echo 'error: invalid target release: 99'; exit 4\"";
    ProgramRun run = run(dir, Map.of("LGTM_EXPLICIT_BUILD_COMMAND", command));
    assertEquals(4, run.exitCode);
    List<JsonObject> diagnostics = diagnostics();
    // Each line yields one diagnostic, the standard error line included, and the command's exit
    // code 4 is kept.
    assertEquals(3, diagnostics.size());
    assertEquals("warning", diagnostics.get(0).get("severity").getAsString());
    assertTrue(shown(diagnostics.get(0)));
    assertTrue(diagnostics.get(1).get("markdownMessage").getAsString().contains("Could not resolve dependencies for project x"));
    assertTrue(shown(diagnostics.get(1)));
    assertEquals("error", diagnostics.get(2).get("severity").getAsString());
    // The third diagnostic is an error yet is expected to be written with visibility turned off,
    // unlike the two before it.
    assertFalse(shown(diagnostics.get(2)));
  }

  @Test
  void gradleWithoutWrapperVersionWarnsThatTheVersionIsGuessed() throws Exception {
    File project = new File(dir, "g");
    write(project, "build.gradle", "apply plugin: 'java'\n");
    // No wrapper fixes the Gradle version, so the first diagnostic warns that it was guessed; the
    // exit code is not checked.
    run(project, Map.of("LGTM_WORKSPACE", new File(dir, "ws").getPath()));
    JsonObject first = diagnostics().get(0);
    assertEquals("java/autobuilder/guessed-gradle-version", id(first));
    assertEquals("warning", first.get("severity").getAsString());
  }
}
