/*
 * Turns an input into a TransientDocument by picking a SignatureParser for it and parsing, and
 * never returns null. When no parser fits, the parser flags the format, parsing fails or it yields
 * nothing, a plain unsigned ParsedTransientDocument wrapping the input is returned instead. The
 * shorter overloads supply the default time zone and a null temporary folder.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.util.TimeZone;

import org.slf4j.Logger;

public class ParserUtils {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static TransientDocument parseDoc(final InputHandler input, final EventHandlerSelector fileSelector, final NetworkConfig config) {
		return parseDoc(input, fileSelector, config, Constants.DEFAULT_TIMEZONE);
	}

	public static TransientDocument parseDoc(final InputHandler input, final EventHandlerSelector fileSelector, final NetworkConfig config, TimeZone timeZone) {
		return parseDoc(input, fileSelector, config, timeZone, null);
	}
	
	public static TransientDocument parseDoc(final InputHandler input, final EventHandlerSelector fileSelector, final NetworkConfig config, TimeZone timeZone, File tmpFolder) {
		TransientDocument doc = null;
		SignatureParser parser = SignatureParserBuilder.findParser(input);
		boolean invalidFormat = false;
		// With no parser found invalidFormat stays false, so an unrecognised input is reported as
		// unsigned but not as invalid.
		if (parser != null) {
			if (parser.isInvalidFormat()) {
				invalidFormat = true;
			} else {
				try {
					doc = parser.parse(input, fileSelector, config, timeZone, tmpFolder);
				} catch (ParsingException ex) {
					// Only ParsingException is caught here; any other exception from the parser
					// reaches the caller.
					invalidFormat = true;
					logger.error("some errors parsing the file:" + ex.getMessage());
				}
			}
		}
		// A parser that returns null without throwing also ends here, with invalidFormat false.
		if (doc == null) {
			doc = new ParsedTransientDocument(input);
			doc.setSigned(false);
			((ParsedTransientDocument) doc).setInvalidFormat(invalidFormat);
		}
		return doc;
	}
}
