package zalmeno.validator.utils;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.bean.CertStatusValidation;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.VerifiedSerial;
import zalmeno.validator.constants.StatusValidation;
import zalmeno.validator.parser.utils.CRLUtils;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.util.TmpFileUtils;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

/**
 * Builds the LevelValidation of a signature from a timestamp and the revocation data embedded with
 * it. Errors are logged rather than thrown, so callers always get a result.
 */
public class LevelValidationUtils {

	/**
	 * Valida la revoca del certificato
	 * 
	 * @param tsToken
	 * @param signer
	 * @param certChain
	 * @param ocsps
	 * @param crls
	 * @param logger
	 *
	 * @return static LevelValidation
	 */
	public static LevelValidation validateLevel(TimeStampToken tsToken, X509Certificate signer, LinkedList<X509Certificate> certChain,
			LinkedList<BasicOCSPResp> ocsps, LinkedList<CRL> crls, Logger logger) {
        
        // Returned when there is no timestamp, no TSA certificate or a timestamp error. Only the
        // signer is set on it, so the level stays at its default.
        LevelValidation basicLevel = new LevelValidation();
		
		// Set always the signer certificate
		basicLevel.setSignerCertificate(signer);
		
		if (tsToken == null) {
            return basicLevel;
        }
		
		// CRL references are resolved against the chain plus the TSA certificate, so that CRLs
		// issued for the TSA's chain can also be matched.
		LinkedList<X509Certificate> forRefCrl = new LinkedList<X509Certificate>();
		try {
		    
		    Certificate tsaCert = tsToken.getTSACert();
		    if (tsaCert == null) {
              // Non posso indicare il certificato della TSA
		        return basicLevel;
		    }
		    else {
                if (certChain != null) {
                    forRefCrl.addAll(certChain);
                }
                
                // aggiunge anche il certificato della TSA
                forRefCrl.add(tsaCert.getInternalCert());
		    }

            LinkedList<RefCRL> refsClrs = new LinkedList<RefCRL>();
            if (crls != null) {
                for (CRL crl : crls) {
                    CRLUtils.addRefCrl(refsClrs, crl, forRefCrl);
                }
            }
			
			// The timestamp date becomes the verification date for every later revocation check.
			return validateLevelByRefCRL(tsToken.getDate(), signer, tsaCert.getInternalCert(), certChain, ocsps, refsClrs, logger);
		}
		catch (ApiGeneralException ex) {
		    if (logger != null) {
		        logger.error("Invalid timestamp: " + ex.getMessage());
		    }  
		}
		catch (CapiException ex) {
            if (logger != null) {
                logger.error("Invalid timestamp: " + ex.getMessage());
            }
        }
        return basicLevel;
	}

