/*
 * Parses a timestamp response input into a ParsedTransientDocument. parse first picks the handler
 * of the timestamped file: a plain selector chooses it directly, while a matcher-aware selector
 * gets a matcher that compares each candidate against the token. That handler is then parsed as a
 * referenced sub-document when possible. The token itself becomes signer information attached to
 * the result.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * The Class TSRParser.
 */
public class TSRParser extends SignatureParser {

	/** The Constant logger. */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** The df. */
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

	/**
	 * Instantiates a new TSR parser.
	 *
	 * @param builder
	 *            the builder
	 */
	public TSRParser(SignatureParserBuilder builder) {
		super(builder);
		// The formatter starts in the default time zone; parse may switch it to the caller's zone,
		// and that change stays for later calls on the same instance.
		this.df.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zalmeno.validator.parser.SignatureParser#parse(it.sellatec.ellips.
	 * capi.datahandlers.inputs.InputHandler,
	 * zalmeno.validator.parser.utils.EventHandlerSelector,
	 * it.sellatec.ellips.capi.http.arubautils.NetworkConfig,
	 * java.util.TimeZone, java.io.File)
	 */
	@Override
	public ParsedTransientDocument parse(InputHandler source, EventHandlerSelector handlerSelector,
			NetworkConfig config, TimeZone timeZone, File tmpFolder) throws ParsingException {
		ParsedTransientDocument doc = new ParsedTransientDocument(source);

		InputHandler handler = null;

		try {
			// Any failure while choosing the handler is only logged, and handler stays null for
			// the steps below.
			if (!(handlerSelector instanceof EventHandlerSelectorWithMatcher)) {
				handler = handlerSelector.selectHandler();

			} else {

				final InputHandler sourceFinal = source;

				final TimeStampToken tstToken = new TimeStampToken(
						Util.getBytesFromInputStream(sourceFinal.getInputAsNewStream()));

				final byte[] tstDigest = tstToken.getHashedMessage();

				handler = ((EventHandlerSelectorWithMatcher) handlerSelector)
						.selectHandler(new FileSignatureMatcher() {

							// match turns every error into false, so an unreadable candidate is
							// skipped and does not stop the selection.
							@Override
							public boolean match(InputHandler inputHandler) {
								try {
									return tstToken.compare(inputHandler.getInputAsNewStream());
								} catch (Throwable t) {
									logger.error(t.getMessage(), t);
								}
								return false;
							}

							@Override
							public InputHandler getCurrentHandler() {
								return sourceFinal;
							}

							@Override
							public byte[] getCurrentHash() {
								return tstDigest;
							}
						}, source.getName());
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		if (timeZone != null) {
			df.setTimeZone(timeZone);
		}

		TransientDocument subDoc = null;

		String subDocId = null;

		// If the sub-document cannot be parsed, the document is not marked signed and subDocId
		// stays null; the error is ignored and the timestamp is still converted below.
		try {
			subDoc = ParserUtils.parseDoc(handler, handlerSelector, config, df.getTimeZone(), tmpFolder);
			doc.setSigned(true);
			doc.addRefDoc(subDoc);
			subDocId = subDoc.getId();
		} catch (Exception e) {

		}

		try {
			// Only this step can fail the whole parse: any error here becomes a ParsingException.
			SignatureInformation si = TSTUtils.tstToVol(doc, Util.getBytesFromInputStream(source.getInputAsNewStream()),
					handler, subDocId, df);
			doc.addSignerInfo(si);
			return doc;
		} catch (Exception ex) {
			throw new ParsingException("Unable to parse file", ex);
		}

	}

}
