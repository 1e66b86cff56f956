/*
 * Keeps a CertDB certificate store stocked with root CAs. The constructor opens the store named in
 * the configuration and seeds two embedded Base64 certificates when they are missing. Any failure
 * there leaves cdb null, and both download-based updates then return false at once.
 * updateCertDbFromTsl downloads an XML list, requires each of its XML signatures to verify through
 * Validator, then adds every X509Certificate element not yet stored. updateCertDb follows the
 * first link of an HTML page to a signed zip, verifies its P7M envelope at a date taken from the
 * file name, and adds each readable certificate entry; new entries are typed ROOT_CA and persisted
 * with cdb.store().
 */
package it.sellatec.vol;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.vol.bean.DateSource;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.ValidationDate;
import it.sellatec.vol.exception.NetworkException;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.network.HTTPShelper;
import it.sellatec.vol.network.Helper;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;
import it.sellatec.vol.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater {
    
    /**
     * Configuration kept for the Validator and HTTPShelper instances each update creates, and for
     * locating the "cdb" download directory.
     */
    private ConfigFile conf = null;
    private Logger logger;
    private CertDB cdb = null;
    /**
     * Value of "root.url"; both the no-argument updateCertDbFromTsl and updateCertDb fetch from
     * it.
     */
    private String url = null;
    /**
     * Path of the store file ("certdb.file"). It is also the base name of the backup copy written
     * before a TSL update stores new entries.
     */
    private String name = null;
    
    /**
     * Base64 certificate text, parsed with Certificate and added by the constructor only when
     * cdb.contains finds no entry for these bytes.
     */
    private final String agid_cert = "MIIEXDCCA0SgAwIBAgIQBs0cD9vfj0qS3YhvDN+RRTANBgkqhkiG9w0BAQsFADA7MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNpbyBTaWN1cmV6emEwHhcNMTAwNTIwMDgyOTU3WhcNMzAwNTE1MDgyOTU3WjA7MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNpbyBTaWN1cmV6emEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCIM7VylOqbeGaJOPkmrXUfkRsmheNJ7c4o277AvDMTNc8ZOimFne6mSRai8rg6genkppWdLgV9XdbugK3X1sLW+u6rvMBbsB043ob/RzGK3prN1IwUjpXvUO2bd4gEHwoQgUJieAOEjlLhubDvEJ7ir3eJagetarahgvil1DUMA0L2HvAXohPDlJVud8hkFZpMdcmzCXDqYM9bTnjBDKzBKyIF4rsOA1vDCoZ6QLTWBMh2xZGts3oNUYa2nA1MtuaT+9dSPjWHxxl9gP/VmnKUlRQcdQ3PouHpkBNXI8+M53jMgYDnCdTG5ouUSbrDFfcTpEiZWngFeYxHTtJtd6NNAgMBAAGjggFaMIIBVjAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjBBBgNVHR8EOjA4MDagNKAyhjBodHRwczovL2FwcGxpY2F6aW9uaS5jbmlwYS5nb3YuaXQvVFNML0lUX1RTTC5jcmwwga4GA1UdIASBpjCBozCBoAYDK0wQMIGYMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmRpZ2l0cGEuZ292Lml0LzBuBggrBgEFBQcCAjBiMA4WB0RpZ2l0UEEwAwIBARpQQ0EgdXNlZCB0byBnZW5lcmF0ZSBjZXJ0aWZpY2F0ZXMgdG8gc3Vic2NyaWJlIG5hdGlvbmFsIFRydXN0IFNlcnZpY2Ugc3RhdHVzIExpc3QwHQYDVR0OBBYEFLkD13Ppt5BkNx5Ao3n0xi+KqfCqMCAGA1UdEQQZMBeBFUlUX1RTTEBkaWdpdHBhLmdvdi5pdDANBgkqhkiG9w0BAQsFAAOCAQEEFyr9aWuyn/no2XF7OtzTFH7rrq66A+iujTiNrkwIsw1VziPeNS78sYJ/XD92rROWbOOLWlJADDZ3I1ohbKwHSEMhCuXcnTF6OKO98aFo6jvXH9i/IQVnQ84//9PzGRvoh3rUbpXU+ptBtgtRBQmHlojtgV+9tszJfpFXhyD1rF/NYXM65/5ZD5qDWD0mXvujEMjkEWmgLCI/U9NLyIDqeQkZKlS0E+tXQ4KRwvK1sNQk4AWhKOHHcFA0SlmkSdob5979oky5GZx5B6tqApdEPizBFeSIPsXJBXVUvaIbX2KXXt/hG/svKQYiOxn2pq4XfvJp5IMTLAkfXQxdql8c8A=="; 
    /**
     * Second embedded Base64 certificate, seeded the same way and before agid_cert.
     */
    private final String agid_cert_root = "MIIExjCCA66gAwIBAgIQNdl1lNG2dU22NkLLterPzzANBgkqhkiG9w0BAQsFADA7MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNpbyBTaWN1cmV6emEwHhcNMTAwNTIwMDgzOTQ2WhcNMjAwNTE3MDgzOTQ2WjBbMQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEQMA4GA1UEKhMHVWZmaWNpbzESMBAGA1UEBBMJU2ljdXJlenphMRQwEgYDVQQFEws5NzEwMzQyMDU4MDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAI6sLMeL0AXS/zG30Nvh+mmtimUFvIVLeFZLaqg47bi5d7E1/IpkQnAwTyTT4yJGfrYrIrPnAK13wLcB4Za0WhYlBueW69uNHXhpkueIiGO9Wfeasx9T5tYcnrOUsoQTigTx3zcwY36DETwNqECu0uVH7K0al51s53SE5eVbQKMgJKa/uvP6hLxcvDdilsv9kyR4oNWOxlFeCSxl2aMVzs4zpSyNnmHwt2mQAgbzREnVvcjwOKAgRH9Kg6z5WiWsM2rNGRIeEkUIzHIxoc5WxkdNrBHppa79cmUCEIuBIE2ZtaNjOIVXvzYwkLq5TpgD5rSauUQZO3nduZxiPHVWmrMCAwEAAaOCAaQwggGgMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgZAMCgGA1UdCQQhMB8wHQYIKwYBBQUHCQExERgPMjAxMDA1MTMyMjAwMDBaMEEGA1UdHwQ6MDgwNqA0oDKGMGh0dHBzOi8vYXBwbGljYXppb25pLmNuaXBhLmdvdi5pdC9UU0wvSVRfVFNMLmNybDCBsAYDVR0gBIGoMIGlMIGiBgMrTBAwgZowJgYIKwYBBQUHAgEWGmh0dHA6Ly93d3cuZGlnaXRwYS5nb3YuaXQvMHAGCCsGAQUFBwICMGQwDhYHRGlnaXRQQTADAgEBGlJLZXlzIHVzZWQgdG8gZ2VuZXJhdGUgY2VydGlmaWNhdGVzIHRvIHN1YnNjcmliZSBuYXRpb25hbCBUcnVzdCBTZXJ2aWNlIHN0YXR1cyBMaXN0MB0GA1UdDgQWBBRIk1ErMuBTlDGOEariH5O7InkS7TAfBgNVHSMEGDAWgBS5A9dz6beQZDceQKN59MYviqnwqjAgBgNVHREEGTAXgRVJVF9UU0xAZGlnaXRwYS5nb3YuaXQwDQYJKoZIhvcNAQELBQADggEBACsvm2YLT0bB2Rgk5W1iG9mMYZCWE7rA+1h6Y9DmxS5zwdzFlwCr7EQ7DbWElQD0glq0hYO5COP6Z0YRhQsn2LypxLrzpWN/qhDBvA8Tol4/MPUqYznU1yBttt3aopqn0GR5iGlTCCYhDF3G8qj4sgOUsG6kJ/TGVbFiV9YRyUBUv7+3FN9ed95mtV2Cy0NVuG1JDSGot60qZfekHn1ZCg1KdaGnoYzk7Dzh2yio0/fEBPP9+r8sVCJCuujQYx+M5qQB/NHyAGXMUS//F3/4qhZAElz5/D/kN6Q3eYTtw04XIShGt89pbGsP7lXmvSLHSKPz98xBFQLqEwJn1QcWDLE="; 
    /**
     * Zone used to print the date taken from the downloaded file name. The default holds until the
     * constructor reads "timeZone", which it does only after seeding succeeded.
     */
    private String timeZone = Constants.DEFAULT_TIMEZONE.getID();
    
    /**
     * A null logger falls back to one for this class. Opening the store with the "certdb.pwd"
     * password and seeding it share one try block, so a failure in any step is logged and leaves
     * cdb null instead of throwing.
     */
    public Updater(ConfigFile conf, Logger log) {
        if (log == null)
            this.logger = LoggerFactory.getLogger(Updater.class);
        else
            logger = log;

        logger.info(I.d() + "Costruttore RootHelper");
        this.conf = conf;
        url = conf.getElement("root.url");
        name = conf.getElement("certdb.file");
        String pwd = conf.getElement("certdb.pwd");
        try {
            cdb = new CertDB(name, pwd, false);
            // contains returns null when the bytes are absent. The store is written right after
            // each addition, so the first seeded certificate stays on disk even if the second one
            // fails.
            if (cdb.contains(agid_cert_root.getBytes()) == null) {
                Certificate c_agid_cert_root = new Certificate(agid_cert_root.getBytes());
                // The item is named after the certificate and holds the bytes of its getEncoded()
                // string rather than the embedded text itself.
                CertDBItem c_agid_cert_root_item = new CertDBItem(c_agid_cert_root.getName(), c_agid_cert_root.getEncoded().getBytes());
                cdb.add(c_agid_cert_root_item);
                cdb.store();
            }
            if (cdb.contains(agid_cert.getBytes()) == null) {
                Certificate c_agid_cert = new Certificate(agid_cert.getBytes());
                CertDBItem c_agid_cert_item = new CertDBItem(c_agid_cert.getName(), c_agid_cert.getEncoded().getBytes());
                cdb.add(c_agid_cert_item);
                cdb.store();
            }
            timeZone = conf.getElement("timeZone", Constants.DEFAULT_TIMEZONE.getID());
        }
        catch (Exception e) {
            logger.error(I.d() + "Impossibile instanziare il certDb " + e.getMessage());
            // A null cdb is the flag updateCertDbFromTsl and updateCertDb check before doing any
            // work.
            cdb = null;
        }
        logger.info(I.d() + "Fine costruttore");        
    }

    /**
     * Uses the "root.url" value read in the constructor.
     */
    public boolean updateCertDbFromTsl() {
        return updateCertDbFromTsl(url);
    }
    
    /*
     * Scarica ed aggiorna il cdb usando come sorgente una tsl valida
     */
    public boolean updateCertDbFromTsl(String url) {
        // Returns false when the store is closed, the download fails, the validator cannot be
        // built, a signature is invalid or the XML cannot be read. Otherwise it returns true, also
        // when no certificate was new. Once parsing starts, the downloaded temp file is removed in
        // the finally block.
        logger.info(I.d() + "updateCertDb");
        if (cdb == null)
            return false;

        // download della tsl
        File f = downloadTslList(url);
        if (f == null)
            return false;
        
        // validazione formale del file
        try {
            Validator validator = new Validator(conf, logger);
            // A null date makes verification use the current system date, and false turns off
            // revocation checks for the list's signers. verifyXML throws VolException for files
            // Utils.checkXml refuses; that exception is caught below.
            List<SignatureBean> signatureBeans = validator.verifyXML(f, null, false);
            // Every signature must be valid. The first invalid one ends the update before any
            // certificate is read, so a partly valid list adds nothing.
            for (int i = 0; i < signatureBeans.size(); i++) {
                if (!signatureBeans.get(i).isSignatureValid()) {
                    logger.error(I.d() + "La firma di " + signatureBeans.get(i).getCertificateBean().getCertName() + " non e' valida");
                    return false;
                }
                else {
                    logger.info(I.d() + "La firma di " + signatureBeans.get(i).getCertificateBean().getCertName() + " e' valida");                  
                }
            }
        } catch (VolException e1) {
            logger.error(I.d() + "Impossibile instanziare il validatore del file");
            f.delete();
            return false;
        }
        
        
        // scarico il contenuto del file e lo instanzio nel certDb
        boolean updated = false;        
        FileReader fr = null;
        try {
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // DTD processing and external entities are switched off, so the parser reads only the
            // downloaded document itself.
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            fr = new FileReader(f);
            XMLStreamReader xsr = xif.createXMLStreamReader(fr);
            while (xsr.hasNext()) {
                int event = xsr.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    QName qName = xsr.getName();
                    // Only the local name is compared, ignoring case, so the element matches with
                    // any namespace prefix.
                    if (qName.getLocalPart().toString().equalsIgnoreCase("X509Certificate")) {
                        String certificate = "";
                        // The element's text may arrive in several CHARACTERS events; they are
                        // joined until the element ends, e.g. chunks "AB" and "CD" give "ABCD".
                        while (event != XMLStreamConstants.END_ELEMENT) {
                            event = xsr.next();
                            if (event == XMLStreamConstants.CHARACTERS)
                                certificate += xsr.getText();
                        }
                        // The collected text bytes, exactly as read, serve both as the lookup key
                        // and as the stored item content.
                        byte[] bytes = certificate.getBytes();
                        // Text that does not parse as a certificate throws CapiException. That
                        // ends the whole update with false before anything added so far is stored.
                        Certificate c = new Certificate(bytes);
                        if (cdb.contains(bytes) == null) {
                            CertDBItem certDBItem = new CertDBItem(c.getName(), bytes);
                            certDBItem.setType(CertDBItem.ROOT_CA);
                            cdb.add(certDBItem);
                            logger.info(I.d() + "Aggiunto: " + c.getSubjectDN());                            
                            updated = true;
                        }
                    }
                }
            }
            // Runs only when something new was added. A timestamped copy of the store file is made
            // first so the earlier state survives the overwrite; a failed copy is logged and the
            // store is written anyway.
            if (updated) {
                // bkp
                File source = new File(name);
                // The backup name is the store path, a dot and currdate(), i.e. 14 digits in
                // yyyyMMddHHmmss.
                File target = new File(name + "." + currdate());
                try {
                  Utils.copyFile(source, target);
                } catch(IOException e) {
                  logger.error(I.d() + "Impossibile backuppare il file");
                  logger.error(I.d() + e.getMessage());
                }
                cdb.store();
            }
        }
        catch (XMLStreamException e) {
            logger.error(I.d() + e.getMessage());
            return false;
        } catch (CapiException e) {
            logger.error(I.d() + e.getMessage());
            return false;
        } catch (FileNotFoundException e) {
            logger.error(I.d() + e.getMessage());
            return false;
        } finally {
            // Runs after success and after each caught failure, closing the reader and deleting
            // the downloaded temp file.
            Util.closeQuietly(fr);
            f.delete();
        }
        // True also when every certificate in the list was already stored.
        return true;
    }

    
    /*
     * Scarica ed aggiorna il cdb
     */
    public boolean updateCertDb() {
        // Returns false when the store is closed, nothing new was downloaded, the name date or the
        // signatures fail, or the zip cannot be opened or the store written. Unreadable entries
        // are skipped. On success both the download and the extracted zip are deleted.
        logger.info(I.d() + "updateCertDb");
        if (cdb == null)
            return false;

        // download e parsing html
        File f = downloadRootCertificateList(url);
        if (f == null)
            return false;
        
        String filename = f.getName();
        // The date is the text between "LISTACER_" and the first ".zip" in the downloaded name.
        // For example, "LISTACER_yyyyMMdd.zip.p7m" yields the eight digits, which are parsed as
        // yyyyMMdd.
        String date = filename.substring(filename.indexOf("LISTACER_") + "LISTACER_".length(), filename.indexOf(".zip"));
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date d;
        String signingDate = null;
        try {
            d = df.parse(date);
            // The same formatter is reused. The date is parsed at midnight in the JVM default
            // zone, then printed in the configured zone in the "dd/MM/yyyy HH:mm:ss zzz" shape
            // that verification expects. The printed hour therefore moves off midnight when the
            // two zones differ.
            df.applyPattern("dd/MM/yyyy HH:mm:ss zzz");
            df.setTimeZone(TimeZone.getTimeZone(timeZone));
            signingDate = df.format(d);
        } catch (ParseException e1) {
            logger.error(I.d() + "Nome del file nel formato non corretto");
            f.delete();
            return false;
        }        

        // verifica del file scaricato e, se ok, lo estraggo
        Validator validator = null;
        try {
            validator = new Validator(conf, logger);
        } catch (VolException e1) {
            logger.error(I.d() + "Impossibile instanziare il validatore del file");
            f.delete();
            return false;
        }
        
        // Dropping ".p7m" names the extracted zip after the envelope, in the same directory as the
        // download; e.g. "x.zip.p7m" becomes "x.zip".
        String outputFilename = filename.replace(".p7m", "");
        File o = new File(f.getParent() + File.separator + outputFilename);
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(o);
            fis = new FileInputStream(f);
            // The envelope is checked as of the file-name date, marked as SYSTEM-sourced.
            ValidationDate validationDate = new ValidationDate(signingDate, DateSource.SYSTEM);
            // While verifying, the envelope content (the zip) is written to the output file.
            // Revocation checking follows the validator's "verify.revocation" default.
            List<SignatureBean> signatureBeans = validator.verifyP7MAttached(fis, fos, validationDate);
            boolean signaturesValid = true;
            // Unlike the TSL path, all signatures are logged before deciding. Any invalid one
            // deletes both files and fails the update.
            for (int i = 0; i < signatureBeans.size(); i++) {
                if (!signatureBeans.get(i).isSignatureValid()) {
                    logger.error(I.d() + "La firma di " + signatureBeans.get(i).getCertificateBean().getCertName() + " non e' valida");
                    signaturesValid = false;
                }
                else
                    logger.info(I.d() + "La firma di " + signatureBeans.get(i).getCertificateBean().getCertName() + " e' valida");                  
            }
            fos.close();
            fis.close();
            if (!signaturesValid) {
                o.delete();
                f.delete();
                return false;
            }
        } catch (Exception e) {
            logger.error(I.d() + "Impossibile verificare la firma del file");
            Util.closeQuietly(fis);
            Util.closeQuietly(fos);
            f.delete();
            return false;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(o);
        } catch (IOException e) {
            logger.error(I.d() + "Impossibile aprire il file contenuto nella busta firmata");
            f.delete();
            return false;
        }
        Enumeration zipFileEntries = zipFile.entries();
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();

            String currentEntry = entry.getName();
            // Directory entries carry no data and are skipped.
            if (!entry.isDirectory()) {
                    
                byte[] bytes = null;
                try {
                    bytes = Utils.toByteArray(zipFile.getInputStream(entry));
                } 
                catch (IOException e) {
                    logger.error(I.d() + "Errore nella lettura dello stream di input " + e.getMessage());
                    continue;
                }
                try {
                    // Entries that do not parse as a certificate throw CapiException and are only
                    // logged at debug level, so other files in the zip are tolerated.
                    Certificate c = new Certificate(bytes);
                    if (cdb.contains(bytes) == null) {
                        logger.info(I.d() + "Aggiungo certificato: " + c.getSubjectCommonName());                          
                        CertDBItem certDBItem = new CertDBItem(c.getName(), bytes);
                        certDBItem.setType(CertDBItem.ROOT_CA);
                        cdb.add(certDBItem);
                    }
                }
                catch (CapiException e) {
                    logger.debug(I.d() + currentEntry + " unreadable");
                }
            }                
            // The store is written after every entry, directories included. A write failure ends
            // the update with false; entries saved by earlier writes remain.
            try {
                cdb.store();
            } catch (CertDBException e) {
                logger.error(I.d() + "Impossibile salvare il certDB " + e.getMessage());
                Util.closeQuietly(zipFile);
                f.delete();
                return false;
            }
        }
        try {
            zipFile.close();
        } catch(IOException e) {}

        // Both the extracted zip and the signed download are removed on success.
        o.delete();
        f.delete();
        return true;
    }
    
    
    /**
     * Adds one certificate as ROOT_CA, keyed by its DER encoding, when it is not stored yet. A
     * failure while adding is only logged at debug level. The result reports only whether the
     * final store() succeeded, so true does not mean anything was added.
     */
    public boolean updateCertDB(Certificate c) {
        
        try {
            byte [] bytes = c.getInternalCert().getEncoded();
            if (cdb.contains(bytes) == null) {
                System.out.println("Aggiugno....");
                CertDBItem certDBItem = new CertDBItem(c.getName(), bytes);
                certDBItem.setType(CertDBItem.ROOT_CA);
                cdb.add(certDBItem);                
            }
        } catch (Exception e) {
            logger.debug(I.d() + e.getMessage());
        }
        
        try {
            cdb.store();
            return true;
        } catch (Exception e) {
            logger.error(I.d() + "Impossibile salvare il certDB " + e.getMessage());
            return false;
        }        
    }
    
    
    /**
     * Fetches the page at url, takes the first link's target, and saves that file under a "cdb"
     * directory beside the configuration file. Returns the saved file, or null when no link is
     * found, the directory cannot be made, a file of that name already exists, or any error
     * occurs.
     */
    public File downloadRootCertificateList(String url) {
        logger.debug(I.d() + "Chiamata la downloadRootCertificateList");
        logger.debug(I.d() + "url: " + url);
        
        Helper h = new HTTPShelper(conf, logger);
        byte[] page;
        String url2, filename;
        try {
            page = h.retrieveData(url);

            String htmlPage = new String(page);
            // Removing CR and LF turns the page into one line, so a link value broken across lines
            // comes out as one string.
            htmlPage = htmlPage.replaceAll("\\r\\n|\\r|\\n", "");
            // Only the first match is used. The pattern needs the exact lowercase form <a href="
            // with a double quote.
            Pattern pattern = Pattern.compile("<a href=\"([^\"]*)");
            Matcher matcher = pattern.matcher(htmlPage);
            url2 = "";
            if (matcher.find())
                url2 = matcher.group(1);
            else {
                logger.error(I.d() + "Impossibile trovare il link al file");
                return null;
            }
            // The file name is everything after the last slash. With no slash, lastIndexOf gives
            // -1 and the whole link is kept, e.g. "a/b/c.p7m" gives "c.p7m" and "c.p7m" stays
            // "c.p7m".
            filename = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
            logger.info(I.d() + "Trovato file: " + filename);
            
            // A configuration at dir/vol.conf gives dir/cdb. mkdir creates only that last level,
            // not missing parents.
            File fullPath = new File(conf.getFullPath());
            File saveDir = new File(fullPath.getParent() + File.separator + "cdb");
            if (!saveDir.exists() && !saveDir.mkdir()) {
                logger.info(I.d() + "Impossibile salvare la dir: " + saveDir);
                return null;               
            }
            File file = new File(fullPath.getParent() + File.separator + "cdb" + File.separator + filename);
            // An existing file with the same name counts as already processed, so no second
            // download happens.
            if (file.exists()) {
                logger.info(I.d() + "File " + file.getName() + " gia' elaborato. Inutile procedere");
                return null;
            }
                

            byte[] zipSigned = h.retrieveData(url2);
            FileOutputStream fos = new FileOutputStream(file);
            // A write failure removes the partial file, so the existence check above will not
            // later treat it as processed.
            try {
                fos.write(zipSigned);
                fos.close();
            } catch (IOException e) {
                Util.closeQuietly(fos);
                file.delete();
                throw e;
            }
            logger.info(I.d() + "File correttamente salvato");
            return file;
        } catch (Exception e) {
            logger.error(I.d() + "Errore: " + e.getMessage());
            logger.debug(I.d() + "Fine downloadRootCertificateList");
            return null;
        }
    }
    
    
    
    /**
     * Saves the bytes at url to a new temp file in the default temp directory and returns it.
     * After a network or I/O error it deletes any created file and returns null. The caller owns
     * the returned file and deletes it.
     */
    public File downloadTslList(String url) {
        logger.debug(I.d() + "Chiamata la downloadTslList");
        logger.debug(I.d() + "url: " + url);
        
        Helper h = new HTTPShelper(conf, logger);
        byte[] tslList;
        FileOutputStream fos = null;
        File file = null;
        
        try {
            tslList = h.retrieveData(url);
            // The suffix has no leading dot, so the name ends in "xml" directly after the random
            // part.
            file = File.createTempFile("IT_TSL_signed", "xml");
            fos = new FileOutputStream(file);
            fos.write(tslList);
            logger.info(I.d() + "File correttamente salvato");
            return file;
        }
        catch (NetworkException e) {
            logger.error(I.d() + "Errore: " + e.getMessage());
            if (file != null && file.exists()) file.delete();
        }
        catch (IOException e) {
            logger.error(I.d() + "Errore: " + e.getMessage());
            if (file != null && file.exists()) file.delete();
        } finally {
            // The finally block also runs after the successful return, so the stream is closed on
            // every path.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        logger.debug(I.d() + "Fine downloadRootCertificateList");
        return null;
    }

    
    /**
     * Current local time in the JVM default zone as 14 digits; used as the backup-file suffix.
     */
    public String currdate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(new Date());
    }
}
