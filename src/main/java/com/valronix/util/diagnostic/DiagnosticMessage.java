package com.valronix.util.diagnostic;

import java.time.Instant;
import java.util.Optional;

/**
 * A diagnostic for the user: when it was made, its source, a markdown message, its severity and
 * where it is shown. Its fields are named as the keys of the JSON line that DiagnosticWriter
 * writes.
 */
public final class DiagnosticMessage {
  /** The severity as written in JSON. */
  public enum DiagnosticSeverity {
    error,
    warning
  }

  /** What raised a diagnostic. */
  private static final class Source {
    private final String id;
    private final String name;
    private final String extractorName;

    private Source(String id, String name, String extractorName) {
      this.id = id;
      this.name = name;
      this.extractorName = extractorName;
    }
  }

  /** An ISO-8601 instant. */
  private final String timestamp;
  private final Source source;
  private final String markdownMessage;
  private final DiagnosticSeverity severity;
  private final DiagnosticVisibility visibility;

  private DiagnosticMessage(
      String timestamp,
      Source source,
      String markdownMessage,
      DiagnosticSeverity severity,
      DiagnosticVisibility visibility) {
    this.timestamp = timestamp;
    this.source = source;
    this.markdownMessage = markdownMessage;
    this.severity = severity;
    this.visibility = visibility;
  }

  /**
   * A diagnostic stamped now, with the severity of the level, shown on the status page and in the
   * CLI summary table.
   */
  public static DiagnosticMessage makeMarkdown(
      DiagnosticLevel level,
      String extractorName,
      String sourceId,
      String sourceName,
      String markdown) {
    return new DiagnosticMessage(
        Instant.now().toString(),
        new Source(sourceId, sourceName, extractorName),
        markdown,
        level == DiagnosticLevel.Error ? DiagnosticSeverity.error : DiagnosticSeverity.warning,
        DiagnosticVisibility.shown());
  }

  public Instant getTimestamp() {
    return Instant.parse(timestamp);
  }

  public Optional<DiagnosticSeverity> getSeverity() {
    return Optional.ofNullable(severity);
  }

  public Optional<DiagnosticVisibility> getVisibility() {
    return Optional.ofNullable(visibility);
  }

  public Builder toBuilder() {
    return new Builder(this);
  }

  /** Builds a changed copy of a diagnostic. */
  public static final class Builder {
    private final DiagnosticMessage message;
    private DiagnosticVisibility visibility;

    private Builder(DiagnosticMessage message) {
      this.message = message;
      this.visibility = message.visibility;
    }

    public Builder setVisibility(DiagnosticVisibility visibility) {
      this.visibility = visibility;
      return this;
    }

    public DiagnosticMessage build() {
      return new DiagnosticMessage(
          message.timestamp, message.source, message.markdownMessage, message.severity, visibility);
    }
  }
}
