/*
 * Builds a time-stamped data container from input content and writes it out. The content is hashed
 * and time-stamped, or a token supplied by the caller is used. When a ValidatorConfig is passed,
 * the CRL for the token's signer certificate is also fetched. Token and optional CRL become one
 * TimeStampAndCRL evidence entry. The public overloads funnel inward: credentials become a
 * TSAData, then a DTSClient, then a fetched token, which ends in the method taking the encoded
 * token, certificate store and signer id. The deprecated file-path variant keeps its own path: it
 * writes to a ".parted" temporary file and renames it over the target.
 */
package it.sellatec.ellips.capi.tsa;

import zalmeno.dts.DTSClient;
import zalmeno.dts.DTSClientFactory;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.crl.CRLUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;

public class TSDUtils
{

    /**
     * Every catch block logs through this shared logger before rethrowing.
     */
    private static final Logger    logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Create a time-stamped data file based on the file named by in
     */
    @Deprecated
    public static void createTsd(String in, String out, String Filename, String FileType, ConfigParameter objConf) throws Exception
    {
        // A null ValidatorConfig means no CRL is fetched, so the evidence holds only the token.
        createTsd(in, out, Filename, FileType, objConf, null);
        
    }
    
    @Deprecated
    public static void createTsd(String in, String out, String Filename, String FileType, ConfigParameter objConf, ValidatorConfig valConf) throws Exception
    {


        // These are declared outside the try so that the finally block can close or free whatever
        // was opened before a failure.
        FileInputStream objIn = null;
        FileInputStream objIn2 = null;
        FileOutputStream objOut = null;
        TimeStampedData tsd = null;

        try
        {
            // The same file is opened twice because the content and the time-stamp hash each
            // consume a full stream; one stream would already be exhausted for the second reader.
            objIn = new FileInputStream(in);
            objIn2 = new FileInputStream(in);
            // Output goes to a temporary name (for example "doc.tsd" becomes "doc.tsd.parted"), so
            // the real target is only replaced after the container is fully written.
            objOut = new FileOutputStream(out + ".parted");

            tsd = new TimeStampedData();
            tsd.setContent(objIn);
            tsd.setFileName(Filename);
            tsd.setMediaType(FileType);
            tsd.setHashProtected(false);
            
            TimeStampAndCRL[] tst_crl = new TimeStampAndCRL[1];
            // The token is requested over a SHA-256 hash of the second stream, using the TSA
            // policy taken from the configuration.
            TimeStampToken tst = TSAUtil.getMark("SHA-256", null, objIn2, objConf.getTSAPolicy(), objConf, true).getTimeStampToken();
            
            // get the certificate from the time-stamp token to fetch the CRLs from.
            Store objCertStore = tst.getCertificates();
            // Takes the first certificate whose identity matches the token's signer id; if none
            // matches, next() throws NoSuchElementException, which the generic catch logs and
            // wraps.
            X509CertificateHolder cert = (X509CertificateHolder) objCertStore
                    .getMatches(tst.getSID()).iterator().next();
            
            tst_crl[0] = new TimeStampAndCRL();
            
            // The CRL lookup uses the signer certificate and the current date, through the
            // validator's network settings and certificate DB.
            if (valConf != null) {
                UrlClient client = new UrlClient(valConf.getNetConfiguration());
                CRL crl = CRLUtils.getCrlForCertificate(client, valConf, new Certificate(cert.getEncoded()), new Date(), valConf.getCertDB());
                tst_crl[0].setCRL(crl.getDEREncoded());
            }
            tst_crl[0].setTimeStampToken(tst.getEncoded());
            
            tsd.setTstEvidence(tst_crl);

            tsd.writeTo(objOut);
            // Streams are closed before the rename, and each reference is nulled so the finally
            // block does not close it a second time.
            objOut.close();
            objOut = null;
            objIn.close();
            objIn = null;
            objIn2.close();
            objIn2 = null;

            File fout = new File(out);
            File ftmp = new File(out + ".parted");

            // An existing target is removed first because File.renameTo can fail when the
            // destination already exists on some platforms.
            if (fout.exists()) fout.delete();

            // A false result from renameTo becomes an IOException, which the catch below logs and
            // rewraps.
            if (!ftmp.renameTo(fout))
                throw new IOException("Cannot rename " + ftmp.getPath() + " to " + fout.getPath());

        }
        catch (java.io.IOException ex)
        {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        }
        catch (Exception ex)
        {

            // A CapiException passes through unchanged and unlogged; every other exception is
            // logged and wrapped in a plain Exception that keeps the message and cause.
            if (ex instanceof CapiException) throw ((CapiException)(ex));
            logger.error(ex.getMessage(), ex);
            throw new Exception(ex.getMessage(), ex);

        }
        finally
        {
            // free() runs on both success and failure, so the container's resources are released
            // even when writing throws.
            if (tsd != null)
                tsd.free();
            if (objOut != null)
            {
                try
                {
                    objOut.close();
                }
                catch (IOException ex)
                {
                    logger.error(ex.getMessage(), ex);   
                }
            }
            if (objIn != null)
            {
                try
                {
                    objIn.close();
                }
                catch (IOException ex)
                {
                    logger.error(ex.getMessage(), ex);   
                }
            }
            if (objIn2 != null)
            {
                try
                {
                    objIn2.close();
                }
                catch (IOException ex)
                {
                    logger.error(ex.getMessage(), ex);   
                }
            }
        }
    }
    
    
    /**
     * Defaults to non-DER output.
     */
    public static void createTsd(InputHandler in, OutputHandler out, String tsaUrl, String tsaUsername, String tsaPassword,  String tsaPolicy, String fileName, String fileType, ValidatorConfig valConf) throws Exception {
        createTsd(in, out, tsaUrl, tsaUsername, tsaPassword, tsaPolicy, fileName, fileType, valConf, false);
    }
    