	/**
	 * 
	 * @param timeStampDate
	 * @param signer (opzionale, se presente estra la serial e la cerca nelle crl)
	 * @param tsaSigner (opzionale)
	 * @param certChain
	 * @param ocsps
	 * @param crls
	 * @param logger
	 * @return
	 */
	public static LevelValidation validateLevelByRefCRL(Date timeStampDate, X509Certificate signer, X509Certificate tsaSigner, LinkedList<X509Certificate> certChain,
			LinkedList<BasicOCSPResp> ocsps,LinkedList<RefCRL> crls, Logger logger) {
		LevelValidation levelValidation = new LevelValidation();
		
		// These 3 lists can be empty
		levelValidation.setSignerCertificate(signer);
		levelValidation.setChain(certChain);
		levelValidation.setOcsps(ocsps);
		
		// Additional data
		levelValidation.setCrls(crls);
		levelValidation.setVerificationDate(timeStampDate);

		if (tsaSigner != null) {
		    levelValidation.setTsaCertificate(tsaSigner);
		    // Level T needs only a TSA certificate. LT is decided at the end of the method.
		    levelValidation.setLevel(SignatureLevel.T);
		}
		
		
		File tmpCDB = null;
        // Try to get the chain
        if (certChain != null) {
            try {
                // The same temporary file variable is reused by both chain checks. Each finally
                // block deletes its own file.
                tmpCDB = TmpFileUtils.createTempFile("tempCDB", "");
                CertDB embeddedCertDb = CertDB.instanceFromList(certChain, tmpCDB.getAbsolutePath(), "12345678");
                // The certificate is removed from the temporary database before verify, so its own
                // entry is not part of the chain returned.
                CertDBItem signerItem = embeddedCertDb.contains(signer.getEncoded());
                if (signerItem != null) {
                    embeddedCertDb.delete(signerItem);
                }

                CertDBItem[] items = embeddedCertDb.verify(signer.getEncoded());
                // A null or empty result leaves the chain unset, which keeps the level below LT.
                if (items != null && items.length > 0) {
                    levelValidation.setSignerChain(items);
                }

            }
            catch (CapiException | CertificateEncodingException | IOException | NullPointerException ex) {
                if (logger != null) {
                    logger.error("Error verifying signer certificate chain: " + ex.getMessage());
                }
            }
            finally {
                if (tmpCDB != null) {
                    tmpCDB.delete();
                }
            }
        }
        
		// Try to get the TSA chain
        if (certChain != null) {
            try {
                tmpCDB = TmpFileUtils.createTempFile("tempCDB", "");
                CertDB embeddedCertDb = CertDB.instanceFromList(certChain, tmpCDB.getAbsolutePath(), "12345678");
                // A null tsaSigner ends up in the NullPointerException catch below, leaving the
                // TSA chain unset.
                CertDBItem signerItem = embeddedCertDb.contains(tsaSigner.getEncoded());
                if (signerItem != null) {
                    embeddedCertDb.delete(signerItem);
                }
    
                CertDBItem[] items = embeddedCertDb.verify(tsaSigner.getEncoded());
                if (items != null && items.length > 0) {
                    levelValidation.setTsaChain(items);
                }
            }
            catch (CapiException | NullPointerException | CertificateEncodingException | IOException ex) {
                if (logger != null) {
                    logger.error("Error verifying TSA certificate chain: " + ex.getMessage());
                }
            }
            finally {
                if (tmpCDB != null) {
                    tmpCDB.delete();
                }
            }
        }
        
		// Check certificate status for signer
        try {
            // A null certificate yields a status with no validation type, never an exception.
            levelValidation.setSignerStatus(retrieveCertificateStatus(timeStampDate, signer, certChain, ocsps, crls));
        } 
        catch (CapiException | NullPointerException | CertificateException | OCSPException | IOException | OperatorCreationException ex) {
            if (logger != null) {
                logger.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
            }
        }

        // Check certificate status for TSA
        try {
            levelValidation.setTsaSignerStatus(retrieveCertificateStatus(timeStampDate, tsaSigner, certChain, ocsps, crls));
        }
        catch (CapiException | NullPointerException | CertificateException | OCSPException | IOException | OperatorCreationException ex) {
            if (logger != null) {
                logger.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
            }
        }
		
		// Check value for both certificates
		CertStatusValidation certVal = levelValidation.getSignerStatus();
        CertStatusValidation certTSAVal = levelValidation.getTsaSignerStatus();
		// LT requires embedded CRL or OCSP evidence for both certificates and both chains. A
		// status found on only one side is not enough.
		if (certVal != null && certTSAVal != null) {
			boolean bValidSignerStatusType = ((certVal.getValidationType() == StatusValidation.EMBEDDED_CRL) || (certVal.getValidationType() == StatusValidation.EMBEDDED_OCSP));
			boolean bValidTSAStatusType    = ((certTSAVal.getValidationType() == StatusValidation.EMBEDDED_CRL) || (certTSAVal.getValidationType() == StatusValidation.EMBEDDED_OCSP));
			boolean bChainsAvailable = ((levelValidation.getSignerChain() != null) && (levelValidation.getTsaChain() != null));
			
			// The reasons are logged only when both chains were built. Otherwise the missing chain
			// already explains why the level is not LT.
			if (bChainsAvailable && logger != null) {
				// Una sola chain potrebbe essere non valida ma non livello LT
				if (!bValidSignerStatusType) {
					logger.info("Formato non LT: non sono state trovate informazioni di revoca embedded per il signer {}", signer.getSubjectDN());
				}
				
				if (!bValidTSAStatusType) {
					logger.info("Formato non LT non sono state trovate informazioni di revoca embedded per la TSA {}", tsaSigner.getSubjectDN());
				}
			}
			
			// Se tutto vale abbiamo il livello LT
			if (bValidSignerStatusType && bValidTSAStatusType && bChainsAvailable) {
				levelValidation.setLevel(SignatureLevel.LT);
			}
		}

		return levelValidation;
	}

