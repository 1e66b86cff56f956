package it.sellatec.utils;

/**
 * <p>Title: Version</p>
 * <p>Description: release number of the File Protector application (major.minor.release).</p>
 */
public class Version
{
  /**
   * Full version string.
   */
  private final static String string = "6.0.0";

  /**
   * Returns the complete version string (format: x.y.z).
   */
  public static String getVersion()
  {
    return string;
  }
}
