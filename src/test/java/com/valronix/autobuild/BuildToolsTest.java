/*
 * Runs autoBuild on small Maven, Gradle and Ant projects written into a temporary checkout. Dry
 * runs through dryRun check the commands listed after "> ", full runs with --no-indexing check the
 * files a real build leaves, and some cases check files the tool itself writes into the checkout,
 * such as wrapper properties and a downloaded Gradle wrapper.
 */
package com.valronix.autobuild;

import static com.valronix.autobuild.ProgramRun.JAVA_CLASS;
import static com.valronix.autobuild.ProgramRun.POM;
import static com.valronix.autobuild.ProgramRun.autoBuild;
import static com.valronix.autobuild.ProgramRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Maven, Gradle and Ant projects, built or listed as a user runs autoBuild on them. */
class BuildToolsTest {
  @TempDir File dir;

  /**
   * Lists commands without running them, and fails the test unless the exit code is 0.
   */
  private ProgramRun dryRun(Map<String, String> env) throws Exception {
    ProgramRun run = autoBuild(env, "--dry-run", "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    return run;
  }

  private static void assertContains(String text, String part) {
    assertTrue(text.contains(part), text);
  }

  @Test
  void mavenProjectBuilds() throws Exception {
    write(dir, "pom.xml", String.format(POM, ""));
    write(dir, "src/main/java/demo/A.java", JAVA_CLASS);
    ProgramRun run = autoBuild(Map.of(), "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    // The jar exists only if Maven really built the project.
    assertTrue(new File(dir, "target/demo-1.0.jar").isFile());
  }

  @Test
  void mavenPomSelectsProfileWrapperAndJavaHome() throws Exception {
    // The parent points at a missing relative pom and the only profile adds a remote repository;
    // the listing must still pick that profile with -P remote.
    write(dir, "pom.xml", String.format(POM,
        "<parent><groupId>x</groupId><artifactId>p</artifactId><version>1</version>"
            + "<relativePath>../missing/pom.xml</relativePath></parent>"
            + "<profiles><profile><id>remote</id><repositories><repository><url>https://example.com</url>"
            + "</repository></repositories></profile></profiles>"));
    // The script writes the JAVA_HOME it is started with to home.txt in the checkout.
    write(dir, "mvnw", "#!/bin/sh\nsh -c 'echo $JAVA_HOME' > home.txt\n");
    File toolchains = write(dir, "tc.xml", "<toolchains><toolchain><type>jdk</type><provides><version>17"
        + "</version></provides><configuration><jdkHome>/opt/jdk17</jdkHome></configuration></toolchain></toolchains>");
    Map<String, String> env = Map.of("LGTM_MAVEN_TOOLCHAINS_FILE", toolchains.getPath());
    // With mvnw but no wrapper jar, the listing installs the wrapper first and then calls mvnw by
    // its path.
    String listed = dryRun(env).output;
    assertContains(listed, "> mvn -N io.takari:maven:wrapper");
    assertContains(listed, "> " + new File(dir, "mvnw") + " clean package");
    assertContains(listed, " -P remote");

    // With the jar in place the real run executes the script, which must see the JDK home from the
    // toolchains file.
    write(dir, ".mvn/wrapper/maven-wrapper.jar", "");
    ProgramRun run = autoBuild(env, "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    assertEquals("/opt/jdk17", Files.readString(new File(dir, "home.txt").toPath()).trim());
  }

  @Test
  void mavenVersionIsDownloadedIntoTheWorkspace() throws Exception {
    write(dir, "pom.xml", String.format(POM,
        "<build><plugins><plugin><artifactId>maven-enforcer-plugin</artifactId><executions><execution>"
            + "<configuration><rules><requireMavenVersion><version>[3.6,3.7)</version></requireMavenVersion>"
            + "</rules></configuration></execution></executions></plugin></plugins></build>"));
    File workspace = new File(dir, "ws");
    workspace.mkdir();
    ProgramRun run = dryRun(Map.of("LGTM_WORKSPACE", workspace.getPath()));
    assertContains(run.output, "> " + new File(workspace, "apache-maven-3.6.3/bin/mvn") + " clean package");
  }

  @Test
  void gradleWrapperCommandsFollowTheProject() throws Exception {
    write(dir, "gradlew", "#!/bin/sh\n");
    write(dir, "gradle/wrapper/gradle-wrapper.jar", "");
    // The URL uses http, with its colon escaped as properties files allow; after the dry run the
    // file must read https.
    File properties = write(dir, "gradle/wrapper/gradle-wrapper.properties",
        "distributionUrl=http\\://services.gradle.org/distributions/gradle-8.0-bin.zip\n");
    write(dir, "build.gradle", "plugins { id 'com.android.application' }\n");
    String listed = dryRun(Map.of()).output;
    assertContains(listed, "> chmod +x gradlew");
    // With the Android application plugin, clean and then assemble run through the wrapper with
    // the init script.
    assertContains(listed, "> ./gradlew --no-daemon -S -Dorg.gradle.dependency.verification=off --init-script \"");
    assertContains(listed, "init.gradle\" clean");
    assertContains(listed, "init.gradle\" assemble");
    assertContains(Files.readString(properties.toPath()), "distributionUrl=https\\://services.gradle.org");

    // A plain Java build with the init script turned off lists testClasses with build caching off.
    write(dir, "build.gradle", "apply plugin: 'java'\n");
    listed = dryRun(Map.of("CODEQL_EXTRACTOR_JAVA_DISABLE_GRADLE_INIT", "true")).output;
    assertContains(listed, "-Dorg.gradle.caching=false testClasses");
  }

  @Test
  void gradleBuildsWithTheInitScript() throws Exception {
    write(dir, "build.gradle", "apply plugin: 'java'\n");
    write(dir, "src/main/java/demo/A.java", JAVA_CLASS);
    // A file named gradle keeps the wrapper out, so Debian's gradle runs the build itself.
    write(dir, "gradle", "");
    ProgramRun run = autoBuild(Map.of(), "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    // Gradle's default class output path, so the file exists only if the build compiled.
    assertTrue(new File(dir, "build/classes/java/main/demo/A.class").isFile(), run.output);
  }

  @Test
  void gradleWrapperIsInstalledForTheAndroidPluginsVersion() throws Exception {
    // Android Gradle plugin 3.4.0 leads to Gradle 5.1.1; even a dry run installs the wrapper
    // script, made executable, its jar and its properties into the checkout.
    write(dir, "build.gradle",
        "buildscript { dependencies { classpath 'com.android.tools.build:gradle:3.4.0' } }\n");
    File workspace = new File(dir, "ws");
    ProgramRun run =
        autoBuild(Map.of("LGTM_WORKSPACE", workspace.getPath()), "--dry-run", "--no-indexing",
            "--source-checkout-dir", dir.getPath());
    assertContains(run.output, "Downloading Gradle wrapper version 5.1.1");
    assertTrue(new File(dir, "gradlew").canExecute());
    assertTrue(new File(dir, "gradle/wrapper/gradle-wrapper.jar").isFile());
    assertContains(Files.readString(new File(dir, "gradle/wrapper/gradle-wrapper.properties").toPath()),
        "gradle-5.1.1-bin.zip");
  }

  @Test
  void antProjectOneFolderDownBuildsItsDefaultTarget() throws Exception {
    // The only build file sits in app, has a clean target and defaults to dist; the command lists
    // clean then the quoted default, and the class lands under app/build.
    write(dir, "app/build.xml",
        "<project default='dist'><target name='clean'><delete dir='build'/></target>"
            + "<target name='dist'><mkdir dir='build'/><javac srcdir='src' destdir='build'"
            + " includeantruntime='false'/></target></project>");
    write(dir, "app/src/demo/A.java", JAVA_CLASS);
    ProgramRun run = autoBuild(Map.of(), "--no-indexing", "--source-checkout-dir", dir.getPath());
    assertEquals(0, run.exitCode, run.output);
    assertContains(run.output, "> ant -noinput -f \"build.xml\" clean \"dist\"");
    assertTrue(new File(dir, "app/build/demo/A.class").isFile());
  }

  @Test
  void antTargetsCompilingThroughMacrosOrOtherBuildFilesCount() throws Exception {
    // No default target: viamacro compiles through a macrodef, viaant through lib/build.xml, whose
    // default inner depends on the compiling pre, and other only echoes.
    write(dir, "build.xml",
        "<project><macrodef name='comp'><sequential><javac srcdir='src'/></sequential></macrodef>"
            + "<target name='viamacro'><comp/></target>"
            + "<target name='viaant'><ant antfile='lib/build.xml'/></target>"
            + "<target name='other'><echo message='x'/></target></project>");
    write(dir, "lib/build.xml",
        "<project default='inner'><target name='pre'><javac srcdir='src'/></target>"
            + "<target name='inner' depends='pre'/></project>");
    String listed = dryRun(Map.of()).output;
    assertContains(listed, "> ant -noinput -f \"build.xml\" \"");
    assertContains(listed, "\"viamacro\"");
    assertContains(listed, "\"viaant\"");
    // Only targets that reach javac, directly or not, are listed.
    assertTrue(!listed.contains("\"other\""), listed);
  }
}
