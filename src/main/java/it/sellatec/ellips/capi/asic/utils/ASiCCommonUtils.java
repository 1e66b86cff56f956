package it.sellatec.ellips.capi.asic.utils;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.core.Trace;

import java.io.File;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;

public class ASiCCommonUtils {

	private static final Logger LOGGER = Trace.getLogger(ASiCCommonUtils.class.getName());

	/**
	 * Returns the appropriate file extension form the given {@link ASiCConst.ASIC_FORMAT}.<br/>
	 * For example, for {@link ASiCConst.ASIC_FORMAT#SIMPLE} the string will be extension: ".asics"
	 * 
	 * @param format
	 *            The ASiC format. Must be either {@link ASiCConst.ASIC_FORMAT#SIMPLE} or {@link ASiCConst.ASIC_FORMAT#EXTENDED}.
	 * @return The file extension (defined in the specification) appropriate for the given format.
	 */
	public static final String getExtensionForFormat(ASiCConst.ASIC_FORMAT format) {
		// the dot is already present
		switch (format) {
		// A null format throws NullPointerException at the switch. The default branch runs only
		// for enum values other than SIMPLE and EXTENDED, and it returns null.
		case SIMPLE:
			return ".asics";
		case EXTENDED:
			return ".asice";
		default: {
			LOGGER.error("Unable to find file extension for format '" + format.toString() + "'.");
			return null;
		}
		}
	}

	/**
	 * Returns the appropriate MIME type for the given {@link ASiCConst.ASIC_FORMAT}.<br/>
	 * For example, for {@link ASiCConst.ASIC_FORMAT#SIMPLE} the string will be MIME type: application/vnd.etsi.asic-s+zip
	 * 
	 * @param format
	 *            The ASiC format. Must be either {@link ASiCConst.ASIC_FORMAT#SIMPLE} or {@link ASiCConst.ASIC_FORMAT#EXTENDED}.
	 * @return The MIME type (defined in the specification) appropriate for the given format.
	 */
	public static final String getMimeTypeForFormat(ASiCConst.ASIC_FORMAT format) {
		// Same null and default rules as getExtensionForFormat.
		switch (format) {
		case SIMPLE:
			return "application/vnd.etsi.asic-s+zip";
		case EXTENDED:
			return "application/vnd.etsi.asic-e+zip";
		default: {
			LOGGER.error("Unable to find MIME type for format '" + format.toString() + "'.");
			return null;
		}
		}
	}

	/**
	 * Returns the appropriate file extension for the desired ASiC container type, but unlike {@link ASiCCommonUtils#getExtensionForFormat(ASiCConst.ASIC_FORMAT)} this
	 * contains the "short form" of it, i.e. sce or scs, respectively for ASiC-E and ASiC-S.
	 * 
	 * @param format
	 *            The desired format
	 * @return The string respecting the summary above
	 */
	public static final String getExtensionShortForFormat(ASiCConst.ASIC_FORMAT format) {
		// Same rules as above. The short forms also keep the leading dot.
		switch (format) {
		case SIMPLE:
			return ".scs";
		case EXTENDED:
			return ".sce";
		default: {
			LOGGER.error("Unable to find file extension for format '" + format.toString() + "'.");
			return null;
		}
		}
	}

	/**
	 * Returns a string representing the file path, including the file name and the extension
	 * 
	 * @param destFilenameWithNoExt
	 *            The file name, without extension
	 * @param destFolder
	 *            The containing folder
	 * @param format
	 *            The desired file format
	 * @return A string representing the file path, including the file name and the extension
	 */
	public static final String getFilePath(ASiCConst.ASIC_FORMAT format, String destFolder, String destFilenameWithNoExt) {
		String actualDestFolder = destFolder;
		// The separator is added only when it is missing, so "out" and "out/" give the same path.
		// destFolder must not be null.
		if (!destFolder.endsWith(File.separator)) {
			actualDestFolder += File.separator;
		}

		// Example: folder "out", name "doc" and SIMPLE give out/doc.asics on a system using "/",
		// made absolute against the working directory.
		File outputFile = new File(actualDestFolder + destFilenameWithNoExt + ASiCCommonUtils.getExtensionForFormat(format));

		return outputFile.getAbsolutePath();
	}

	/**
	 * This throws an exception if the signatures found are of a different type than the one the caller wants. For example, if it is trying to access
	 * CADES signatures but only XAdES signatures were found, it is not possible to do so.
	 * 
	 * @param actual
	 *            The actual signature type found
	 * @param wanted
	 *            The type the user needs to access
	 * @throws OperationNotSupportedException
	 *             If the parameters do not match
	 */
	public static void throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE actual, ASiCConst.ASIC_SIGNATURE_TYPE wanted) throws OperationNotSupportedException {
		// Enum values compare by identity, so two nulls also count as a match.
		if (actual == wanted) return;
		else {
			throw new OperationNotSupportedException("Unable to get " + wanted + " signature on a " + actual + " ASiC container!");
		}
	}

}
