/*
 * Finds SignatureParserBuilder implementations through ServiceLoader, sorts them by their
 * ParserBuilderOrder annotation, and picks a parser for an input. findParser loads the shared
 * sorted list the first time it is used, then asks each builder in turn to build a parser; a null
 * result means that builder declined the input. The first parser not flagged as invalid format
 * wins, otherwise the last non-null parser seen is returned.
 */
package zalmeno.validator.parser;

import zalmeno.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

/**
 * The Class SignatureParserBuilder.
 */
public abstract class SignatureParserBuilder implements Comparable<SignatureParserBuilder> {

	/** The parsers. */
	private static volatile List<SignatureParserBuilder> parsers = null;

	/** The logger. */
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Builds the.
	 *
	 * @param input
	 *            the input
	 * @return the signature parser
	 */
	public abstract SignatureParser build(InputHandler input);

	/**
	 * Inits the.
	 */
	private static synchronized void init() {
		// An empty list is reloaded as well, so a later call to init retries a discovery that
		// found nothing.
		if (parsers == null || parsers.isEmpty()) {
			List<SignatureParserBuilder> loaded = new LinkedList<>();

			ServiceLoader<SignatureParserBuilder> parsersBuilders = ServiceLoader
					.load(SignatureParserBuilder.class, SignatureParserBuilder.class.getClassLoader());

			Iterator<SignatureParserBuilder> parserIter = parsersBuilders.iterator();
			while (parserIter.hasNext()) {
				loaded.add(parserIter.next());
			}

			try {
				// A sort failure is only logged, and the builders stay in discovery order.
				Collections.sort(loaded);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			// The field is set only after the list is filled and sorted, so findParser, which
			// reads the volatile field without locking, never walks a half-built list.
			parsers = loaded;
		}
	}

	/**
	 * Find parser.
	 *
	 * @param input
	 *            the input
	 * @return the signature parser
	 */
	public static final SignatureParser findParser(final InputHandler input) {

		if (parsers == null) {
			init();
		}

		SignatureParser bestParser = null;
		SignatureParser parser = null;

		Iterator<SignatureParserBuilder> iterator = parsers.iterator();
		while (iterator.hasNext()) {
			SignatureParserBuilder parserBuilder = iterator.next();

			parser = parserBuilder.build(input);

			if (parser == null) {
				continue;
			}

			// Example: builder A gives an invalid-format parser and B a valid one, so B is
			// returned; if B were invalid too, B is still returned as the last candidate; with no
			// candidate the result is null.
			bestParser = parser;

			if (!parser.isInvalidFormat()) {
				break;
			}
		}

		return bestParser;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(SignatureParserBuilder o) {
		// Builders without the annotation count as order 100, and lower orders sort first, so an
		// order 2 builder is tried before an unannotated one.
		int this_order = retrieveOrderAnnotation(this) == null ? 100 : retrieveOrderAnnotation(this).order();
		int comparable_order = retrieveOrderAnnotation(o) == null ? 100 : retrieveOrderAnnotation(o).order();
		return this_order - comparable_order;
	}

	/**
	 * Retrieve order annotation.
	 *
	 * @param builder
	 *            the builder
	 * @return the parser builder order
	 */
	public static ParserBuilderOrder retrieveOrderAnnotation(SignatureParserBuilder builder) {
		ParserBuilderOrder objReturn = null;

		if (builder.getClass().getAnnotations().length > 0) {

			for (Annotation anno : builder.getClass().getAnnotations()) {
				if (anno instanceof ParserBuilderOrder) {
					objReturn = (ParserBuilderOrder) anno;
					break;
				}
			}
		}

		return objReturn;
	}
}
