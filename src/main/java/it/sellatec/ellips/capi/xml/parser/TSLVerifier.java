package it.sellatec.ellips.capi.xml.parser;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.tsl.TSLPointer;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * 
 * Helper class for verification of signed EU TSL XML documents
 *
 */
public class TSLVerifier {
	
	private static Logger logger=EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private Date signDate=null;
	private X509Certificate tslSignerCertificate=null;
	
	public TSLVerifier() {}
	
	/**
	 * Verifies the signature of a signed EU TSL XML document.<br>
	 * This method updates the signDate and tslSignerCertificate attributes of this verifier.
	 * 
	 * @param pointer The TSL pointer whose CA certificates and not importable SKIs are used to check the signer certificate
	 * 
	 * @param tempTSLFile The signed XML document to be verified 
	 * @throws CapiException If the EU XML Signature cannot be verified correctly
	 */
	public void verifySignedXMLDocument(TSLPointer pointer, File tempTSLFile) throws CapiException {
		InputHandler fis = null;
		SignedXMLEnvelope se = null;
		String[] signers = null;
		
		// Both failures map to error code 50040. An IOException is reported as a missing file, and
		// anything else as an unreadable one.
		try {
			fis = DataHandlerBuilder.get().setFile(tempTSLFile).buildInput();
		} catch (IOException e2) {
			throw new CapiException("tslTemporaryFileName not found",50040);
		} catch (Exception ex){
			throw new CapiException("Unable to read tslTemporaryFileName",50040, ex);
		}
		
		// The input handler is closed as soon as the signers are listed, so nothing after this
		// block may read from fis.
		try{
			se = new SignedXMLEnvelope(fis);				
			signers = se.listSigners();
		}finally{
			Util.closeQuietly(fis);
		}
		// Only the first signature is verified. No signers gives code 50001, which XadesParser
		// treats as "not signed" rather than as an error.
		if (signers != null && signers.length > 0) {
			logger.debug("Checking first TSL signature");				
			try {
				// The returned signer certificate string feeds both tslSignerCertificate and the
				// chain check below.
				String cer = se.verify(0);
				Certificate crt = new Certificate(cer.getBytes());
				//Verifica di firma ok: setto certificazione di firma TSL
				tslSignerCertificate = crt.getInternalCert();				
				logger.debug("TSL signature verified successfully.");
				logger.debug("Signed TSL. TSL signer: " + tslSignerCertificate.getSubjectX500Principal());

				//Tentativo di rilevare la signingDate della TST se la firma contiene almeno una TST:
				TimeStampToken tst = null;
				// Reset so a date from an earlier call on this verifier cannot survive. Any
				// failure while reading the timestamp leaves it null, so the declared signing time
				// is used instead.
				signDate=null;
				ByteArrayInputStream tstis = null;
				try {
					// The first signature timestamp's time takes precedence over the signing time
					// the signer declares.
					if(se.getNumSignatureTimeStamp(0)>0){
						tst=se.getSignatureTimeStamp(0, 0);
						if(tst!=null){

							tstis = new ByteArrayInputStream(tst.toByteArray(true));
							TimeStampResponse objResp = new TimeStampResponse(tstis);
							signDate=Util.getDateFromTStamp(objResp.getTimeStampToken());											
							logger.debug("TSL TimeStamped signTime: " + signDate.toString());								

						}
					}
				} catch (Exception e) {
					tst=null;
					signDate=null;
				}
				finally{
					Util.closeQuietly(tstis);
				}

				// Tentativo di rilevare la signingDate (Annullato in caso sia stata letta la TST)
				if (signDate==null){	

					String signDateStr=se.getSigningTime(0);
					if(signDateStr!=null){
						try {
							logger.debug("[verifyXMLSignature] parse TSL signTime: " + signDateStr);
							signDate=parseXMLTime(signDateStr);
							logger.debug("TSL signTime: " + signDate.toString());
						} catch (Exception e) {
							logger.debug("Unable to parse SignTime: " + e.getMessage());
						}
					}
				}
				int numRef=se.getNumReference(0);
				logger.debug("TSL signature has " + numRef + " Reference items...");
				// Every reference must verify. The first failing one aborts with code 3010.
				for (int r=0; r<numRef; r++) {
					boolean isVerified=se.getReferenceIsVerified(0, r);
					logger.debug(r + " Reference verification is " + isVerified);
					if (!isVerified) {
						logger.debug("reference item " + r + " verification failed");
						throw new CapiException("reference item " + r + " verification failed ",3010);
					}			
				}

				// The chain is checked only when the pointer has CA certificates. A chain failure
				// is tolerated only if the signer's Base64-encoded subject key identifier is in
				// the pointer's not-importable list.
				try{
					//verifica della catena di certificazione (solo se specificata)
					if(pointer.getCacerts()!=null) {
						pointer.getCacerts().verify(cer.getBytes());
					}
				}catch (CapiException ex){
					String ski = new String(Base64.encode(new Certificate(cer.getBytes()).getSubjectKeyIdentifier()));
					if(pointer.getNot_importable_ski()==null || !pointer.getNot_importable_ski().contains(ski)){
						throw new CapiException("Invalid certificate ", 3010);
					}
				}

			} catch (CapiException ex) {
				// CapiExceptions keep their own error code. Any other exception is wrapped with
				// code 3010.
				logger.debug(ex.getMessage(), ex);
				throw ex;
			} catch (Exception e) {
				logger.debug("TSL has an invalid signature");
				logger.debug(e.getMessage(),e);
				throw new CapiException("Exception verifying TSL signature " + e.getMessage(),3010);
			}
		}else{
			logger.debug("No signers found. TSL is not signed");
			throw new CapiException("TSL is not signed",50001);
		}
		
	}
	

	public Date getSignDate() {
		return signDate;
	}

	public X509Certificate getTslSignerCertificate() {
		return tslSignerCertificate;
	}
	

	/**
	 * Tries three patterns in order: whole seconds with a literal Z, milliseconds with a literal
	 * Z, then a numeric offset. Returns null when none match.
	 */
	private Date parseXMLTime(String signTime) throws Exception {

		DateFormat df = null;
		Date date=null;

		try{
			df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// A quoted 'Z' is matched as text, not as a zone, so the zone must be set to UTC
			// explicitly.
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			date=df.parse(signTime);
			return date;
		}
		catch (Exception e){}

		try{
			df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			date=df.parse(signTime);
			return date;
		}
		catch (Exception e){}

		try{
			df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			// Strips the colon from the offset, for example "+01:00" becomes "+0100", because the
			// Z pattern letter does not accept a colon.
			date=df.parse(signTime.replaceAll("([\\+\\-]\\d\\d):(\\d\\d)", "$1$2"));
			return date;
		}
		catch (Exception e){
			logger.debug("Exception parsing TSL issue date: " + e.getMessage());
		}	
		return null;
	}
}
