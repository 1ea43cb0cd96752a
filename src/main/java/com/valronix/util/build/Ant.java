/*
 * Deduces a single ant command line for a directory holding Ant's default build file. The
 * directory is located through the inherited findBuildDirectory at this tool's depth. The build
 * file is parsed with Ant's own API, and each target's tasks are walked to find a javac or cc
 * task. Macro bodies and nested ant calls are expanded into the same worklist. With
 * useDefaultTarget and a declared default, the command runs clean (when present and not skipped)
 * and then the default target. Otherwise it runs every target whose name contains clean, followed
 * by the targets that compile. The result pairs that command, or no command, with the ambiguity
 * flag from findBuildDirectory.
 */
package com.valronix.util.build;

import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.data.Pair;
import com.valronix.util.data.PathWithVariables;
import com.valronix.util.data.StringUtil;
import com.valronix.util.diagnostic.DiagnosticWriter;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.Exceptions;
import com.valronix.util.expansion.ExpansionEnvironment;
import com.valronix.util.files.FileUtil;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.taskdefs.MacroInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto-builder for ant. A directory containing Ant's default build file is treated as the root of
 * a project.
 */
public class Ant extends UniqueDirectoryBuildTool {
  private static final Logger LOG = LoggerFactory.getLogger(Ant.class);

  /**
   * Selects default-target mode; AutoBuild constructs both of its Ant instances with true.
   */
  private final boolean useDefaultTarget;

  public Ant(int depth, GlobalLgtmConfig globalConfig, boolean useDefaultTarget) {
    super(depth, globalConfig);
    this.useDefaultTarget = useDefaultTarget;
  }

  @Override
  public boolean containsBuildFiles(File directory) {
    // The file name comes from Ant's ProjectHelper, normally build.xml, so detection matches what
    // ant itself would load.
    return new File(directory, ProjectHelper.getProjectHelper().getDefaultBuildFile()).isFile();
  }

  @Override
  public String getToolName() {
    return "Ant";
  }

