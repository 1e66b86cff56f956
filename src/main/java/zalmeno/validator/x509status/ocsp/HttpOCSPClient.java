package zalmeno.validator.x509status.ocsp;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

/**
 * HTTP OCSPClient
 *
 */
public class HttpOCSPClient {

    private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private OCSPRequest ocspRequest;
    private OCSPResponse ocspResponse;
    private BasicOCSPResp basicOCSPResponse;
    private UrlClient client = null;
    private CertDB certDB = null;

    /**
     * OCSPClient Constructor
     *
     * @param config The Network Configuration to be used for configuring
     *               the UrlClient.
     * @param callerLogger  the logger of the caller
     * @param certDB the certificate DB used to verify external OCSP responders
     * @throws CapiException When the client cannot be created or certDB is null.
     */
    public HttpOCSPClient(NetworkConfig config, Logger callerLogger, CertDB certDB)
            throws CapiException
    {
        client = new UrlClient(config, logger);

        if(callerLogger != null){ this.logger = callerLogger; }

        if(certDB == null) {
            throw new CapiException("Invalid Cert DB", CapiException.NULL_ARGS);
        }
        this.certDB = certDB;
    }

    /**
     * Creates the request object that can be sent to the OCSP server
     *
     * @param subj                   The certificate whose revocation status we want to know (e.g.
     *                               this certificate identifies the user to be checked)
     * @param issuer                 The certificate of the ca that issued 'subj'
     * @param setNonce               based on external caller
     * @param setAcceptBasic         based on external caller
     *
     * @return the request object
     */
    public OCSPRequest createOCSPRequest(X509Certificate subj, X509Certificate issuer,
                                         boolean setNonce, boolean setAcceptBasic)
            throws OCSPException, CapiException, CertificateException
    {
        OCSPRequest fpOcspRequest = null;

        try {
            fpOcspRequest = new OCSPRequest(subj, issuer, setAcceptBasic, setNonce);
        } catch (Exception ex) {
            throw new CapiException("error generating ocsp request: " + ex.getMessage(), CapiException.OCSP_FAILED, ex);
        }

        logger.debug("Unsigned request created");

        return fpOcspRequest;
    }

    /**
     * Parses an OCSPResponse and makes some basic checks
     * @param ocspResp                  The encoded OCSP response
     * @return Response object if the response status is OK and the checks pass
     * @throws OCSPException if the response is invalid or a check fails
     */
    private OCSPResponse parseOCSPResponse(String responderUrl, byte[] ocspResp)
            throws OCSPException
    {
        try {

            X509Certificate issuer = this.ocspRequest.getIssuerCert();
            OCSPResp ocspR = null;
            try {
                ocspR = new OCSPResp(ocspResp);
            } catch (Exception ex) {
                logger.debug("ASN1Object cannot be parsed or the response status is invalid");
                throw new OCSPException("OCSP response parsing error");
            }

            CertificateID reqCert = this.ocspRequest.getReqCert();
            BasicOCSPResp basicR = (BasicOCSPResp) ocspR.getResponseObject();
            if (basicR == null) {
                int responseStatus = ocspR.getStatus();
                logger.debug("responseStatus: " + responseStatus);

                String err = OCSPResponse.getResponseStatusName(responseStatus);
                throw new OCSPException("OCSP responder error: status " + err + " (" + responseStatus + ")");
            }
            int responseStatus = ocspR.getStatus();
            String statusName = OCSPResponse.getResponseStatusName(responseStatus);
            if (responseStatus != OCSPResp.SUCCESSFUL) {
                logger.debug("Not successful; got response status: " + statusName);
                throw new OCSPException("OCSP responder error: status " + statusName + " (" + responseStatus + ")");
            }

            // Found good response...
            this.ocspResponse = new OCSPResponse(ocspR, reqCert);
            logger.debug("Successful OCSP response: -------->");

            this.basicOCSPResponse = this.ocspResponse.getBasicOcspResponse();
            this.verifyOCSPResponse(issuer);

            SingleResp singleResponse = this.ocspResponse.getSingleResponse();

            if (singleResponse == null) {
                logger.debug("No response got for our request!");
                throw new OCSPException("OCSP singleResponse not present");
            }

            byte[] respondNonce = this.ocspResponse.getNonce();
            if (respondNonce != null) {
                byte[] requestNonce = this.ocspRequest.getNonce();
                if (requestNonce == null) {// this should never happens!
                    logger.warn("why null nonce into the request?");
                    throw new CapiException("null nonce into the OCSP request", CapiException.OCSP_FAILED);
                }
                if (!Arrays.areEqual(requestNonce, respondNonce)) {
                    throw new CapiException("OCSP nonce values do not match!", CapiException.OCSP_FAILED);
                }
            } else {

                boolean relaxed=true;

                if (!relaxed) {
                    throw new CapiException("OCSP nonce is not present into the response. OCSP server could be vulnerable", CapiException.OCSP_FAILED);
                } else {
                    if (!responderUrl.toLowerCase().startsWith("https")) {
                        throw new CapiException("OCSP nonce is not present into the response. OCSP server could be vulnerable", CapiException.OCSP_FAILED);
                    }
                    logger.warn("null nonce into the response, but OCSP on https (apply relaxed check)");
                }
            }

            return this.ocspResponse;
        } catch (CertDBException cde) {
            logger.debug("CertDBException: " + cde.getMessage(), cde);
            throw new OCSPException("Error verifying cert in certDB: " + cde.getMessage());
        } catch (Exception ex) {
            logger.debug("Exception: " + ex.getMessage(), ex);
            throw new OCSPException(ex.getMessage()); // rethrow
        }

    }

