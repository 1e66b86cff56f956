/*
 * Parses a TimeStampedData envelope. It reads the wrapped content, either from a file named by the
 * data URI or from the embedded content, and parses that content as a referenced document. It then
 * turns every timestamp token in the envelope into signer information on the returned document. A
 * temporary file collects the metadata first, when the envelope is hash-protected, followed by the
 * content bytes, and is handed with each token to TSTUtils.tstToVol. Any failure becomes a
 * ParsingException, and the envelope and the temporary handlers are released in every case.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.FileHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.tsa.TimeStampAndCRL;
import it.sellatec.ellips.capi.tsa.TimeStampedData;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;

public class TSDParser extends SignatureParser {

	private static final Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Formatter passed to the timestamp conversion. Its zone starts at the default and is replaced
	 * by any zone given to parse, and because it is an instance field the last non-null zone stays
	 * for later calls on the same parser.
	 */
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

	/**
	 * Costruftore di default.
	 *
	 * @param builder
	 *            Il builder che ha generato questo parser
	 */
	public TSDParser(SignatureParserBuilder builder) {
		super(builder);
		this.df.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}

	@Override
	public ParsedTransientDocument parse(final InputHandler source,
			final EventHandlerSelector fileSelector,
			final NetworkConfig config, TimeZone timeZone, final File tmpFolder)
			throws ParsingException {
		final ParsedTransientDocument doc = new ParsedTransientDocument(source);

		InputHandler ih = null;
		OutputHandler oh = null;

		// A null zone keeps the formatter's current zone, which is also the zone passed to the
		// nested parse below.
		if (timeZone != null) {
			this.df.setTimeZone(timeZone);
		}

		TimeStampedData timeStampedData = null;
		try {

			timeStampedData = new TimeStampedData(
					source.getInputAsNewStream(), source.getName());

			// Controllo che i dati della sotto busta siano presenti
			if (timeStampedData.getContent() == null) {
				throw new IOException("Empty Content");
			}

			// Estraggo i metadati della busta TSD
			byte[] timeStampedData_MetaData = null;
			// Metadata errors are kept rather than rethrown, so they fail the parse only when the
			// envelope is hash-protected and the metadata is needed.
			Exception metaDataError = null;
			try {
				timeStampedData_MetaData = timeStampedData.getMetaData();
			} catch (final Exception e1) {
				logger.error(e1.getMessage(), e1);
				metaDataError = e1;
			}

			// Verifico se la busta TSD e' con hash oppure no
			boolean isTsdMetadHashProtected = false;
			// If the flag cannot be read it stays false, and the temporary file then holds only
			// the content bytes.
			try {
				isTsdMetadHashProtected = timeStampedData.getHashProtected();
			} catch (final Exception e1) {
				logger.error(e1.getMessage(), e1);
			}

			// File temporaneo con i metadati (se protetti da hash) seguiti dal documento originale
			oh = DataHandlerBuilder
					.get()
					.setTemp(
							TmpFileUtils.createTempFile("sub_", ".data",
									tmpFolder)).buildOutput();
			OutputStream os = oh.getAsOutputStream();

			// The metadata must precede the content in the temporary file; without hash protection
			// the file holds just the content.
			if (isTsdMetadHashProtected) {
				if (timeStampedData_MetaData == null) {
					throw new IOException("Unable to read metadata", metaDataError);
				}
				os.write(timeStampedData_MetaData);
			}

			InputHandler originalDocumentBytes = null;
			// The sub-document name is the envelope's short name minus its last extension.
			final String id_sub_doc = this.calculateSubDoc(doc.getShortName());
			/*
			 * Vado a prendere la sotto busta: dal dataUri solo se indica un file
			 * nella cartella della busta, altrimenti dal contenuto
			 */
			File dataFile = null;
			// The data URI is resolved against the envelope's own folder, and only for file-based
			// input; a malformed URI throws IllegalArgumentException and falls back to the
			// embedded content.
			if (timeStampedData.getDataURI() != null && source instanceof FileHandler) {
				final File folder = ((FileHandler) source).getFile().getAbsoluteFile().getParentFile();
				try {
					dataFile = new File(folder.toURI().resolve(timeStampedData.getDataURI()));
				} catch (IllegalArgumentException e) {
					dataFile = null;
				}
				// Appending the separator requires the resolved file to lie strictly inside that
				// folder or a subfolder; any other path, or the folder itself, falls back to the
				// embedded content.
				if (dataFile != null && !dataFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					dataFile = null;
				}
			}
			if (dataFile != null) {

				originalDocumentBytes = DataHandlerBuilder.get()
						.setFile(dataFile).setName(id_sub_doc).buildInput();
			} else {
				originalDocumentBytes = DataHandlerBuilder.get()
						.setInputStream(timeStampedData.getContent())
						.setName(id_sub_doc).buildInput();
			}

			// Copying from a new stream leaves originalDocumentBytes readable again by the nested
			// parse below.
			Util.copyStream(originalDocumentBytes.getInputAsNewStream(), os);

			// rileggo il file prima di mandarlo al parse

			final TransientDocument subDoc = ParserUtils.parseDoc(
					originalDocumentBytes, fileSelector, config,
					this.df.getTimeZone(), tmpFolder);

			/*
			 * Il documento contenuto viene aggiunto come documento
			 * referenziato
			 */
			doc.addRefDoc(subDoc);

			// Flushing before the temporary file is reopened as input ensures every written byte
			// reaches the reader.
			os.flush();

			ih = DataHandlerBuilder
					.get()
					.setTemp(
							((TempFileOutputHandler) oh).getFile()).buildInput();

			final TimeStampAndCRL[] tstEvidences = timeStampedData
					.getTstEvidence();
			// An envelope with no tokens leaves the document unsigned; each token adds one signer
			// entry tied to the sub-document id.
			for (int i = 0; i < tstEvidences.length; i++) {

				doc.setSigned(true);

				final TimeStampAndCRL tstEvidence = tstEvidences[i];

				SignatureInformation sig = TSTUtils.tstToVol(doc,
						tstEvidence.getTimeStampToken(), ih, subDoc.getId(),
						this.df);

				doc.addSignerInfo(sig);
			}

		} catch (final Exception ex) {
			// Any failure, including I/O on the temporary file or the nested parse, surfaces as
			// one ParsingException with the cause attached.
			throw new ParsingException("Unable to parse file", ex);
		} finally {
			// timeStampedData is null only when its constructor failed, so it is freed whenever it
			// was built.
			if (timeStampedData != null) {
				timeStampedData.free();
			}
			Util.closeQuietly(ih);
			Util.closeQuietly(oh);
		}

		return doc;
	}

	/**
	 * Strips everything from the last dot, so "report.pdf.tsd" gives "report.pdf", while a name
	 * with no dot is returned unchanged.
	 */
	private String calculateSubDoc(String doc) {
		if (doc.lastIndexOf(".") != -1) {
			return doc.substring(0, doc.lastIndexOf("."));
		} else {
			return doc;
		}
	}
}
