package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;

public class XmlParserUtils {

	/**
	 * True when the first character read, after an optional UTF-8 byte order mark and white
	 * space, is "<". Null input or an IOException gives false.
	 */
	public static boolean isXML(InputHandler source) {
		if (source == null) {
			return false;
		}
		boolean bRet = false;
		source.resetFilter();
		try (InputStream is = source.getInputAsNewStream()) {
			int c = is.read();
			if (c == 0xEF && is.read() == 0xBB && is.read() == 0xBF) {
				c = is.read();
			}
			while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				c = is.read();
			}
			bRet = (c == '<');
		} catch (IOException e) {
			bRet = false;
		}
		return bRet;
	}

}