    /**
     * Get the signer's certificate
     * @param basicOCSPResponse - The BasicOCSPResp object with include the OCSPResponse
     * @param iss - The X509 Certificate of the issuer
     * @return the signer certificate into the response, or the issuer certificate
     * @throws OCSPException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws Exception
     */
    private X509Certificate getSignerOCSPResponse(BasicOCSPResp basicOCSPResponse, X509Certificate iss)
            throws OCSPException, InvalidKeyException, SignatureException,
            NoSuchAlgorithmException, NoSuchProviderException, Exception, OCSPException {
        logger.debug("getting signer cert from response ... ");

        X509CertificateHolder[] certs = basicOCSPResponse.getCerts();
        if (certs.length > 0) {
            logger.debug("Certs chain included; trying with issuer cert...");
            for (int i = 0; i < certs.length; i++) {
                try {
                    if (basicOCSPResponse.isSignatureValid(
                            new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(certs[i])
                    )) {
                        // Found signer cert!
                        return new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(
                                certs[i]
                        );
                    }
                } catch (Exception oe) {
                    logger.debug("Failed verifying basicOcspResponse with cert: " + certs[i].toString() + " " + oe.getMessage());
                }
            }
            throw new OCSPException("Failed basicOCSPResponse verify");
        } else { // certs length == 0
            logger.debug("Certs not included; trying with issuer cert...");
            if (basicOCSPResponse.isSignatureValid(
                    new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(iss.getPublicKey())
            )) {
                // Found signer cert!
                return iss;
            } else {
                throw new OCSPException("Failed basicOCSPResponse verify with issuer certificate");
            }
        }

    }

