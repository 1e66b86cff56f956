/*
 * Static probes for checking exception propagation and logging: two throw on purpose (a
 * CapiException with code 1003 and a NullPointerException), and two log on the shared CAPI logger.
 */
package it.sellatec.ellips.capi.sdk.test;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

public class SdkTest {

	public static void testCapiException() throws CapiException {
		throw new CapiException("testCapiException", 1003);
	}

	public static void testJavaException() {
		throw new NullPointerException("testJavaException");
	}

	public static void testLoggerInfo() {
		Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		log.info("_testLoggerInfo_");
	}

	public static void testDebugOnPackage() {
		Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		// This line is written only if the logger allows trace level.
		log.trace("Trace message: this should not be logged at debug level!");
		log.debug("_testDebugOnPackage_");
	}
}
