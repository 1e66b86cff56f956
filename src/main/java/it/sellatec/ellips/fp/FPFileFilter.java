package it.sellatec.ellips.fp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files ending with one of the added
 * extensions (given without the dot, compared ignoring case).
 */
public class FPFileFilter extends FileFilter
{
  private List<String> extensions = new ArrayList<String>();
  private String description = null;

  public void addExtension(String extension)
  {
    if (extension != null)
      extensions.add(extension.toLowerCase());
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean accept(File file)
  {
    if (file.isDirectory())
      return true;
    String name = file.getName();
    int i = name.lastIndexOf('.');
    if (i <= 0 || i >= name.length() - 1)
      return false;
    return extensions.contains(name.substring(i + 1).toLowerCase());
  }

  public String getDescription()
  {
    return description;
  }
}
