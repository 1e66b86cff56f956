/*
 * Recognises a ZIP input by the two-byte "PK" header at the start of a fresh stream, closing the
 * stream afterwards and answering false on read errors.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;

public class ZipParserUtils {

	public static boolean isZip(InputHandler source) {
		if (source == null) {
			return false;
		}
		boolean bRet = false;
		InputStream is = null;
		try {
			try {
				source.resetFilter();
				is = source.getInputAsNewStream();
				byte[] data = new byte[2];

				// A one-byte input leaves the second slot zero and fails; an empty input reads -1
				// and stays false.
				if (is.read(data, 0, data.length) != -1) {
					String content = new String(data);
					bRet = content.startsWith("PK");
				}
			} catch (IOException e) {
				bRet = false;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore close failure
				}
			}

		}

		return bRet;
	}

}
