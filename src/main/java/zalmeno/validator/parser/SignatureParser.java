package zalmeno.validator.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

/**
 * The Class SignatureParser.
 */
public abstract class SignatureParser {

	/** The builder. */
	protected SignatureParserBuilder builder;

	/** The invalid format. */
	protected boolean invalidFormat = false;

	/**
	 * Instantiates a new signature parser.
	 *
	 * @param builder
	 *            the builder
	 */
	public SignatureParser(final SignatureParserBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Parses the.
	 *
	 * @param source
	 *            the source
	 * @param fileSelector
	 *            the file selector
	 * @param config
	 *            the config
	 * @param timeZone
	 *            the time zone
	 * @return the parsed transient document
	 * @throws ParsingException
	 *             the parsing exception
	 */
	public ParsedTransientDocument parse(final InputHandler source, final EventHandlerSelector fileSelector,
			final NetworkConfig config, final TimeZone timeZone) throws ParsingException {
		// Passes null as the temporary folder, so every implementation must accept a null
		// tmpFolder.
		return this.parse(source, fileSelector, config, timeZone, null);
	}

	/**
	 * Parses the.
	 *
	 * @param source
	 *            the source
	 * @param fileSelector
	 *            the file selector
	 * @param config
	 *            the config
	 * @param timeZone
	 *            the time zone
	 * @param tmpFolder
	 *            the tmp folder
	 * @return the parsed transient document
	 * @throws ParsingException
	 *             the parsing exception
	 */
	public abstract ParsedTransientDocument parse(InputHandler source, EventHandlerSelector fileSelector,
			NetworkConfig config, TimeZone timeZone, File tmpFolder) throws ParsingException;

	/**
	 * Checks if is invalid format.
	 *
	 * @return true, if is invalid format
	 */
	public boolean isInvalidFormat() {
		// A builder may return a parser flagged as invalid format. findParser keeps such a parser
		// only as a fallback and goes on looking for one that is not flagged.
		return invalidFormat;
	}

	/**
	 * Sets the invalid format.
	 *
	 * @param invalidFormat
	 *            the new invalid format
	 */
	public void setInvalidFormat(boolean invalidFormat) {
		// Subclasses set this while being built, before findParser checks it.
		this.invalidFormat = invalidFormat;
	}

}
