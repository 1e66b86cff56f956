/*
 * Parses a CAdES (PKCS#7 signedData) envelope and records its content as a referenced
 * sub-document. The envelope's content is streamed into a temp file named after the source. If the
 * envelope yields no content (error code 50000), the caller supplies the content through the
 * handler selector instead. The content is then parsed recursively through ParserUtils.parseDoc,
 * and CadesParserHelper fills the outer document with certificates, signers, timestamps, CRLs and
 * OCSP responses. The date format is instance state: the constructor sets the default zone and
 * each parse call with a non-null zone overwrites it, so later calls on the same instance keep the
 * last zone given.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;
import zalmeno.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class CadesParser extends SignatureParser {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Formats signing times, and its zone is also the zone handed to nested parsing at 173.
	 */
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
	
	/**
	 * Matches a "sub_<digits>_" run from an earlier nesting level, so that nested temp names don't
	 * pile up prefixes.
	 */
	private static final Pattern SUB_DOC_PATTERN = Pattern.compile("sub_[0-9]+_");

	public CadesParser(SignatureParserBuilder builder) {
		super(builder);
		df.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}

	/* (non-Javadoc)
	 * @see zalmeno.validator.parser.SignatureParser#parse(it.sellatec.ellips.capi.datahandlers.inputs.InputHandler, zalmeno.validator.parser.utils.EventHandlerSelector, it.sellatec.ellips.capi.http.arubautils.NetworkConfig, java.util.TimeZone, java.io.File)
	 */
	@Override
	public ParsedTransientDocument parse(InputHandler source,
			EventHandlerSelector handlerSelector, NetworkConfig config, TimeZone timeZone, File tmpFolder)
			throws ParsingException {
		ParsedTransientDocument doc = new ParsedTransientDocument(source);
		if (timeZone != null) {
			df.setTimeZone(timeZone);
		}
		
		OutputHandler oh = null;
		InputHandler ih = null;
		InputHandler handler = null;
		try {
			// Example: the short name "sub_42_contract.pdf.p7m" becomes "sub_42_contract.pdf"
			// here, and the pattern then cuts it to "contract.pdf".
			String id_sub_doc = calculateSubDoc(doc.getShortName());
			
			Matcher m = SUB_DOC_PATTERN.matcher(id_sub_doc);
			if (m.find()) {
				id_sub_doc = id_sub_doc.substring(m.end());
			}
			
			// The temp file is not deleted when oh is closed in finally, because the sub-document
			// built on it at 169 goes back to the caller inside doc.
			oh = DataHandlerBuilder.get().setTemp(TmpFileUtils.createTempFile("sub_", "_" + id_sub_doc, tmpFolder)).buildOutput();
			((TempFileOutputHandler)oh).setDeleteOnClose(false);
			
			StreamSignedEnvelope env = null;
			try {
				// Reads the envelope from a fresh stream of the source and writes the content it
				// holds into the temp file.
				env = new StreamSignedEnvelope(source.getInputAsNewStream(), oh.getAsOutputStream());
			} catch(CapiException ex) {
				//Non riesce a ottenere il file dal P7M, segnalo di fornirlo
				if(ex.getErrorCode() == 50000 && handlerSelector!=null) { 
					// Only error code 50000 with a selector asks the caller for the content; any
					// other CapiException is thrown on.
					try {				
						if(!(handlerSelector instanceof EventHandlerSelectorWithMatcher)) {
							//Il selector usato e' del vecchio tipo
							handler = handlerSelector.selectHandler();
						} else {							
							//Verifica se il file che contiene l'hash e' quello da analizzare
							final InputHandler sourceFinal = source;
							// The one-byte content is only a placeholder; just signer 0's message
							// digest and digest algorithm are read from this envelope.
							StreamSignedEnvelope envelope = new StreamSignedEnvelope(sourceFinal.getInputAsNewStream(), new ByteArrayInputStream("a".getBytes()));
							final byte[] envDigest = envelope.getMessageDigest(0);	
							final String envDigestAlg = envelope.getSignerDigestAlg(0);
							// The selector can test candidate files with match, which hashes a
							// whole file with signer 0's algorithm and compares the result with
							// the envelope digest; only the first signer is considered.
							handler = ((EventHandlerSelectorWithMatcher)handlerSelector).selectHandler(new FileSignatureMatcher() {							
								@Override
								public boolean match(InputHandler inputHandler) {
									try {
										MessageDigest digestEngine = MessageDigest.getInstance(envDigestAlg, ProvUtils.bcProvider);
										byte[] dataBuffer = new byte[4096];
										int bytesRead;
										InputStream stream = inputHandler.getInputAsNewStream();
										try {
											while ((bytesRead = stream.read(dataBuffer)) >= 0) {
												digestEngine.update(dataBuffer, 0, bytesRead);
											}
										} finally {
											stream.close();
										}
										return Arrays.equals(envDigest, digestEngine.digest());
									} catch (Throwable t) {
										logger.error(t.getMessage(), t);
										return false;
									}
								}

								@Override
								public InputHandler getCurrentHandler() {
									return sourceFinal;
								}

								@Override
								public byte[] getCurrentHash() {
									return envDigest;
								}
							}, source.getName());	
						}
					} catch(Exception ex2) { /* Si suppone che se esce un'eccezione sia stato fatto cancel... tanto la cosa tornerà null e ce ne accorgeremo */ }
					
					if(handler!=null) {
						// Rebuilds the envelope with the supplied file as the content source,
						// replacing the empty temp output.
						env = new StreamSignedEnvelope(source.getInputAsNewStream(), handler.getInputAsNewStream());
					}
				} else {
					throw ex;
				}
			}
			
			// When env is still null, because the selection was cancelled or found nothing, doc is
			// returned with no sub-document and no signers.
			if(env != null) {
				if(handler!=null) {
					ih = handler;
				} else {
					ih = DataHandlerBuilder.get().setTemp(((TempFileOutputHandler)oh).getFile()).buildInput();
				}
				
				
				// Nested envelopes, such as a p7m inside a p7m, are parsed recursively with the
				// same selector, zone and temp folder.
				TransientDocument subDoc = ParserUtils.parseDoc(ih, handlerSelector, config, df.getTimeZone(), tmpFolder);
				doc.addRefDoc(subDoc);
				CadesParserHelper.parseCadesEnvelope(doc, subDoc, env, handlerSelector, df, false);
			}
		} catch(Exception ex) {
			// Every failure, including a CapiException rethrown at 161, reaches the caller as a
			// ParsingException.
			throw new ParsingException("Unable to parse file", ex);
		} finally {
			Util.closeQuietly(oh);
		}
		
		return doc;
	}
	
	/**
	 * Drops only the last extension: "a.pdf.p7m" gives "a.pdf", a name without a dot is returned
	 * unchanged, and ".p7m" gives "".
	 */
	private String calculateSubDoc(String doc){
		if(doc.lastIndexOf(".")!=-1){
			return doc.substring(0, doc.lastIndexOf("."));
		}
		return doc;
	}

}
