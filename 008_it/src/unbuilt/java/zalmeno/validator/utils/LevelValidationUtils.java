/*
 * Works out the signature level a signed object reaches (left at the LevelValidation default, T or
 * LT) from its timestamp token, signer certificate, embedded certificate chain, embedded OCSP
 * responses and embedded CRLs. validateLevel turns the raw CRLs into RefCRL objects and passes
 * everything to validateLevelByRefCRL. That method records the inputs, verifies the signer and TSA
 * chains in temporary certificate databases built from the embedded chain, and asks
 * retrieveCertificateStatus for each certificate's revocation status at the timestamp date.
 * Embedded CRLs are consulted before OCSP responses, and the first matching source decides the
 * status. Each temporary database file is deleted in a finally block once its check ends.
 */
package zalmeno.validator.utils;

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
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.dts.util.ApiGeneralException;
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
 * Holds only static methods and no fields, so calls share no state beyond the temporary files each
 * one creates and deletes.
 */
public class LevelValidationUtils {

    /**
     * Entry point: returns a LevelValidation that always carries the signer, and carries the full
     * analysis only when the timestamp token and its TSA certificate can be read.
     */
    public static LevelValidation validateLevel(TimeStampToken token, X509Certificate signer, LinkedList<X509Certificate> certChain, 
                                                LinkedList<org.bouncycastle.cert.ocsp.BasicOCSPResp> ocsps, LinkedList<CRL> crls, Logger logger) {
        
        LevelValidation basicLevel = new LevelValidation();
        basicLevel.setSignerCertificate(signer);
        
        // Without a timestamp nothing can reach T or LT, so the result holds just the signer and
        // the default level.
        if(token == null) {
            return basicLevel;
        }
        
        // Candidate certificates for matching CRLs: the embedded chain plus the TSA certificate,
        // so CRLs that cover the TSA can be used as well.
        LinkedList<X509Certificate> forRefCrl= new LinkedList<>();
        
        try {
            Certificate tsa_cert = new Certificate(token.getTSACert());
            if(tsa_cert == null) {
                return basicLevel;
            }
            
            if(certChain != null) {
                forRefCrl.addAll(certChain);
            }
            forRefCrl.add(tsa_cert.getInternalCert());
            
            LinkedList<RefCRL> refsClrs = new LinkedList<>();
            if(crls != null) {
                for(CRL crl : crls) {
                    // CRLs for which genRefCrl returns null are dropped and never reach the status
                    // checks.
                    RefCRL curRCRL = CRLUtils.genRefCrl(crl, forRefCrl);
                    if(curRCRL != null) {
                        refsClrs.add(curRCRL);
                    }
                }
            }
            
            // The token's date is the single point in time used for every later revocation and
            // freshness comparison.
            return validateLevelByRefCRL(token.getDate(), signer, tsa_cert.getInternalCert(), certChain, ocsps, refsClrs, logger);

        } catch (ApiGeneralException ex) {
            if(logger != null) {
                logger.error("Invalid timestamp: " + ex.getMessage());
            }
        } catch (CapiException ex) {
            if(logger != null) {
                logger.error("Invalid timestamp: " + ex.getMessage());
            }
        } 
        
        // Reached only after a token error was caught; the caller gets the signer-only result with
        // no level raised.
        return basicLevel;
    }
    