  /**
   * {@inheritDoc}
   *
   * <p>If useDefaultTarget is set and the build file has a default target, that target is invoked
   * (preceded by {@code clean} if present and not disabled). Otherwise the targets that directly
   * contain a compilation task are invoked, preceded by every target whose name contains
   * {@code clean}.
   */
  @Override
  public Pair<List<CommandLine>, Boolean> deduceBuildCommands(
      ExpansionEnvironment env, File workingDirectory, boolean index, DiagnosticWriter diagnosticWriter) {
    CatastrophicError.throwIf(
        !workingDirectory.isDirectory(),
        "The working directory " + workingDirectory + " does not exist, or is not a directory.");

    List<CommandLine> buildCommands = new ArrayList<>();

    // Holds at most one file, and only when a build directory was found. This guarantees that
    // buildDir.get() inside the loop is present.
    Set<File> filesToCheck = new LinkedHashSet<>();
    Pair<Optional<File>, Boolean> findBuildDirResult =
        findBuildDirectory(workingDirectory, getDepth(), diagnosticWriter);
    Optional<File> buildDir = findBuildDirResult.fst();
    Boolean multipleCandidateBuildDirs = findBuildDirResult.snd();
    String defaultBuildFile = ProjectHelper.getProjectHelper().getDefaultBuildFile();
    if (buildDir.isPresent()) {
      LOG.info("Build directory is " + buildDir.get());
      filesToCheck.add(new File(buildDir.get(), defaultBuildFile));
    }
    // Yields the set javac and cc; a target qualifies as soon as one of its tasks has either name.
    Set<String> compilationTasks = getAntCompilationTasks("java", "cpp");

    // Now look at each relevant build file and build a command from the first successfully
    // parsed one.
    fileLoop:
    for (File possibleFile : filesToCheck) {
      // Files that fail to parse are skipped rather than aborting deduction.
      Optional<Project> project = getAntProject(possibleFile);
      if (!project.isPresent()) continue;
      Project p = project.get();
      String defaultTarget = p.getDefaultTarget();
      boolean hasCleanTarget = false;
      Set<String> targets = new LinkedHashSet<>();
      // Every target is scanned even in default-target mode, because the same pass detects whether
      // a target named clean exists.
      for (Target target : p.getTargets().values()) {
        LOG.debug("Checking target " + target.getName());
        hasCleanTarget |= "clean".equals(target.getName());
        // Worklist of tasks: pop takes from the front, while macro bodies and tasks of included
        // targets are appended at the back.
        Deque<Task> tasks = new ArrayDeque<>();
        Collections.addAll(tasks, target.getTasks());
        taskLoop:
        while (!tasks.isEmpty()) {
          Task task = tasks.pop();
          LOG.debug(
              "Checking task "
                  + task.getTaskName()
                  + " from target "
                  + task.getOwningTarget().getName()
                  + " in file "
                  + task.getOwningTarget().getLocation());
          // Configuring an UnknownElement exposes the real task object, so the instanceof checks
          // below can recognise macros and ant calls. If configuration fails, the wrapper is kept
          // and can still match by task name.
          if (task instanceof UnknownElement) {
            try {
              task.maybeConfigure();
              Task realTask = ((UnknownElement) task).getTask();
              task = realTask != null ? realTask : task;
            } catch (BuildException be) {
              // This is likely to be caused because the ant lib for this task is not on the
              // classpath.
              Exceptions.ignore(
                  be,
                  "This is likely to be caused because the ant lib for this task is not on the classpath.");
            }
          }
          // The macro definition's nested tasks are queued, so a compile inside a macro credits
          // the target that calls it.
          if (task instanceof MacroInstance) {
            tasks.addAll(
                ((MacroInstance) task).getMacroDef().getNestedTask().getChildren());
          } else if (task instanceof org.apache.tools.ant.taskdefs.Ant) {
            // Include this other build file.
            Hashtable<String, Object> attributeMap = task.getRuntimeConfigurableWrapper().getAttributeMap();
            // The dir attribute defaults to the project's basedir property, and antfile defaults
            // to the default build file name; the resulting path is resolved against the
            // project's basedir.
            String includedDir = getOrDefault(p, attributeMap, "dir", p.getProperty("basedir"));
            String antFile = getOrDefault(p, attributeMap, "antfile", defaultBuildFile);
            Optional<Project> includedProjectO = getAntProject(new File(p.resolveFile(includedDir), antFile));
            if (includedProjectO.isPresent()) {
              Project includedProject = includedProjectO.get();
              // An explicit target attribute wins; otherwise the included project's default target
              // is followed.
              String includedTargetName = getOrDefault(p, attributeMap, "target", includedProject.getDefaultTarget());
              Deque<Target> includedTargets = new ArrayDeque<>();
              Target incTarget = includedProject.getTargets().get(includedTargetName);
              if (incTarget != null) {
                includedTargets.add(incTarget);
              }
              // Targets are used as a stack: each target's tasks join the outer worklist and its
              // dependencies are pushed. A compile found anywhere in the included file therefore
              // credits the outer target.
              while(!includedTargets.isEmpty()) {
                Target includedTarget = includedTargets.removeLast();
                Collections.addAll(tasks, includedTarget.getTasks());
                // Also append any dependencies; one that the file does not declare is skipped.
                for (String dependentTargetName : Collections.list(includedTarget.getDependencies())) {
                  Target dependentTarget = includedProject.getTargets().get(dependentTargetName);
                  if (dependentTarget != null) includedTargets.add(dependentTarget);
                }
              }
            }
          } else if (compilationTasks.contains(task.getTaskName())) {
            targets.add(target.getName());
            // One compilation task is enough; the rest of this target's tasks are not examined.
            break taskLoop;
          }
        }
      }
      // Null means the command runs in the working directory itself; otherwise the build directory
      // is given relative to it.
      PathWithVariables relativeBuildDir =
          FileUtil.isSamePath(workingDirectory, buildDir.get())
              ? null
              : new PathWithVariables(FileUtil.relativePath(buildDir.get(), workingDirectory));
      if (useDefaultTarget && defaultTarget != null) {
        StringBuilder commandLine = new StringBuilder();
        // Example: with a clean target, skipClean off and default target dist, the command is ant
        // -noinput -f "build.xml" clean "dist".
        commandLine.append("ant -noinput" + " -f \"" + defaultBuildFile + "\" ");
        // Run clean (unless that's disabled)
        if (hasCleanTarget && !globalConfig().skipClean) commandLine.append("clean ");
        commandLine.append("\"" + defaultTarget + "\"");
        LOG.debug("Build command: " + commandLine);
        CommandLine cmdLine =
            new CommandLine(commandLine.toString(), index).withWorkingDir(relativeBuildDir);
        setJavaVersion(cmdLine, LOG);
        buildCommands.add(cmdLine);
        break fileLoop;
      } else if (targets.isEmpty()) {
        // We cannot do anything with this build file if the default is not used and no target
        // contains a compilation task. Keep looking for another file.
        continue fileLoop;
      }
      List<String> cleanTargets = new ArrayList<>();
      for (Target target : p.getTargets().values()) {
        // Any target containing the substring qualifies, so both clean and cleanall would be run.
        if (target.getName().contains("clean")) cleanTargets.add(target.getName());
      }
      StringBuilder commandLine = new StringBuilder();
      commandLine.append("ant -noinput" + " -f \"" + defaultBuildFile + "\" ");
      // Run clean if available
      if (!cleanTargets.isEmpty())
        commandLine.append("\"" + StringUtil.glue("\" \"", cleanTargets) + "\" ");
      // Example: clean targets [clean] and compiling targets [compile] give ant -noinput -f
      // "build.xml" "clean" "compile"; each name is quoted separately.
      commandLine.append("\"" + StringUtil.glue("\" \"", targets) + "\"");
      LOG.debug("Build command: " + commandLine);
      CommandLine cmdLine =
          new CommandLine(commandLine.toString(), index).withWorkingDir(relativeBuildDir);
      setJavaVersion(cmdLine, LOG);
      buildCommands.add(cmdLine);
      break fileLoop;
    }
    // The list is empty when no directory was found, the file failed to parse, or no usable target
    // exists.
    return Pair.make(buildCommands, multipleCandidateBuildDirs);
  }

