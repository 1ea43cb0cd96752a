/*
 * Launches the program's main class in a child JVM, built from the running JVM's java binary and
 * class path, with "autoBuild" followed by the caller's arguments. It returns the exit code
 * together with stdout and stderr captured as one text. Helpers write files below a test directory
 * and supply POM and class text to use as their contents.
 */
package com.valronix.autobuild;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Runs autoBuild as a user does, in a new JVM with the given environment variables. */
public final class ProgramRun {
  public final int exitCode;
  public final String output;

  private ProgramRun(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  public static ProgramRun autoBuild(Map<String, String> env, String... args) throws Exception {
    List<String> command =
        new ArrayList<>(
            List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp",
                System.getProperty("java.class.path"),
                Main.class.getName(),
                "autoBuild"));
    // The arguments go after "autoBuild", so the child receives them as that subcommand's own
    // arguments.
    command.addAll(Arrays.asList(args));
    // Stderr is merged into stdout so that a single read captures both and the child cannot stall
    // on a full, unread stderr pipe.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    // Inherited variables with these prefixes or suffix are dropped before putAll. The child then
    // sees only the values given in env, and any given value with such a name still survives.
    builder
        .environment()
        .keySet()
        .removeIf(k -> k.startsWith("LGTM_") || k.startsWith("CODEQL_") || k.endsWith("_DIST"));
    builder.environment().putAll(env);
    Process process = builder.start();
    // Output is read to its end before waitFor, because waiting first could block a child that has
    // filled its output pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new ProgramRun(process.waitFor(), output);
  }

  /** Writes the text to the file below the directory, creating its folders. */
  public static File write(File dir, String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  /** The absolute path of the stand-in distribution. */
  public static String stubDist() {
    // The relative path resolves against the test JVM's working directory.
    return new File("stubs/valronix-dist").getAbsolutePath();
  }

  /**
   * The %s sits just before the closing project tag, so String.format can insert extra elements
   * such as build sections.
   */
  public static final String POM =
      "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
          + "<groupId>com.example</groupId><artifactId>demo</artifactId><version>1.0</version>"
          + "<properties><maven.compiler.source>17</maven.compiler.source>"
          + "<maven.compiler.target>17</maven.compiler.target></properties>%s</project>";

  public static final String JAVA_CLASS = "package demo; public class A {}";
}
