package it.sellatec.ellips.capi.util.m7m;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.tsa.TSDUtils;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

import org.slf4j.Logger;

/**
 * 
 * Classe con le utility per le attività di manipolazione
 * di una busta M7M
 *
 */
public class M7MUtils {

	/** Logger interno */
	private static final Logger logger=EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);	

	/**
	 * Converte la busta M7M nel rispettivo formato TSD
	 * @param source - M7M source
	 * @param destination - TSD
	 * @throws CapiException - in case of general ERROR
	 * */
	
	public static void M7MToTSD(InputHandler source, OutputHandler destination ) throws CapiException{
	    InputStream fallbackStream = null;
	    try {
	    	
	    	// The source is read here and again by SimpleMimeReader in the fallback, so it must
	    	// hand out a new stream on each call.
	    	InputStream m7mStream = source.getInputAsNewStream();
	    	MimeBodyPart mbp;
	    	try {
	    		mbp =new MimeBodyPart(m7mStream);
	    	} finally {
	    		m7mStream.close();
	    	}
	    	
	        MimePartDataSource mpds = new MimePartDataSource( mbp );
	        
	        MimeMultipart multipart =    new MimeMultipart( mpds );
	        
	        // searching the index of pkcs7 and timestamp content
	        int pkcs7index = -1;
	        int timestampIndex =-1;
	        
	        //--------------------------------------------------------------------------
	        
			for ( int i = 0;  i < multipart.getCount(); i++ ) {
				// If several parts share a type, the index of the last one is kept.
				if(multipart.getBodyPart( i ).getContentType().startsWith( "application/pkcs7-mime" )) {
					pkcs7index = i;
				}
				if(multipart.getBodyPart( i ).getContentType().startsWith( "application/timestamp" )) {
					timestampIndex = i;
				}
			}
			//--------------------------------------------------------------------------
			
	        InputHandler timestamp = null;
	        InputHandler associatedDocument = null;
	        

			// The fallback reparse runs when at least one of the two content types was not found
			// among the parts.
			if (timestampIndex == -1 || pkcs7index == -1) {
		        //--------------------------------------------------------------------------
		        // Eq. Busta pubblica con file codificato base64 che perde il ContentType dei sotto-mime
		        
		        // parsing alternativo per la busta m7m buona con content-type dei sotto-elementi mancanti
		        SimpleMimeReader smr = new SimpleMimeReader(fallbackStream = source.getInputAsNewStream());
		        
		        // A part whose description contains "time-stamp response" in any case, or whose
		        // type starts with application/timestamp, becomes the timestamp. Every other part,
		        // pkcs7 or not, becomes the document. Later parts overwrite earlier ones, and
		        // reading stops once both are set or the parts run out.
		        do {
		            if (!smr.nextPart())
		            	break;

		            if (smr.getDescription()  != null && smr.getDescription().toLowerCase().contains( "time-stamp response" ))//identifica timestamp 
		            	timestamp = DataHandlerBuilder.get().setBytes(smr.getPartDataAsBytes()).buildInput();

		            else if (smr.getPartType() != null && smr.getPartType().startsWith( "application/timestamp" ))//identifica timestamp 
		            	timestamp = DataHandlerBuilder.get().setBytes(smr.getPartDataAsBytes()).buildInput();

		            else if (smr.getPartType() != null && smr.getPartType().startsWith( "application/pkcs7-mime" ))//identifica pkcs7 
		            	associatedDocument = DataHandlerBuilder.get().setBytes(smr.getPartDataAsBytes()).buildInput();

		            else 
		            	associatedDocument = DataHandlerBuilder.get().setBytes(smr.getPartDataAsBytes()).buildInput();
		            
		        } while (timestamp == null || associatedDocument == null);
			} else {
					timestamp =  DataHandlerBuilder.get().setInputStream(multipart.getBodyPart( timestampIndex ).getInputStream()).buildInput();
					associatedDocument =  DataHandlerBuilder.get().setInputStream(multipart.getBodyPart( pkcs7index ).getInputStream()).buildInput();
			}
			
			
			//--------------------------------------------------------------------------
			
			if (timestamp == null || associatedDocument == null)
				throw new ParsingException("La busta M7M e' corrotta o illeggibile", new Exception("Possibile Boundary non corretto"));


			TimeStampToken tkn = new TimeStampToken(Util.getBytesFromInputStream(timestamp.getInputAsNewStream()));
			

			if (tkn == null || tkn.getInternalTst() == null) 
				throw new CapiException("Could not transform M7M to TSD", 50040);

					
			TSDUtils.createTsd(associatedDocument, destination, tkn.toByteArray(false, true), null, null, null, null, null, false);
			
		}catch (CapiException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Could not transform M7M to TSD",  50040, e);
		} finally {
			Util.closeQuietly(fallbackStream);
		}
	    
	}
}