    /**
     * Check OCSP signing extended key usage
     * @param signerCert - the X509 Certificate of the signer
     * @return boolean
     * @throws Exception
     */
    private boolean hasOCSPSigning(X509Certificate signerCert) throws Exception {

        logger.debug("searching id-kp-OCSPSigning ... ");

        List<String> extKeyUsageList = signerCert.getExtendedKeyUsage();
        if (extKeyUsageList == null) {
            return false;
        }

        if (extKeyUsageList.size() == 0) {
            return false;
        }

        String[] list = new String[extKeyUsageList.size()];

        for (int i = 0; i < extKeyUsageList.size(); i++) {
            list[i] = extKeyUsageList.get(i);
            if (list[i].compareTo(KeyPurposeId.id_kp_OCSPSigning.getId()) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Verify the ocsp response using the BasicOCSPResp Object
     * @param iss   The certificate of the ca that issued 'userCert'
     * @throws CertDBException
     * @throws OCSPException if the verify fails
     * @throws Exception
     */
    private void verifyOCSPResponse(X509Certificate iss)
            throws CertDBException, OCSPException, Exception {

        SingleResp singleResponseSend;
        X509Certificate signerCert;

        logger.debug("----init verifyOCSPResponse----");
        logger.debug("getting singleResponse...");
        singleResponseSend = this.ocspResponse.getSingleResponse();
        logger.debug("done...");

        ASN1Primitive reqCertIDPrimitive = OCSPResponse.certificateIDToASN1Primitive(ocspRequest.getReqCert());
        ASN1Primitive respCertIDPrimitive = OCSPResponse.certificateIDToASN1Primitive(singleResponseSend.getCertID());
        if (!respCertIDPrimitive.equals(reqCertIDPrimitive)) {

            logger.debug("Request certificate doesn't match response certificate");
            throw new OCSPException("OCSP singleResponse no match request certificate");
        }

        logger.debug("getting signer certificate...");
        signerCert = null;
        try {
            signerCert = this.getSignerOCSPResponse(this.basicOCSPResponse, iss);
        } catch (NoSuchAlgorithmException e) {
            logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
            throw new OCSPException("OCSP basicOcspResponse NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
            throw new OCSPException("OCSP basicOcspResponse InvalidKeyException");
        } catch (SignatureException e) {
            logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
            throw new OCSPException("OCSP basicOcspResponse SignatureException");
        } catch (OCSPException e) {
            logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
            throw new OCSPException("OCSP basicOcspResponse OCSPException");
        }
        if (signerCert == null) {
            throw new OCSPException("OCSP singleResponse cert not inside");
        }
        logger.debug("...done");

        if (signerCert.equals(iss)) {
            logger.debug("Signature validated by the issuer cert"); // OK!
            return;
        }

        logger.debug("Signature not validated by the issuer cert; checking authorization ...");

        boolean ocspSigning = this.hasOCSPSigning(signerCert);

        if (!ocspSigning) {
            // signer cert has NO OCSP signing

            throw new OCSPException("OCSP responder certificate is not trusted");
        }

        if (!isDirectlySignedBy(signerCert, iss)) {

            // signer cert is NOT directly signed by issuer cert: a delegated responder
            // must be issued by the CA that issued the checked certificate

            throw new OCSPException("OCSP responder certificate is not trusted");
        }

    }

    private boolean isDirectlySignedBy(X509Certificate signerCert, X509Certificate iss) {
        if (!signerCert.getIssuerDN().equals(iss.getSubjectDN())) {
            return false;
        }
        try {
            signerCert.verify(iss.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            logger.debug("OCSP responder certificate not signed by issuer cert: " + e.getMessage());
            return false;
        }
    }

    /**
     * Read et send the request to the OCSP server
     *
     * @param responderUrl			HTTP OCSP responder Url
     * @param subjectCert			The certificate whose revocation status we want to know (e.g.
     *          					this certificate identifies the user to be checked)
     * @param issuerCert			The certificate of the ca that issued 'subjectCert'
     *
     * @return the parsed OCSP response
     * @see OCSPResponse
     */
    public OCSPResponse sendOCSPRequest(String responderUrl, Certificate subjectCert,
                                        Certificate issuerCert)
            throws CapiException, OCSPException
     {
        X509Certificate X509SubjectCert = new Certificate(subjectCert.getEncoded().getBytes()).getInternalCert();
        X509Certificate X509IssuerCert = new Certificate(issuerCert.getEncoded().getBytes()).getInternalCert();

        return sendOCSPRequest(responderUrl, X509SubjectCert, X509IssuerCert);
    }
    public OCSPResponse sendOCSPRequest(String responderUrl, X509Certificate X509SubjectCert,
                                        X509Certificate X509IssuerCert)
            throws CapiException, OCSPException{

        ocspResponse = null;

        logger.debug("Creating encoded unsigned OCSP request");
        try {
            ocspRequest = this.createOCSPRequest(X509SubjectCert,X509IssuerCert, true, true);
        } catch (Exception e) {
            logger.debug("[sendOCSPRequest] OCSP Download error: " + e.getMessage());
            throw new OCSPException("Ocsp Request creation failed");
        }
        byte[] ocspRequestArray = ocspRequest.getEncodedOCSPReq();

        logger.debug("doPost request to " + responderUrl);
        String contentType = "application/ocsp-request";
        String accept = "application/ocsp-response";

        byte[] responseRaw = null;
        try {
            RequestData data = new RequestData();
            data.setPostdata(ocspRequestArray);
            data.setContentType(contentType);


            UrlReturn ret = client.downloadUrl(responderUrl, data, null);
            if (ret == null || !ret.getStatus().equals("OK")) {
                logger.error("Errore richiesta Ocsp Code {}", ret.getStatus_code());
                throw new CapiException("General exception", CapiException.OCSP_FAILED);
            }
            responseRaw = ret.getData();

        }
        catch (SecurityException e) {
            logger.debug(e.getMessage(), e);
            logger.debug("[sendOCSPRequest] SecurityException: " + e.getMessage());
            throw new CapiException("Security Exception", CapiException.OCSP_FAILED);
        }catch (Exception e) {
            logger.debug(e.getMessage(), e);
            logger.debug("[sendOCSPRequest] Exception: " + e.getMessage());
            throw new CapiException("General exception", CapiException.OCSP_FAILED);
        }
        logger.debug("doPost ? Done. ");

        logger.debug("Parse response: ");
        this.ocspResponse = this.parseOCSPResponse(responderUrl, responseRaw);
        if (ocspResponse == null) {
            logger.debug("[sendOCSPRequest] No singleResponse into OCSPresponse");
            throw new OCSPException("OCSP singleResponse not present");
        }
        return this.ocspResponse;
    }
}
