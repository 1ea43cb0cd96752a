/*
 * Tests ExpansionEnvironment: splitting a command line into arguments with quoting and variable
 * expansion, round-tripping escapeArgument, and raising UserError for undefined variables and for
 * env access when it is not enabled.
 */
package com.valronix.util.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valronix.util.exception.UserError;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Expanding variables and splitting command lines into arguments. */
class ExpansionEnvironmentTest {
  @Test
  void splitsAtSpacesKeepingQuotedPartsAndExpandedValuesWhole() {
    ExpansionEnvironment env = new ExpansionEnvironment(false);
    env.defineVar("dir", "/a b");
    // Runs of spaces collapse, quotes are removed, escaped quotes stay literal, and an expanded
    // value containing a space stays one argument. A bare $HOME without braces is left as it is.
    assertEquals(
        List.of("ant", "-f", "build.xml", "x y", "/a b/tools", "-Dp=\"v\"", "$HOME"),
        env.expandArguments("ant  -f \"build.xml\" \"x y\" ${dir}/tools -Dp=\\\"v\\\" $HOME"));
  }

  @Test
  void escapedArgumentsSplitBackToThemselves() {
    String nasty = "C:\\dir\\ with \"quotes\" and ${notavar}\\";
    // The escaped text, wrapped in quotes, has to come back as exactly the original, keeping its
    // trailing backslash and the unexpanded ${notavar}.
    String line = "x \"" + ExpansionEnvironment.escapeArgument(nasty) + "\"";
    assertEquals(List.of("x", nasty), new ExpansionEnvironment(false).expandArguments(line));
  }

  @Test
  void undefinedVariablesAreUserErrorsAndTheSystemEnvironmentIsOptIn() {
    ExpansionEnvironment env = new ExpansionEnvironment(false);
    // A variable defined as null counts as undefined.
    env.defineVar("dist", null);
    UserError error = assertThrows(UserError.class, () -> env.expand("${dist}/index"));
    assertEquals("The variable dist is not defined.", error.getMessage());
    assertThrows(UserError.class, () -> env.expand("${env.PATH}"));
    // Only an environment built with true resolves ${env.PATH} from the process environment.
    assertEquals(System.getenv("PATH"), new ExpansionEnvironment(true).expand("${env.PATH}"));
  }
}
