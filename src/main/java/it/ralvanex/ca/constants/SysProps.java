package it.ralvanex.ca.constants;

/**
 * Names of system properties read through System.getProperty; the first group are standard JVM
 * keys, the rest are application switches.
 */
public class SysProps {
	public static final String JAVA_VERSION = "java.version";
	public static final String LINE_SEPARATOR = "line.separator";
	public static final String USER_DIR = "user.dir";
	public static final String USER_HOME = "user.home";
	public static final String USER_LANGUAGE = "user.language";
	public static final String USER_NAME = "user.name";
	
	public static final String DRIVER_FOLDER = "driver.folder";
	public static final String ZALMENO_DEFAULT_IGNOREATR = "zalmeno.default.ignoreatr";
	public static final String ZALMENO_DEFAULT_PREFERPDFCADES = "zalmeno.default.preferpdfcades";
	public static final String ZALMENO_DEFAULT_RSDOMAIN = "zalmeno.default.rsdomain";
	public static final String ZALMENO_DEFAULT_TSAURL = "zalmeno.default.tsaurl";
	/** Addresses of the national trusted list and of the list of lists (TSL), the public ones when unset. */
	public static final String ZALMENO_DEFAULT_TSLURL = "zalmeno.default.tslurl";
	public static final String ZALMENO_DEFAULT_LOTLURL = "zalmeno.default.lotlurl";
	/** A certificate file (PEM or DER) trusted as a signer of the national trusted list, with the built-in ones. */
	public static final String ZALMENO_DEFAULT_TSLSIGNER = "zalmeno.default.tslsigner";
	public static final String ZALMENO_LOGGER_DEBUG = "zalmeno.logger.debug";
	/**
	 * Only the value "appdata" is checked: on Windows ArubaSignLogger then bases its log folder
	 * on APPDATA.
	 */
	public static final String IT_RALVANEX_ASBASEDIR = "it.ralvanex.asbasedir";
	
}