  /** If the given language requires a dedicated compilation task, return it if possible. */
  private Optional<String> getAntCompilationTask(String language) {
    // Only java and cpp map to a task; other languages add nothing to the set.
    switch (language) {
      case "java":
        return Optional.of("javac");
      case "cpp":
        return Optional.of("cc");
      default:
        return Optional.empty();
    }
  }

  /** If the given languages require a dedicated compilation task, return the set of those tasks. */
  private Set<String> getAntCompilationTasks(String... languages) {
    Set<String> compilationTasks = new LinkedHashSet<>();
    for (String language : languages) {
      Optional<String> taskName = getAntCompilationTask(language);
      if (taskName.isPresent()) {
        compilationTasks.add(taskName.get());
      }
    }
    return compilationTasks;
  }

  private Optional<Project> getAntProject(File antBuildFile) {
    // A missing file and a parse failure both produce an empty Optional, so callers only test
    // isPresent.
    if (antBuildFile.exists()) {
      Project p = new Project();
      try {
        p.init();
        ProjectHelper.configureProject(p, antBuildFile);
        return Optional.of(p);
      } catch (BuildException be) {
        // Exception indicates the file we chose was not an Ant build file,
        // or is broken.
        Exceptions.ignore(
            be, "Exception indicates the file we chose was not an Ant build file, or is broken.");
      }
    }
    return Optional.empty();
  }

  private String getOrDefault(Project p, Hashtable<String, Object> attributeMap, String attribute, String defaultValue) {
    // A present attribute is expanded with the project's properties, while the default is returned
    // unexpanded.
    return attributeMap.containsKey(attribute) ?
        p.replaceProperties((String)attributeMap.get(attribute)) : defaultValue;
  }
}
