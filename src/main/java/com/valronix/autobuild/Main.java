/*
 * Starts the auto-build command-line tool through a lazily created singleton. Before running, main
 * records every ERROR-level log event. A UserError or ResourceError is printed and ends the
 * process with exit code 1. A non-zero result becomes the exit code; only a zero result continues
 * to the check of the recorded errors.
 */
package com.valronix.autobuild;

import ch.qos.logback.classic.Level;

import com.valronix.util.exception.ResourceError;
import com.valronix.util.exception.UserError;
import com.valronix.util.logging.LogbackUtils;
import com.valronix.util.logging.RecordingAppender;
import com.valronix.util.logging.Streams;
import com.valronix.util.process.VerbCliTool;

/** Entry point for autoBuild binary. */
public class Main extends VerbCliTool {
  /**
   * Created on the first call to v(); that method is synchronized, so only one instance is made.
   */
  private static Main instance;

  /** Constructor for the <code>autoBuild</code> tool. */
  private Main() {
    super("odasa", "com.valronix.autobuild");
  }

  /** Obtains a singleton instance of the class. */
  public static synchronized Main v() {
    if (instance == null) instance = new Main();
    return instance;
  }

  @Override
  protected String helpMessage() {
    return "See \"autoBuild --help\".";
  }

  public static void main(String[] args) {
    // Records ERROR-level events on the root logger so that assertNoErrors can inspect them after
    // a successful run.
    RecordingAppender log = new RecordingAppender(Level.ERROR);
    LogbackUtils.valronixRoot().addAppender(log);
    int exitCode = 0;

    try {
      exitCode = mainApi(args);
    } catch (UserError | ResourceError e) {
      Streams.err().println("ERROR: " + e.getMessage());
      System.exit(1);
    }
    // Exits only on failure, so a zero result falls through to the logged-error check.
    if (exitCode != 0) System.exit(exitCode);

    LogbackUtils.assertNoErrors(log);
  }

  public static int mainApi(String[] args) {
    return v().run(args);
  }
}
