package com.valronix.util.build;

import com.valronix.autobuild.AutoBuild;
import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.data.Pair;
import com.valronix.util.data.StringUtil;
import com.valronix.util.diagnostic.DiagnosticLevel;
import com.valronix.util.diagnostic.DiagnosticWriter;
import com.valronix.util.files.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class for build tools that expect a unique build directory to work over. Subclasses
 * should supply a way to identify a build directory with `containsBuildFiles`
 */
public abstract class UniqueDirectoryBuildTool implements BuildTool {

  private final Logger log = LoggerFactory.getLogger(UniqueDirectoryBuildTool.class);

  private final int depth;

  private final GlobalLgtmConfig globalConfig;

  /**
   * Create a configuration for a build tool that expects to find build files within depth
   * directories from the top directory (0 meaning in the current directory, 1 meaning in all
   * in immediate subdirectories, etc.).
   *
   * <p>Exactly one top level build directory is expected.
   */
  public UniqueDirectoryBuildTool(int depth, GlobalLgtmConfig globalConfig) {
    this.depth = depth;
    this.globalConfig = globalConfig;
  }

  /** Get the maximum depth that this build tool will search for build files. */
  public int getDepth() {
    return depth;
  }

  /** Get the global configuration options that should influence this build tool. */
  public GlobalLgtmConfig globalConfig() {
    return globalConfig;
  }

  /** Is this directory likely to be a root of the build of this type? */
  public abstract boolean containsBuildFiles(File workingDirectory);

  public Pair<Optional<File>, Boolean> findBuildDirectory(
      File workingDirectory, int depth, DiagnosticWriter diagnosticWriter) {
    if (containsBuildFiles(workingDirectory)) {
      return Pair.make(Optional.of(workingDirectory), false);
    } else if (depth > 0) {
      // Build candidates are directories that directly contain build files
      File[] childrenWithBuildFiles =
          FileUtil.list(
              workingDirectory,
              new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                  return containsBuildFiles(pathname);
                }
              });
      if (childrenWithBuildFiles.length == 1) {
        return Pair.make(Optional.of(childrenWithBuildFiles[0]), false);
      } else {
        if (childrenWithBuildFiles.length > 1) {
          String candidates = StringUtil.glue(",", (Object[]) childrenWithBuildFiles);
          AutoBuild.writeDiagnosticMarkdown(
              diagnosticWriter,
              DiagnosticLevel.Warning,
              "java/autobuilder/multiple-candidate-build-directories",
              "Multiple candidate " + getToolName() + " build directories",
              "Building using "
                  + getToolName()
                  + " was skipped because there were multiple sibling build directories containing build files: ["
                  + candidates
                  + "]. If you want to use one of these, please [manually supply a build command]"
                  + "(https://docs.github.com/en/code-security/code-scanning/automatically-scanning-your-code-for-vulnerabilities-and-errors/configuring-the-codeql-workflow-for-compiled-languages#adding-build-steps-for-a-compiled-language)"
                  + ".",
              log);
          log.warn("Cannot auto-detect a single build directory. Candidates : " + candidates);
        }
        return Pair.make(Optional.empty(), childrenWithBuildFiles.length > 1);
      }
    }
    return Pair.make(Optional.empty(), false);
  }

  /**
   * Select a compiler with appropriate version according to the configured Java version
   * to run this build system in `cmdLine`.
   */
  protected void setJavaVersion(CommandLine cmdLine, Logger log) {
	String javaVersion = globalConfig().javaVersion;
    if (javaVersion != null && globalConfig().getMavenToolchainsFile() != null) {
      BuildUtil.setJdkHome(cmdLine, globalConfig().getMavenToolchainsFile(), javaVersion, log);
    }
  }
}
