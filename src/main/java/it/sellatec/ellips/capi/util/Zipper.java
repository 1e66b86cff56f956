/*
 * Writes a file or a directory tree into one zip archive. For a directory, it walks the tree
 * recursively, collects each file's path relative to the input folder, and puts every entry under
 * the directory's own name. A single file becomes one entry named after the file. The fileList
 * instance field is cleared and refilled on each zip call, so an instance must not run two zips at
 * once.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

public class Zipper {
  private static final Logger LOGGER = Trace.getLogger(Zipper.class.getName());

  private void generateFileList(String inputFolder, File node) {
    if (node.isFile()) {
      String nodePath = node.toString();
      // Removes the input folder and its separator; for example, folder "/data/in" and node
      // "/data/in/a/b.txt" give "a/b.txt".
      String entry = nodePath.substring(inputFolder.length() + 1, nodePath.length());
      fileList.add(entry);
    }

    // Only files become entries, so empty directories do not appear in the archive.
    if (node.isDirectory()) {
      String[] subNote = node.list();
      for (String filename : subNote) {
        generateFileList(inputFolder, new File(node, filename));
      }
    }
  }

  private final List<String> fileList;

  {
    fileList = new ArrayList<String>();
  }

  public void zip(String inPath, String outPath) throws IOException {
    String normInPath = new File(inPath).getAbsolutePath();
    String normOutPath = new File(outPath).getAbsolutePath();

    if (!(new File(normInPath)).exists()) {
      throw new FileNotFoundException("Unable to find path '" + inPath + "'.");
    }
    File outFile = new File(normOutPath);
    outFile.getParentFile().mkdirs();

    File inFile = new File(normInPath);
    String source = normInPath;
    fileList.clear();

    if (inFile.isDirectory()) {
      generateFileList(normInPath, inFile);
      int lastSepCharIndex = normInPath.lastIndexOf(File.separator);
      if (lastSepCharIndex >= 0) {
        // Uses the last path component as the entry prefix; for example, "/data/in" gives entries
        // such as "in/a/b.txt".
        source = normInPath.substring(lastSepCharIndex + 1, normInPath.length());
      }
    } else {
      File f = new File(normInPath);
      fileList.add(f.getName());
      // For a single file, the base becomes its parent, so the read path built from normInPath and
      // the entry name still points to the file.
      normInPath = f.getParent();
      source = null;
    }

    ZipOutputStream zos = null;
    byte[] buffer = new byte[4096];

    try {
      zos = new ZipOutputStream(new FileOutputStream(normOutPath));

      for (String file : fileList) {
        // Zip entry names use '/' as the separator, so platform separators are converted.
        ZipEntry ze = new ZipEntry((source != null ? source + "/" : "") + file.replace(File.separatorChar, '/'));
        zos.putNextEntry(ze);

        FileInputStream in = null;

        try {
          in = new FileInputStream(normInPath + File.separator + file);
          int len;
          while ((len = in.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
          }
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException ex) {
              LOGGER.error(ex.getMessage(), ex);
            }
          }
        }
        zos.closeEntry();
      }
    } catch (IOException ex) {
      throw ex;
    } finally {
      // Closing writes out the end of the archive; a failure here is only logged.
      if (zos != null) {
        try {
          zos.close();
        } catch (IOException ex) {
          LOGGER.error(ex.getMessage(), ex);
        }
      }
    }
  }
}
