/*
 * Finds the application's base directory and starts or opens external programs. The directory
 * comes from a test override first, then a system property, then the location of the jar that
 * holds this class. Launched processes can be registered with ProcessHandler, so that closeAll can
 * stop them together. A static flag turns off most of the debug and info logging in the path
 * lookup.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import org.slf4j.Logger;

public class ApplicationUtils {

	/**
	 * When false, the path methods skip their logging. The error logged by openFileWithDefProgram
	 * does not check this flag.
	 */
	public static boolean bLogEnabled = true;

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static String getAppPath() {

		// The test override wins over every other source and is returned unchanged.
		if(CompilationOption.test && CompilationOption.testUpdatePath != null) {
			return CompilationOption.testUpdatePath;
		}

		String strReturn = "";

		String customBaseDir = System.getProperty("launcher.ArubaSign.custom.basedir");
		if (bLogEnabled)
			logger.debug("launcher.ArubaSign.custom.basedir=" + customBaseDir);

		// An empty property counts as unset and falls back to the jar location.
		if (customBaseDir != null && !customBaseDir.isEmpty()) {
			strReturn = customBaseDir;
		}
		else{
            // Yields the URL path of this class file, such as
            // file:/C:/App/libs/x.jar!/it/.../ApplicationUtils.class when the class is loaded from
            // a jar.
            String strPathTmp = ApplicationUtils.class
                    .getResource(ApplicationUtils.class.getSimpleName() + ".class").getPath();

            strReturn = getAppPathByClassUrl(strPathTmp);

		}


		return strReturn;
	}

	/**
	 * Checks a per-application property first. With a null or empty name, or no such property, it
	 * returns whatever getAppPath() finds.
	 */
	public static String getAppPath(String appName) {
		if (appName != null && !appName.isEmpty()) {

			if(CompilationOption.test && CompilationOption.testUpdatePath != null) {
				return CompilationOption.testUpdatePath;
			}

	        String propName = "launcher."+appName+".custom.basedir";
			String customBaseDir = System.getProperty(propName);
	
			if (bLogEnabled)
				logger.info(propName + "=" + customBaseDir);
	
			if (customBaseDir != null && !customBaseDir.isEmpty()) {
				return customBaseDir;
			}
			else {
				return getAppPath();
			}
		}
		else {
			return getAppPath();
		}
	}

	/**
	 * Returns "" when the path lacks ".jar!" or when parsing throws. Worked example:
	 * file:/C:/App/libs/x.jar!/... is cut to file:/C:/App/libs/x, then file:/C:/App/libs, then
	 * file:/C:/App. On Windows it then loses "file:/" to give C:/App; elsewhere only "file:" goes,
	 * which keeps the leading slash. The jar must therefore sit two levels below the base
	 * directory.
	 */
	public static String getAppPathByClassUrl(String strPathTmp) {
		String strReturn = "";
		if (strPathTmp.contains(".jar!")) {
			try {
				if (bLogEnabled)
					logger.debug(strPathTmp);

				// Decoding turns escapes such as %20 back into characters before the cuts, so
				// index searches run on the plain path.
				strPathTmp = URLDecoder.decode(strPathTmp, "UTF8");
				if (bLogEnabled)
					logger.debug("Decode:" + strPathTmp);

				// tolgo tutto da .jar in poi
				strPathTmp = strPathTmp.substring(0, strPathTmp.indexOf(".jar!"));
				// tolgo l'ultima directory
				strPathTmp = strPathTmp.substring(0, strPathTmp.lastIndexOf('/'));
				// tolto la directory libs
				strPathTmp = strPathTmp.substring(0, strPathTmp.lastIndexOf('/'));
				
				if (Platform.isWindows()) {
					// tolgo i primi n caratteri
					strPathTmp = strPathTmp.substring("file:/".length());
				} else // non windows
				{
					// tolgo i primi n caratteri
					strPathTmp = strPathTmp.substring("file:".length());
				}
				if (bLogEnabled)
					logger.debug("Parsato:" + strPathTmp);

				strReturn = strPathTmp;

				if (bLogEnabled)
					logger.debug("Return:" + strReturn);

			} catch (Exception ex) {
				if (bLogEnabled)
					logger.error(ex.getMessage(), ex);
			}

		} else {
			if (bLogEnabled)
				logger.info("Path non valido " + strPathTmp);
		}
		return strReturn;
	}

	/**
	 * Stops only the processes that were launched with closeOnExit true. It returns one status per
	 * process, in registration order.
	 */
	public static List<Integer> closeAll() {
		return ProcessHandler.closeAllProcess();
	}

	/**
	 * Without desktop support it only logs and returns, so the caller gets no exception.
	 */
	public static void openFileWithDefProgram(String path) throws IOException {
		if (java.awt.Desktop.isDesktopSupported()) {
			java.awt.Desktop.getDesktop().open(new File(path));
		} else {
			String message = "Desktop not supported";
			logger.error(message);
		}
	}

	/**
	 * Starts a program that keeps running when this application ends
	 */
	public static void launch(String cmd, String parameter) throws IOException {
		launch(cmd, parameter, false);
	}

	/**
	 * The process is registered before start and stays registered even if start returns false. The
	 * boolean that start returns is discarded.
	 */
	public static void launch(String cmd, String parameter, boolean closeOnExit) throws IOException {
		CapiProcess process = new CapiProcess(cmd, parameter);

		if (closeOnExit)
			ProcessHandler.addProcess(process);

		process.start();
	}

	/**
	 * Same as the string variant, but each list element becomes its own argument.
	 */
	public static void launch(String cmd, List<String> parameter, boolean closeOnExit) throws IOException {

		CapiProcess process = new CapiProcess(cmd, parameter);

		if (closeOnExit)
			ProcessHandler.addProcess(process);

		process.start();
	}

	public static boolean runningOnJava6() {

		String strVersion = System.getProperty("java.version");

		return (strVersion.startsWith("1.6")) ? true : false;
	}

}
