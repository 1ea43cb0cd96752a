package com.valronix.util.process;

import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.UserError;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * A command-line tool whose first argument, the verb, names the command to run: the class in the
 * command package named by the verb with its first letter upper-cased.
 */
public abstract class VerbCliTool {
  private final String toolName;
  private final String commandPackage;

  protected VerbCliTool(String toolName, String commandPackage) {
    this.toolName = toolName;
    this.commandPackage = commandPackage;
  }

  /** Tells the user where to find help; ends every message about bad arguments. */
  protected abstract String helpMessage();

  /** Runs the command that the verb names on the remaining arguments and returns its exit code. */
  public int run(String[] args) {
    if (args.length == 0 || args[0].isEmpty()) {
      throw new UserError("No " + toolName + " command given. " + helpMessage());
    }
    String verb = args[0];
    String className =
        commandPackage + "." + Character.toUpperCase(verb.charAt(0)) + verb.substring(1);
    Class<?> commandClass;
    try {
      commandClass = Class.forName(className);
    } catch (ClassNotFoundException e) {
      commandClass = null;
    }
    if (commandClass == null || !CliCommand.class.isAssignableFrom(commandClass)) {
      throw new UserError("Unknown " + toolName + " command " + verb + ". " + helpMessage());
    }
    CliCommand command;
    try {
      command = (CliCommand) commandClass.getDeclaredConstructor().newInstance();
    } catch (InstantiationException
        | IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException e) {
      throw new CatastrophicError("Cannot create the command " + className + ": " + e);
    }
    return command.run(Arrays.copyOfRange(args, 1, args.length), helpMessage());
  }
}
