package com.valronix.util.data;

import com.valronix.util.exception.ResourceError;
import com.valronix.util.exception.UserError;
import com.valronix.util.expansion.ExpansionEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A command to run, given as one string. Running it expands its ${var}s, splits it into arguments
 * (a double-quoted part is one argument) and starts the program without a shell, in the run
 * directory or the working directory below it. Each line that the program prints is logged, and
 * its bytes are copied to the tee streams, which are closed when the output ends. With indexing,
 * the command runs through the distribution's indexer.
 */
public class CommandLine {
  private final String command;
  private final boolean index;
  private PathWithVariables workingDir;
  private final Map<String, String> environment = new LinkedHashMap<>();
  private final List<OutputStream> outputTees = new ArrayList<>();
  private final List<OutputStream> errorTees = new ArrayList<>();

  public CommandLine(String command) {
    this(command, false);
  }

  public CommandLine(String command, boolean index) {
    this.command = command;
    this.index = index;
  }

  /** Sets the directory to run in, relative to the run directory (null: the run directory). */
  public CommandLine withWorkingDir(PathWithVariables workingDir) {
    this.workingDir = workingDir;
    return this;
  }

  /** Sets a variable in the program's environment, on top of the process environment. */
  public void setEnvironmentVariable(String name, String value) {
    environment.put(name, value);
  }

  /** Adds a stream that receives a copy of the program's standard output. */
  public void addOutputTeeStream(OutputStream stream) {
    outputTees.add(stream);
  }

  /** Adds a stream that receives a copy of the program's standard error. */
  public void addErrorTeeStream(OutputStream stream) {
    errorTees.add(stream);
  }

  /**
   * Runs the command and waits for it.
   *
   * @param env expands the command's variables
   * @param dir the run directory
   * @param log logs each line of output at INFO, after the tag
   * @return the program's exit code
   */
  public int run(ExpansionEnvironment env, File dir, Logger log, String tag) {
    List<String> args = new ArrayList<>();
    if (index) {
      String distVar = env.isDefined("env.CODEQL_DIST") ? "env.CODEQL_DIST" : "valronix_dist";
      if (!env.isDefined(distVar)) {
        throw new UserError(
            "Cannot index the build command without the analysis distribution: "
                + "set VALRONIX_DIST, or pass --no-indexing.");
      }
      args.add(new File(env.expand("${" + distVar + "}"), "tools/index").getPath());
    }
    args.addAll(env.expandArguments(command));
    File runDir = workingDir == null ? dir : new File(dir, workingDir.expand(env));
    ProcessBuilder builder = new ProcessBuilder(args).directory(runDir);
    builder.environment().putAll(environment);
    Process process;
    try {
      process = builder.start();
      process.getOutputStream().close();
    } catch (IOException e) {
      throw new ResourceError("Could not run " + this + " in " + runDir + ": " + e.getMessage(), e);
    }
    Thread output = pump(process.getInputStream(), outputTees, log, tag);
    Thread error = pump(process.getErrorStream(), errorTees, log, tag);
    try {
      int exitCode = process.waitFor();
      output.join();
      error.join();
      return exitCode;
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      throw new ResourceError("Interrupted while running " + this, e);
    }
  }

  /** Starts a thread that logs each line of the stream and copies its bytes to the tees. */
  private static Thread pump(InputStream in, List<OutputStream> tees, Logger log, String tag) {
    Thread thread =
        new Thread(
            () -> {
              ByteArrayOutputStream line = new ByteArrayOutputStream();
              byte[] buffer = new byte[8192];
              try (InputStream stream = in) {
                int n;
                while ((n = stream.read(buffer)) > 0) {
                  for (OutputStream tee : tees) {
                    tee.write(buffer, 0, n);
                  }
                  for (int i = 0; i < n; i++) {
                    if (buffer[i] == '\n') {
                      logLine(line, log, tag);
                    } else {
                      line.write(buffer[i]);
                    }
                  }
                }
                if (line.size() > 0) {
                  logLine(line, log, tag);
                }
                for (OutputStream tee : tees) {
                  tee.close();
                }
              } catch (IOException e) {
                log.warn("[" + tag + "] Failed to read the command's output", e);
              }
            });
    thread.start();
    return thread;
  }

  private static void logLine(ByteArrayOutputStream line, Logger log, String tag) {
    String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
    log.info("[" + tag + "] " + (text.endsWith("\r") ? text.substring(0, text.length() - 1) : text));
    line.reset();
  }

  @Override
  public String toString() {
    return command;
  }
}
