package com.valronix.util.build;

import com.valronix.util.data.CommandLine;
import com.valronix.util.data.Pair;
import com.valronix.util.diagnostic.DiagnosticWriter;
import com.valronix.util.expansion.ExpansionEnvironment;

import java.io.File;
import java.util.List;

/**
 * Tool for automatically building programs written in the language supported by an extractor, so
 * that they can be indexed by Valronix.
 *
 * @see com.valronix.autobuild.AutoBuild
 */
public interface BuildTool {
  /**
   * Returns a short name for the tool.
   *
   * @return a short identifier, such as <code>Ant</code>.
   */
  public String getToolName();

  /**
   * Attempts to return a list of commands that, if run, would build the program in the given
   * directory. If there are no acceptable commands, an empty list is returned.
   *
   * @param env the expansion environment to use (can select whether system variables can be
   *     included)
   * @param workingDirectory an absolute path naming the directory whose source code should be
   *     built.
   * @param index whether autoBuild indexes
   * @param diagnosticWriter the writer for diagnostics, or null if there is none
   * @return a list of command lines whose execution will perform a build, paired with whether
   *     multiple candidate build directories were found
   */
  public Pair<List<CommandLine>, Boolean> deduceBuildCommands(
      ExpansionEnvironment env, File workingDirectory, boolean index, DiagnosticWriter diagnosticWriter);
}