	/**
	 * Recupera lo stato di validazione del certificato passando dalla sua validazione in catene attraverso certificati embedded, crl e revoche OCSP.
	 * 
	 * @param signer
	 * @param timeStampDate
	 * @param certChain
	 * @param ocsps
	 * @param crls
	 * @return
	 * @throws CertDBException 
	 * @throws CapiException 
	 * @throws CertificateEncodingException 
	 * @throws CertificateException 
	 * @throws OCSPException 
	 * @throws IOException 
	 * @throws OperatorCreationException 
	 */
	private static CertStatusValidation retrieveCertificateStatus(Date timeStampDate, X509Certificate signer,
			LinkedList<X509Certificate> certChain,LinkedList<BasicOCSPResp> ocsps,
			LinkedList<RefCRL> crls) throws CertDBException, CapiException, CertificateEncodingException,
			CertificateException, OCSPException, IOException, OperatorCreationException {
		
		CertStatusValidation status = new CertStatusValidation();

		// Nothing to check: the returned status keeps its default validation type.
		if (signer == null) {
		    return status;
		}
		
		/* Is the certificate to verify valid? ... */
		if (crls != null) {
			for (RefCRL crl : crls) {
				// Scarto le crl con next update precedente alla data del time stamp
				if (crl.getNextUpdate().before(timeStampDate)) {
					continue;
				}

				for (VerifiedSerial ser : crl.getVerifiedSerial()) {
					// BigInteger.toString(16) gives lowercase hex without leading zeros, e.g.
					// serial 255 gives "ff". Stored serials must use the same form to match.
					if (ser.getSerial().equals(signer.getSerialNumber().toString(16))) {
						status.setValidationType(StatusValidation.EMBEDDED_CRL);
						status.setCrl(crl);
						// If the certificate was found to be revoked and the revocation date was registered before the time stamp, then fail the validation
						if (ser.isRevoked() && ser.getRevocationDate().before(timeStampDate)) {
							status.setReasonCode(ser.getReasonCode());
							status.setRevocationDate(ser.getRevocationDate());
							status.setRevoked(true);
						}
						else {
						    status.setRevoked(false);
						}
						break;
					}
				}
				
				// The first matching CRL in list order decides the status. Later CRLs are not
				// consulted.
				if (status.getValidationType() != StatusValidation.NONE) {
					break;
				}
			}
		}
		
		// A CRL match takes precedence over OCSP responses.
		if (status.getValidationType() != StatusValidation.NONE) {
			return status;
		}
		
		// Risposte esterne OCSP
		if (ocsps != null) {
		    File tmpCDB = null; 
			try {
			    tmpCDB = TmpFileUtils.createTempFile("tempCDB", "");
			    
			    CertDB embeddedCertDb = CertDB.instanceFromList(certChain, tmpCDB.getAbsolutePath(), "12345678");
				
				for (BasicOCSPResp objResp : ocsps) {
					
					// Controllo che abbia validità sufficiente rispetto alla data di time stamp
					if (objResp.getProducedAt().before(timeStampDate)) {
						continue;
					}
	
					// ... and the certificate to validate must be the first certificate in the first response set that the OCSP response will provide, ...
					if (!signer.getSerialNumber().equals(objResp.getResponses()[0].getCertID().getSerialNumber())) {
						continue;
					}
					// An unknown status tells nothing about revocation, so such a response is not used.
					if (objResp.getResponses()[0].getCertStatus() instanceof UnknownStatus) {
						continue;
					}
					
					X509CertificateHolder[] responseCertificates = objResp.getCerts();
					// Each certificate carried in the response is tried as the responder. The
					// first one that passes all checks below decides the status.
					for (X509CertificateHolder responseCertificate : responseCertificates) {
	    				X509Certificate responseCert = new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(responseCertificate);
	
	    				// Il certificato OCSP viene rimosso dal db prima di verificarne la catena
	    				CertDBItem signerItem = embeddedCertDb.contains(responseCert.getEncoded());
	                    if (signerItem != null) {
	                        embeddedCertDb.delete(signerItem);
	                    }
	
	                    // Ora verifico che il responseCert sia valido
	                    CertDBItem[] items = embeddedCertDb.verify(responseCert.getEncoded());
	    				if (items == null || items.length <= 0) {
	    					continue;
	    				}
	                    
	    				// ... and the response to the certificate validation request must be signed with the valid OCSP certificate, ...
	                    // La risposta ad una richiesta di validazione del certificato deve essere firmata con un certificato OCSP valido
	                    if (!objResp.getResponses()[0].getCertID().matchesIssuer(new X509CertificateHolder(items[0].getCertificate().getInternalCert().getEncoded()),new JcaDigestCalculatorProviderBuilder().build()))
	                    {
	                        continue;
	                    }
	    					
	    				JcaContentVerifierProviderBuilder pb = new JcaContentVerifierProviderBuilder();
	    			    pb.setProvider(ProvUtils.bcProvider);
	    			    // The response must be signed by the key of the responder certificate that
	    			    // passed the checks above.
	    			    if (!objResp.isSignatureValid(pb.build(responseCert.getPublicKey()))) {
	    			        continue;
	    			    }
	    			    
	    			    status.setValidationType(StatusValidation.EMBEDDED_OCSP);
		                status.setOcsp(objResp);
		                
		                // Se è stato revocato prima rispetto al timeStampDate è da considerare
		                final RevokedStatus objStatus = (RevokedStatus) objResp.getResponses()[0].getCertStatus();
		                if (objStatus != null && objStatus.getRevocationTime().before(timeStampDate)) {
		                    status.setRevocationDate(objStatus.getRevocationTime());
		                    status.setReasonCode(objStatus.getRevocationReason());
		                    status.setRevoked(true);
		                }
		                else {
	                        status.setRevoked(false);
		                }
		                // Stops the certificate loop. The check below then stops the response
		                // loop, so the first valid response wins.
		                break;
					}
					
					if (status.getValidationType() != StatusValidation.NONE) {
						break;
					}
				}
			}
			finally {
			    // The temporary database file is removed even when an exception propagates to the
			    // caller.
			    if (tmpCDB != null) {
			        tmpCDB.delete();
			    }
			}
		}
		
		return status;
	}
	
	/**
	 * Re-evaluates a certificate against the date, chain, OCSP responses and CRLs already stored
	 * in a LevelValidation.
	 */
	public static CertStatusValidation retrieveCertificateStatus(X509Certificate signer, LevelValidation lvlValidation) throws CertDBException, CapiException, CertificateEncodingException, CertificateException, OCSPException, IOException, OperatorCreationException {
	    return retrieveCertificateStatus(lvlValidation.getVerificationDate(), signer, lvlValidation.getChain(), lvlValidation.getOcsps(), lvlValidation.getCrls());
	}
}
