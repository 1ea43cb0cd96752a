package com.valronix.util.process;

import com.valronix.util.logging.Streams;

/**
 * A command of a command-line tool. Running it declares its flags, parses the arguments, answers
 * --help or reads the parsed flags, and then does its work.
 */
public abstract class CliCommand {
  /** A one-line description of what the command does, printed by --help. */
  protected abstract String getDescription();

  /** Declares the command's flags; subclasses add theirs after calling this. */
  protected void addArgs(ArgsParser parser) {
    parser.addOptionalFlag("--help", 0, "Print this help message and exit.");
  }

  /** Reads the parsed flags; subclasses read theirs after calling this. */
  protected void parseArgs(ArgsParser parser) {}

  /** Does the command's work and returns its exit code. */
  protected abstract int runApi();

  /**
   * Runs the command on its arguments. Parse errors end with the given help message.
   *
   * @return the exit code
   */
  public final int run(String[] args, String helpMessage) {
    ArgsParser parser = new ArgsParser(helpMessage);
    addArgs(parser);
    parser.parse(args);
    if (parser.has("--help")) {
      Streams.out().println(getDescription());
      Streams.out().println();
      Streams.out().println("Flags:");
      Streams.out().print(parser.usage());
      return 0;
    }
    parseArgs(parser);
    return runApi();
  }
}
