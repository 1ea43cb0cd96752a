package com.valronix.util.process;

import com.valronix.util.exception.UserError;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses command-line flags. Each flag is declared by name and arity (0 or 1) before parsing; an
 * undeclared flag or a flag missing its value is a UserError.
 */
public class ArgsParser {
  private static final Logger LOG = LoggerFactory.getLogger(ArgsParser.class);

  /** How {@link #getFile} checks the file that a flag names. */
  public enum FileMode {
    /** The file must be an existing directory. */
    DIRECTORY_MUST_EXIST
  }

  private enum Kind {
    OPTIONAL,
    DEPRECATED,
    TOLERATED
  }

  private static class Flag {
    private final int arity;
    private final String description;
    private final Kind kind;

    private Flag(int arity, String description, Kind kind) {
      this.arity = arity;
      this.description = description;
      this.kind = kind;
    }
  }

  /** Appended to the message of every parse error. */
  private final String helpMessage;
  private final Map<String, Flag> flags = new LinkedHashMap<>();
  private final Map<String, String> values = new HashMap<>();

  public ArgsParser(String helpMessage) {
    this.helpMessage = helpMessage;
  }

  /** Declares a flag that is listed by --help. */
  public void addOptionalFlag(String name, int arity, String description) {
    flags.put(name, new Flag(arity, description, Kind.OPTIONAL));
  }

  /** Declares a flag that is accepted with a warning. */
  public void addDeprecatedFlag(String name, int arity) {
    addDeprecatedFlag(name, arity, null);
  }

  /** Declares a flag that is accepted with a warning that includes the given message. */
  public void addDeprecatedFlag(String name, int arity, String message) {
    flags.put(name, new Flag(arity, message, Kind.DEPRECATED));
  }

  /** Declares a flag that is accepted silently and not listed by --help. */
  public void addToleratedFlag(String name, int arity) {
    flags.put(name, new Flag(arity, null, Kind.TOLERATED));
  }

  /** Parses the given arguments against the declared flags. */
  public void parse(String[] args) {
    for (int i = 0; i < args.length; i++) {
      String name = args[i];
      Flag flag = flags.get(name);
      if (flag == null) {
        throw new UserError("Unknown argument " + name + ". " + helpMessage);
      }
      String value = "";
      if (flag.arity > 0) {
        if (i + 1 >= args.length) {
          throw new UserError("The flag " + name + " needs a value. " + helpMessage);
        }
        value = args[++i];
      }
      if (flag.kind == Kind.DEPRECATED) {
        LOG.warn(
            "The flag " + name + " is deprecated."
                + (flag.description == null ? "" : " " + flag.description));
      }
      values.put(name, value);
    }
  }

  /** Whether the flag was given. */
  public boolean has(String name) {
    return values.containsKey(name);
  }

  /** The value given to the flag, or null where it was not given. */
  public String getString(String name) {
    return values.get(name);
  }

  /** The absolute file that the flag names, or the default where it was not given. */
  public File getFile(String name, FileMode mode, File defaultFile) {
    String value = values.get(name);
    File file = (value == null ? defaultFile : new File(value)).toPath().toAbsolutePath().normalize().toFile();
    if (mode == FileMode.DIRECTORY_MUST_EXIST && !file.isDirectory()) {
      throw new UserError(
          "The directory " + file + " given by " + name + " does not exist, or is not a directory.");
    }
    return file;
  }

  /** The optional flags with their descriptions, one a line, as --help lists them. */
  public String usage() {
    StringBuilder usage = new StringBuilder();
    for (Map.Entry<String, Flag> entry : flags.entrySet()) {
      Flag flag = entry.getValue();
      if (flag.kind == Kind.OPTIONAL) {
        usage.append("  ").append(entry.getKey()).append(flag.arity > 0 ? " <value>" : "");
        usage.append("\n      ").append(flag.description).append("\n");
      }
    }
    return usage.toString();
  }
}