    /**
     * Builds the full result: sets T when a TSA certificate is present, fills the signer and TSA
     * chains and both revocation statuses, then raises the level to LT when the evidence for both
     * certificates is embedded.
     */
    private static LevelValidation validateLevelByRefCRL(Date time_stamp_date, X509Certificate signer, X509Certificate tsa_signer, 
                                                         LinkedList<X509Certificate> certChain, 
                                                         LinkedList<org.bouncycastle.cert.ocsp.BasicOCSPResp> ocsps, LinkedList<RefCRL> crls, Logger logger) {
        LevelValidation objRet = new LevelValidation();
        objRet.setSignerCertificate(signer);
        objRet.setChain(certChain);
        objRet.setOcsps(ocsps);
        objRet.setCrls(crls);
        objRet.setVerificationDate(time_stamp_date);

        // A null TSA certificate leaves the level at the LevelValidation default, so T depends on
        // this argument alone.
        if(tsa_signer != null) {
            objRet.setTSACertificate(tsa_signer);
            objRet.setLevel(SignatureLevel.T);
        }
        
        
        File tmpCDB = null;
        
        // Without an embedded chain neither chain can be verified, so LT is impossible and the
        // level stays T at best.
        if(certChain != null) {
            try {
                // create certificate db for file
                tmpCDB = TmpFileUtils.createTempFile("tempCDB", "");

                CertDB embeddedCertDb = CertDB.instanceFromList(certChain, tmpCDB.getAbsolutePath(),"12345678");

                // remove signer from the tmp certdb before verifying its chain
                CertDBItem signerItem = embeddedCertDb.contains(signer.getEncoded());
                if (signerItem != null) {  
                    embeddedCertDb.delete(signerItem);
                }

                // An empty or null result leaves the signer chain unset, which later blocks LT.
                CertDBItem[] items = embeddedCertDb.verify(signer.getEncoded());
                if(items != null && items.length > 0) {
                    objRet.setSigner_chain(items);
                }       
            } catch (CertDBException ex) {
                if(logger != null) {
                    logger.error(ex.getMessage());
                }
            } catch (CapiException ex) {
                if(logger != null) {
                    logger.error(ex.getMessage());
                }
            } catch (CertificateEncodingException ex) {
                if(logger != null) {
                    logger.error(ex.getMessage());
                }
            } catch (IOException ex) {
                if(logger != null) {
                    logger.error(ex.getMessage());
                }
            } catch (NullPointerException ex) {
                if(logger != null) {
                    logger.error(ex.getMessage());
                }
            } finally {
                // The file is deleted whether verification succeeded or threw, so no database file
                // outlives this block.
                if(tmpCDB != null) {
                    tmpCDB.delete();
                }
            }
        }
        
        // The previous block already deleted its file, so a new temporary database is built from
        // the same chain for the TSA.
        if(certChain != null) {
            try {
                // create certificate db for file
                tmpCDB = TmpFileUtils.createTempFile("tempCDB", "");

                CertDB embeddedCertDb = CertDB.instanceFromList(certChain, tmpCDB.getAbsolutePath(),"12345678");

                // remove TSA signer from the tmp certdb before verifying its chain
                CertDBItem signerItem = embeddedCertDb.contains(tsa_signer.getEncoded());
                if (signerItem != null) {  
                    embeddedCertDb.delete(signerItem);
                }

                CertDBItem[] items = embeddedCertDb.verify(tsa_signer.getEncoded());
                if(items != null && items.length > 0) {
                    objRet.setTsa_chain(items);
                }   
            } catch (CertDBException ex) {
                if(logger != null) {
                    logger.error("Error verifying TSA certificate chain: " + ex.getMessage());
                }
            } catch (CapiException ex) {
                if(logger != null) {
                    logger.error("Error verifying TSA certificate chain: " + ex.getMessage());
                }
            } catch (CertificateEncodingException ex) {
                if(logger != null) {
                    logger.error("Error verifying TSA certificate chain: " + ex.getMessage());
                }
            } catch (IOException ex) {
                if(logger != null) {
                    logger.error("Error verifying TSA certificate chain: " + ex.getMessage());
                }
            } catch (NullPointerException ex) {
                if(logger != null) {
                    logger.error(ex.getMessage());
                }
            } finally {
                if(tmpCDB != null) {
                    tmpCDB.delete();
                }
            }
        }
        
        try {
            objRet.setSignerStatus(retrieveCertificateStatus(time_stamp_date, signer, certChain, ocsps, crls));
        }  catch (CertDBException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
            }
        } catch (CapiException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
            }
        } catch (CertificateException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
            }
        } catch (OCSPException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
            }
        } catch (IOException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
            }
        } catch (OperatorCreationException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
            }
        } catch (NullPointerException ex) {
            if(logger != null) {
                logger.error(ex.getMessage());
            }
        }
        
        try {
            objRet.setTsaSignerStatus(retrieveCertificateStatus(time_stamp_date, tsa_signer, certChain, ocsps, crls));
        }  catch (CertDBException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
            }
        } catch (CapiException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
            }
        } catch (CertificateException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
            }
        } catch (OCSPException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
            }
        } catch (IOException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
            }
        } catch (OperatorCreationException ex) {
            if(logger != null) {
                logger.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
            }
        } catch (NullPointerException ex) {
            if(logger != null) {
                logger.error(ex.getMessage());
            }
        }
        
        
        CertStatusValidation certVal = objRet.getSignerStatus();
        CertStatusValidation certTSAVal = objRet.getTsaSignerStatus();
        // Example: signer status EMBEDDED_CRL, TSA status EMBEDDED_OCSP and both chains set gives
        // LT; if either status came from no embedded source, or either chain is missing, the level
        // stays T.
        if(certVal != null && certTSAVal != null) {
            // LT requires embedded revocation info for both signer and TSA, plus both chains
            boolean bValidSignerStatusType = certVal.getValidationType() == StatusValidation.EMBEDDED_CRL || certVal.getValidationType() == StatusValidation.EMBEDDED_OCSP;
            boolean bValidTSAStatusType = certTSAVal.getValidationType() == StatusValidation.EMBEDDED_CRL || certTSAVal.getValidationType() == StatusValidation.EMBEDDED_OCSP;
            boolean bChainsAvailable = objRet.getSigner_chain() != null && objRet.getTsa_chain() != null;
            // These messages are written only when both chains exist, so they record why a
            // chain-complete signature still missed LT.
            if(bChainsAvailable && logger != null) {
                if(!bValidSignerStatusType) {
                    logger.info("Formato non LT non sono state trovate informazioni di revoca embedded per il signer {}", signer.getSubjectDN());
                }
                if(!bValidTSAStatusType) {
                    // Uses the same message text as for the signer but logs the TSA subject.
                    logger.info("Formato non LT non sono state trovate informazioni di revoca embedded per il signer {}", tsa_signer.getSubjectDN());
                }
            }
            if(bValidSignerStatusType && bValidTSAStatusType && bChainsAvailable) {
                objRet.setLevel(SignatureLevel.LT);
            }
        }
        return objRet;
    }
    
    /**
     * Finds the first embedded CRL, then the first embedded OCSP response, that speaks about the
     * certificate at the timestamp date; status is revoked only if revocation happened before that
     * date.
     */
    private static CertStatusValidation retrieveCertificateStatus(Date time_stamp_date, X509Certificate signer, LinkedList<X509Certificate> certChain,
                                                                  LinkedList<org.bouncycastle.cert.ocsp.BasicOCSPResp> ocsps, LinkedList<RefCRL> crls) throws CertDBException, CapiException, CertificateEncodingException, CertificateException, OCSPException, IOException, OperatorCreationException {
        
        CertStatusValidation status = new CertStatusValidation();
        
        // A null certificate yields an empty status that the callers treat as carrying no embedded
        // evidence.
        if(signer == null) {
            return status;
        }
        
        if(crls != null) {
            for(RefCRL crl : crls) {
                // A CRL whose next update falls before the timestamp was already stale then and is
                // skipped; example: next update on the 1st with timestamp on the 5th is ignored.
                if(crl.getNextUpdate().before(time_stamp_date)) {
                    continue;
                }
                
                for(VerifiedSerial ser : crl.getVerifiedSerial()) {
                    // The serial is compared as a lowercase hex string without leading zeros, e.g.
                    // 4096 becomes "1000", so VerifiedSerial values must use the same form.
                    if(ser.getSerial().equals(signer.getSerialNumber().toString(16))) {

                        status.setValidationType(StatusValidation.EMBEDDED_CRL);
                        status.setCrl(crl);
                        
                        // A certificate revoked after the timestamp date still counts as not
                        // revoked, because the signature predates the revocation.
                        if(ser.isRevoked() && ser.getRevocationDate().before(time_stamp_date)) {
                            status.setReasonCode(ser.getReasonCode());
                            status.setRevocationDate(ser.getRevocationDate());
                            status.setRevoked(true);
                        } else {
                            status.setRevoked(false);
                        }
                        
                        // The first matching entry decides; later entries in the same CRL are not
                        // read.
                        break;
                    }    
                }
                
                // Stops at the first CRL that matched, so CRL order in the list sets precedence.
                if(status.getValidationType() != StatusValidation.NONE) {
                    break;
                }
            }
        }
        
        // CRL evidence wins outright; OCSP responses are read only when no CRL listed the serial.
        if(status.getValidationType() != StatusValidation.NONE) {
            return status;
        }
        
        if(ocsps != null) {
            File tmpCDB = null;
            try {
            // create certificate db for file
                tmpCDB = TmpFileUtils.createTempFile("tempCDB", "");

                // One database serves every response below, so certificates deleted from it stay
                // deleted for later iterations.
                CertDB embeddedCertDb = CertDB.instanceFromList(certChain, tmpCDB.getAbsolutePath(),"12345678");

                for(BasicOCSPResp objResp : ocsps) {
                    // Only responses produced at or after the timestamp date are used; one
                    // produced exactly at that date is kept.
                    if(objResp.getProducedAt().before(time_stamp_date)) {
                        continue;                   
                    }

                    // Only the first single response in each OCSP reply is examined.
                    if(!signer.getSerialNumber().equals(objResp.getResponses()[0].getCertID().getSerialNumber())) {
                        continue;
                    }

                    // An unknown status tells nothing about revocation, so such a response is not used.
                    if(objResp.getResponses()[0].getCertStatus() instanceof UnknownStatus) {
                        continue;
                    }

                    // Each certificate embedded in the response is tried in turn as the responder.
                    X509CertificateHolder[] responseCertificates = objResp.getCerts();

                    for(X509CertificateHolder responseCertificate : responseCertificates){

                        X509Certificate responseCert = new JcaX509CertificateConverter().setProvider( "BC" ).getCertificate(responseCertificate);

                        // The candidate responder is removed first so that verify builds its path
                        // from the other certificates in the database.
                        CertDBItem signerItem = embeddedCertDb.contains(responseCert.getEncoded());
                        if (signerItem != null) {  
                            embeddedCertDb.delete(signerItem);
                        }
                        CertDBItem[] items = embeddedCertDb.verify(responseCert.getEncoded());

                        if(items != null && items.length > 0) {
                            // The first item returned by verify must match the issuer named in the
                            // response's CertID, tying the responder to the checked certificate's
                            // issuer.
                            if(objResp.getResponses()[0].getCertID().matchesIssuer(new X509CertificateHolder(items[0].getCertificate().getInternalCert().getEncoded()), new JcaDigestCalculatorProviderBuilder().build())) {
                                JcaContentVerifierProviderBuilder pb = new JcaContentVerifierProviderBuilder();
                                pb.setProvider("BC");
                                // Only a response whose signature checks out against this
                                // candidate's public key is accepted as evidence.
                                if(objResp.isSignatureValid(pb.build(responseCert.getPublicKey()))) {

                                    status.setValidationType(StatusValidation.EMBEDDED_OCSP);
                                    status.setOcsp(objResp);

                                    // UnknownStatus was skipped above, so a null here means no
                                    // revocation is recorded and the certificate counts as not
                                    // revoked.
                                    RevokedStatus objStatus = (RevokedStatus)(objResp.getResponses()[0].getCertStatus());

                                    if(objStatus != null && objStatus.getRevocationTime().before(time_stamp_date)) {
                                        status.setRevocationDate(objStatus.getRevocationTime());
                                        status.setReasonCode(objStatus.getRevocationReason());
                                        status.setRevoked(true);
                                    } else {
                                        status.setRevoked(false);
                                    }

                                    break;
                                }
                            }
                        }
                        // Leaves the certificate loop as soon as one responder has been accepted.
                        if(status.getValidationType() != StatusValidation.NONE) {
                            break;
                        }
                    }

                    // The first accepted response decides the status; later responses are not
                    // examined.
                    if(status.getValidationType() != StatusValidation.NONE) {
                        break;
                    }
                }
            } finally {
                // Runs even when a check throws, so the temporary database never outlives the
                // call.
                if(tmpCDB != null) {
                    tmpCDB.delete();
                } 
            }
        }
        
        
        // If neither source matched, the status keeps its NONE validation type and no revocation
        // data.
        return status;
    }
    
    /**
     * Rechecks any certificate against the evidence and verification date already stored in an
     * earlier LevelValidation, using the same CRL-then-OCSP order as the private method.
     */
    public static CertStatusValidation retrieveCertificateStatus(X509Certificate signer, LevelValidation lvlValidation) throws CertDBException, CapiException, CertificateEncodingException, CertificateException, OCSPException, IOException, OperatorCreationException {
        return retrieveCertificateStatus(lvlValidation.getVerificationDate(), signer, lvlValidation.getChain(), lvlValidation.getOcsps(), lvlValidation.getCrls());
    }
    
}