    public static void createTsd(InputHandler in, OutputHandler out, String tsaUrl, String tsaUsername, String tsaPassword,  String tsaPolicy, String fileName, String fileType, ValidatorConfig valConf, boolean derEncoding) throws Exception {
        // Only URL, policy and credentials are filled in; the other TSAData fields are given empty
        // strings.
        TSAData tsaData = new TSAData(tsaUrl, "", tsaPolicy, tsaUsername, tsaPassword, "", "");
        createTsd(in, out, tsaData, fileName, fileType, valConf, derEncoding);
    }
    
    public static void createTsd(InputHandler in, OutputHandler out, TSAData tsaData, String fileName, String fileType, ValidatorConfig valConf, boolean derEncoding) throws Exception {
        // Only the network settings are used from valConf, which therefore must not be null here.
        createTsd(in, out, tsaData, fileName, fileType, valConf.getNetConfiguration(), derEncoding);
    }
    
    public static void createTsd(InputHandler in, OutputHandler out, TSAData tsaData, String fileName, String fileType, NetworkConfig conf, boolean derEncoding) throws Exception {
        DTSClient dtsClient = DTSClientFactory.createDTSClient(tsaData, conf, null);
        createTsd(in, out, dtsClient, fileName, fileType, conf, derEncoding);
        
    }
    public static void createTsd(InputHandler in, OutputHandler out, DTSClient dtsClient, String fileName, String fileType, NetworkConfig conf, boolean derEncoding) throws Exception {
        // getInputAsNewStream is called here for hashing and again when the content is set, so the
        // input handler must be readable more than once.
        TimeStampResponse tsr = dtsClient.getMark(in.getInputAsNewStream(), true);
        TimeStampToken tst = tsr.getTimeStampToken();
        // A null ValidatorConfig is passed on, so this chain never adds a CRL to the evidence.
        createTsd(in, out, tst.getEncoded(), tst.getCertificates(), tst.getSID(), fileName, fileType, null, derEncoding);
        
    }
    
    /**
     * The raw token bytes are parsed as CMS SignedData to recover the certificate store and signer
     * id the core overload needs.
     */
    public static void createTsd(InputHandler in, OutputHandler out, byte[] tstBytes, String fileName, String fileType, ValidatorConfig valConf, boolean derEncoding) throws IOException, Exception {
        
        TimeStampToken tst = new TimeStampToken(new CMSSignedData(tstBytes));
        createTsd(in, out, tst.getEncoded(), tst.getCertificates(), tst.getSID(), fileName, fileType, valConf, derEncoding);
        
    }
    
    public static void createTsd(InputHandler in, OutputHandler out, byte[] tstEncoded, Store objCertStore, Selector sid, String fileName, String fileType, ValidatorConfig valConf, boolean derEncoding) throws IOException, Exception {
        // derEncoding is handed to the container's constructor to choose its output encoding.
        TimeStampedData tsd = new TimeStampedData(derEncoding);
        try {
        tsd.setContent(in.getInputAsNewStream());
        tsd.setHashProtected(false);
        // A null or empty file name is left unset. A missing media type defaults to
        // "application/pkcs7-mime".
        if (fileName != null && !fileName.isEmpty()) tsd.setFileName(fileName);
        if (fileType != null && !fileType.isEmpty()) tsd.setMediaType(fileType);
        else tsd.setMediaType("application/pkcs7-mime");
        
        TimeStampAndCRL[] tst_crl = new TimeStampAndCRL[1];
        tst_crl[0] = new TimeStampAndCRL();
            
        // get the certificate from the time-stamp token to fetch the CRLs from.

        if (objCertStore != null) {
            // The signer certificate is looked up only when a store is given; with a null store
            // the evidence carries the token alone.
            X509CertificateHolder cert = (X509CertificateHolder) objCertStore
                .getMatches(sid).iterator().next();
            if (valConf != null) {
                UrlClient client = new UrlClient(valConf.getNetConfiguration());
                CRL crl = CRLUtils.getCrlForCertificate(client, valConf, new Certificate(cert.getEncoded()), new Date(), valConf.getCertDB());
                tst_crl[0].setCRL(crl.getDEREncoded());
            }
        }
        
        tst_crl[0].setTimeStampToken(tstEncoded);
        
        tsd.setTstEvidence(tst_crl);
        
        // The handler's output stream is written but not closed here, so closing it stays with the
        // caller.
        tsd.writeTo(out.getAsOutputStream());
        } catch (TSAException ex) {
            // A TSAException is rethrown as-is after logging. An IOException is rewrapped as
            // IOException, and anything else as Exception.
            logger.error(ex.getMessage(), ex);
            throw ex;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        } catch (Exception ex){
            logger.error(ex.getMessage(), ex);
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (tsd != null)
                tsd.free();
        }
    }
}
