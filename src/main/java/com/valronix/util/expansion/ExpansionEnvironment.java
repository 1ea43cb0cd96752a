package com.valronix.util.expansion;

import com.valronix.util.exception.UserError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Variables for expanding ${name} in command lines and paths. ${env.NAME} reads the process
 * environment when the environment includes it. Command lines split into arguments at whitespace;
 * a double-quoted part belongs to one argument, and a backslash makes the backslash, double quote
 * or dollar sign after it literal.
 */
public class ExpansionEnvironment {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");
  private static final String ESCAPABLE = "\\\"$";

  private final boolean includeSystemEnv;
  private final Map<String, String> vars = new HashMap<>();

  public ExpansionEnvironment(boolean includeSystemEnv) {
    this.includeSystemEnv = includeSystemEnv;
  }

  /** Defines the variable; a null value leaves it undefined. */
  public void defineVar(String name, String value) {
    if (value == null) {
      vars.remove(name);
    } else {
      vars.put(name, value);
    }
  }

  /** Whether ${name} would expand. */
  public boolean isDefined(String name) {
    return lookup(name) != null;
  }

  private String lookup(String name) {
    String value = vars.get(name);
    if (value == null && includeSystemEnv && name.startsWith("env.")) {
      value = System.getenv(name.substring("env.".length()));
    }
    return value;
  }

  private String valueOf(String name) {
    String value = lookup(name);
    if (value == null) {
      throw new UserError("The variable " + name + " is not defined.");
    }
    return value;
  }

  /** The text with each ${name} replaced by its value. */
  public String expand(String text) {
    Matcher m = VARIABLE.matcher(text);
    StringBuilder result = new StringBuilder();
    while (m.find()) {
      m.appendReplacement(result, Matcher.quoteReplacement(valueOf(m.group(1))));
    }
    m.appendTail(result);
    return result.toString();
  }

  /** Expands the variables of a command line and splits it into its arguments. */
  public List<String> expandArguments(String commandLine) {
    List<String> args = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inArgument = false;
    boolean quoted = false;
    Matcher variable = VARIABLE.matcher(commandLine);
    for (int i = 0; i < commandLine.length(); i++) {
      char c = commandLine.charAt(i);
      if (c == '\\'
          && i + 1 < commandLine.length()
          && ESCAPABLE.indexOf(commandLine.charAt(i + 1)) >= 0) {
        current.append(commandLine.charAt(++i));
      } else if (c == '"') {
        quoted = !quoted;
      } else if (c == '$' && variable.find(i) && variable.start() == i) {
        current.append(valueOf(variable.group(1)));
        i = variable.end() - 1;
      } else if (Character.isWhitespace(c) && !quoted) {
        if (inArgument) {
          args.add(current.toString());
          current.setLength(0);
          inArgument = false;
        }
        continue;
      } else {
        current.append(c);
      }
      inArgument = true;
    }
    if (inArgument) {
      args.add(current.toString());
    }
    return args;
  }

  /**
   * Escapes an argument so that, put between double quotes in a command line, it expands and
   * splits back to exactly the given string.
   */
  public static String escapeArgument(String argument) {
    return argument.replaceAll("([\\\\\"$])", "\\\\$1");
  }
}
