package com.valronix.autobuild;

import com.valronix.util.diagnostic.DiagnosticLevel;
import com.valronix.util.diagnostic.DiagnosticMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fed one stream of a build command's output, turns each line that shows a known build failure
 * into a diagnostic that quotes the line and is stamped when the line was seen. At most
 * maxDiagnostics are kept.
 */
public class BuildCommandFailureClassifier extends OutputStream {
  /** A kind of failure, told by the lines that match its pattern. */
  private static final class Rule {
    private final Pattern pattern;
    private final DiagnosticLevel level;
    private final String sourceId;
    private final String sourceName;

    private Rule(String regex, DiagnosticLevel level, String sourceId, String sourceName) {
      this.pattern = Pattern.compile(regex);
      this.level = level;
      this.sourceId = sourceId;
      this.sourceName = sourceName;
    }
  }

  /** Tried in order; the first rule that matches a line classifies it. */
  private static final Rule[] RULES = {
    new Rule(
        "Could not resolve (dependencies|all (files|dependencies))|Could not find artifact"
            + "|Could not (resolve|find) [\\w.-]+:[\\w.-]+:",
        DiagnosticLevel.Error,
        "java/autobuilder/dependency-resolution-failure",
        "Could not resolve a dependency"),
    new Rule(
        "release version \\d+ not supported|invalid target release",
        DiagnosticLevel.Error,
        "java/autobuilder/unsupported-java-release",
        "Java release not supported by the JDK"),
    new Rule(
        "Could not transfer artifact",
        DiagnosticLevel.Warning,
        "java/autobuilder/artifact-transfer-failure",
        "Could not transfer an artifact"),
  };

  private final int maxDiagnostics;
  private final List<DiagnosticMessage> diagnostics = new ArrayList<>();
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  public BuildCommandFailureClassifier(int maxDiagnostics) {
    this.maxDiagnostics = maxDiagnostics;
  }

  @Override
  public void write(int b) {
    if (b == '\n') {
      classifyLine();
    } else {
      line.write(b);
    }
  }

  /** Classifies the last line, where it has no line break at its end. */
  @Override
  public void close() {
    if (line.size() > 0) {
      classifyLine();
    }
  }

  private void classifyLine() {
    String text = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    line.reset();
    if (diagnostics.size() >= maxDiagnostics) {
      return;
    }
    for (Rule rule : RULES) {
      if (rule.pattern.matcher(text).find()) {
        diagnostics.add(
            DiagnosticMessage.makeMarkdown(
                rule.level,
                "java",
                rule.sourceId,
                rule.sourceName,
                rule.sourceName + " while running a build command:\n\n```\n" + text + "\n```"));
        return;
      }
    }
  }

  /** The diagnostics, in the order their lines were seen. */
  public List<DiagnosticMessage> getDiagnostics() {
    return Collections.unmodifiableList(diagnostics);
  }
}
