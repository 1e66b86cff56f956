/*
 * Parses an M7M container: a MIME multipart that holds a signed content part and a timestamp
 * response part. JavaMail first locates the two parts by content type. If exactly one kind is
 * missing, the raw bytes are scanned again with SimpleMimeReader. The content part is parsed
 * recursively as a sub-document, and the timestamp becomes the document's only signer information,
 * linked to that sub-document's id. The source is closed whether parsing succeeds or fails.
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
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.util.m7m.SimpleMimeReader;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

public class M7MParser extends SignatureParser {
	
	/**
	 * Formats timestamp dates, and its zone is also passed to nested parsing.
	 */
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

	public M7MParser(SignatureParserBuilder builder) {
		super(builder);
		df.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}

	@Override
	public ParsedTransientDocument parse(InputHandler source, EventHandlerSelector fileSelector, NetworkConfig config,	TimeZone timeZone, File tmpFolder) throws ParsingException {
		ParsedTransientDocument doc = new ParsedTransientDocument(source);
		if (timeZone != null) {
			df.setTimeZone(timeZone);
		}
		
		try {
			MimeBodyPart mbp = new MimeBodyPart(source.getInputAsNewStream());
			MimePartDataSource mpds = new MimePartDataSource(mbp);
			MimeMultipart multipart = new MimeMultipart(mpds);
			
			int pkcs7index = -1;
			int timestampIndex = -1;
			// The last part of each kind wins, and every part that is not a timestamp counts as
			// the content part.
			for(int i=0; i<multipart.getCount(); i++) {
				if(multipart.getBodyPart(i).getContentType().startsWith("time-stamp response")) {
					timestampIndex = i;
				} else if(multipart.getBodyPart(i).getContentType().startsWith("application/timestamp")) {
					timestampIndex = i;
				} else {
					pkcs7index = i;
				}
			}
			
			byte[] timestamp = null;
			InputHandler associatedDocument = null;
			// The JavaMail parts are used unless exactly one kind is missing; in that case
			// SimpleMimeReader rescans the source from a new stream.
			if(!((timestampIndex==-1 && pkcs7index!=-1) || (pkcs7index==-1 && timestampIndex!=-1))) {
				timestamp = Util.getBytesFromInputStream(multipart.getBodyPart(timestampIndex).getInputStream());
				associatedDocument = DataHandlerBuilder.get().setInputStream(multipart.getBodyPart(pkcs7index).getInputStream()).setName("sub_content").buildInput();
			} else {
				SimpleMimeReader smr = new SimpleMimeReader(source.getInputAsNewStream());
				// Scanning stops as soon as both a timestamp and a content part have been set.
				while((timestamp==null || associatedDocument==null) && smr.nextPart()) {
					// The description is matched without regard to case, while part types are
					// matched with a case-sensitive prefix.
					if(smr.getDescription()!=null && smr.getDescription().toLowerCase().contains("time-stamp response")) {
						timestamp = smr.getPartDataAsBytes();
					} else if(smr.getPartType()!=null && smr.getPartType().startsWith("application/timestamp")) {
						timestamp = smr.getPartDataAsBytes();
					} else if(smr.getPartType()!=null && smr.getPartType().startsWith("application/pkcs7-mime")) {
						associatedDocument = DataHandlerBuilder.get().setBytes(smr.getPartDataAsBytes()).setName("sub_content").buildInput();
					} else {
						associatedDocument =  DataHandlerBuilder.get().setBytes(smr.getPartDataAsBytes()).setName("sub_content").buildInput();
					}
				}
			}
			
			if(timestamp!=null && associatedDocument!=null) {
				doc.setSigned(true);				
				TransientDocument subDoc = ParserUtils.parseDoc(associatedDocument, fileSelector, config, df.getTimeZone(), tmpFolder);
				doc.addRefDoc(subDoc);
				// Passes the content part and the sub-document id, so that the timestamp is tied
				// to the parsed content.
				SignatureInformation si = TSTUtils.tstToVol(doc, timestamp, associatedDocument, subDoc.getId(), df);
				doc.addSignerInfo(si);				
			} else {
				// This exception is caught at 524 and reaches the caller wrapped as "Unable to
				// parse file".
				throw new ParsingException("La busta M7M e' corrotta o illeggibile", new Exception("Possibile Boundary non corretto") );
			}
			
		} catch(Exception ex) {
			throw new ParsingException("Unable to parse file", ex);
		} finally {
			source.close();
		}
		
		return doc;
	}

}
