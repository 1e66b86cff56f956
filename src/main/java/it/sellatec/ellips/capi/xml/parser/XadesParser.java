/*
 * Parses an input as a XAdES-signed XML document into a ParsedTransientDocument. It wraps the
 * input in a SignedXMLEnvelope and passes it, with one shared date formatter, to
 * XadesParserHelper.parseXadesEnvelope, which fills the document. A CapiException with code 50001
 * marks the document unsigned instead of failing. Any other failure becomes a ParsingException.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class XadesParser extends SignatureParser {
	
	private DateFormat df=null;
	
	/**
	 * Costruttore della classe XadesParser
	 * @param builder
	 */
	public XadesParser(final SignatureParserBuilder builder) {
		super(builder);
		// Every signature and timestamp date that the helper writes into the document is rendered
		// with this pattern.
		df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		df.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}
	
	@Override
	public ParsedTransientDocument parse(InputHandler source,
			EventHandlerSelector fileSelector, NetworkConfig config, TimeZone timeZone, File tmpFolder)
			throws ParsingException {
		ParsedTransientDocument doc = new ParsedTransientDocument(source);
		OutputHandler oh = null;
		// A non-null zone changes the shared formatter itself, so it stays in effect for later
		// calls on this parser instance.
		if(timeZone!=null){
			df.setTimeZone(timeZone);
		}
		try{
			SignedXMLEnvelope env = new SignedXMLEnvelope(source,fileSelector);
			// Duplicate checking is off, and every referenced document is recorded with hashValid
			// set to true.
			XadesParserHelper.parseXadesEnvelope(doc,env,df,false,true,fileSelector,config);
		}catch (CapiException ex){
			// 50001: no signers found, the document is simply not signed
			if(ex.getErrorCode()==50001){
				doc.setSigned(false);
			}else{
				throw new ParsingException("Unable to parse file",ex);
			}
		}catch (Exception ex){
			throw new ParsingException("Unable to parse file",ex);
		} finally{
			Util.closeQuietly(oh);
		}
		return doc;
	}
}
