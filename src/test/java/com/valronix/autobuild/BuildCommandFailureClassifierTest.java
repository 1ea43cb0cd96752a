/*
 * Feeds build output to BuildCommandFailureClassifier and checks which lines become diagnostics,
 * at which severity, and that their count is capped by the limit given to the constructor.
 */
package com.valronix.autobuild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valronix.util.diagnostic.DiagnosticMessage.DiagnosticSeverity;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Which output lines become diagnostics, at which severity, and how many are kept. */
class BuildCommandFailureClassifierTest {
  /**
   * Writes all the output in one call and then closes the classifier; the cases below end without
   * a newline and must still yield their diagnostic once close returns.
   */
  private static BuildCommandFailureClassifier feed(int max, String output) throws Exception {
    BuildCommandFailureClassifier classifier = new BuildCommandFailureClassifier(max);
    byte[] bytes = output.getBytes(StandardCharsets.UTF_8);
    classifier.write(bytes, 0, bytes.length);
    classifier.close();
    return classifier;
  }

  @Test
  void knownFailuresAreClassifiedAndOtherLinesIgnored() throws Exception {
    String[][] cases = {
      {"[ERROR] Failed to execute goal on project d: Could not resolve dependencies for project x", "error"},
      {"   > Could not resolve all files for configuration ':compileClasspath'.", "error"},
      {"      > Could not find com.example:missing:1.0.", "error"},
      {"[ERROR] error: release version 99 not supported", "error"},
      {"Fatal error compiling: invalid target release: 99", "error"},
      {"[WARNING] Could not transfer artifact a:b:pom:1 from/to central", "warning"},
    };
    for (String[] c : cases) {
      // The leading [INFO] line must yield nothing, so each case counts exactly one diagnostic.
      BuildCommandFailureClassifier classifier = feed(10, "[INFO] Building\n" + c[0]);
      assertEquals(1, classifier.getDiagnostics().size(), c[0]);
      assertEquals(DiagnosticSeverity.valueOf(c[1]), classifier.getDiagnostics().get(0).getSeverity().get(), c[0]);
    }
    assertEquals(0, feed(10, "[INFO] BUILD SUCCESS\nCould not open file\n").getDiagnostics().size());
  }

  @Test
  void keepsAtMostTheLimit() throws Exception {
    // Five matching lines with a limit of 2 keep 2.
    assertEquals(2, feed(2, "Could not find artifact a:b:1\n".repeat(5)).getDiagnostics().size());
  }
}
