package com.valronix.util.build;

import com.valronix.util.data.CommandLine;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.expansion.ExpansionEnvironment;
import com.valronix.util.files.FileUtil;
import com.valronix.util.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.w3c.dom.Document;

/** Helpers shared by the build tools: reading build files, selecting JDKs, unpacking tools. */
public class BuildUtil {
  private BuildUtil() {}

  /**
   * The trimmed text that the XPath expression selects in the XML file, or null where it is
   * absent, empty or the file cannot be read. The file is read without namespaces, so a pom's
   * default namespace does not stop /project/... from matching.
   */
  public static String getXPathValue(File xml, String xpath, Logger log) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
      String value = XPathFactory.newInstance().newXPath().evaluate(xpath, doc).trim();
      return value.isEmpty() ? null : value;
    } catch (Exception e) {
      log.warn("Could not read " + xpath + " from " + xml + ": " + e.getMessage());
      return null;
    }
  }

  /** The jdkHome of the jdk toolchain that provides the Java version, or null with a warning. */
  private static String getJdkHome(File toolchainsFile, String javaVersion, Logger log) {
    String jdkHome =
        getXPathValue(
            toolchainsFile,
            "/toolchains/toolchain[type=\"jdk\"][provides/version=\""
                + javaVersion
                + "\" or provides/version=\"1."
                + javaVersion
                + "\"]/configuration/jdkHome/text()",
            log);
    if (jdkHome == null) {
      log.warn("No JDK toolchain for Java version " + javaVersion + " in " + toolchainsFile);
    }
    return jdkHome;
  }

  /** Sets JAVA_HOME on the command line to the JDK that the toolchains file gives the version. */
  public static void setJdkHome(
      CommandLine cmdLine, File toolchainsFile, String javaVersion, Logger log) {
    String jdkHome = getJdkHome(toolchainsFile, javaVersion, log);
    if (jdkHome != null) {
      cmdLine.setEnvironmentVariable("JAVA_HOME", jdkHome);
    }
  }

  /**
   * The Gradle argument that selects the JDK that the toolchains file gives the version, with a
   * space before it, or "" where there is none.
   */
  public static String getGradleJdkHome(File toolchainsFile, String javaVersion, Logger log) {
    String jdkHome = getJdkHome(toolchainsFile, javaVersion, log);
    return jdkHome == null
        ? ""
        : " -Dorg.gradle.java.home=\"" + ExpansionEnvironment.escapeArgument(jdkHome) + "\"";
  }

  /**
   * Unzips the archive of a build system into the directory.
   *
   * @return the folder name-version/bin in the directory, or null where the archive or that folder
   *     is missing
   */
  public static File extractBuildSystemArchive(
      File zip, File destDir, String name, String version) {
    if (!zip.isFile()) {
      return null;
    }
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        File target = new File(destDir, entry.getName());
        if (entry.isDirectory()) {
          FileUtil.mkdirs(target);
        } else {
          FileUtil.mkdirs(target.getParentFile());
          try (OutputStream out = new FileOutputStream(target)) {
            StreamUtil.copy(in, out);
          }
        }
      }
    } catch (IOException e) {
      throw new ResourceError("Failed to extract " + zip, e);
    }
    File binDir = new File(new File(destDir, name + "-" + version), "bin");
    return binDir.isDirectory() ? binDir : null;
  }
}
