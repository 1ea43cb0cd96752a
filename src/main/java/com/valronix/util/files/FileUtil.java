package com.valronix.util.files;

import com.valronix.util.exception.ResourceError;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** File helpers; those that change files throw a ResourceError when they fail. */
public class FileUtil {
  private FileUtil() {}

  /** The files in the directory that the filter accepts, sorted; empty where there are none. */
  public static File[] list(File dir, FileFilter filter) {
    File[] files = dir.listFiles(filter);
    if (files == null) {
      return new File[0];
    }
    Arrays.sort(files);
    return files;
  }

  private static Path real(File file) {
    try {
      return file.toPath().toRealPath();
    } catch (IOException e) {
      return file.toPath().toAbsolutePath().normalize();
    }
  }

  /** Whether both name the same file. */
  public static boolean isSamePath(File a, File b) {
    return real(a).equals(real(b));
  }

  /** The path of the file relative to the base directory. */
  public static String relativePath(File file, File base) {
    return real(base).relativize(real(file)).toString();
  }

  /** Whether the file is the directory or lies below it. */
  public static boolean isWithin(File file, File dir) {
    return real(file).startsWith(real(dir));
  }

  /** Creates a new temporary directory. */
  public static File createTempDir() {
    try {
      return Files.createTempDirectory("autobuild").toFile();
    } catch (IOException e) {
      throw new ResourceError("Failed to create a temporary directory", e);
    }
  }

  /** The name with the number added before its extension, if the number is positive. */
  private static String numbered(String name, int n) {
    if (n == 0) return name;
    int dot = name.indexOf('.');
    return dot < 0 ? name + "-" + n : name.substring(0, dot) + "-" + n + name.substring(dot);
  }

  /** Creates a new directory of that name in the parent, suffixed where the name is taken. */
  public static File createUniqueDirectory(File parent, String name) {
    mkdirs(parent);
    for (int n = 0; ; n++) {
      File dir = new File(parent, numbered(name, n));
      if (dir.mkdir()) return dir;
      if (!dir.exists()) throw new ResourceError("Failed to create directory " + dir);
    }
  }

  /** Creates a new empty file of that name in the directory, suffixed where the name is taken. */
  public static File createUniqueFile(File dir, String name) {
    mkdirs(dir);
    for (int n = 0; ; n++) {
      File file = new File(dir, numbered(name, n));
      try {
        if (file.createNewFile()) return file;
      } catch (IOException e) {
        throw new ResourceError("Failed to create file " + file, e);
      }
    }
  }

  /** The file's text, read as UTF-8. */
  public static String readText(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Writes the text to the file as UTF-8. */
  public static void write(File file, String text) {
    try {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new ResourceError("Failed to write " + file, e);
    }
  }

  /** Creates the directory and its parents where they are missing. */
  public static void mkdirs(File dir) {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new ResourceError("Failed to create directory " + dir);
    }
  }

  /** Copies the file, replacing the target, and keeps its attributes. */
  public static void copy(File source, File target) {
    try {
      Files.copy(
          source.toPath(),
          target.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.COPY_ATTRIBUTES);
    } catch (IOException e) {
      throw new ResourceError("Failed to copy " + source + " to " + target, e);
    }
  }
}
