package com.valronix.util.diagnostic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.valronix.util.exception.ResourceError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Writes diagnostics to a file, one JSON object a line. */
public class DiagnosticWriter implements AutoCloseable {
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private final Writer out;

  public DiagnosticWriter(File file) throws FileNotFoundException {
    out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
  }

  /** Writes each diagnostic on a line of its own and flushes the file. */
  public void write(DiagnosticMessage... messages) throws IOException {
    for (DiagnosticMessage message : messages) {
      out.write(GSON.toJson(message));
      out.write("\n");
    }
    out.flush();
  }

  /** Writes a diagnostic made by {@link DiagnosticMessage#makeMarkdown}. */
  public void writeMarkdown(
      DiagnosticLevel level,
      String extractorName,
      String sourceId,
      String sourceName,
      String markdown)
      throws IOException {
    write(DiagnosticMessage.makeMarkdown(level, extractorName, sourceId, sourceName, markdown));
  }

  @Override
  public void close() {
    try {
      out.close();
    } catch (IOException e) {
      throw new ResourceError("Failed to close the diagnostics file", e);
    }
  }
}
