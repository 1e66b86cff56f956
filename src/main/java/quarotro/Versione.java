/*
 * Finds the application version once and caches it in static fields, trying a version.properties
 * resource, then Maven's pom.properties, then the package manifest, and finally a fixed debug
 * label. Only version.properties and the final fallback set the build value.
 */
package quarotro;

import java.io.InputStream;
import java.util.Properties;

public class Versione {

	public static String MAVEN_PROPERTIES_FILE_PATH = "META-INF/maven/it/northwind/QuaroTro/pom.properties";
    public static String PARAMETER_VERSION = "version";
    public static String DEFAULT_VERSION = "";
    public static String DEBUG_VERSION = "DEBUG VERSION";
    private static String version = null;
    private static String build = null;

    public static String getVersion() {
        if (version != null)
            return version;

        // Try to retrieve from custom version.properties file
        try {
            Properties p = new Properties();
            InputStream is = (Versione.class).getClassLoader().getResourceAsStream("version.properties");
            if (is != null) {
                try { p.load(is); } finally { is.close(); }
                // A file lacking the key yields an empty version, which still counts as found and
                // stops the later lookups.
                version = p.getProperty("application.version", "");
                build = p.getProperty("application.build", "");
            }
        } catch (Exception e) {
            // ignored, the next source is tried
        }

        // Try to retrieve from maven properties file
        try {
            Properties p = new Properties();
            // Passing null skips the Maven file when version.properties already supplied a
            // version.
            InputStream is = version != null ? null : Versione.class.getClassLoader().getResourceAsStream(MAVEN_PROPERTIES_FILE_PATH);
            if (is != null) {
                try { p.load(is); } finally { is.close(); }
                version = p.getProperty(PARAMETER_VERSION, DEFAULT_VERSION);
            }
        } catch (Exception e) {
            // ignored, the next source is tried
        }

        if (version == null) {
            // fallback on package manifest information
            Package aPackage = Versione.class.getPackage();
            if (aPackage != null) {
                version = aPackage.getImplementationVersion();
                if (version == null) {
                    version = aPackage.getSpecificationVersion();
                }
            }
        }

        if (version == null) {// no version information available
            version = "DEBUG VERSION";
            build = "no info";
        }

        return version;

    }

    public static String getBuild() {
        // getVersion runs first so build is filled; it never returns null, and build stays null
        // when the version came from pom.properties or the manifest.
        if (getVersion() != null)
            return build;
        return null;
    }
}
