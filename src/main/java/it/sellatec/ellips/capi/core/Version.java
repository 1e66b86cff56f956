package it.sellatec.ellips.capi.core;

/**
 * The Version class provides methods to access the package version, i.e. the release number.<p>
 * The following numbering scheme is used: major.minor.release
 */

public class Version
{
   /** Major version.
   * Major release number whenever there is a major and incompatible change.
   */
   private final static int major_v = 3 ;
   /**
   * Minor version.
   * The minor version number is incremented whenever there is an important change, e.g. a new feature is added or incompatible changes are introduced.
   */
   private final static int minor_v = 4 ;

   /**
   * Release number.
   * Every distribution is labelled by a different release number.
   */
   private final static int release = 2 ;

   /**
   * Full version string.
   */
   private final static String string = "3.4.4";

   /**
   * This method returns the complete version string (format: x.y.z).
   */
   public static String getVersion()
   {
      // The version string is stored separately from the three number fields and is not built from
      // them, so any release change has to be made in both places.
      return string;
   }


   /**
   * This method returns the major version number
   */
   public static int getMajor()
   {
      return major_v;
   }

   /**
   * This method returns the minor version number
   */
   public static int getMinor()
   {
      return minor_v;
   }

   /**
   * This method returns release number
   */
   public static int getRelease()
   {
      return release;
   }
}
