/*
 * Tests BuildUtil's static helpers against small files written into a JUnit temporary directory.
 * They cover XPath lookups on namespaced POMs, choosing a JDK home from a toolchains file for a
 * Gradle flag, and unpacking an archive to its bin folder. Each test writes its fixtures with
 * write and passes the shared logger to the helper.
 */
package com.valronix.util.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** BuildUtil's rules for build files, toolchains and archives. */
class BuildUtilTest {
  private static final Logger LOG = LoggerFactory.getLogger(BuildUtilTest.class);

  /**
   * JUnit supplies a fresh directory for each test and deletes it afterwards.
   */
  @TempDir File dir;

  private File write(String name, String text) throws Exception {
    File file = new File(dir, name);
    Files.writeString(file.toPath(), text);
    return file;
  }

  @Test
  void xpathMatchesNamespacedPomsAndGivesNullForAbsentOrBrokenValues() throws Exception {
    // The POM declares a default namespace, but the XPath uses unprefixed names, so the lookup has
    // to match in spite of the namespace.
    File pom = write("pom.xml", "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">"
        + "<properties><a> 17 </a><b></b></properties></project>");
    // The text " 17 " comes back as "17", so the value is trimmed.
    assertEquals("17", BuildUtil.getXPathValue(pom, "/project/properties/a/text()", LOG));
    // An empty element, a missing path and an unparseable file all give null rather than an empty
    // string or an exception.
    assertNull(BuildUtil.getXPathValue(pom, "/project/properties/b/text()", LOG));
    assertNull(BuildUtil.getXPathValue(pom, "/project/missing/text()", LOG));
    assertNull(BuildUtil.getXPathValue(write("bad.xml", "<project>"), "/project/text()", LOG));
  }

  @Test
  void gradleJdkHomeMatchesOneDotVersionsAndIsEmptyWithoutAToolchain() throws Exception {
    // The first toolchain provides version 8 but has type other, so a match also needs type jdk.
    // The second provides 1.8, which has to match the requested "8".
    File toolchains = write("tc.xml", "<toolchains>"
        + "<toolchain><type>other</type><provides><version>8</version></provides>"
        + "<configuration><jdkHome>/wrong</jdkHome></configuration></toolchain>"
        + "<toolchain><type>jdk</type><provides><version>1.8</version></provides>"
        + "<configuration><jdkHome>/opt/my \"jdk\"</jdkHome></configuration></toolchain></toolchains>");
    // Expected form: a leading space, then the flag, then the path in quotes with its inner quotes
    // backslash-escaped, so /opt/my "jdk" becomes "/opt/my \"jdk\"".
    assertEquals(" -Dorg.gradle.java.home=\"/opt/my \\\"jdk\\\"\"",
        BuildUtil.getGradleJdkHome(toolchains, "8", LOG));
    // When no jdk toolchain matches, the result is an empty string, not null.
    assertEquals("", BuildUtil.getGradleJdkHome(toolchains, "11", LOG));
  }

  @Test
  void extractionGivesTheBinFolderOrNull() throws Exception {
    File zip = new File(dir, "tool.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("tool-1.0/bin/run"));
      out.write("x".getBytes());
    }
    File dest = new File(dir, "out");
    // The returned folder is the destination joined with name-version/bin, here out/tool-1.0/bin.
    assertEquals(new File(dest, "tool-1.0/bin"), BuildUtil.extractBuildSystemArchive(zip, dest, "tool", "1.0"));
    assertEquals("x", Files.readString(new File(dest, "tool-1.0/bin/run").toPath()));
    // Version 2.0 gives null because no tool-2.0/bin exists. A missing archive also gives null
    // instead of throwing.
    assertNull(BuildUtil.extractBuildSystemArchive(zip, dest, "tool", "2.0"));
    assertNull(BuildUtil.extractBuildSystemArchive(new File(dir, "none.zip"), dest, "tool", "1.0"));
  }
}
