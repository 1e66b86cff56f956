/*
 * Verifies electronic signatures in P7M envelopes (attached or detached; DER, PEM or Base64), PDF,
 * XML, M7M and TimeStampedData files, bare timestamp tokens and ASiC containers, returning
 * SignatureBean results. Entry points copy input to temp files in tmpdir and unwrap nested
 * envelopes one layer per call. Each layer goes to verifySignedEnvelope through a SignedEnvelopeI
 * adapter, or to verifyPDFSignature for PDFs; both pick a validation date per signer, derive the
 * signature level and call verifyCertificateChain. That method checks the leaf with the revocation
 * helpers chosen by "verify.mode" and builds the chain from cdb_epc, or from cdb_grp for
 * graphometric certificates. All settings are read once in the constructor.
 */
package it.sellatec.vol;

import zalmeno.validator.bean.CertStatusValidation;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.constants.StatusValidation;
import zalmeno.validator.parser.utils.M7MParserUtils;
import zalmeno.validator.utils.LevelValidationUtils;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.envelope.ASiCContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCSContainer;
import it.sellatec.ellips.capi.asic.parser.ASiCParser;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.builders.GenericDataHandlerBuilderFacade;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.RevisionInformation;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.tsa.TimeStampAndCRL;
import it.sellatec.ellips.capi.tsa.TimeStampedData;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.util.m7m.SimpleMimeReader;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.adapter.SignedEnvelopeI;
import it.sellatec.vol.adapter.SignedXMLEnvelopeAdapter;
import it.sellatec.vol.adapter.StreamSignedEnvelopeAdapter;
import it.sellatec.vol.adapter.TimeStampTokenAdapter;
import it.sellatec.vol.adapter.XMLEnvelopAdp;
import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.bean.DateSource;
import zalmeno.validator.x509status.RevocationBean;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.ValidationDate;
import it.sellatec.vol.bean.VerifyData;
import it.sellatec.vol.certificate.CRLhelper;
import it.sellatec.vol.certificate.CertificateHelper;
import it.sellatec.vol.certificate.OCSPhelper;
import it.sellatec.vol.exception.NetworkException;
import it.sellatec.vol.exception.VolException;
import it.sellatec.ellips.capi.pades.PadesUtils;
import it.sellatec.vol.network.HTTPShelper;
import it.sellatec.vol.network.Helper;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;
import it.sellatec.vol.utils.Utils;
import it.sellatec.vol.volstream.InputStreamDataSource;
import it.sellatec.vol.volstream.NullOutputStream;
import it.sellatec.ellips.capi.util.ResettableFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;
import javax.naming.OperationNotSupportedException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BERTaggedObjectParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;

public class Validator {

	/**
	 * Main trust store ("certdb.file"). Chain building for every non-graphometric certificate goes
	 * through its onLineVerify.
	 */
	private CertDB cdb_epc;
	/**
	 * Graphometric store, opened only when "certdb_grp.file" is set. While it is null, every
	 * graphometric branch is skipped.
	 */
	private CertDB cdb_grp;
	private Logger logger;
	/**
	 * Revocation checker tried first for each certificate; which one it is depends on
	 * "verify.mode".
	 */
	private CertificateHelper firsthelper;
	/**
	 * Fallback checker, consulted only after specific outcomes of firsthelper. It is null in the
	 * OCSPONLY and CRL-only modes.
	 */
	private CertificateHelper secondhelper;
	/**
	 * Always a CRL checker, used by verifyCertificateRevocation whatever "verify.mode" says.
	 */
	private CRLhelper crlhelper;
	/**
	 * Set when "usedatesign" equals "1". When set, M7M checks and PDF signatures below level T
	 * take their validation date from the timestamp.
	 */
	private boolean useDateSign = false;
	/**
	 * From "verify.revocation" (default true); overloads without a revocation flag pass this
	 * value.
	 */
	private boolean defaultVerifyRevocation = true;
	/**
	 * From "verify.expired_cert_warning". When true, an expired certificate in the graphometric
	 * and LT checks gets reason "Expired Warning" without being marked invalid.
	 */
	private boolean expired_cert_warning = false;

	/**
	 * Starts as the system temp directory; the constructor may point it to a configured
	 * subdirectory.
	 */
	private File tmpdir = new File(System.getProperty("java.io.tmpdir")) ;
	/**
	 * Fetches TimeStampedData content that is given by URI instead of embedded.
	 */
	private Helper helper;
	/**
	 * When true, certificate checks are answered by the remote service at proxyvolendpoint and the
	 * local checks are skipped.
	 */
	private boolean proxyvolcertverify;
	private String proxyvolendpoint ;
	private boolean isTZUTC;  // true if the timeZone in the config file is "UTC"
	private String configTZ; // value of the config file timeZone field. If missing default is "UTC"
	/**
	 * Proxy and timeout settings passed to CertDB.onLineVerify and to VolProxyClient.
	 */
	private NetworkConfig netConf;

	/**
	 * Reads all settings, opens the stores and builds the helpers. Throws VolException when the
	 * main store, or a configured graphometric store, cannot be opened.
	 */
	public Validator(ConfigFile configFile, Logger logger) throws VolException {
		this.logger = logger;
		I.change();

		logger.debug(I.d() + "Validator constructor [START]");
		try {
			// True only when the key is present, non-empty and parses as "true" ignoring case; any
			// other value gives false.
			this.proxyvolcertverify = configFile.getElement("verify.proxycertverify") != null
					&& !"".equals(configFile.getElement("verify.proxycertverify")) ?
					Boolean.parseBoolean(configFile.getElement("verify.proxycertverify"))
					: false;
			this.proxyvolendpoint = configFile.getElement("verify.proxycertverify.endpoint") != null
					&& !"".equals(configFile.getElement("verify.proxycertverify.endpoint")) ?
					configFile.getElement("verify.proxycertverify.endpoint")
					: "";
			String name = configFile.getElement("certdb.file");
			String pwd = configFile.getElement("certdb.pwd");
			String name_grp = configFile.getElement("certdb_grp.file");
			String pwd_grp = configFile.getElement("certdb_grp.pwd");
			// equalsIgnoreCase is called on the raw value, so "usedatesign" must be present. Only
			// "1", in any case, enables it.
			useDateSign = (configFile.getElement("usedatesign").equalsIgnoreCase("1")) ? true : false;

			try {
				cdb_epc = new CertDB(name, pwd, false);
			} catch (CertDBException e) {
				throw new VolException("Impossibile trovare il certdb", e);
			}

			// A configured graphometric store that fails to open aborts construction, just like
			// the main store. An absent key simply leaves cdb_grp null.
			if (name_grp != null) {
				try {
					cdb_grp = new CertDB(name_grp, pwd_grp, false);
				} catch (CertDBException e) {
					throw new VolException("Impossibile trovare il name_grp", e);
				}
			}

			if (configFile.getElement("verify.mode") == null) {
				// A missing mode is written back into the shared ConfigFile as CRLONLY, so later
				// readers of that object see it.
				configFile.setElement("verify.mode", "CRLONLY");
			}
			// Mode mapping, ignoring case: CRLFIRST is CRL then OCSP, OCSPFIRST is OCSP then CRL,
			// OCSPONLY is OCSP alone. Any other value, including CRLONLY, falls to CRL alone.
			if (configFile.getElement("verify.mode").equalsIgnoreCase("CRLFIRST")) {
				logger.debug(I.d() + "Impostata verifica CRL prioritaria");
				firsthelper = new CRLhelper(configFile, logger);
				secondhelper = new OCSPhelper(configFile, logger);
			}
			else if (configFile.getElement("verify.mode").equalsIgnoreCase("OCSPFIRST")) {
				logger.debug(I.d() + "Impostata verifica OCSP prioritaria");
				firsthelper = new OCSPhelper(configFile, logger);
				secondhelper = new CRLhelper(configFile, logger);
			}
			else if (configFile.getElement("verify.mode").equalsIgnoreCase("OCSPONLY")) {
				logger.debug(I.d() + "Impostata verifica solo OCSP");
				firsthelper = new OCSPhelper(configFile, logger);
				secondhelper = null;
			}
			else {
				// CRL_ONLY
				logger.debug(I.d() + "Impostata verifica solo CRL");
				firsthelper = new CRLhelper(configFile, logger);
				secondhelper = null;
			}

			crlhelper = new CRLhelper(configFile, logger);


			// "tmp.dir" is appended under the system temp directory. When that directory cannot be
			// created, the plain temp directory is used instead.
			tmpdir = new File(System.getProperty("java.io.tmpdir") + File.separator + configFile.getElement("tmp.dir", ""));
			if (!tmpdir.exists()) {
				if (!tmpdir.mkdirs()) {
					tmpdir = new File(System.getProperty("java.io.tmpdir"));
				}
			}
			helper = new HTTPShelper(configFile,logger);
			// Boolean.valueOf yields true only for "true", ignoring case; any other text turns the
			// default revocation check off.
			defaultVerifyRevocation = Boolean.valueOf(configFile.getElement("verify.revocation", "true"));
			expired_cert_warning = Boolean.valueOf(configFile.getElement("verify.expired_cert_warning", "false"));
			logger.debug(I.d() + "Default verifica revoca: " + defaultVerifyRevocation);

			// Puts BouncyCastle first in the JVM-wide provider list. Security.insertProviderAt
			// does nothing when a provider with that name is already installed, so repeated
			// constructions add it only once.
			Security.insertProviderAt(new BouncyCastleProvider(), 1);

			//check timeZone del file
			this.configTZ = configFile.getElement("timeZone","UTC");
			// configTZ drives every formatter returned by getDateFormatter. An unknown zone ID
			// makes TimeZone.getTimeZone fall back to GMT.
			this.isTZUTC = "UTC".equals(configTZ);

			String 	px_host=configFile.getElement("http.proxy.host", null);
			// A missing port defaults to 8080 and is handed over as text.
			int 	px_port=configFile.getIntElement("http.proxy.port", 8080);
			String 	px_user = configFile.getElement("http.proxy.user", null);
			String 	px_pass = configFile.getElement("http.proxy.pass", null);
			Boolean	useHttpProxy = Boolean.valueOf(configFile.getElement("http.proxy", "false"));
			Boolean useAutoHttpProxy = Boolean.valueOf(configFile.getElement("http.proxy.auto", "false"));
			String nphosts = configFile.getElement("http.proxy.noProxyHosts", "");
			// Hosts are separated by ";". An empty setting gives an array holding one empty
			// string.
			String[] noProxyHost = nphosts.split(";");
			netConf = new NetworkConfig(logger, false);

			// With the proxy off, the proxy fields are cleared to empty strings and the no-proxy
			// list is left unset.
			if (useHttpProxy) {
				netConf.setProxy(px_host);
				netConf.setProxyPort(""+px_port);
				netConf.setPasswordProxy(px_pass);
				netConf.setUserProxy(px_user);
				netConf.setProxynohosts(noProxyHost);
			} else {
				netConf.setProxy("");
				netConf.setProxyPort("");
				netConf.setPasswordProxy("");
				netConf.setUserProxy("");
			}
			netConf.setAutomaticProxyDiscovery(useAutoHttpProxy);
			// "crl.http.timeout" defaults to 5000 and, like the port, is passed as text.
			netConf.setConnectionTimeOut(""+configFile.getIntElement("crl.http.timeout", 5000));

		} finally {
			logger.debug(I.d() + "Validator constructor [END]");
		}
	}

	// ==========  VERIFY M7M =========

	/**
     * Verify M7M signature and write P7m signed content on the outputstream
     * @param 	der_encoded M7M document
     * @param 	outputStream Output stream where to write the signed content (If P7M signature) or back you the passed document (in case of PDF or XML)
     * @param 	validationDate Verification date. Purpose of the certificates chain and revocation verification
	 * @throws 	VolException M7M document corrupted or unreadable
	 * @return 	List of the verification result "objects", one for each signature tree
	 */
	public List<SignatureBean> verifyM7M(InputStream der_encoded, OutputStream outputStream, ValidationDate validationDate) throws VolException {
		return verifyM7M(der_encoded, outputStream, validationDate, true);
	}

    /**
     * Splits the M7M MIME structure into its timestamp part and its signed part. The timestamp is
     * verified against the signed bytes, then the signed bytes are verified as a chain of P7M
     * layers or, failing that, as a PDF. The returned list starts with the timestamp beans. MIME,
     * I/O and key-store failures become VolException.
     */
    public List<SignatureBean> verifyM7M(
            InputStream der_encoded,
            OutputStream outputStream,
            ValidationDate validationDate,
            boolean bUseTimeStampDate) throws VolException {
		I.change();
		logger.debug(I.d() + "verifyM7M");
        // With a null output the P7M path still writes the extracted content, but to a sink that
        // drops it.
        if (outputStream == null) {
            outputStream = new NullOutputStream();
        }

        InputHandler attachedFileHandler = null;
		List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();
		try {
			MimeBodyPart mbp= new MimeBodyPart(der_encoded);
			MimePartDataSource mpds= new MimePartDataSource(mbp);
			MimeMultipart multipart= new MimeMultipart(mpds);
			int pkcs7index=-1;
			int timestampIndex=-1;
			// Parts typed "application/timestamp…" or "time-stamp response…" are the timestamp;
			// any other part is the signature. When several parts of one kind exist, the last one
			// wins.
			for(int i=0; i<multipart.getCount(); i++) {
				if (multipart.getBodyPart(i).getContentType().startsWith("application/timestamp")) {
					timestampIndex=i;
				} else if (multipart.getBodyPart(i).getContentType().startsWith("time-stamp response")) {
					timestampIndex=i;
				} else {
					pkcs7index=i;
				}
			}
			// Finding exactly one kind points to a broken MIME boundary. The cause message
			// "Possibile Boundary non corretto" is what verifyMultipleV3 checks before retrying
			// with verifyM7MWithCustomParser.
			if ((timestampIndex==-1 && pkcs7index!=-1) || (pkcs7index==-1 && timestampIndex!=-1)) {
				throw new VolException("La busta M7M e' corrotta o illeggibile", new Exception("Possibile Boundary non corretto"));
			}

            DataHandler firma = new DataHandler(new InputStreamDataSource(multipart.getBodyPart(pkcs7index).getInputStream(), multipart.getBodyPart(pkcs7index).getContentType()));
            byte[] firmaAsArrayOfBytes = Utils.toByteArray(firma.getInputStream());
            // A part made only of Base64 characters is decoded first; otherwise its bytes are used
            // as they are. The timestamp part gets the same test below.
            boolean isBase64 = Base64.isArrayByteBase64(firmaAsArrayOfBytes);

            if (isBase64) {
                attachedFileHandler = DataHandlerBuilder.get().setBytes(Base64.decodeBase64(firmaAsArrayOfBytes)).buildInput();
            } else {
                attachedFileHandler = DataHandlerBuilder.get().setBytes(firmaAsArrayOfBytes).buildInput();
            }

            DataHandler marca = new DataHandler(new InputStreamDataSource(multipart.getBodyPart(timestampIndex).getInputStream(), multipart.getBodyPart(timestampIndex).getContentType()));
            byte[] marcaAsArrayOfBytes = Utils.toByteArray(marca.getInputStream());
            isBase64 = Base64.isArrayByteBase64(marcaAsArrayOfBytes);

            TimeStampToken timeStampToken = null;

            if (isBase64) {
                byte[] decodedBytes = org.bouncycastle.util.encoders.Base64.decode(marcaAsArrayOfBytes);
                timeStampToken = new TimeStampToken(decodedBytes);
            } else {
                timeStampToken = new TimeStampToken(marcaAsArrayOfBytes);
            }

            // The timestamp's message imprint is compared with the signed part through a fresh
            // stream, and the timestamp beans go first in the list.
            signatureBeanList.addAll(verifyTimeStamp(timeStampToken, attachedFileHandler.getInputAsNewStream()));

			// With "usedatesign" on, the caller's date is replaced by the timestamp time, printed
			// in the configured zone and marked TIMESTAMP.
			if (this.useDateSign) {
				Date signDate = Utils.getSigningDateFromTStamp(timeStampToken);
				DateFormat df = getDateFormatter();
				validationDate=new ValidationDate(df.format(signDate), DateSource.TIMESTAMP);
			}

            try {
                // When the content is not a P7M, verifyP7MMultiple has already copied it unchanged
                // to outputStream before throwing. The content is then verified as a PDF through
                // another fresh stream.
                signatureBeanList.addAll(verifyP7MMultiple(attachedFileHandler.getInputAsNewStream(), outputStream, validationDate, defaultVerifyRevocation));
            } catch (VolException e) {
                signatureBeanList.addAll(verifyPDF(attachedFileHandler.getInputAsNewStream(), validationDate, defaultVerifyRevocation));
            }
		} catch (MessagingException e) {
			throw new VolException("La busta M7M e' corrotta o illeggibile", e);
		} catch (IOException e) {
			throw new VolException("La busta M7M e' corrotta o illeggibile", e);
		} catch (CapiException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (KeyStoreException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (NoSuchAlgorithmException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (UnrecoverableKeyException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (KeyManagementException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (URISyntaxException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} finally {
		    // The handler is closed on success and after every exception.
		    if (attachedFileHandler != null) attachedFileHandler.close();
        }
		return signatureBeanList ;
	}

	/**
	 * DateFormat che regola il formato della data e imposta il TimeZone indicato nel file di configurazione.
	 */
	private DateFormat getDateFormatter() {
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
		// The pattern includes the zone name, so strings it prints parse back to the same instant.
		SimpleDateFormat dateFormatInstance = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		TimeZone TZ = TimeZone.getTimeZone(configTZ);
		dateFormatInstance.setTimeZone(TZ);
		return dateFormatInstance;
	}

	/**
	 * Verify M7M signature reading the MIME parts with a custom parser
	 * @param der_encoded M7M document
	 * @param outputStream Output stream where to write the signed content
	 * @param validationDate Verification date
	 * @return List of the verification results
	 * @throws VolException M7M document corrupted or unreadable
	 */
	public List<SignatureBean> verifyM7MWithCustomParser(InputStream der_encoded, OutputStream outputStream, ValidationDate validationDate, boolean bUseTimeStampDate) throws VolException {
		// Reads MIME parts in order with SimpleMimeReader and stops once both a timestamp and a
		// content part are found. Differences from verifyM7M: the timestamp can also be recognised
		// by its description, and content goes through Util.convertFromPerODer. A missing part
		// gives "Il timeStampToken e' corrotto o illeggibile". Content that is not a P7M yields
		// only the timestamp beans, with no PDF attempt.
		I.change();
		logger.debug(I.d() + "verifyM7M");
		List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();
		try {
			SimpleMimeReader smr = new SimpleMimeReader(der_encoded);
			byte[] marcaAsArrayOfBytes = null;
			GenericDataHandlerBuilderFacade facade = null;
			while (smr.nextPart()) {
				if (smr.getPartType() != null && smr.getPartType().startsWith("application/timestamp")) {
					marcaAsArrayOfBytes = smr.getPartDataAsBytes();
				} else if (smr.getDescription() != null && smr.getDescription().toLowerCase().contains("time-stamp response")) {
					marcaAsArrayOfBytes = smr.getPartDataAsBytes();
				} else {
					// A later non-timestamp part replaces an earlier one until both kinds are in
					// hand.
					facade = DataHandlerBuilder.get().setBytes(Util.convertFromPerODer(smr.getPartDataAsBytes()));
				}
				if (marcaAsArrayOfBytes != null && facade != null) {
					break;
				}
			}
			if (marcaAsArrayOfBytes != null && facade != null) {
				if (outputStream == null) {
					outputStream = new NullOutputStream();
				}
				boolean isBase64 = Base64.isArrayByteBase64(marcaAsArrayOfBytes);
				TimeStampToken timeStampToken = null;
				if (isBase64) {
					byte[] decodedBytes = org.bouncycastle.util.encoders.Base64.decode(marcaAsArrayOfBytes);
					timeStampToken = new TimeStampToken(decodedBytes);
				} else {
					timeStampToken = new TimeStampToken(marcaAsArrayOfBytes);
				}
				// Each buildInput() call gives an independent input over the same bytes, so the
				// timestamp check and the P7M check both read from the start.
				signatureBeanList.addAll(verifyTimeStamp(timeStampToken, facade.buildInput().getInputAsNewStream()));
				if (this.useDateSign) {
					Date signDate = Utils.getSigningDateFromTStamp(timeStampToken);
					DateFormat df = getDateFormatter();
					validationDate = new ValidationDate(df.format(signDate), DateSource.TIMESTAMP);
				}
				try {
					signatureBeanList.addAll(verifyP7MMultiple(facade.buildInput().getInputAsNewStream(), outputStream, validationDate, defaultVerifyRevocation));
					return signatureBeanList;
				} catch (VolException e) {
					// Only the exact "not a P7M" message from verifyP7MMultiple is tolerated; any
					// other P7M failure propagates.
					if (!e.getMessage().equalsIgnoreCase("Il documento non e' una busta P7M")) {
						throw e;
					}
					return signatureBeanList;
				}
			}
			throw new VolException("Il timeStampToken e' corrotto o illeggibile");
		} catch (IOException e) {
			throw new VolException("La busta M7M e' corrotta o illeggibile", e);
		} catch (CapiException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (KeyStoreException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (NoSuchAlgorithmException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (UnrecoverableKeyException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (KeyManagementException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		} catch (URISyntaxException e) {
			throw new VolException("Il timeStampToken e' corrotto o illeggibile", e);
		}
	}

	/**
	 * Open M7M signed document and write the P7M signed content and the timestamp token on the outputstreams
	 * @param 	der_encoded The M7M document
	 * @param	p7mOutputStream The OutputStream where you want to write the signed content
	 * @param	timeStampTokenOutputStream The OutputStream where you want to write the timestamp token
	 * @throws 	VolException In case of corrupted or unreadable document
	 */
	public void openM7M(InputStream der_encoded, OutputStream p7mOutputStream, OutputStream timeStampTokenOutputStream) throws VolException {
		// Performs no verification. Copies the "application/pkcs7-mime" part unchanged to
		// p7mOutputStream, and from the "application/timestamp" part writes only the token inside
		// the DER TimeStampResp.
		I.change();
		logger.debug(I.d() + "openM7M");

		try {
			MimeBodyPart mbp= new MimeBodyPart(der_encoded);
			MimePartDataSource mpds= new MimePartDataSource(mbp);
			MimeMultipart multipart= new MimeMultipart(mpds);
			int pkcs7index=-1;
			int timestampIndex=-1;

			for(int i=0; i<multipart.getCount(); i++) {
				if(multipart.getBodyPart(i).getContentType().startsWith("application/pkcs7-mime")) {
					pkcs7index=i;
				}
				if(multipart.getBodyPart(i).getContentType().startsWith("application/timestamp")) {
					timestampIndex=i;
				}
			}

			Utils.inputStreamToOutputStream(multipart.getBodyPart(pkcs7index).getInputStream(), p7mOutputStream);

			// The timestamp part must start with a DER SEQUENCE. The response wrapper is dropped
			// and only the token's encoding is written out.
			ASN1InputStream in=new ASN1InputStream(multipart.getBodyPart(timestampIndex).getInputStream());
			DERSequence derSequence = (DERSequence) in.readObject();
			TimeStampResp timeStampResponse = TimeStampResp.getInstance(derSequence);

			ByteArrayInputStream bais = new ByteArrayInputStream(timeStampResponse.getTimeStampToken().getEncoded());

			Utils.inputStreamToOutputStream(bais, timeStampTokenOutputStream);

		} catch (MessagingException e) {
			throw new VolException("La busta M7M e' corrotta o illeggibile", e);
		} catch (IOException e) {
				throw new VolException("La busta M7M e' corrotta o illeggibile", e);
		}
	}


	/**
	 * Use this when the input is STRICTLY P7M. Ignore the extension<br>
	 * Writes the content without P7M signature on the outputStream<br>
	 * @param der_encoded InputStream of the file to verify
	 * @param filename	filename of the file (necessary to know which kind if signature)
	 * @return List<SignatureBean> - signature information
	 * @throws VolException
	 */
	public List<SignatureBean> verifyP7MMultipleByExt(InputStream der_encoded, OutputStream outputStream, String filename, ValidationDate validationDate) throws VolException {
		// The number of layers opened comes from the file name, not the content. Each trailing
		// ".p7m" is one verifyP7MAttached round, whose output in a temp file feeds the next round.
		// E.g. "a.pdf.p7m.p7m" runs two rounds and writes the content for "a.pdf" to outputStream.
		// A name without ".p7m" copies the input unchanged and returns an empty list.
		logger.debug(I.d() + "verifyP7MMultiple");
		List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();

		try {
			FileOutputStream fileOutputStream;
			List<File> tmpToDelete = new ArrayList<File>();
			File temp = null;

			while (filename.endsWith(".p7m")) {
				filename = filename.substring(0, filename.length()-4); // rimuove il .p7m
				temp = File.createTempFile("vol", ".tmp", tmpdir);
				fileOutputStream = new FileOutputStream(temp);

				signatureBeanList.addAll(verifyP7MAttached(der_encoded, fileOutputStream, validationDate));
				fileOutputStream.close();
				if (!tmpToDelete.isEmpty()) {
					der_encoded.close();
				}
				der_encoded = new FileInputStream(temp);
				tmpToDelete.add(temp);
			}
			for (int i=0; i<tmpToDelete.size(); i++) {
				tmpToDelete.get(i).delete();
			}
			Utils.inputStreamToOutputStream(der_encoded, outputStream);
			der_encoded.close();
			if (temp != null) {
				temp.delete();
			}

			return signatureBeanList;
		} catch(IOException e){
			throw new VolException("Impossibile aprire firme multiple", e);
		}
	}

	/**
	 * @param f File to verify
	 * @param filename	filename of the file (necessary to know which kind if signature)
	 * @return List<SignatureBean> - signature information
	 * @throws VolException
	 */
	public List<SignatureBean> verifyP7MMultipleByExt(File f, OutputStream outputStream, String filename, ValidationDate validationDate, DateSource dateSource) throws VolException {
		// Same name-driven unwrapping as the stream variant, but the first round reads the
		// caller's file directly and each later round reads the previous temp file.
		logger.debug(I.d() + "verifyP7MMultiple");
		List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();

		try {
			FileOutputStream fileOutputStream;
			List<File> tmpToDelete = new ArrayList<File>();
			File temp = null;

			while (filename.endsWith(".p7m")) {
				filename = filename.substring(0, filename.length()-4); // rimuove il .p7m
				temp = File.createTempFile("vol", ".tmp", tmpdir);
				fileOutputStream = new FileOutputStream(temp);

				signatureBeanList.addAll(verifyP7MAttached(f, fileOutputStream, validationDate));
				fileOutputStream.close();
				f = temp;
				tmpToDelete.add(temp);
			}
			FileInputStream der_encoded = new FileInputStream(f);
			for (int i=0; i<tmpToDelete.size(); i++) {
				tmpToDelete.get(i).delete();
			}
			Utils.inputStreamToOutputStream(der_encoded, outputStream);
			der_encoded.close();
			if (temp != null) {
				temp.delete();
			}

			return signatureBeanList;
		} catch(IOException e){
			throw new VolException("Impossibile aprire firme multiple", e);
		}
	}

	/**
	 * Unwraps nested P7M envelopes until the content is not a P7M anymore.
	 * Writes the innermost content on the outputStream
	 * @param inputStream InputStream of the file to verify
	 * @return List<SignatureBean> - signature information
	 * @throws VolException
	 */
	public List<SignatureBean> verifyP7MMultiple(InputStream inputStream, OutputStream outputStream, ValidationDate validationDate) throws VolException {
		// Revocation checking follows "verify.revocation".
		return verifyP7MMultiple (inputStream, outputStream, validationDate, defaultVerifyRevocation);
	}

	/**
	 * Unwraps until a layer fails to verify, then writes that layer to outputStream. E.g. with two
	 * nested envelopes, rounds one and two succeed, round three fails, and the innermost content
	 * is copied out. When even the first round fails, the original bytes have already gone to
	 * outputStream before "Il documento non e' una busta P7M" is thrown; verifyM7MWithCustomParser
	 * relies on that exact message.
	 */
	public List<SignatureBean> verifyP7MMultiple(InputStream inputStream, OutputStream outputStream, ValidationDate validationDate, boolean bCheckValidity) throws VolException {
		List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();
		FileOutputStream fileOutputStream;
		List<File> tmpToDelete =new ArrayList<File>() ;

		try {
			boolean c=true;
			// The input is copied to a temp file first, because each round reads its envelope from
			// a file.
			File inputFile = File.createTempFile("vol", ".tmp", tmpdir);//crea un nuovo File e lo restituisce in "inputFile"
			tmpToDelete.add(inputFile);
			fileOutputStream = new FileOutputStream(inputFile);
			Utils.inputStreamToOutputStream(inputStream, fileOutputStream);//passa il file da inputStream a fileOutputStream
			inputStream.close();
			fileOutputStream.close();

			File outputFile=null;
			while (c) {
				outputFile = File.createTempFile("vol", ".tmp", tmpdir);//nuovo file vuoto
				fileOutputStream = new FileOutputStream(outputFile);//connesso al nuovo file vuoto
				try {
					signatureBeanList.addAll(verifyP7MAttached(inputFile, fileOutputStream, validationDate, bCheckValidity));//verifica firma -  il contenuto va in outputFile
				} catch (VolException e) {
					// The input that failed to verify is taken as the final content and copied
					// out.
					ResettableFileInputStream input = new ResettableFileInputStream(inputFile);
					Utils.inputStreamToOutputStream(input, outputStream);
					input.close();
					c = false;
				} finally {
					fileOutputStream.close();
					// The swap also runs on the failing round, but the loop then stops, so the new
					// empty file is only queued for deletion.
					inputFile=outputFile;
					tmpToDelete.add(outputFile);
				}
			}
		} catch(IOException e){
			throw new VolException("Impossibile aprire firme multiple", e);
		} finally {
			// Every temp file (the input copy and each round's output) is deleted here, also when
			// an IOException ends the loop.
			for (int i=0; i<tmpToDelete.size(); i++) {
				tmpToDelete.get(i).delete();
			}
		}

		// An empty list means no layer was a P7M.
		if (signatureBeanList.size()==0) {
			throw new VolException("Il documento non e' una busta P7M");
		}

		return signatureBeanList;
	}



	/**
	 * Verify P7M Attached Signature. Use this method ONLY if size of original document < of Vol JVM memory
	 * @param der_encoded P7M
	 * @return Verify result bean
	 * @throws VolException VolException Exception
	 */
	public List<SignatureBean> verifyP7MAttached(InputStream der_encoded, ValidationDate validationDate, boolean checkValidity) throws VolException {
		// The envelope content is discarded; only the signature results are kept.
		logger.debug(I.d() + "verifyP7MAttached");
		NullOutputStream nos=new NullOutputStream() ;
		return verifyP7MAttached(der_encoded,nos,validationDate,checkValidity);
	}

	/**
	 * Verify P7M Attached Signature. Use this method ONLY if size of original document < of Vol JVM memory
	 * @param der_encoded P7M
	 * @return Verify result bean
	 * @throws VolException VolException Exception
	 */
	public List<SignatureBean> verifyP7MAttached(InputStream der_encoded, ValidationDate validationDate) throws VolException {
		logger.debug(I.d() + "verifyP7MAttached");
		NullOutputStream nos=new NullOutputStream() ;
		return verifyP7MAttached(der_encoded,nos,validationDate);
	}

	/**
	 * Verify P7M Attached Signature
	 * @param input P7M
	 * @param outputStream Output Stream
	 * @return Verify result bean
	 * @throws VolException VolException Exception
	 */
	public List<SignatureBean> verifyP7MAttached(InputStream input, OutputStream outputStream, ValidationDate validationDate) throws VolException {
		return verifyP7MAttached(input, outputStream, validationDate, defaultVerifyRevocation);
	}

	/**
	 * Turns the stream into a StreamSignedEnvelope via instanceSignedEnvelope, which writes the
	 * attached content to outputStream. The envelope is then verified as an ordinary envelope, not
	 * as a timestamp.
	 */
	public List<SignatureBean> verifyP7MAttached(InputStream input, OutputStream outputStream, ValidationDate validationDate, boolean checkValidity) throws VolException {
		logger.debug(I.d() + "verifyP7MAttached");

		StreamSignedEnvelope sse=instanceSignedEnvelope(input,outputStream);
		SignedEnvelopeI signedEnvelope = new StreamSignedEnvelopeAdapter(sse);
		return verifySignedEnvelope (signedEnvelope, validationDate, checkValidity, false);
	}

	/**
	 * Used by verifyPDFSignature to open the P7M that holds the graphometric fingerprint.
	 */
	public List<SignatureBean> verifyP7MAttached(InputStream input, OutputStream outputStream, ValidationDate validationDate, boolean checkValidity,boolean graphometric_context) throws VolException {
		logger.debug(I.d() + "verifyP7MAttached");

		StreamSignedEnvelope sse=instanceSignedEnvelope(input,outputStream);
		SignedEnvelopeI signedEnvelope = new StreamSignedEnvelopeAdapter(sse);
		return verifySignedEnvelope (signedEnvelope, validationDate, checkValidity, false);
	}

	/**
	 * Verify P7M Attached signature
	 * @param f File P7M
	 * @param outputStream Output stream to write to
	 * @return Verify result bean
	 * @throws VolException IOException Exception
	 */
	public List<SignatureBean> verifyP7MAttached(File f, OutputStream outputStream, ValidationDate validationDate) throws VolException {
		return verifyP7MAttached(f, outputStream, validationDate, defaultVerifyRevocation);
	}

	/**
	 * Verify P7M Detached Signature. Use this method ONLY if size of original document < of Vol JVM memory
	 * @param input P7M
	 * @param original_doc Document signed
	 * @return Verify result bean
     * @throws VolException Exception
	 */
	public List<SignatureBean> verifyP7MDetached(InputStream input, InputStream original_doc, ValidationDate validationDate) throws VolException {
		return verifyP7MDetached(input, original_doc, validationDate, defaultVerifyRevocation);
	}

	/**
	 * Verify P7M Attached Signature
	 * @param f File P7M
	 * @param checkValidity if true checks the certificate revocation
	 * @return Verify result bean
	 * @throws VolException IOException Exception
	 */
	public List<SignatureBean> verifyP7MAttached(File f, ValidationDate validationDate, boolean checkValidity) throws VolException {
		NullOutputStream nos=new NullOutputStream();
		return verifyP7MAttached(f, nos, validationDate, checkValidity);
	}

	/**
	 * File-based twin of the stream variant; the file is read in place without a temp copy.
	 */
	public List<SignatureBean> verifyP7MAttached(File f, OutputStream outputStream, ValidationDate validationDate, boolean checkValidity) throws VolException {
		logger.debug(I.d() + "verifyP7MAttached");

		StreamSignedEnvelope sse=instanceSignedEnvelope(f,outputStream);
		SignedEnvelopeI signedEnvelope = new StreamSignedEnvelopeAdapter(sse);
		return verifySignedEnvelope (signedEnvelope, validationDate, checkValidity, false);
	}

	/**
	 * outputStream only matters when sse is null and the envelope has to be built here; a supplied
	 * envelope is verified as it is.
	 */
	public List<SignatureBean> verifyP7MAttached(File f, OutputStream outputStream, ValidationDate validationDate, boolean checkValidity,StreamSignedEnvelope sse) throws VolException {
		logger.debug(I.d() + "verifyP7MAttached");

		if(sse==null){
			sse=instanceSignedEnvelope(f,outputStream);
		}
		SignedEnvelopeI signedEnvelope = new StreamSignedEnvelopeAdapter(sse);
		return verifySignedEnvelope (signedEnvelope, validationDate, checkValidity, false);
	}

	/**
	 * Verify P7M Detached Signature
	 * @param input P7M
	 * @param orig Document signed
	 * @return Verify result bean
	 * @throws VolException Exception
	 */
	public List<SignatureBean> verifyP7MDetached(InputStream input, InputStream orig, ValidationDate validationDate, boolean checkValidity) throws VolException {
		// The original document is given to the envelope in place of an output stream, so the
		// signature is checked over it.
		logger.debug(I.d() + "verifyP7MDetached");

		StreamSignedEnvelope sse=instanceSignedEnvelope(input,orig);
		SignedEnvelopeI signedEnvelope = new StreamSignedEnvelopeAdapter(sse);
		return verifySignedEnvelope (signedEnvelope, validationDate, checkValidity, false);
	}

	/**
	 * Verify XML Signature<br>
	 * @param xmlIs XML document to verify
	 * @param validationDate Verification date
	 * @return Verify result beans
	 * @throws VolException XML non firmato o corrotto
	 */
	public List<SignatureBean> verifyXML(InputStream xmlIs, ValidationDate validationDate) throws VolException {
		return verifyXML(xmlIs, validationDate, defaultVerifyRevocation);
	}

	/**
	 *
	 * @param xmlFile
	 * @return
	 * @throws VolException
	 */
	public List<SignatureBean> verifyXML(File xmlFile, ValidationDate validationDate, boolean checkValidity) throws VolException {
		// Files that Utils.checkXml rejects fail before any parsing. The stream is closed after
		// verification finishes.
		FileInputStream fis=null;
		try{
			if(!Utils.checkXml(xmlFile)){
				throw new VolException("File sintatticamente non corretto o non accettato");
			}else{
				fis=new FileInputStream(xmlFile);
				return verifyXML(fis, validationDate, checkValidity);
			}
		}catch (FileNotFoundException e){
			logger.error(null, e);
			throw new VolException("Impossibile leggere il file", e);
		} finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
	}

	/**
	 *
	 * @param xmlFile
	 * @param baseURI
	 * @return
	 * @throws VolException
	 */
	public List<SignatureBean> verifyXML(File xmlFile, ValidationDate validationDate, boolean bCheckValidity, String baseURI) throws VolException {
		// baseURI is handed to SignedXMLEnvelope. The file stream is closed as soon as the
		// envelope is built, before the signatures are checked.
		if(!Utils.checkXml(xmlFile)){
			throw new VolException("File sintatticamente non corretto o non accettato");
		}
		FileInputStream fis = null;
		SignedEnvelopeI signedEnvelope = null;
		try {
			fis = new FileInputStream(xmlFile);
			SignedXMLEnvelope signedXMLEnvelope = new SignedXMLEnvelope(fis, baseURI);
			signedEnvelope = new SignedXMLEnvelopeAdapter(signedXMLEnvelope);
		} catch (CapiException e) {
			logger.error(null, e);
			throw new VolException("Il documento non e' un XML firmato", e);
		} catch (FileNotFoundException ex) {
			logger.error(null, ex);
			throw new VolException("Documento XML non presente", ex);
		} finally {
			if (fis != null) {
				try {
				    fis.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		return verifySignedEnvelope(signedEnvelope, validationDate, bCheckValidity, false) ;
	}



	/**
	 *
	 * @param xmlFile inputstream dell'xml
	 * @param bCheckValidity
	 * @return
	 * @throws VolException
	 */
	public List<SignatureBean> verifyXML(InputStream xmlFile, ValidationDate validationDate, boolean bCheckValidity) throws VolException {
		// A stream that is not a signed XML throws "Il documento non e' un XML firmato". This
		// method does not close the stream.
		SignedEnvelopeI signedEnvelope = null;
		try {
			SignedXMLEnvelope signedXMLEnvelope = new SignedXMLEnvelope(xmlFile);
			signedEnvelope = new SignedXMLEnvelopeAdapter(signedXMLEnvelope);
		} catch (CapiException e) {
			logger.error(null, e);
			throw new VolException("Il documento non e' un XML firmato", e);
		}
		return verifySignedEnvelope(signedEnvelope, validationDate, bCheckValidity, false) ;
	}


	@Deprecated
    public List<SignatureBean> verifyTimeStampData(InputStream der_encoded) throws VolException {
		logger.debug(I.d() + "verifyTimeStampData");
		NullOutputStream nos=new NullOutputStream();
		return verifyTimeStampData(der_encoded,nos);
	}

	@Deprecated
	public List<SignatureBean> verifyTimeStampData(InputStream inputStream, OutputStream outputStream) throws VolException {
		// Takes the stamped content either embedded or downloaded from the data URI; when both
		// exist, the URI wins. Every evidence token is checked against that content, then the
		// plain content is copied to outputStream. The TimeStampedData is freed in the finally
		// block.
		logger.debug(I.d() + "verifyTimeStampData");

        TimeStampedData timeStampedData = null;
		InputStream fis = null;

		try{
			timeStampedData = new TimeStampedData(inputStream);

			byte[] originalDocumentBytes = null;
			//Get the actual timestamped data
			fis = timeStampedData.getContent();

			if(fis!=null) {
				logger.debug(I.d()+"verifyTimeStampData contenente file");
				// download content file
				ByteArrayOutputStream originalDocumentByteArrayOutputStream = new ByteArrayOutputStream();
				Util.copyStream(fis, originalDocumentByteArrayOutputStream);
				originalDocumentBytes = originalDocumentByteArrayOutputStream.toByteArray();
			}
			if(timeStampedData.getDataURI()!=null){
				logger.debug(I.d()+"verifyTimeStampData con URI");
				// download content from URI
				try {
					originalDocumentBytes = helper.retrieveData(timeStampedData.getDataURI());
				} catch (NetworkException e) {
					logger.error(I.d()+"Errore nel download del file da URI "+timeStampedData.getDataURI());
					throw new VolException(e);
				}
			}

			/* Get the META DATA CONTENT; may be null; Creo un nuovo content con meta data content + file originale
			nel caso in cui HashProtected = true
			*/
			byte[] completeTsdOriginalDocument = null;
			byte[] timmeStampedData_MetaData = null;

			try {
				timmeStampedData_MetaData = timeStampedData.getMetaData();
			} catch (Exception e1) {
				logger.error(null, e1);
			}

			boolean isTsdMetadHashProtected = false;
			try {
				isTsdMetadHashProtected = timeStampedData.getHashProtected();
			} catch (Exception e1) {
				logger.error(null, e1);
			}

			//se valorizzato e esiste HashProtected dev'essere concatenato al file originario per il controllo della marca.
			if (isTsdMetadHashProtected) {
				// Hash-protected metadata is placed before the content for the imprint check, e.g.
				// 20 metadata bytes and 100 content bytes give a 120-byte buffer with the metadata
				// first. If reading the metadata or the flag failed, the error was logged and the
				// flag stays false.
				completeTsdOriginalDocument = new byte[timmeStampedData_MetaData.length+originalDocumentBytes.length];
				System.arraycopy(timmeStampedData_MetaData, 0, completeTsdOriginalDocument, 0, timmeStampedData_MetaData.length);
				System.arraycopy(originalDocumentBytes	  , 0, completeTsdOriginalDocument, timmeStampedData_MetaData.length, originalDocumentBytes.length);
				isTsdMetadHashProtected = true;
			}
			else {
				completeTsdOriginalDocument = originalDocumentBytes;
				isTsdMetadHashProtected = false;
			}

			//Creo un nuovo byte array inputstream per riavvolgere il file
			ByteArrayInputStream originalDocumentByteArrayInputStream = new ByteArrayInputStream(completeTsdOriginalDocument);
			// A fresh ByteArrayInputStream has its mark at 0, so reset() rewinds to the start; the
			// per-token reset below relies on this.
			originalDocumentByteArrayInputStream.reset();

			TimeStampAndCRL[] tstEvidences = timeStampedData.getTstEvidence();
            List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();
            for (int i=0;i<tstEvidences.length;i++) {
				TimeStampAndCRL tstEvidence = tstEvidences[i];
				byte[] timeStampTokenByteArray = tstEvidence.getTimeStampToken();
				TimeStampToken timeStampToken = new TimeStampToken(timeStampTokenByteArray);
                // Every token is compared against the same bytes from the start.
                originalDocumentByteArrayInputStream.reset();
                signatureBeanList.addAll(verifyTimeStamp(timeStampToken, originalDocumentByteArrayInputStream,true));
			}

            if(outputStream!=null){
				// The output receives only the content, without the prepended metadata.
				Util.copyStream(new ByteArrayInputStream(originalDocumentBytes), outputStream);
            }
            return signatureBeanList;
		} catch (CapiException e) {
			logger.error(null, e);
			throw new VolException("Impossibile leggere il file TimeStampData", e);
		} catch (IOException e) {
			logger.error(null, e);
			throw new VolException(e);
		} finally {
			try {
                if(fis!=null){
                    fis.close();
                }
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
            if(timeStampedData!=null){
                timeStampedData.free();
            }
		}
	}

        
	public List<SignatureBean> verifyTimeStampData(InputStream inputStream, File tempOutFile) throws VolException {
		// File-based variant used by verifyMultipleV3. It builds the content in tempOutFile,
		// checks every token against it, and leaves the bare content there for the next level.
		// Returns null for a null target, for a structure with neither content nor URI, or when
		// closing a stream in the finally block throws, which replaces any other result.
		if (tempOutFile == null){
			return null;
		}

		FileOutputStream outFileBuf=null;
		InputStream inOrigContent=null;
		InputStream inContentToCheck=null;
		byte[] bufferIO = new byte[8192]; // 8k
		
		try {
			TimeStampedData timeStampedData = null;
			timeStampedData = new TimeStampedData(inputStream);

			// Returns null before the output file is created.
			if(timeStampedData.getContent() == null && timeStampedData.getDataURI() == null){
				return null;
			}
			
			outFileBuf = new FileOutputStream(tempOutFile);

			byte[] timeStampedData_MetaData = null;
			boolean isTsdMetadHashProtected = false;
			try {
				timeStampedData_MetaData = timeStampedData.getMetaData();
                isTsdMetadHashProtected = timeStampedData.getHashProtected();
                // Metadata is written first only when hash-protected, matching the data the tokens
                // cover. A failure reading either value is logged, and the file then gets only the
                // content.
                if (isTsdMetadHashProtected) {
				    outFileBuf.write(timeStampedData_MetaData);
				}
			} catch (Exception e1) {
				logger.error(null, e1);
			}

			// A data URI takes precedence over any embedded content.
			if(timeStampedData.getDataURI()!=null) {
				try {
					byte[] originalDocumentBytes = helper.retrieveData(timeStampedData.getDataURI());
					outFileBuf.write(originalDocumentBytes);
				} catch (NetworkException e) {
					throw new VolException("Error to get data from URI "+e);
				}
			}
			else{
				int len = 0;
				inOrigContent = timeStampedData.getContent();
				while ((len = inOrigContent.read(bufferIO)) != -1) {
					outFileBuf.write(bufferIO, 0, len);		
				} 						
				inOrigContent.close();
			}
			
			outFileBuf.close();
			
			inContentToCheck = new FileInputStream(tempOutFile);

			TimeStampAndCRL[] tstEvidences = timeStampedData.getTstEvidence();
			List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();
			for (int i=0;i<tstEvidences.length;i++) {
				TimeStampAndCRL tstEvidence = tstEvidences[i];
				byte[] timeStampTokenByteArray = tstEvidence.getTimeStampToken();
				TimeStampToken timeStampToken = new TimeStampToken(timeStampTokenByteArray);
				// Each token after the first reopens the file, so every comparison starts from the
				// first byte.
				if (i > 0) {
					inContentToCheck.close();
					inContentToCheck = new FileInputStream(tempOutFile);
				}
				signatureBeanList.addAll(verifyTimeStamp(timeStampToken, inContentToCheck));
			}
			inContentToCheck.close(); 

			// During checking the file held metadata plus content. It is rewritten with the
			// content alone so the next verification level sees only the document.
			if(isTsdMetadHashProtected){
				outFileBuf = new FileOutputStream(tempOutFile);
				int len = 0;
				inOrigContent = timeStampedData.getContent();
				while ((len = inOrigContent.read(bufferIO)) != -1) {
					outFileBuf.write(bufferIO, 0, len);		
		        } 						
				inOrigContent.close(); 	
				outFileBuf.close();
			}
			return signatureBeanList;
		} catch (CapiException e) {
			logger.error(null, e);
			throw new VolException("Impossibile leggere il file TimeStampData", e);
		} catch (IOException e) {
			logger.error(null, e);
			throw new VolException(e);
		} catch (Exception e) {
			logger.error(null, e);
			throw new VolException(e);
		} finally {
			try {
				if(outFileBuf!=null){
					outFileBuf.close();
				}
				if(inOrigContent!=null){
					inOrigContent.close();
				}
				if(inContentToCheck!=null){
					inContentToCheck.close();
				}
			} catch (IOException ex) {
				return null;
			}
		}
	}



	/**
	 *
	 * @param input
	 * @return
	 * @throws VolException
     * @deprecated
	 */
	@Deprecated
	public List<SignatureBean> verifyTimeStampDataAndSignature(InputStream input, OutputStream outputStream, boolean bCheckValidity) throws VolException{
		// Verifies the TimeStampedData into a temp file, then verifies that content as of the
		// earliest timestamp date. It tries the content as nested P7M via verifyMultiple with
		// revocation on, then as PDF, then as XML. If all three fail, only the timestamp beans are
		// returned.
		logger.debug(I.d() + "verifyTimeStampDataAndSignature");

		FileOutputStream fos=null;
		FileInputStream fis=null;

		try {
			logger.debug(I.d() + "verifyTimeStampData");
			File temp = File.createTempFile("vol", ".tmp", tmpdir);
			fos = new FileOutputStream( temp );
			List<SignatureBean> signatureBeanList = this.verifyTimeStampData(input, fos);
			fos.flush();
			fos.close();
			logger.debug(I.d() + "verifyTimeStampData fine");

			logger.debug(I.d() + "verifi");

			Iterator<SignatureBean> signatureBeansList = signatureBeanList.iterator();
			// Starts from now and keeps any earlier timestamp date, e.g. timestamps at T1 < T2 <
			// now give T1.
			Date date = new Date();
			DateFormat df = getDateFormatter();
			while (signatureBeansList.hasNext()) {
				SignatureBean signatureBean = signatureBeansList.next();
				// Each signature date is parsed in the configured zone, the same zone
				// getDateFormatter uses.
				Date timeStampDate = Util.parseDate(signatureBean.getSignatureDate(), "dd/MM/yyyy HH:mm:ss zzz", df.getTimeZone().getID());
				if (date.compareTo(timeStampDate)>0) {
					date=timeStampDate;
				}
			}
			String signTS = df.format(date);
			ValidationDate validationDate = new ValidationDate(signTS,DateSource.TIMESTAMP);

			fis = new FileInputStream (temp);
			try {
				// verifyMultiple always checks revocation here, while the PDF and XML attempts
				// follow bCheckValidity.
				signatureBeanList.addAll(verifyMultiple(fis, outputStream, validationDate.getDate(), true));
			} catch (VolException e) {
				logger.debug(I.d()+"Fine P7M");
				try {
					signatureBeanList.addAll(verifyPDF(temp, validationDate, bCheckValidity));
				}  catch (Exception e1){
					logger.debug(I.d()+"Il file contenuto non \u00c3\u00a8 un PDF");
					try {
						signatureBeanList.addAll(verifyXML(temp, validationDate, bCheckValidity)) ;
					} catch (Exception e2){
						logger.debug(I.d()+"Il file contenuto non \u00c3\u00a8 un XML");
					}
				}
			}

			return signatureBeanList;
		} catch (IOException e) {
			throw new VolException(e);
		} catch (CapiException e) {
			throw new VolException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error(null,e);
				}
			}
		    if (fis != null) {
		    	try {
					fis.close();
				} catch (IOException e) {
					logger.error(null,e);
				}
		    }
		}
	}

	//==========  VERIFY TIME STAMP =========

	/**
	 * Verifies the timestamp token against the given data using the given TSA certificate
	 * @param timeStampToken
	 * @param inputStream
	 * @param tsaCert
	 * @return List<SignatureBean>
	 * @throws VolException
	 */
	public List<SignatureBean> verifyTimeStamp(TimeStampToken timeStampToken, InputStream inputStream, Certificate tsaCert) throws VolException  {
        // Compares the token's imprint with inputStream, then verifies the token as an envelope
        // against the given TSA certificate, as of the token's own time. The first bean gets the
        // token; it is marked invalid on an imprint mismatch and tsCorresponding otherwise.
        // tsaCert must not be null, because its encoding is read directly.
        logger.debug(I.d() + "VerifyTimeStamp");

        SignedEnvelopeI signedEnvelope = null ;

        boolean isMessImprHashEqualDocHash = true;
        try {
            isMessImprHashEqualDocHash = timeStampToken.compare(inputStream, null);
        } catch (Exception e) {
            logger.error(null, e);
            throw new VolException("Marcatura temporale non valida", e);
        }
        try {
            signedEnvelope = new TimeStampTokenAdapter(timeStampToken, tsaCert.getEncoded());
        } catch (CapiException e) {
            logger.error(I.d()+e.getMessage());
            throw new VolException("Il documento non e' un documento di marcatura temporale", e);
        }
        String signingDate = null ;
        try {
            // Only the first signer's time in the token is read; it becomes a TIMESTAMP validation
            // date.
            signingDate=signedEnvelope.getSigningTime(0) ;
        } catch (CapiException e1) {
            logger.error(I.d()+e1.getMessage());
            throw new VolException("Impossibile recueperare la data dal timeStampToken", e1);
        }

        ValidationDate validationDate = new ValidationDate(signingDate,DateSource.TIMESTAMP) ;
        List<SignatureBean> signatureBeanList = verifySignedEnvelope(signedEnvelope, validationDate, defaultVerifyRevocation, true);

        // add timeStampToken to the first SignatureBean
        signatureBeanList.get(0).setTimeStampTokenCapi(timeStampToken);

        if (!isMessImprHashEqualDocHash) {
            signatureBeanList.get(0).setSignatureValid(false);
        }
        else {
            signatureBeanList.get(0).setTsCorresponding(true);
        }
        return signatureBeanList;
	}
	
	// Controllo marca tramite capi, senza confronto con il dato marcato
    public List<SignatureBean> verifyTimeStamp(InputStream inputStream) throws VolException {
        // Parses a standalone token from the stream and verifies it with its embedded TSA
        // certificate, or with none when the token carries none. No content is compared, so
        // tsCorresponding is left for the caller to set.
        logger.debug(I.d() + "VerifyTimeStamp");

        SignedEnvelopeI signedEnvelope = null;
        TimeStampToken timeStampToken = null;

        try {
            timeStampToken = new TimeStampToken(Utils.toByteArray(inputStream));
            Certificate tsaCert = null;
            if(timeStampToken.getTSACert()!= null){
                tsaCert = new Certificate(timeStampToken.getTSACert());
            }

            if (tsaCert == null) {
                signedEnvelope = new TimeStampTokenAdapter(timeStampToken, null);
            }else{
                signedEnvelope = new TimeStampTokenAdapter(timeStampToken, tsaCert.getEncoded());
            }
        } catch (CapiException e) {
            logger.error(I.d() + e.getMessage());
            throw new VolException("Il dato passato non e' una marca temporale", e);
        } catch (IOException e) {
            logger.error(I.d() + e.getMessage());
            throw new VolException("Il dato passato non e' una marca temporale", e);
        }
        String signingDate = null;

        try {
            signingDate = signedEnvelope.getSigningTime(0);
        } catch (CapiException e1) {
            logger.error(I.d() + e1.getMessage());
            throw new VolException("Impossibile recuperare la data dal timeStampToken", e1);
        }
        ValidationDate validationDate = new ValidationDate(signingDate, DateSource.TIMESTAMP);
        List<SignatureBean> signatureBeanList = verifySignedEnvelope(signedEnvelope, validationDate, defaultVerifyRevocation, true);

        // add timeStampToken to the first SignatureBean
        signatureBeanList.get(0).setTimeStampTokenCapi(timeStampToken);

        return signatureBeanList;
    }
	
	/**
	 * @param timeStampToken
	 * @param inputStream
	 * @return
	 * @throws VolException
	 */
    public List<SignatureBean> verifyTimeStamp(TimeStampToken timeStampToken, InputStream inputStream) throws VolException {
    	// Revocation checking follows "verify.revocation".
    	return verifyTimeStamp(timeStampToken, inputStream, defaultVerifyRevocation);
    }
    
	/**
	 * Same steps as the tsaCert variant, but the TSA certificate comes from the token itself and
	 * the caller decides on revocation checking. The imprint comparison runs before the token is
	 * parsed as an envelope, so the stream is consumed first.
	 */
	public List<SignatureBean> verifyTimeStamp(TimeStampToken timeStampToken, InputStream inputStream, boolean checkValidity) throws VolException  {


		logger.debug(I.d() + "VerifyTimeStamp");

		SignedEnvelopeI signedEnvelope = null ;

		// Hash nella marca MessImpr.hashedMessage: calcolato con il dato passato input (document)
		boolean isMessImprHashEqualDocHash = true;
        try {
        	// A compare that throws, unlike a plain mismatch, raises "Marcatura temporale non
        	// valida".
        	isMessImprHashEqualDocHash = timeStampToken.compare(inputStream, null);
        } catch (Exception e) {
			logger.error(null, e);
			throw new VolException("Marcatura temporale non valida", e);
        }
		try {
			Certificate tsaCert = null;
			if(timeStampToken.getTSACert()!= null){
				tsaCert = new Certificate(timeStampToken.getTSACert());
			}
			
			if (tsaCert == null) {
				signedEnvelope = new TimeStampTokenAdapter(timeStampToken, null);
			}
			else {
				signedEnvelope = new TimeStampTokenAdapter(timeStampToken, tsaCert.getEncoded());
			}
		} catch (CapiException e) {
			logger.error(I.d()+e.getMessage());
			throw new VolException("Il documento non e' un documento di marcatura temporale", e);
		}
		String signingDate = null ;
		try {
			signingDate=signedEnvelope.getSigningTime(0) ;
		} catch (CapiException e1) {
			logger.error(I.d()+e1.getMessage());
			throw new VolException("Impossibile recueperare la data dal timeStampToken", e1);
		}
		ValidationDate validationDate = new ValidationDate(signingDate,DateSource.TIMESTAMP) ;

		List<SignatureBean> signatureBeanList = verifySignedEnvelope(signedEnvelope, validationDate, checkValidity, true);

		// add timeStampToken to the first SignatureBean
		signatureBeanList.get(0).setTimeStampTokenCapi(timeStampToken);

		// A mismatch marks the first bean invalid instead of throwing, so callers still get the
		// token's certificate details.
		if (!isMessImprHashEqualDocHash) {
			signatureBeanList.get(0).setSignatureValid(false);
		}
		else {
			signatureBeanList.get(0).setTsCorresponding(true);
		}
		return signatureBeanList;
	}

	//==========  VERIFY PDF =========

	/**
	 *
	 * @param inputStream
	 * @return Array of Signer info
	 * @throws VolException
	 */
	public List<SignatureBean> verifyPDF(InputStream inputStream, ValidationDate validationDate) throws VolException {
		return verifyPDF(inputStream, validationDate, defaultVerifyRevocation);
	}

	/**
	 *
	 * @param inputStream
	 * @param bCheckValidity
	 * @return
	 * @throws VolException
	 */
	public List<SignatureBean> verifyPDF(InputStream inputStream, ValidationDate validationDate, boolean bCheckValidity) throws VolException {
		// The stream is copied to a temp file so Utils.checkPdf can inspect it by path; the file
		// is deleted in finally. An IOException whose message is "PDF header signature not found."
		// is reported as an invalid PDF; any other IOException is reported as a failure to save
		// the input.
		logger.debug(I.d() + "VerifyPDF con inputStream");
        List<SignatureBean> signatureBeans;
		File inputFile = null;
		FileInputStream tempIs = null;
		SignedPDF spdf = null;
		try {
			inputFile = File.createTempFile("vol", ".tmp", tmpdir);
			FileOutputStream fileOutputStream = new FileOutputStream(inputFile);
			Utils.inputStreamToOutputStream(inputStream, fileOutputStream);
			inputStream.close();
			fileOutputStream.close();
			if(!Utils.checkPdf(inputFile.getAbsolutePath())){
				throw new VolException("Documento PDF non valido");
			}else{
                tempIs = new FileInputStream(inputFile);
				spdf = new SignedPDF(tempIs);
                signatureBeans = verifyPDFSignatures(spdf, validationDate, bCheckValidity);
			}
		} catch (CapiException e) {
			logger.error(I.d()+e.getMessage());
			throw new VolException("Documento PDF non valido", e);
		} catch (IOException e) {
			logger.error(I.d()+e.getMessage());
			if(e.getMessage().equalsIgnoreCase("PDF header signature not found.")){
				throw new VolException("Documento PDF non valido", e);
			}else{
				throw new VolException("Impossibile salvare il file di input", e);
			}
		} finally {
			if (spdf != null) {
				spdf.close();
			}
			if (tempIs != null) {
				try {
					tempIs.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
			if (inputFile != null) {
				inputFile.delete();
			}
		}
		return signatureBeans;
	}

	/**
	 *
	 * @param inputFile
	 * @return Array of Signers info
	 * @throws VolException
	 */
	public List<SignatureBean> verifyPDF(File inputFile, ValidationDate validationDate) throws VolException {
		return verifyPDF(inputFile, validationDate, defaultVerifyRevocation);
	}

	/**
	 *
	 * @param inputFile
	 * @param bCheckValidity
	 * @return
	 * @throws VolException
	 */
	public List<SignatureBean> verifyPDF(File inputFile, ValidationDate validationDate, boolean bCheckValidity) throws VolException {
		// Checks and opens the caller's file in place, without a temp copy; the SignedPDF is
		// closed in finally.
		logger.debug(I.d() + "VerifyPDF con inputStream");
        List<SignatureBean> signatureBeans;
        SignedPDF spdf = null;
		try {
			if(!Utils.checkPdf(inputFile.getAbsolutePath())){
				throw new VolException("Documento PDF non valido");
			}else{
				spdf = new SignedPDF(inputFile.getAbsolutePath());
                signatureBeans = verifyPDFSignatures(spdf, validationDate, bCheckValidity);
			}
		} catch (CapiException e) {
			logger.error(I.d()+e.getMessage());
			throw new VolException("Documento PDF non valido", e);
		} finally {
            if (spdf != null) {
                spdf.close();
            }
        }
		return signatureBeans;
	}

	/**
	 *
	 * @param spdf classe inizializzata con il PDF firmato da verificare
	 * @return
	 * @throws VolException
	 */
	public List<SignatureBean> verifyPDF(SignedPDF spdf, ValidationDate validationDate) throws VolException {
		return verifyPDF(spdf, validationDate, defaultVerifyRevocation);
	}

	/**
	 *
	 * @param spdf
	 * @param bCheckValidity
	 * @return
	 * @throws VolException
	 */
	public List<SignatureBean> verifyPDF(SignedPDF spdf, ValidationDate validationDate, boolean bCheckValidity) throws VolException {
		logger.debug(I.d() + "VerifyPDF con classe SignedPDF");
		return verifyPDFSignatures(spdf, validationDate, bCheckValidity);
	}

	/**
	 * An unsigned PDF fails with VolException. Otherwise each revision's signature beans are
	 * appended in the order getRevisions returns them. Both library errors and validation errors
	 * are rewrapped in a new VolException.
	 */
	private List<SignatureBean> verifyPDFSignatures(SignedPDF spdf, ValidationDate validationDate, boolean checkValidity) throws VolException {
		logger.debug(I.d() + "verifyPDFSignatures");
		List<SignatureBean> signatureBeans = new ArrayList<SignatureBean>();
		try {
			if (!spdf.isSigned()) {
				spdf.close();
				logger.error(I.d()+"PDF non firmato");
				throw new VolException("PDF non firmato");
			}
			for (RevisionInformation rev : spdf.getRevisions()) {
				List<SignatureBean> signatureBeansRev = verifyPDFRevision(spdf, rev, validationDate, checkValidity);
				if (signatureBeansRev != null) {
					signatureBeans.addAll(signatureBeansRev);
				} else {
					logger.warn(I.d()+"Revision non signed");
				}
			}
		} catch (CapiException e) {
			logger.error(I.d()+e);
			throw new VolException(e);
		} catch (VolException e) {
			logger.error(I.d()+e);
			throw new VolException(e);
		}
		return signatureBeans;
	}

	/**
	 * Verify and validate certificate object
	 * Certificate must have his full chain (and root)
	 * @param cert certificate Object
	 * @return List CertificateBeans
	 */
	public List<CertificateBean> verifyCertChain(Certificate cert) {
		// Uses the current time in the configured zone, marked SYSTEM. There is no signature
		// level, so the LT path never applies.
		logger.debug(I.d() + "verifyCertChain");

		DateFormat df = getDateFormatter();
		String signTS = df.format(new Date());
		ValidationDate validationDate = new ValidationDate(signTS,DateSource.SYSTEM);
		return verifyCertificateChain (null, cert, validationDate, defaultVerifyRevocation, cdb_epc, false);
	}

	/**
	 * Verify and validate certificate object
	 * Certificate must have his full chain (and root)
	 * @param cert certificate Object
	 * @return List CertificateBeans
	 */
	public List<CertificateBean> verifyCertChain(Certificate cert, ValidationDate validationDate) {
		logger.debug(I.d() + "verifyCertChain");
		return verifyCertificateChain(null, cert, validationDate, defaultVerifyRevocation, cdb_epc, false);
	}

	/**
	 * Verify and validate certificate object
	 * Certificate must have his full chain (and root)
	 * @param cert certificate Object
	 * @param bIgnoreRSVerified RS verification flag passed to the revocation check
	 * @return List CertificateBeans
	 */
	public List<CertificateBean> verifyCertChain(Certificate cert,boolean bIgnoreRSVerified) {
		// bIgnoreRSVerified is passed on as given instead of being read from the certificate.
		logger.debug(I.d() + "verifyCertChain");

		DateFormat df = getDateFormatter();
		String signTS = df.format(new Date());
		ValidationDate validationDate = new ValidationDate(signTS,DateSource.SYSTEM);
		return verifyCertificateChain(null, cert, validationDate, defaultVerifyRevocation, cdb_epc, false, bIgnoreRSVerified);
	}

	/**
	 * Verify the revocation status of the given serial numbers of an issuer
	 * @param serialnumber serial numbers to check
	 * @param issuerdn issuer DN
	 * @param urls CRL distribution points
	 * @param signTS validation date (system date if null)
	 * @return List RevocationBeans
	 */
    public List<RevocationBean> verifyCertificateRevocation(String[] serialnumber, String issuerdn, String[] urls, String signTS) {
        // Each serial is checked only against CRLs, whatever "verify.mode" says. A null signTS
        // means now in the configured zone. A bean that is neither revoked nor carrying a reason
        // is labelled "VALID", and each bean records signTS. An empty serial array gives an empty
        // list.
        logger.debug(I.d() + "verifyCertificateRevocation");
        logger.debug(I.d() + "Issuer " + issuerdn + "(" + serialnumber + ")");
        if(signTS==null){
            DateFormat df = getDateFormatter();
            signTS = df.format(new Date());
        }
        List<RevocationBean> revocationBeans = new ArrayList<RevocationBean>();

        for (int i = 0; i < serialnumber.length; i++) {
            RevocationBean revocationBean = crlhelper.validateCertificateRevocation(serialnumber[i], issuerdn, urls,
                signTS);

            if (revocationBean.getCertRevoked() == false && revocationBean.getInvalidityReason().equalsIgnoreCase("")) {
                revocationBean.setInvalidityReason("VALID");
            }
            revocationBean.setValidationDate(signTS);
            revocationBeans.add(revocationBean);
        }

        return revocationBeans;
    }

	//---------------------------- UTILITY
	private synchronized List<CertificateBean> verifyCertificateChain(LevelValidation lvlValidation, Certificate cert, ValidationDate validationDate, boolean bCheckCertificate, CertDB cdb, boolean graphometric) {
		// Reads the RS flag from the certificate; a failure to read it counts as false. The method
		// is synchronized on the instance, so concurrent chain checks on one Validator run one at
		// a time.
		boolean isRsVerified = false;
		try{
			isRsVerified = cert.isRsVerifyed();
		}catch (Exception e) {
			logger.error(I.d()+ "RS Verify detect fallita "+e.getMessage());
		}
		return verifyCertificateChain(lvlValidation, cert, validationDate, bCheckCertificate, cdb, graphometric, isRsVerified);
	}
	
	// riformatta le date di validita' del certificato con il DateFormat configurato
	private CertificateBean checkDateFormat(CertificateBean certificateBean) {
		// Parses both validity dates with the configured formatter and prints them back, so a date
		// written in another zone is re-expressed in the configured one. A value that does not
		// parse is left as it was, and null gives null. The bean is changed in place and also
		// returned.
		if (certificateBean == null) {
			return null;
		}
		DateFormat df = getDateFormatter();
		Date parse;
		try {
			parse = df.parse(certificateBean.getCert_valfrom());
			certificateBean.setCert_valfrom(df.format(parse));
		} catch (ParseException ex) {
			java.util.logging.Logger.getLogger(Validator.class.getName()).log(Level.SEVERE, null, ex);
		}

		try {
			parse = df.parse(certificateBean.getCert_valuntil());
			certificateBean.setCert_valuntil(df.format(parse));
		} catch (ParseException ex) {
			java.util.logging.Logger.getLogger(Validator.class.getName()).log(Level.SEVERE, null, ex);
		}
		return certificateBean;
	}

	/**
	 * Returns the leaf bean first, then one bean per CA checked. There are three routes: the
	 * remote proxy when enabled, a graphometric route that checks only the validity period, and
	 * the standard route using embedded LT evidence or the revocation helpers. Chain building then
	 * asks cdb.onLineVerify for the CAs and stops at the first CA that is out of date or invalid.
	 */
	private synchronized List<CertificateBean> verifyCertificateChain(LevelValidation lvlValidation, Certificate cert, ValidationDate validationDate, boolean checkCertificate, CertDB cdb, boolean bGraphometric, boolean bIsRsVerified) {
		logger.debug(I.d() + "verifyCertChain");

		try {
			logger.debug(I.d() + "Issuer " + cert.getIssuerDN());
			logger.debug(I.d() + cert.getSubjectDN() + "(" + cert.getSerialNumber() + ")");
		} catch (CapiException e) {
		}

		List<CertificateBean> certificateChainBean = new ArrayList<CertificateBean>();
		CertificateBean certificateBean = null;

		// With the proxy on, its answer is the whole result: one bean and no local chain. On
		// failure the result is one bean carrying the error message as invalidity reason. Only if
		// even that bean cannot be built does the code continue with the local checks.
		if(this.proxyvolcertverify == true){
			String failure;
			try{
				VolProxyClient volproxy = new VolProxyClient(this.proxyvolendpoint, this.netConf, this.logger);
				certificateBean = checkDateFormat(volproxy.VerifyCertificate(cert, validationDate.getDate()));
				certificateChainBean.add(certificateBean);

				return certificateChainBean;
			}catch (VolException e){
				logger.error(I.d() + "VolException "+e.getMessage());
				logger.debug(I.d() + "validateCertificate con vol fine");
				failure = e.getMessage();
			} catch (CapiException e) {
				logger.error(I.d() + "CapiException "+e.getMessage());
				logger.debug(I.d() + "validateCertificate con CRL fine");
				failure = e.getMessage();
			}
			// senza la risposta del servizio remoto la verifica del certificato fallisce
			try {
				certificateBean = new CertificateBean(cert.getEncoded());
				certificateBean.setInvalidityReason(failure);
				certificateChainBean.add(checkDateFormat(certificateBean));
				return certificateChainBean;
			} catch (VolException | CapiException e) {
				logger.error(I.d() + e.getMessage());
			}
		}

		// Graphometric certificates: only the validity period at the validation date is checked,
		// not revocation, and the CRL status is set to "VALID". An expired certificate with
		// expired_cert_warning set is not marked invalid.
		if(bGraphometric){
			try {
				certificateBean = new CertificateBean(cert.getEncoded());
			} catch (VolException e) {
				logger.error(I.d() + "VolException "+e.getMessage());
				logger.debug(I.d() + "validateCertificate con CRL fine");
				return null ;
			} catch (CapiException e) {
				logger.error(I.d() + "CapiException "+e.getMessage());
				logger.debug(I.d() + "validateCertificate con CRL fine");
				return null;
			}

			try {
				cert.isValid(validationDate.getDate(), "dd/MM/yyyy HH:mm:ss zzz");
				certificateBean.setCertTimeValid(true);
				certificateBean.setCerValid(true);
			} catch (CertificateExpiredException e) {
				if(expired_cert_warning){
					certificateBean.setInvalidityReason("Expired Warning");
					certificateBean.setCertTimeValid(false);	
				}	
				else {
					certificateBean.setInvalidityReason("Expired");
					certificateBean.setCertTimeValid(false);
					certificateBean.setCerValid(false);
				}			
			} catch (CertificateNotYetValidException e) {
				certificateBean.setInvalidityReason("Not yet valid");
				certificateBean.setCertTimeValid(false);
				certificateBean.setCerValid(false);
			} catch (CapiException e) {
				certificateBean.setInvalidityReason("Unknown "+e.getMessage());
				certificateBean.setCertTimeValid(false);
				certificateBean.setCerValid(false);
			}
			certificateBean.setCrlStatus("VALID");
			certificateBean.setRootGraphometric(true);

			certificateBean = checkDateFormat(certificateBean);
		}
		else {
			// Step 1: check LT certificate status from evidence-record (ARCHIVE TIME ESTABLISHED)
			if ((lvlValidation != null) && (lvlValidation.getLevel().compareTo(SignatureLevel.LT) >= 0)) {
				// At level LT and above, validateCertificateLT works from the evidence inside the
				// signature. It returns null when it cannot decide, which sends the code to the
				// helpers below.
				certificateBean = checkDateFormat(validateCertificateLT(cert, lvlValidation));
			}

			// Step 2: check status ES, ES-T and ES-C certificates valid at SIGNTIME + ES-A certificates valid at ARCHIVE TIME
			// Controllo il certificato per la revoca (Sia X logica gerarchica del CERTIFICATO)
			if ((certificateBean == null) || (!certificateBean.getCertValid() && certificateBean.getRevocationReason().equals("6")))
			{
				// The helpers run when there is no LT result, or when the LT result is invalid
				// with reason "6". validateCertificateLT sets "6" for certificateHold, so a
				// suspended certificate is rechecked with current data.
				certificateBean = checkDateFormat(firsthelper.validateCertificate(cert, validationDate.getDate(), checkCertificate, bIsRsVerified));

				if (((certificateBean.getCrlStatus().equalsIgnoreCase("NOT FOUND")) || 
					(certificateBean.getCrlStatus().equalsIgnoreCase("OCSP_CHECK") && 
						(certificateBean.getInvalidityReason().equalsIgnoreCase("Unknown revocation status")// qualcosa non va o nel certificato del servizio oppure nella catena di cert del servizio
						|| certificateBean.getInvalidityReason().equalsIgnoreCase("OCSP response without cutoff extension")
						))
					) && (secondhelper != null)) 
				{
					// The second helper runs only when it exists and the first one either found no
					// status ("NOT FOUND") or got an OCSP answer with "Unknown revocation status"
					// or "OCSP response without cutoff extension".
					certificateBean = checkDateFormat(secondhelper.validateCertificate(cert, validationDate.getDate(), checkCertificate, bIsRsVerified));
				}

				// non revocato alla data di firma ma revocato adesso: il certificato e' considerato valido
				if (certificateBean.getCrlStatus().equalsIgnoreCase("OCSP_CHECK") &&
						certificateBean.getInvalidityReason().equalsIgnoreCase("Not revoked at signing time but revoked now")) {
					// A certificate that OCSP reports as revoked only after the signing time is
					// accepted as valid, with CRL status "VALID".
					certificateBean.setCerValid(true);
					certificateBean.setCertRevoked(false);
					certificateBean.getCrlBean().setCrlValid(true);
					certificateBean.setCrlStatus("VALID");
				}
			}
		}
		certificateBean = checkDateFormat(certificateBean);

		certificateChainBean.add(certificateBean);
		try {
			CertDBItem[] caCerts = null;

			// step 1: check immediately ROOTS CAs on LT evedence-records
			if ((lvlValidation != null) && (lvlValidation.getLevel().compareTo(SignatureLevel.LT) >= 0)) {
				// The root taken from the LT evidence is looked up in the store. On success the
				// evidence chain is appended as beans and returned, with no check of CA revocation
				// or dates. Encoding or lookup errors mark the leaf untrusted and invalid.
				X509Certificate rootCert = lvlValidation.getChainRootCertificate(cert.getInternalCert());
				if (rootCert != null) {
					try {
						caCerts = cdb.onLineVerify(netConf, rootCert.getEncoded());
						CertDBItem[] chain = lvlValidation.getChain(cert.getInternalCert());
						for (int i=0; i<chain.length;i++) {
							CertificateBean chainCertificateBean = new CertificateBean(chain[i].getCertificate().getEncoded());
							certificateChainBean.add(chainCertificateBean);
						}
						return certificateChainBean;
					} catch (CertificateEncodingException ex) {
						logger.error("Impossibile validare la root:"+ex.getMessage());
						certificateBean.setCerTrust(false);
						certificateBean.setCerValid(false);
						return certificateChainBean;
					} catch (VolException ex) {
						logger.error("Impossibile validare la catena dei certificati:"+ex.getMessage());
						certificateBean.setCerTrust(false);
						certificateBean.setCerValid(false);
						return certificateChainBean;
					} catch (CapiException ex) {
						logger.error("Impossibile validare la catena dei certificati:"+ex.getMessage());
						certificateBean.setCerTrust(false);
						certificateBean.setCerValid(false);
						return certificateChainBean;
					}
				}
				// At level LT without an evidence root, the code falls back to building the chain
				// online from the leaf.
				caCerts = cdb.onLineVerify(netConf, cert.getEncoded().getBytes());
			}
			// Step 2: get ROOTS CAs online
			else {
				caCerts = cdb.onLineVerify(netConf, cert.getEncoded().getBytes());
			}

			// step 3: build chain
			certificateBean.setCertCorrupted(false);

			// When no CA is found, only the leaf is returned, untrusted and invalid. With a
			// graphometric store configured, verifySignedEnvelope treats this one-element list as
			// a cue to retry in that store.
			if (caCerts.length == 0) {
				logger.debug(I.d() + "Impossibile trovare la catena dei certificati di root");
				certificateBean.setCerTrust(false);
				certificateBean.setCerValid(false);
				return certificateChainBean;
			}
			logger.debug(I.d() + "Trovata la catena dei certificati di root");
			certificateBean.setCerTrust(true);
			// CAs are checked in the order the store returns them. An UNTRUSTED flag on any of
			// them makes the leaf untrusted without stopping the loop.
			for (int j = 0; j < caCerts.length; ++j) {
				// Controllo il certificato per la revoca
				Certificate certificateCa = caCerts[j].getCertificate();
				// Controllare trust radici
				if (caCerts[j].getTrust() == CertDBItem.UNTRUSTED) {
					certificateBean.setCerTrust(false);
				}

				// CAs are checked with the RS flag false, and the second helper is tried only on
				// "NOT FOUND", a narrower rule than the one for the leaf.
				CertificateBean certificateBeanCA = firsthelper.validateCertificate(certificateCa, validationDate.getDate(), checkCertificate, false);
				if (certificateBeanCA.getCrlStatus().equalsIgnoreCase("NOT FOUND") && (secondhelper != null)) {
					certificateBeanCA = secondhelper.validateCertificate(certificateCa, validationDate.getDate(), checkCertificate, false);
				}
				certificateChainBean.add(certificateBeanCA);

				// Controllo date del certificato di root sulla base della data usata nell'analisi
				// (data della validazione o data lt)
				try {
					// Each CA must be within its validity period at the validation date. Otherwise
					// the leaf gets "Root expired", "Root not yet valid" or "Unknown …", and the
					// list built so far, including this CA, is returned.
					certificateCa.isValid(validationDate.getDate(), "dd/MM/yyyy HH:mm:ss zzz");
				} catch (CertificateExpiredException e) {
					logger.error(I.d() + "Certificato di root scaduto");
					certificateBean.setInvalidityReason("Root expired");
					certificateBean.setCerValid(false);
					logger.debug(I.d() + "Uscita dalla VerifyCertChain");
					return certificateChainBean;
				} catch (CertificateNotYetValidException e) {
					logger.error(I.d() + "Certificato  di root non ancora valido");
					certificateBean.setInvalidityReason("Root not yet valid");
					certificateBean.setCerValid(false);
					logger.debug(I.d() + "Uscita dalla VerifyCertChain");
					return certificateChainBean;
				} catch (CapiException e) {
					logger.error(I.d() + "Sconosciuto: " + e.getMessage());
					certificateBean.setInvalidityReason("Unknown " + e.getMessage());
					certificateBean.setCerValid(false);
					logger.debug(I.d() + "Uscita dalla VerifyCertChain");
					return certificateChainBean;
				}
				if (!certificateBeanCA.getCertValid()) {
					certificateBean.setCertRevoked(certificateBeanCA.getCertRevoked());
					certificateBean.setCrlBean(certificateBeanCA.getCrlBean());
					// The CA's reason is appended after a newline, e.g. leaf reason "" and CA
					// reason "X" give "\nX". The CA's revocation data replaces the leaf's.
					certificateBean.setInvalidityReason(
						certificateBean.getInvalidityReason() 
						+ "\n" 
						+ certificateBeanCA.getInvalidityReason());
					logger.error(
						I.d() 
						+ "Certificato di root: " + certificateBeanCA.getInvalidityReason());
					logger.debug(I.d() + "Uscita dalla VerifyCertChain");
					return certificateChainBean;
				}
			}

		} catch (CapiException e) {
			// A library error whose message starts with "altered", in any case, marks the
			// certificate corrupted. Any such error leaves the leaf untrusted and invalid.
			if(e.getMessage().toLowerCase().startsWith("altered")){
				certificateBean.setCertCorrupted(true);
			}
			else{
				certificateBean.setCertCorrupted(false);
			}
			logger.error(I.d() + e.getMessage());
			logger.debug(I.d() + "verifyCertChain");
			certificateBean.setCerTrust(false);
			certificateBean.setCerValid(false);
			return certificateChainBean;
		}

		return certificateChainBean;
	}

	/**
	 * For each signer it verifies countersignatures recursively, verifies the timestamp, derives
	 * the signature level and picks the validation date. It then checks the cryptographic
	 * signature, fills the bean, verifies the certificate chain and applies the Delibera 45 check.
	 * A signature stays valid only if the cryptographic check, the leaf certificate and that check
	 * all pass. bIsTST marks a timestamp token being verified as an envelope.
	 */
	private List<SignatureBean> verifySignedEnvelope(SignedEnvelopeI signedEnvelope, ValidationDate customValidationDate, boolean bCheckRevocation, boolean bIsTST) throws VolException {
		logger.debug(I.d() + "verifySignedEnvelope " + signedEnvelope.getClass().getName());

		// Setup default objects
		List<SignatureBean> signatureBeans = new ArrayList<SignatureBean>();


		// Adapters that did not recognise their input report themselves as not adapted. Callers
		// match the resulting message "Il documento non e' una busta P7M".
		if (!signedEnvelope.isAdapted()) {
			logger.debug(I.d() + "Il documento non e' una busta P7M");
			throw new VolException("Il documento non e' una busta P7M");
		}

		// Read signers information
		String[] signers = signedEnvelope.listSigners();

		DateFormat df = getDateFormatter();
		GregorianCalendar gregorianCalendar = new GregorianCalendar();

		// Validation Date inizializzata con data di sistema
		if (customValidationDate == null) {
			// A null date means now in the configured zone, marked SYSTEM.
			customValidationDate = new ValidationDate(df.format(new Date()),DateSource.SYSTEM) ;
		}
		// Copy taken before the loop, so each signer starts from the original date.
		// customValidationDate itself is updated in place after each signer, which also changes
		// the caller's object.
		ValidationDate signedEnvelopeValidationDate = new ValidationDate(customValidationDate.getDate(),customValidationDate.getDateSource()) ;
		
		gregorianCalendar.setTimeZone(df.getTimeZone());
		
		try
		{
			logger.debug(I.d() + "Signers found " + signers.length);

			for (int iSigner = 0; iSigner < signers.length; ++iSigner) {
				logger.debug(I.d() + "Signers n. " + iSigner);

				// A per-signer copy, so one signer's timestamp date does not carry over to the
				// next signer.
				ValidationDate validationDate = new ValidationDate(signedEnvelopeValidationDate.getDate(),signedEnvelopeValidationDate.getDateSource()) ;

				// Pubblico la firma
				boolean isSignatureValid = false;
				Certificate signatureCertificate = null;

				SignatureBean signatureBean = new SignatureBean();

				//setto id da passare al controfirmatario
				signatureBean.setId(signedEnvelope.getId());


				//setto il tipo di busta della signature bean
				signatureBean.setEnvelopeType(signedEnvelope.getEnvelopType(iSigner));

				// Countersignatures are verified as separate envelopes, with this signer's
				// starting date and without timestamp treatment.
				if (signedEnvelope.hasCounterSignature(iSigner)) {
					SignedEnvelopeI counterSignedEnvelope = signedEnvelope.getCounterSignature(iSigner);
					signatureBean.setCounterSignatureList(verifySignedEnvelope(counterSignedEnvelope, validationDate, bCheckRevocation, false));
				}

				//TimeStamped
				TimeStampToken timeStampToken = signedEnvelope.getSignatureTimeStampToken(iSigner);

				if (timeStampToken != null) {
					try {
						// For XML signatures the token is verified on its own and then marked
						// corresponding, without an imprint comparison here.
						if (signatureBean.getEnvelopeType().equals("Xml")){
							signatureBean.setTimeStampToken(verifyTimeStamp(new ByteArrayInputStream(timeStampToken.toByteArray(false, true))).get(0));
							signatureBean.getTimeStampToken().setTsCorresponding(true);
						}
						else if(signedEnvelope.getOrigSignature(iSigner)!=null) {
							// When the original signature bytes are available, the token's imprint
							// is compared against them.
							signatureBean.setTimeStampToken(verifyTimeStamp(timeStampToken, new ByteArrayInputStream(signedEnvelope.getOrigSignature(iSigner)), bCheckRevocation).get(0));
						}
						else {
							// Otherwise the token is verified alone.
							signatureBean.setTimeStampToken(verifyTimeStamp(new ByteArrayInputStream(timeStampToken.toByteArray(false, true))).get(0));	
						}
						signatureBean.getTimeStampToken().setId(signatureBean.getId());
					} catch (VolException e) {
						logger.error(I.d()+"TimeStampToken errato o non leggibile: " + e.getMessage());
					}
					// A failed timestamp verification is only logged; the raw token is still
					// attached so level detection can use it.
					signatureBean.setTimeStampTokenCapi(timeStampToken);
				}

				// Set the validation level
				LevelValidation lvlValidation = new LevelValidation();
				// Without a signer certificate, the level stays that of a new LevelValidation. The
				// timestamp used for the level is the verified one when present, otherwise the raw
				// token.
				String signerCertificate = signedEnvelope.getSignerCertificate(iSigner);
				if (signerCertificate != null) {
					Certificate signerCertObj = new Certificate(org.bouncycastle.util.encoders.Base64.decode(signerCertificate));
					TimeStampToken timeStampTokenToValidate = null;

					if(signatureBean.getTimeStampToken()!=null){
						timeStampTokenToValidate = signatureBean.getTimeStampToken().getTimeStampTokenCapi();
					}
					else if (signatureBean.getTimeStampTokenCapi() != null) {
						timeStampTokenToValidate = signatureBean.getTimeStampTokenCapi();
					}

					// XML adapters supply certificates, OCSP responses and CRLs per signer; other
					// envelopes supply them for the whole envelope.
					if (signedEnvelope instanceof XMLEnvelopAdp) {
						//in questo caso ho le firme xades e cades.
						XMLEnvelopAdp xEnv = (XMLEnvelopAdp) signedEnvelope; //casto ad xmlenvelopadp e prendo certificati, ocsp e crls della singola firma
						lvlValidation = LevelValidationUtils.validateLevel(zalmenoToken(timeStampTokenToValidate), signerCertObj.getInternalCert(), xEnv.getCertificates(iSigner), xEnv.getBasicOCSPResponses(iSigner), xEnv.getCRLS(iSigner), logger);
					} else {
						lvlValidation = LevelValidationUtils.validateLevel(zalmenoToken(timeStampTokenToValidate), signerCertObj.getInternalCert(), signedEnvelope.getCertificates(), signedEnvelope.getBasicOCSPResponses(), signedEnvelope.getCRLS(), logger);
					}
				}
				signatureBean.setValidationLevel(lvlValidation);

				//Verifico da dove trovare la data di firma nella firma a seconda del livello rilevato
				if (lvlValidation.getLevel().compareTo(SignatureLevel.T) >= 0 || bIsTST) {
					// At level T and above, or for a token envelope, the timestamp date replaces
					// the current date unless the source is CUSTOM and the custom date is not
					// after the timestamp. E.g. a custom date before the timestamp is kept, while
					// a later custom date, or any SYSTEM or TIMESTAMP date, is replaced. Errors
					// leave the date unchanged.
					if (timeStampToken != null) {
						try {
							Date tstDate = Utils.getSigningDateFromTStamp(timeStampToken);
							try {
								Date curValDate = df.parse(validationDate.getDate());
								boolean isCustom = validationDate.getDateSource() == DateSource.CUSTOM;
								if (!isCustom || curValDate.after(tstDate)) {
									validationDate = new ValidationDate(df.format(tstDate), DateSource.TIMESTAMP);
								}
							} catch (Exception e) {
								logger.debug(e.getMessage());
							}
						} catch (Exception e) {
							logger.debug(I.d() + "TimeStampToken non presente o non leggibile");
						}
					}
				}

				validationDate.getDate();
				String signerCert = null;
				try {
					// This calendar fixes the date for the digest algorithm check and for the
					// Delibera 45 window. An unparseable date throws.
					gregorianCalendar.setTime(df.parse(validationDate.getDate()));
				} catch (ParseException e) {
					throw new VolException("Data di validazione non leggibile", e);
				}

				try {
					// On success verify returns the signer certificate. On failure the signature
					// is marked corrupted, but the certificate is still taken from the envelope so
					// its chain is reported.
					signerCert = signedEnvelope.verify(iSigner);
					isSignatureValid = true;
					signatureBean.setSignatureCorrupted(false);
				} catch (CapiException ex) {
					logger.error(I.d() + ex);
					signerCert = signedEnvelope.getSignerCertificate(iSigner); // I need certificate input
					isSignatureValid = false;
					signatureBean.setSignatureCorrupted(true);
				}
				signatureBean.setSignatureValid(isSignatureValid);

				signatureBean.setRFC5652_SignedAttrDER(signedEnvelope.hasRFC5652_SignedAttrDER(iSigner));

				// populating bean
				String signingTime=signedEnvelope.getSigningTime(iSigner) ;
				// The signing time is re-expressed in the configured zone; text that does not
				// parse is kept as it is.
				if (signingTime != null) {
					try {
						Date parse = df.parse(signingTime);
						signingTime = df.format(parse);
					} catch (ParseException ex) {
						java.util.logging.Logger.getLogger(Validator.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				
				signatureBean.setSignatureDate(signingTime);
				// The bean records the date actually used for this signer, which may differ from
				// the caller's date.
				signatureBean.setVerificationDate(validationDate.getDate());
				signatureBean.setVerificationDateSource(validationDate.getDateSource());

				signatureBean.setSignature(signedEnvelope.getSignature(iSigner));
				signatureBean.setMessageDigest(signedEnvelope.getMessageDigest(iSigner));

				boolean hasSigningCertificateV2 = signedEnvelope.hasSigningCertificateV2(iSigner);
				signatureBean.setHasSigningCertificateV2(hasSigningCertificateV2);

				signatureBean.setAdvancedSignatureOk(signedEnvelope.isAdvancedSignatureCompliance(iSigner));

				signatureBean.setHasSignedAttribute(signedEnvelope.isHasSignedAttribute(iSigner));
				String signerDigestAlg = signedEnvelope.getSignerDigestAlg(iSigner);
				signatureBean.setSignerDigestAlg(signerDigestAlg);

				//Data di validazione usata per la verifica degli algoritmi
				boolean validDigestAlgorithm = Utils.isDigestAlgorithmValid(signerDigestAlg, gregorianCalendar);
				signatureBean.setValidDigestAlgorithm(validDigestAlgorithm);

				if (signedEnvelope instanceof SignedXMLEnvelopeAdapter) {
					signatureBean.setReferences_uri(((SignedXMLEnvelopeAdapter) signedEnvelope).getReferencesUri(iSigner));
				}

				if (signerCert != null) {
					signatureCertificate = new Certificate(signerCert.getBytes());
					List<CertificateBean> certificateBeanList;

					// gestione verifica dei certificati grafometrici
					boolean isRootGraphometric = false;
					// A certificate counts as graphometric when the graphometric store's
					// onLineVerify completes without throwing. Any exception means it is not
					// graphometric.
					try {
					    if (cdb_grp != null){
						cdb_grp.onLineVerify(netConf, signerCert.getBytes());	// CONTROLLO SE IL CERTIFICATO HA LA ROOT CORRETTA SE SI LA FIRMA E GRAFO !!!								
						isRootGraphometric = true;						    
					    }
					} catch (Exception e) {	}
					
					
					if (isRootGraphometric) {    // certificato grafometrico
						certificateBeanList = verifyCertificateChain(null, signatureCertificate, validationDate, bCheckRevocation, cdb_grp, true);
					}
					else {  // nessun certificato grafometrico
						certificateBeanList = verifyCertificateChain(lvlValidation, signatureCertificate, validationDate, bCheckRevocation, cdb_epc, false);
						// A one-element list from the main store means no chain was found. With a
						// graphometric store configured, the certificate is then re-verified there
						// and that result replaces the first.
						if ((certificateBeanList.size() == 1) && (cdb_grp != null)) { // il check precedente ritorna solo il leaf se il certificato di firma è firma grafometrica
							certificateBeanList = verifyCertificateChain(null, signatureCertificate, validationDate, bCheckRevocation, cdb_grp, true);
						}
					}

					// The leaf is always first in the list; an invalid leaf makes the signature
					// invalid.
					CertificateBean certificateBean = certificateBeanList.get(0);
					certificateBean.setRootGraphometric(isRootGraphometric);
					
					signatureBean.setCertificateBean(certificateBean);
					
					if (!certificateBean.getCertValid()) {
						isSignatureValid = false;
					}

					// The remaining beans are the CAs and become the root chain.
					if (certificateBeanList.size() > 1) {
						certificateBeanList.remove(0);
						signatureBean.setRootCertificateChainBean(certificateBeanList);
					}
					
					//Delibera 45: verifico solo se la data della validazione è compresa tra le due soglie
					if (gregorianCalendar.after(Constants.CNIPA45_THRESHOLD_DATE) && Constants.DPCM_AGID_121_2019.after(gregorianCalendar.getTime())) {
						
						// Applies only when the validation date is strictly after
						// CNIPA45_THRESHOLD_DATE and strictly before DPCM_AGID_121_2019. Codes: 0
						// means no warning, 1 digest, 2 SHA1, 3 missing signing certificate v2;
						// any other code counts as no warning.
						int warning = Util.warningDelibera45Compliant(gregorianCalendar.getTime(),isSignatureValid, signerDigestAlg, hasSigningCertificateV2);
						String errorCauseSigner = "";
						switch (warning) {
						case 0: {
							signatureBean.setWarningDelib45(false);
							errorCauseSigner = "No Warning!";
							break;
						}
						case 1: {
							signatureBean.setWarningDelib45(true);
							errorCauseSigner = "Digest Not Compliant!";
							break;
						}
						case 2: {
							signatureBean.setWarningDelib45(true);
							errorCauseSigner = "SHA1 Not Compliant!";
							break;
						}
						case 3: {
							signatureBean.setWarningDelib45(true);
							errorCauseSigner = "No Signer Cert V2!";
							break;
						}
						default: {
							signatureBean.setWarningDelib45(false);
							errorCauseSigner = "No Warning!";
							break;
						}

						}

						signatureBean.setWarningDelib45Message(errorCauseSigner);
						// Codes 1 and 2 invalidate the signature; code 3 is only a warning.
						if (warning != 0 && warning != 3) {
							isSignatureValid = false;
						}
						
					}					
					

				} else {
					// Without a signer certificate the warning is set, but validity still follows
					// the cryptographic check.
					signatureBean.setWarningDelib45(true);		
					signatureBean.setWarningDelib45Message("Signing certificate not found!");
				}

				// The loop variable is reassigned, but checkDateFormat changes each bean in place,
				// so the list entries are still updated.
				for (CertificateBean root : signatureBean.getRootCertificateChainBean()) {
					root = checkDateFormat(root);
				}

				signatureBean.setSignatureValid(isSignatureValid);
				signatureBeans.add(signatureBean);

				//Custom Validation Date
				if (customValidationDate == null){
					customValidationDate = validationDate;
				}
				else {
					// After each signer, the caller's date takes the first timestamp date over a
					// non-timestamp source, then keeps the oldest timestamp date. E.g. signers
					// timestamped at T2 and then T1, with T1 earlier, leave T1.
					if(validationDate.getDateSource().equals(DateSource.TIMESTAMP)
                               && (!customValidationDate.getDateSource().equals(DateSource.TIMESTAMP))
                       ){
						customValidationDate.setDate(validationDate.getDate());
						customValidationDate.setDateSource(validationDate.getDateSource());
					}
					else if(validationDate.getDateSource().equals(DateSource.TIMESTAMP)
							      && (customValidationDate.getDateSource().equals(DateSource.TIMESTAMP))
					)
					{
						try {
							Date previousDate = df.parse(customValidationDate.getDate());
							Date thisDate = df.parse(validationDate.getDate());
							//si tiene la data di marca piu' vecchia tra quelle dei firmatari
							if(previousDate.after(thisDate)){
								customValidationDate.setDate(validationDate.getDate());
								customValidationDate.setDateSource(validationDate.getDateSource());
							}

						} catch (ParseException ex) {
							java.util.logging.Logger.getLogger(Validator.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
				}
			}
		} catch (CapiException e) {
			logger.error(I.d() + e.getMessage());
			throw new VolException(e);
		}
		logger.debug(I.d() + "Fine VerifySignedEnvelope");
		return signatureBeans;
	}

    /**
     * Verifies every signature of one revision and records which fields, data and annotations
     * later revisions change. Any signature that breaks PAdES certification is marked invalid. The
     * change data is set before the certification check, which reads it from the bean.
     */
    private List<SignatureBean> verifyPDFRevision(SignedPDF signedPDF, RevisionInformation rev, ValidationDate validationDate, boolean validityCheck) throws VolException {
        List<SignatureBean> signatureBeans = new LinkedList<SignatureBean>();
        for (PadesSignatureInformation signInfo : rev.getSignatures()){
            SignatureBean signatureBean = verifyPDFSignature(signedPDF, signInfo, validationDate, validityCheck);
            signatureBeans.add(signatureBean);
            signatureBean.setPadesRevisioneUpdateField(signInfo.nextRevisionUpdateField());
			signatureBean.setPadesRevisioneUpdateData(signInfo.nextRevisionsUpdateObject());
			signatureBean.setPadesRevisioneUpdateAnnotation(signInfo.nextRevisionUpdateAnnotation());
			if (!PadesUtils.isValidPadesCertification(signatureBean)) {
				// signature breaks PAdES certification
				signatureBean.setSignatureValid(false);
			}
        }
        return signatureBeans;
    }

    /**
     * Builds one bean for a PDF signature. It verifies the timestamp, derives the level from DSS
     * evidence, chooses the validation date, and names the envelope from subfilter and
     * certification level. It then checks the signature and verifies the chain in the graphometric
     * or main store. Returns null when the library reports "PDF is not signed".
     */
    private SignatureBean verifyPDFSignature(
        SignedPDF signedPDF,
        PadesSignatureInformation signInfo,
        ValidationDate customValidationDate,
        boolean bCheckRevocation) throws VolException {
        logger.debug(I.d() + "verifyPdfRevision");

        if(signInfo == null){
            throw new VolException("invalid pades signature information");
        }

        SignatureBean signatureBean = new SignatureBean();

        boolean isSignatureValid = false;
        Certificate signatureCertificate = null;

        DateFormat df = getDateFormatter();
        signatureBean.setSignatureCoverAllRevision(signInfo.isSignature_cover_all_revision());

        GregorianCalendar gregorianCalendar = new GregorianCalendar();

		// controllo grafometrica
		InputStream inner_graphometric_signature = null;
		ByteArrayInputStream is_g_blob = null;
		ByteArrayInputStream is_impr1_signed = null;
		ByteArrayOutputStream os_Impronta_1_dec = null;

		try {
            TimeStampToken timeStampToken = null;
            if(signInfo.getSignatureTimeStampToken()!= null){
                timeStampToken = new TimeStampToken(signInfo.getSignatureTimeStampToken());

                try {
                    // The token's imprint is compared with the signature value bytes. A failure is
                    // logged and the raw token is still attached.
                    signatureBean.setTimeStampToken(verifyTimeStamp(timeStampToken, new ByteArrayInputStream(signInfo.getSignature()), bCheckRevocation).get(0));
					signatureBean.getTimeStampToken().setId(signatureBean.getId());
                } catch (VolException e) {
                    logger.error(I.d()+"TimeStampToken errato o non leggibile: " + e.getMessage());
                }
                signatureBean.setTimeStampTokenCapi(timeStampToken);
            }
            Certificate signerCertObj = signInfo.getSignerCertificate();
            LinkedList<X509Certificate> certChain = null;
            LinkedList<BasicOCSPResp> OCSPResp = null;
            LinkedList<CRL> CRLs = null;
            // DSS data, when present, supplies certificates, OCSP responses and CRLs for level
            // detection; otherwise those stay null.
            if (signInfo.getPadesDssInfo() != null){
                certChain = signInfo.getPadesDssInfo().getCerts();
                OCSPResp =signInfo.getPadesDssInfo().getOcsps();
                CRLs = signInfo.getPadesDssInfo().getCrls();
            }

            TimeStampToken timeStampTokenToValidate = null;

            if(signatureBean.getTimeStampToken()!=null){
                timeStampTokenToValidate = signatureBean.getTimeStampToken().getTimeStampTokenCapi();
            }
            else if (signatureBean.getTimeStampTokenCapi() != null) {
                timeStampTokenToValidate = signatureBean.getTimeStampTokenCapi();
            }

            // Set the validation level
            LevelValidation lvlValidation = new LevelValidation();
            if (signerCertObj != null) {
                    lvlValidation = LevelValidationUtils.validateLevel(zalmenoToken(timeStampTokenToValidate), signerCertObj.getInternalCert(), certChain, OCSPResp, CRLs, logger);
            }

            signatureBean.setValidationLevel(lvlValidation);
            DateSource dateSource = DateSource.NONE;

            // At level T and above the date comes from the verified timestamp. If that bean is
            // missing, the exception is caught and the date stays as it was.
            if (lvlValidation.getLevel().compareTo(SignatureLevel.T) >= 0) {
                try {
                    Date signDate = Utils.getSigningDateFromTStamp(signatureBean.getTimeStampToken().getTimeStampTokenCapi());
                    customValidationDate = new ValidationDate(df.format(signDate),DateSource.TIMESTAMP);
                    dateSource = DateSource.TIMESTAMP;
                } catch (Exception e) {
                    logger.debug(I.d() + "TimeStampToken non presente o non leggibile");
                }

            } else if((customValidationDate == null || customValidationDate.getDateSource() !=null &&
                            (customValidationDate.getDateSource().equals(DateSource.CUSTOM)
                                    || customValidationDate.getDateSource().equals(DateSource.SYSTEM))) && useDateSign)
            {
                // Below level T, with "usedatesign" on and a null, CUSTOM or SYSTEM date, the raw
                // token date is tried first. If the date is still not from a timestamp, the
                // signature's own date is used, marked SIGNINGTIME; e.g. with no token the read
                // throws and the PDF signing date wins.
                try {
                    Date signDate = Utils.getSigningDateFromTStamp(timeStampToken);
                    customValidationDate = new ValidationDate( df.format(signDate), DateSource.TIMESTAMP);
                } catch (Exception e) {
                    logger.debug(I.d()+"TimeStampToken non presente o non leggibile");
                }

                if (customValidationDate == null || customValidationDate.getDateSource() != null &&
                        (customValidationDate.getDateSource().equals(DateSource.CUSTOM)
                                || customValidationDate.getDateSource().equals(DateSource.SYSTEM)))
                {
                    // si usa la data di firma presente nel documento
                    try {
                        customValidationDate = new ValidationDate(df.format(signInfo.getSignDate().getTime()), DateSource.SIGNINGTIME);
                    } catch (Exception e) {
                        logger.warn("Data non presente nel documento...");
                    }
                }
            }

            // A date that is still null becomes now, marked SYSTEM.
            if (customValidationDate == null) {
                customValidationDate = new ValidationDate(df.format(new Date()), DateSource.SYSTEM);
            }

            try {
                gregorianCalendar.setTime(df.parse(customValidationDate.getDate()));
            } catch (ParseException e) {
                throw new VolException("Data di validazione non leggibile", e );
            }

            // PADES SIGNATURE RECOGNITION
            String subfilter = signInfo.getSubFilter();
            // "adbe.pkcs7.detached" or "adbe.pkcs7.sha1" give "padesbasic", "ETSI.CAdES.detached"
            // gives "padesbes", "ETSI.RFC3161" gives "padestst", and anything else gives "pdf".
            if (subfilter.equalsIgnoreCase("adbe.pkcs7.detached") || subfilter.equalsIgnoreCase("adbe.pkcs7.sha1")) {
                signatureBean.setEnvelopeType("padesbasic");
            }
            else if (subfilter.equalsIgnoreCase("ETSI.CAdES.detached")) {
                signatureBean.setEnvelopeType("padesbes");
            }
            else if (subfilter.equalsIgnoreCase("ETSI.RFC3161")){
                signatureBean.setEnvelopeType("padestst");
            }
            else {
                signatureBean.setEnvelopeType("pdf");
            }

            //setto l'envelopetype in base al livello della firma del PDF
            if (signInfo.getCertificationLevel() == 0) {
                // Certification levels 0 to 3 add a label, e.g. "padesbes" at level 1 becomes
                // "padesbes (Certificata nessun cambiamento permesso)"; other values add nothing.
                signatureBean.setEnvelopeType(signatureBean.getEnvelopeType() + " (" + "Non certificata" + ")");
            }
            else if (signInfo.getCertificationLevel() == 1) {
                signatureBean.setEnvelopeType(signatureBean.getEnvelopeType() + " (" + "Certificata nessun cambiamento permesso" + ")");
            }
            else if (signInfo.getCertificationLevel() == 2) {
                signatureBean.setEnvelopeType(signatureBean.getEnvelopeType() + " (" + "Certificata compilazione moduli possibile" + ")");
            }
            else if   (signInfo.getCertificationLevel() == 3) {
                signatureBean.setEnvelopeType(signatureBean.getEnvelopeType() + " (" + "Certificata compilazione moduli e annotazioni possibili" + ")");
            }

            signatureBean.setPadesCertificationLevel(signInfo.getCertificationLevel());

            String signerCert = null;
            try {
                if (signInfo.getSignerCertificate() != null) {
                    signerCert = signInfo.getSignerCertificate().getEncoded();
                    // An invalid signature is raised as a CapiException so the catch below marks
                    // it corrupted while keeping its certificate.
                    if (!signInfo.isValidSignature()) {
                        throw new CapiException("Invalid signature", CapiException.INVALID_SIGNATURE);
                    }

                    isSignatureValid = true;
                    signatureBean.setSignatureCorrupted(false);
                    signatureBean.setRFC5652_SignedAttrDER(signInfo.hasRFC5652_SignedAttrDER());

                    if (subfilter.equalsIgnoreCase("ETSI.RFC3161")){
                        signatureBean.setTsCorresponding(true);
                    }
                }
            } catch (CapiException ex) {
                logger.error(I.d() + ex);
                // Only the exact "PDF is not signed" message ends this signature with null; any
                // other error keeps the certificate for the chain check.
                if(ex.getMessage().equalsIgnoreCase("PDF is not signed")){

                    return null;
                }else{
                    signerCert = signInfo.getSignerCertificate().getEncoded(); //I need certificate input
                    isSignatureValid = false;
                    signatureBean.setSignatureCorrupted(true);
                }
            }

			// controllo grafometrica
			if (signInfo.getGraphometricInfo() != null) {

			signatureBean.setGraphometricInfo(signInfo.getGraphometricInfo());
			}
			//fine controllo grafometrica

            signatureBean.setSubfilter(subfilter);
            signatureBean.setAdvancedSignatureOk(PadesUtils.checkPades(signInfo));

            if(signInfo.getSignDate()!=null){
                signatureBean.setSignatureDate(df.format(signInfo.getSignDate().getTime()));
            }else{
                signatureBean.setSignatureDate("");
            }
            signatureBean.setVerificationDate(customValidationDate.getDate());
            // The recorded source is TIMESTAMP only when the level-T branch set the date;
            // otherwise it stays NONE, whatever source customValidationDate carries.
            signatureBean.setVerificationDateSource(dateSource);
            String signerDigestAlg = "";

            // If reading the digest fails, only the "adbe.x509.rsa_sha1" subfilter gets "SHA1";
            // otherwise the digest stays empty.
            try{
                signerDigestAlg = signInfo.getSignerDigestAlg();
                signatureBean.setSignature(Utils.signatureToString(signInfo.getSignature()));
            }catch(Exception e){ //dovrebbe sempre esserci il digest
                if(subfilter.equalsIgnoreCase("adbe.x509.rsa_sha1")){
                    signerDigestAlg = "SHA1";
                }
            }
            signatureBean.setSignerDigestAlg(signerDigestAlg);

            boolean hasSigningCertificateV2 = signInfo.hasSigningCertificateV2();
            signatureBean.setHasSigningCertificateV2(hasSigningCertificateV2);
            // The v1 flag is read only when the v2 attribute is missing.
            if(!hasSigningCertificateV2){
                boolean hasSigningCertificate = signInfo.hasSigningCertificate();
                signatureBean.setHasSigningCertificate(hasSigningCertificate); //per delibera45 cades sha1 ma v1.
            }
            
            boolean validDigestAlgorithm = Utils.isDigestAlgorithmValid(signerDigestAlg, gregorianCalendar);
            signatureBean.setValidDigestAlgorithm(validDigestAlgorithm);
            signatureBean.setMessageDigest("");

            //controllo se il padesinformation ha autenticabinding e lo setto
            if(signInfo.getAutentica_info() != null){
                signatureBean.setAutenticabinding(signInfo.getAutentica_info());
            }

            if(signerCert!= null){
                signatureCertificate = new Certificate(signerCert.getBytes());
                List<CertificateBean> certificateBeanList = null;

                // gestione certificati grafometrici
				if (signInfo.getGraphometricInfo() != null && cdb_grp!=null) {
                // For a graphometric signature with a graphometric store, the chain is checked
                // there with revocation on. The fingerprint is SHA256 over the graphometric
                // revision followed by g_blob. impr_signed is a P7M whose content must equal that
                // digest and whose first signature must be valid.
                certificateBeanList = verifyCertificateChain(null, signatureCertificate, customValidationDate, true, cdb_grp, true);

				// controllo rifirma e biometrica
				inner_graphometric_signature = signedPDF.getGraphometricRevisionInputStream(signInfo.getGraphometricInfo());
				is_g_blob = new ByteArrayInputStream(signInfo.getGraphometricInfo().getG_blob());
				byte Impronta_1_new[] = Util.digestStreams("SHA256", new InputStream[]{inner_graphometric_signature, is_g_blob});


				is_impr1_signed = new ByteArrayInputStream(signInfo.getGraphometricInfo().getImpr_signed());
				os_Impronta_1_dec = new ByteArrayOutputStream();
				
				List<SignatureBean> ver_p7m = this.verifyP7MAttached(is_impr1_signed, os_Impronta_1_dec, customValidationDate, true, true);

				byte Impronta_1_dec[] = os_Impronta_1_dec.toByteArray();

				if(ver_p7m.get(0).isSignatureValid() && Arrays.equals(Impronta_1_new, Impronta_1_dec)) {
					signatureBean.setValidGraphometricSignature(true);
				}
					}
                else {
                    // Otherwise the main store is used, with the level derived from the DSS
                    // evidence.
                    certificateBeanList = verifyCertificateChain(lvlValidation, signatureCertificate, customValidationDate, bCheckRevocation, cdb_epc, false);
                }

                CertificateBean certificateBean = certificateBeanList.get(0);
                signatureBean.setCertificateBean(certificateBean);
                if(!certificateBean.getCertValid()) {
                    isSignatureValid = false;
                }

                if(certificateBeanList.size()>1){
                    certificateBeanList.remove(0);
                    signatureBean.setRootCertificateChainBean(certificateBeanList);
                }

                //esito Delibera45
                if  (gregorianCalendar.after(Constants.CNIPA45_THRESHOLD_DATE) && Constants.DPCM_AGID_121_2019.after(gregorianCalendar.getTime())) {

                    // Same Delibera 45 window and codes as for envelopes, but here the outcome
                    // only sets the warning, not validity.
                    int warning = Util.warningDelibera45Compliant(gregorianCalendar.getTime(),isSignatureValid, signerDigestAlg, hasSigningCertificateV2);
                    String errorCauseSigner = "";
                    switch (warning) {
                        case 0: {
                            signatureBean.setWarningDelib45(false);
                            errorCauseSigner = "No Warning!";
                            break;
                        }
                        case 1: {
                            signatureBean.setWarningDelib45(true);
                            errorCauseSigner = "Digest Not Compliant!";
                            break;
                        }
                        case 2: {
                            signatureBean.setWarningDelib45(true);
                            errorCauseSigner = "SHA1 Not Compliant!";
                            break;
                        }
                        case 3: {
                            signatureBean.setWarningDelib45(true);
                            errorCauseSigner = "No Signer Cert V2!";
                            break;
                        }
                        default: {
                            signatureBean.setWarningDelib45(false);
                            errorCauseSigner = " No Warning!";
                            break;
                        }

                    }
                    signatureBean.setWarningDelib45Message(errorCauseSigner);

                }
            }else{
                signatureBean.setWarningDelib45(true);
                signatureBean.setWarningDelib45Message("Signing certificate not found!");
            }


            //fine test delibera45

            if(subfilter.equalsIgnoreCase("ETSI.RFC3161")){
                // per il subfilter RFC3161 la firma e' una marca temporale
                TimeStampToken timeStampTokenCapi =  new TimeStampToken(signInfo.getSignature());
                // With the RFC3161 subfilter the signature value is itself a token, so it is
                // attached as one.
                signatureBean.setTimeStampTokenCapi(timeStampTokenCapi);

            }

            signatureBean.setSignatureValid(isSignatureValid);
        } catch (CapiException e) {
            logger.error(I.d()+e);
            throw new VolException(e);
		} finally {

			// controllo grafometrica

			if(inner_graphometric_signature != null){
				try {
					inner_graphometric_signature.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
            
			if(is_g_blob != null){
				try {
					is_g_blob.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
			if(is_impr1_signed != null){
				try {
					is_impr1_signed.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
			if(os_Impronta_1_dec != null){
				try {
					os_Impronta_1_dec.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}

        }
        logger.debug(I.d()+"Fine verifyPdfRevision");

        return signatureBean ;
    }

	/**
	 * Copies the signature to a temp file and picks a decoder from its first byte. 0x30, the DER
	 * SEQUENCE tag, is read directly. 0x2D, '-', is PEM: the header lines are stripped into a
	 * second temp file and the rest is Base64-decoded. Anything else is Base64-decoded whole. PEM
	 * without a BEGIN line builds no envelope here. This variant pairs the signature with an
	 * original document for detached checks.
	 */
	private StreamSignedEnvelope instanceSignedEnvelope(InputStream inputStream, InputStream originalDoc) throws VolException{
		StreamSignedEnvelope sse = null;
		File noPemBegin = null;
		FileOutputStream fos = null;
		FileInputStream fisTemp = null;
		InputStream derEncodedInputStream = null;
		ResettableFileInputStream fis = null;
		File f = null;

		try {
			f= File.createTempFile("input", "tmp", tmpdir);
			fos= new FileOutputStream(f);
			Utils.inputStreamToOutputStream(inputStream, fos);
			fos.close();
			fis = new ResettableFileInputStream(f);

			int  firstByte = fis.read() ;
			boolean bIsDer = (firstByte == 0x30);
			boolean bIsPem = (firstByte == 0x2D);

			fis.mark(0);// per tornare all'inizio
			fis.reset();

			if (bIsPem) {
				noPemBegin=File.createTempFile("pemtoder", "temp", tmpdir);
				fos=new FileOutputStream(noPemBegin);
				boolean isPemBeginPresent = Util.fromPemString(fis, fos, true);
				if (isPemBeginPresent) {
					fisTemp = new FileInputStream(noPemBegin);
					derEncodedInputStream = Util.base64Decode(fisTemp);
					sse=new StreamSignedEnvelope(derEncodedInputStream, originalDoc);
					fisTemp.close();
				}
				noPemBegin.delete();
			}
			if (bIsDer) {
				sse=new StreamSignedEnvelope(fis, originalDoc);
			}
			if (!bIsPem && !bIsDer){
				fis.reset();
				// controllo se il file è base64
				derEncodedInputStream=Util.base64Decode(fis);
				sse=new StreamSignedEnvelope(derEncodedInputStream, originalDoc);
				fis.close();
			}
		} catch (CapiException e) {
			throw new VolException("Il documento non e' una busta P7M", e);
		} catch (IOException e) {
			throw new VolException("Errore di IO", e);
		} catch(Exception e){
			throw new VolException("Errore di IO", e);
		} 
		finally{
			try { derEncodedInputStream.close();}catch (Exception e) {}
			try { fisTemp.close();}catch (Exception e) {}
			try { fos.close();}catch (Exception e) {}
			try { fis.close();}catch (Exception e) {}
			try { noPemBegin.delete();}catch (Exception e) {}
	        try { f.delete();}catch (Exception e) {}
		}
		return sse;
		}

		/**
		 *
		 * @param inputStream
		 * @param outputStream
		 * @return
		 * @throws VolException
		 */
		private StreamSignedEnvelope instanceSignedEnvelope(InputStream inputStream, OutputStream outputStream) throws VolException {
			// Same decoding as the detached variant, but the envelope writes its attached content
			// to outputStream.
			StreamSignedEnvelope sse = null;
			FileOutputStream fos = null;
			ResettableFileInputStream fis = null;
			FileInputStream fisTemp = null;
			InputStream derEncodedInputStream = null;
			File f = null;
			File noPemBegin = null;
			try {
				f= File.createTempFile("input", "tmp", tmpdir);
				fos= new FileOutputStream(f);
				Utils.inputStreamToOutputStream(inputStream, fos);
				fos.close();
				fis = new ResettableFileInputStream(f);

				int  firstByte = fis.read() ;
				boolean bIsDer = (firstByte == 0x30);
				boolean bIsPem = (firstByte == 0x2D);

				fis.mark(0);// per tornare all'inizio
				fis.reset();

				if (bIsPem) {
					noPemBegin=File.createTempFile("pemtoder", "temp", tmpdir);
					fos=new FileOutputStream(noPemBegin);
					boolean isPemBeginPresent = Util.fromPemString(fis, fos, true);
					if (isPemBeginPresent) {
						fisTemp = new FileInputStream(noPemBegin);
						derEncodedInputStream = Util.base64Decode(fisTemp);
						sse=new StreamSignedEnvelope(derEncodedInputStream, outputStream);
						fisTemp.close();
					}
					noPemBegin.delete();
				}
				if (bIsDer) {
					sse=new StreamSignedEnvelope(fis, outputStream);
				}
				if (!bIsPem && !bIsDer){
					fis.reset();						
					// controllo se il file è base64
					derEncodedInputStream=Util.base64Decode(fis);
					sse=new StreamSignedEnvelope(derEncodedInputStream, outputStream);
					fis.close();
				}
			} catch (CapiException e) {
				throw new VolException("Il documento non e' una busta P7M", e);
			} catch (IOException e) {
				throw new VolException("Errore di IO", e);
			}

			finally{
				try { derEncodedInputStream.close();}catch (Exception e) {}
				try { fisTemp.close();}catch (Exception e) {}
				try { fos.close();}catch (Exception e) {}
				try { fis.close();}catch (Exception e) {}
				try { noPemBegin.delete();}catch (Exception e) {}
				try { f.delete();}catch (Exception e) {}
			}
			return sse;
			}

			/**
			 * Reads the caller's file in place, with no temp copy, and does not delete it; only
			 * the PEM temp file is removed.
			 */
			private StreamSignedEnvelope instanceSignedEnvelope(File f, OutputStream outputStream) throws VolException {
				StreamSignedEnvelope sse = null;
				FileOutputStream fos = null;
				ResettableFileInputStream fis = null;
				FileInputStream fisTemp = null;
				InputStream derEncodedInputStream = null;
				File noPemBegin = null;
				try {
					fis = new ResettableFileInputStream(f);

					int  firstByte = fis.read() ;
					boolean bIsDer = (firstByte == 0x30);
					boolean bIsPem = (firstByte == 0x2D);

					fis.mark(0);// per tornare all'inizio
					fis.reset();

					if (bIsPem) {
						noPemBegin=File.createTempFile("pemtoder", "temp", tmpdir);
						fos=new FileOutputStream(noPemBegin);
						boolean isPemBeginPresent = Util.fromPemString(fis, fos, true);
						if (isPemBeginPresent) {
							fisTemp = new FileInputStream(noPemBegin);
							derEncodedInputStream = Util.base64Decode(fisTemp);
							sse=new StreamSignedEnvelope(derEncodedInputStream, outputStream);
							fisTemp.close();
						}
						noPemBegin.delete();
					}
					if (bIsDer) {
						sse=new StreamSignedEnvelope(fis, outputStream);
					}
					if (!bIsPem && !bIsDer){
						fis.reset();						
						// controllo se il file è base64
						derEncodedInputStream=Util.base64Decode(fis);
						sse=new StreamSignedEnvelope(derEncodedInputStream, outputStream);
					}
				} catch (CapiException e) {
					throw new VolException("Il documento non e' una busta P7M", e);
				} catch (IOException e) {
					throw new VolException("Errore di IO", e);
				}

				finally{
					try { if (derEncodedInputStream != null)derEncodedInputStream.close();}catch (Exception e) {}
					try { if (fisTemp != null)fisTemp.close();}catch (Exception e) {}
					try { if (fos != null)fos.close();}catch (Exception e) {}
					try { if (fis != null)fis.close();}catch (Exception e) {}
					try { if (noPemBegin != null)noPemBegin.delete();}catch (Exception e) {}
				}
				return sse;
			}

    /**
     * Revocation checking follows "verify.revocation".
     */
    public List<SignatureBean> verifyMultiple(InputStream inputStream, OutputStream outputStream, String signingDate) throws VolException {
        return verifyMultiple (inputStream, outputStream, signingDate, defaultVerifyRevocation);
    }

        /**
         * Works like verifyP7MMultiple with two differences: the date string is used as a SYSTEM
         * date, and the first layer that is not a P7M is tried as PDF, then XML. Their beans are
         * added before the layer's bytes go to outputStream. E.g. a P7M wrapping a signed PDF
         * gives the P7M beans followed by the PDF beans. Throws "Il documento non e' firmato" when
         * no layer produced a bean.
         */
        public List<SignatureBean> verifyMultiple(InputStream inputStream, OutputStream outputStream, String signingDate, boolean checkValidity) throws VolException {
            logger.debug(I.d()+"verifyMultiple");
			List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();
            FileOutputStream fileOutputStream;
            List<File> tmpToDelete =new ArrayList<File>() ;

            try {
                boolean c=true;
                File inputFile = File.createTempFile("vol", ".tmp", tmpdir);//crea un nuovo File e lo restituisce in "inputFile"
                tmpToDelete.add(inputFile);
                fileOutputStream = new FileOutputStream(inputFile);
                Utils.inputStreamToOutputStream(inputStream, fileOutputStream);//passa il file da inputStream a fileOutputStream
                inputStream.close();
                fileOutputStream.close();

                ValidationDate validationDate = new ValidationDate(signingDate,DateSource.SYSTEM);

                File outputFile=null;
                while (c) {

                  outputFile = File.createTempFile("vol", ".tmp", tmpdir);//nuovo file vuoto
                  fileOutputStream = new FileOutputStream(outputFile);//connesso al nuovo file vuoto
                  try {
                signatureBeanList.addAll(verifyP7MAttached(inputFile, fileOutputStream, validationDate, checkValidity));//verifica firma -  il contenuto va in outputFile
                } catch (VolException e) {
                    logger.debug(I.d()+"Fine P7M");
                    try {
						signatureBeanList.addAll(verifyPDF(inputFile, validationDate, checkValidity));
                    }  catch (Exception e1){
                        logger.debug(I.d()+"Il file contenuto non \u00c3\u00a8 un PDF");
                        try {
                            signatureBeanList.addAll(verifyXML(inputFile, validationDate, checkValidity));
                        } catch (Exception e2){
                            logger.debug(I.d()+"Il file contenuto non \u00c3\u00a8 un XML");
                        }
                    }
                    FileInputStream input = new FileInputStream(inputFile);
                    Utils.inputStreamToOutputStream(input, outputStream);
                    input.close();
                    c = false;
                } finally {
                    fileOutputStream.close();
                    inputFile=outputFile;
                    tmpToDelete.add(outputFile);
                }
            }
        } catch(IOException e){
            throw new VolException("Impossibile aprire firme multiple", e);
        } finally {
			for (int i=0; i<tmpToDelete.size(); i++) {
				tmpToDelete.get(i).delete();
			}
        }

        if (signatureBeanList.size()==0) {
            throw new VolException("Il documento non e' firmato");
        }

			return signatureBeanList;
    }

    /**
     * Verifies one layer and recurses on the extracted content, so the returned VerifyData nests
     * one level per layer through sub_level. Each layer is tried as P7M, then PDF, then XML; a
     * layer with no bean throws "Il documento non e' firmato". Beans typed "Timestamp" become the
     * level's timestamp, the last one winning, and the rest are signers.
     */
    public VerifyData verifyMultipleV2(InputStream inputStream, OutputStream outputStream, String signingDate, DateSource signDateSource, boolean checkValidity) throws VolException {
        VerifyData verData = new VerifyData();
        List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();
        List<File> tmpToDelete = new ArrayList<File>();
        File outputFile = null;
        File inputFile = null;
        boolean isP7M = false;
        try {
        	outputFile = File.createTempFile("vol", ".tmp", tmpdir);//crea un nuovo File e lo restituisce in outputfile
            inputFile = File.createTempFile("vol", ".tmp", tmpdir);//crea un nuovo File e lo restituisce in inputfile
            tmpToDelete.add(inputFile);
            FileOutputStream fileOutputStream = new FileOutputStream(inputFile);
            Utils.inputStreamToOutputStream(inputStream, fileOutputStream);//passa il file da inputStream a fileOutputStream
            inputStream.close();
            fileOutputStream.close();
            ValidationDate validationDate = new ValidationDate(signingDate,signDateSource);
            fileOutputStream = new FileOutputStream(outputFile);//connesso al nuovo file vuoto
            try {
                signatureBeanList.addAll(verifyP7MAttached(inputFile, fileOutputStream, validationDate, checkValidity));//verifica firma -  il contenuto va in outputFile
                isP7M = true;
            } catch (VolException e) {
                logger.debug(I.d()+"Fine P7M");
                try {
                    signatureBeanList.addAll(verifyPDF(inputFile, validationDate, checkValidity));
                } catch (Exception e1) {
                    logger.debug(I.d() + "Il file contenuto non \u00c3\u00a8 un PDF");
                    try {
                        signatureBeanList.addAll(verifyXML(inputFile, validationDate, checkValidity));
                    } catch (Exception e2) {
                        logger.debug(I.d() + "Il file contenuto non \u00c3\u00a8 un XML");
                    }
                }
            } finally {
                fileOutputStream.close();
                tmpToDelete.add(outputFile);
            }
        } catch (IOException e) {
            if (outputFile != null) {
                outputFile.delete();
            }
            if (inputFile != null) {
                inputFile.delete();
            }
            throw new VolException("Impossibile aprire firme multiple", e);
        }
        if (signatureBeanList.size() == 0) {
            for (int i = 0; i < tmpToDelete.size(); i++) {
                tmpToDelete.get(i).delete();
            }
            throw new VolException("Il documento non e' firmato");
        }

        for (SignatureBean sig : signatureBeanList) {
            if (!sig.getEnvelopeType().equals("Timestamp")) {
                verData.getSigner().add(sig);
            } else {
                verData.setTimeStamp(sig);
            }
        }

        //verifica del contenuto estratto
        FileInputStream input = null;
        FileInputStream input_os = null;

        try {
            if (outputFile != null) {
                input = new FileInputStream(outputFile);
                // For a non-P7M layer the output file is empty, so the recursive call throws and
                // the code below copies the layer itself.
                verData.setSub_level(verifyMultipleV2(input, outputStream, signingDate, signDateSource, checkValidity));
                input.close();
                input = null;
            }
        } catch (Exception e1) {
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            try {
                // When the inner level fails, the innermost content is written out: the extracted
                // file after a P7M, otherwise this level's input. This catch is also where the
                // recursion ends.
                input_os = new FileInputStream(isP7M ? outputFile : inputFile);
                Utils.inputStreamToOutputStream(input_os, outputStream);
                input_os.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (input_os != null) {
                try {
                    input_os.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

        for (int i = 0; i < tmpToDelete.size(); i++) {
            tmpToDelete.get(i).delete();
        }
        return verData;
    }

    public VerifyData verifyMultipleV3(File fileIn, OutputStream outputStream, ValidationDate validationDate, boolean bCheckRevocation, EventFileSelector eventFileSelector) throws VolException {
        return verifyMultipleV3(fileIn, outputStream, validationDate, bCheckRevocation, eventFileSelector, false);
    }
    
    public VerifyData verifyMultipleV3(File fileIn, OutputStream outputStream , ValidationDate validationDate, boolean bCheckRevocation, boolean ignoreKeyUsage) throws VolException {
        return verifyMultipleV3(fileIn, outputStream, validationDate, bCheckRevocation, null, ignoreKeyUsage);
    }

	/**
	 * Detects the type of fileIn and verifies that one layer. In finally it recurses on any
	 * extracted content (P7M, TSD, M7M) or on the user-selected file (TSR). Errors are logged, not
	 * thrown, so the result holds whatever beans were gathered, or null when there were none. The
	 * innermost file is copied to outputStream, and temp files are deleted after the recursion
	 * returns.
	 */
	private VerifyData verifyMultipleV3(File fileIn, OutputStream outputStream, ValidationDate validationDate, boolean bCheckCertificateValidity, EventFileSelector eventFileSelector, boolean ignoreKeyUsage) throws VolException {
		if (fileIn==null) {
            throw new VolException("Input file nullo");
        }

        VerifyData verData = null;
		List<SignatureBean> signatureBeanList = new ArrayList<SignatureBean>();

        File tempOutFile = null;
        File nextFileIn = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        // A missing date becomes now in the configured zone, marked SYSTEM.
        if (validationDate==null) {
            validationDate = new ValidationDate(getDateFormatter().format(new Date()),DateSource.SYSTEM);
        }

       try {

        // FT_OTHER matches no branch, so no beans are produced and the file is only copied out.
        FileType fType = this.CheckFileType(fileIn);
            if ( fType == FileType.FT_P7M) {
                tempOutFile = File.createTempFile("vol", ".tmp", tmpdir); //crea un nuovo File vuoto per il contenuto
                fileOutputStream = new FileOutputStream(tempOutFile);//connesso al nuovo file vuoto
                signatureBeanList.addAll(verifyP7MAttached(fileIn, fileOutputStream, validationDate, bCheckCertificateValidity));//verifica firma -  il contenuto va in tempOutFile
                nextFileIn = tempOutFile;

            }
            else if  (fType == FileType.FT_PDF) {
                signatureBeanList.addAll(verifyPDF(fileIn, validationDate, bCheckCertificateValidity));
            }
            else if  (fType == FileType.FT_XML) {
                signatureBeanList.addAll(verifyXML(fileIn, validationDate, bCheckCertificateValidity));
            }
            else if (fType == FileType.FT_TSD) {
                tempOutFile = File.createTempFile("vol", ".tmp", tmpdir); //crea un nuovo File vuoto per il contenuto
                fileInputStream = new FileInputStream(fileIn);
                signatureBeanList.addAll(verifyTimeStampData(fileInputStream, tempOutFile));
                nextFileIn = tempOutFile;

            }
            else if (fType == FileType.FT_TSR) {
                // A bare token needs the stamped document, which comes from eventFileSelector. The
                // first selected file is compared with the token and then verified as the next
                // level.
                TimeStampToken tst = new TimeStampToken(Util.readFile(fileIn.getAbsolutePath()));

                if (eventFileSelector == null) {
                       throw new VolException("Nessun evento di selezione file definito per completare la verifica");
                }

                File[] fileArray = eventFileSelector.SelectFile();

                if((fileArray==null) || (fileArray.length<=0)) {
                    throw new VolException("Nessun file \u00c3\u00a8 stato selezionato per completare la verifica");
                }

                nextFileIn  = fileArray[0];
                fileInputStream = new FileInputStream(nextFileIn);

                signatureBeanList.addAll(verifyTimeStamp(tst, fileInputStream, bCheckCertificateValidity));

                fileInputStream.close();
                fileInputStream=null;
            }
            else if (fType == FileType.FT_M7M) {
                tempOutFile = File.createTempFile("vol", ".tmp", tmpdir); //crea un nuovo File vuoto per il contenuto
                fileInputStream = new FileInputStream(fileIn);
                fileOutputStream = new FileOutputStream(tempOutFile);//connesso al nuovo file vuoto

				 try {
                    signatureBeanList.addAll(verifyM7M (fileInputStream, fileOutputStream,  validationDate, false));
                    nextFileIn = tempOutFile;
                }
                catch (VolException ex) {
                    // Only the MIME boundary error from verifyM7M triggers a retry with the custom
                    // parser, using reopened streams over the same files.
                    if(ex.getCause()!=null&&ex.getCause().getMessage()!=null&&ex.getCause().getMessage().equals("Possibile Boundary non corretto")){
                        fileInputStream.close();
                        fileOutputStream.close();

                        fileInputStream = new FileInputStream(fileIn);
                        fileOutputStream = new FileOutputStream(tempOutFile);//connesso al nuovo file vuoto
                        signatureBeanList.addAll(verifyM7MWithCustomParser(fileInputStream, fileOutputStream, validationDate, false));
                        nextFileIn = tempOutFile;
                    }
                    else{
                        throw ex;
                    }
                }

            } //enf if M7M
			else if (fType == FileType.FT_ASICS) {
				// ASiC containers are verified with checkValidity true, whatever the caller
				// passes, and yield no next level.
				List<SignatureBean> asicSigList = verifyASiC(fileIn, validationDate, true);
				signatureBeanList.addAll(asicSigList);
			}
			else if (fType == FileType.FT_ASICE) {
				List<SignatureBean> asicSigList = verifyASiC(fileIn, validationDate, true);
				signatureBeanList.addAll(asicSigList);
			}
			else if (fType == FileType.FT_DETACHED) {

				// A detached envelope needs the original document from eventFileSelector; only the
				// first selected file is used.
				fileInputStream = new FileInputStream(fileIn);

				if (eventFileSelector == null) {
					throw new VolException("Nessun evento di selezione file definito per completare la verifica");
			    }

				File[] fileArray = eventFileSelector.SelectFile();

				if((fileArray==null) || (fileArray.length<=0)) {
					throw new VolException("Nessun file \u00c3\u00a8 stato selezionato per completare la verifica");
			    }

				FileInputStream originalFileInputStream = new FileInputStream(fileArray[0]);

				signatureBeanList.addAll(verifyP7MDetached(fileInputStream, originalFileInputStream, validationDate, bCheckCertificateValidity));

				originalFileInputStream.close();
				originalFileInputStream=null;
			}

		} catch (VolException ex) {
            logger.error(I.d()+"File non verificabile", ex);
        } catch (IOException ex) {
            logger.error(I.d()+"File non verificabile: errore di I/O", ex);
        } catch (Exception ex) {
            logger.error(I.d()+"File non verificabile: errore generico", ex);
        } finally {

            // Beans are sorted in finally, so those gathered before an error still reach the
            // result.
            for (SignatureBean sig : signatureBeanList) {
                if (sig.getEnvelopeType().equals("Timestamp")) {
                    if (verData == null) {
                        verData = new VerifyData();
                    }
                    verData.setTimeStamp(sig);

                } else {
                    // Pupulate list of signers
                    if (verData == null) {
                        verData = new VerifyData();
                    }
                    verData.getSigner().add(sig);
                }
            }

            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ex) {
                logger.debug(I.d() + "Errore di I/O: release stream", ex);
            }

            if (nextFileIn != null) {
                if (verData == null) {
                    verData = new VerifyData();
                }
                // The sub-level gets the same date, flags and selector, and writes its own
                // innermost content to outputStream.
                verData.setSub_level(verifyMultipleV3(nextFileIn, outputStream, validationDate, bCheckCertificateValidity, eventFileSelector, ignoreKeyUsage));
            } else if (outputStream != null) {

                //il file non contiene altre buste: lo si copia sull'output
                try {
                    // With no further layer, this file is the content and is copied unchanged.
                    fileInputStream = new FileInputStream(fileIn);
                    Utils.inputStreamToOutputStream(fileInputStream, outputStream);
                    fileInputStream.close();
                } catch (IOException ex) {
                    logger.error(I.d() + "Errore nell'estrazione del contenuto della busta", ex);
                }

            }
            try {
                if(tempOutFile != null) {
                    tempOutFile.delete();
                }
            } catch (Exception ex) {
                logger.error(I.d() + "Errore di I/O: eliminazione file temporanei", ex);
            }

            // Applied per level, since each recursive call runs its own finally block.
            if (ignoreKeyUsage && verData != null) {
                relaxKeyUsage(verData);
            }
        }
        return verData;
    }
	
	/**
	 * Marks the certificate's key usage as ignored when its key-usage text lacks "nonRepudiation".
	 * This applies only to signatures already valid with a valid certificate. Validity flags are
	 * left unchanged, and a key usage that cannot be read skips the signer.
	 */
	private void relaxKeyUsage(VerifyData verData) {
		for (int iSig = 0; iSig < verData.getSigner().size(); iSig++) {
			SignatureBean signatureBean = verData.getSigner().get(iSig);
			CertificateBean certificateBean = signatureBean.getCertificateBean();			
			if (signatureBean.isSignatureValid() && certificateBean.getCertValid()) {
				String keyUsage;
				try {
					keyUsage = certificateBean.getCertif().keyUsageToString(certificateBean.getCertif().getKeyUsage());
				}
				catch (CapiException ex) {
					logger.error(ex.getMessage());
					continue;
				}
				if (!keyUsage.contains("nonRepudiation")) {
					certificateBean.setKeyUsageIgnored(true);
				}
			}
		}
	}

	/**
	 * Walks the sub_level chain and clears certificate objects and library token references. It
	 * covers signer beans, their chain beans, their direct countersignatures and their timestamp
	 * bean, so the result holds plain data only. Only beans in getSigner() lists are visited.
	 * Returns the same object.
	 */
	public VerifyData nullifyCertificates(VerifyData verData) throws VolException  {
		if (verData==null) {
			throw new VolException("VerifyData input nullo");
		}
		VerifyData curVerData = verData;
		while (curVerData!=null) {
			List<SignatureBean> signatureBeanList = curVerData.getSigner();
			for (SignatureBean sig : signatureBeanList) {
				sig.getCertificateBean().setCertif(null);
				if (sig.getTimeStampTokenCapi()!=null) {
					sig.setTimeStampTokenCapi(null);
				}
				for (CertificateBean bean : sig.getRootCertificateChainBean()) {
					bean.setCertif(null);
				}
				for (SignatureBean bean : sig.getCounterSignatureList()) {
					bean.getCertificateBean().setCertif(null);
					if (bean.getTimeStampTokenCapi()!=null) {
						bean.setTimeStampTokenCapi(null);
					}
					for (CertificateBean inBean : bean.getRootCertificateChainBean()) {
						inBean.setCertif(null);
					}
				}
				if (sig.getTimeStampToken()!=null) {
					sig.getTimeStampToken().getCertificateBean().setCertif(null);
					if (sig.getTimeStampToken().getTimeStampTokenCapi()!=null) {
						sig.getTimeStampToken().setTimeStampTokenCapi(null);
					}
					for (CertificateBean bean : sig.getTimeStampToken().getRootCertificateChainBean()) {
						bean.setCertif(null);
					}
					for (SignatureBean bean : sig.getTimeStampToken().getCounterSignatureList()) {
						bean.getCertificateBean().setCertif(null);
						if (bean.getTimeStampTokenCapi()!=null) {
							bean.setTimeStampTokenCapi(null);
						}
						for (CertificateBean inBean : bean.getRootCertificateChainBean()) {
							inBean.setCertif(null);
						}
					}
				}
			}
			curVerData = curVerData.getSub_level();
		}
		return verData;
	}

	/**
	 * Checks whether the file is an attached P7M envelope (DER, PEM or base64)
	 * @param fileIn file to check
	 * @return true if the file is a P7M
	 * @throws VolException on I/O error while releasing resources
	 */
	public boolean IsFileP7M(File fileIn) throws VolException {
		// Returns true when a StreamSignedEnvelope can be built from the file as DER, PEM or
		// Base64, and false on any parse or read error. Input that is neither DER nor PEM is
		// Base64-decoded, so every file gets at least one parse attempt. Detached envelopes return
		// false here because their construction throws.
		if (fileIn == null) {
			return false;
		}
		ResettableFileInputStream resetInputStream = null;
		InputStream encodedInputStream = null;
		InputStream pemInputStream = null;
		OutputStream nullOutStream = null;
		File tempOutFile = null;
		OutputStream outputStream = null;
		try {
			resetInputStream = new ResettableFileInputStream(fileIn);
			int firstByte = resetInputStream.read();
			boolean bIsDer = (firstByte == 0x30);
			boolean bIsPem = (firstByte == 0x2D);
			resetInputStream.mark(0);
			resetInputStream.reset();
			if (!bIsPem && !bIsDer) {
				encodedInputStream = Util.base64Decode(resetInputStream);
				new StreamSignedEnvelope(encodedInputStream, nullOutStream);
				return true;
			}
			if (bIsPem) {
				tempOutFile = File.createTempFile("vol", ".tmp", tmpdir);
				outputStream = new FileOutputStream(tempOutFile);
				if (!Util.fromPemString(resetInputStream, outputStream, true)) {
					return false;
				}
				pemInputStream = new FileInputStream(tempOutFile);
				encodedInputStream = Util.base64Decode(pemInputStream);
				new StreamSignedEnvelope(encodedInputStream, nullOutStream);
				pemInputStream.close();
				return true;
			}
			if (bIsDer) {
				new StreamSignedEnvelope(resetInputStream, nullOutStream);
				return true;
			}
			return false;
		} catch (CapiException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (encodedInputStream != null) {
					encodedInputStream.close();
				}
				if (pemInputStream != null) {
					pemInputStream.close();
				}
				if (resetInputStream != null) {
					resetInputStream.close();
				}
				if (tempOutFile != null) {
					tempOutFile.delete();
				}
			} catch (IOException e) {
				throw new VolException("Errore di IO", e);
			}
		}
	}

	/**
	 * Checks whether the file is a detached P7M envelope
	 * @param fileIn file to check
	 * @return true if the envelope has no attached content
	 * @throws VolException on I/O error while releasing resources
	 */
	public boolean IsFileDetached(File fileIn) throws VolException {
		// Parses like IsFileP7M but returns true only when construction throws CapiException with
		// ENV_NO_DATA. A parse that succeeds, as for an attached envelope, gives false.
		if (fileIn == null) {
			return false;
		}
		ResettableFileInputStream resetInputStream = null;
		InputStream encodedInputStream = null;
		InputStream pemInputStream = null;
		OutputStream nullOutStream = null;
		File tempOutFile = null;
		OutputStream outputStream = null;
		try {
			resetInputStream = new ResettableFileInputStream(fileIn);
			int firstByte = resetInputStream.read();
			boolean bIsDer = (firstByte == 0x30);
			boolean bIsPem = (firstByte == 0x2D);
			resetInputStream.mark(0);
			resetInputStream.reset();
			if (!bIsPem && !bIsDer) {
				encodedInputStream = Util.base64Decode(resetInputStream);
				new StreamSignedEnvelope(encodedInputStream, nullOutStream);
				return false;
			}
			if (bIsPem) {
				tempOutFile = File.createTempFile("vol", ".tmp", tmpdir);
				outputStream = new FileOutputStream(tempOutFile);
				if (!Util.fromPemString(resetInputStream, outputStream, true)) {
					return false;
				}
				pemInputStream = new FileInputStream(tempOutFile);
				encodedInputStream = Util.base64Decode(pemInputStream);
				new StreamSignedEnvelope(encodedInputStream, nullOutStream);
				pemInputStream.close();
				return false;
			}
			if (bIsDer) {
				new StreamSignedEnvelope(resetInputStream, nullOutStream);
				return false;
			}
			return false;
		} catch (CapiException e) {
			// l'errore 50000 indica una busta senza contenuto
			return e.getErrorCode() == CapiException.ENV_NO_DATA;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (encodedInputStream != null) {
					encodedInputStream.close();
				}
				if (pemInputStream != null) {
					pemInputStream.close();
				}
				if (resetInputStream != null) {
					resetInputStream.close();
				}
				if (tempOutFile != null) {
					tempOutFile.delete();
				}
			} catch (IOException e) {
				throw new VolException("Errore di IO", e);
			}
		}
	}

	public boolean IsFilePDF(File fileIn) {
		if (fileIn == null) {
			return false;
		}
		// Decided by Utils.checkPdf on the path alone.
		return Utils.checkPdf(fileIn.getAbsolutePath());
	}

	public boolean IsFileXML(File fileIn) throws VolException {
		if (fileIn == null) {
			return false;
		}
		return Utils.checkXml(fileIn);
	}

	/**
	 * Checks whether the file is a TimeStampedData (RFC 5544) structure
	 * @param fileIn file to check
	 * @return true if the file is a TSD
	 */
	public boolean IsFileTSD(File fileIn) throws VolException {
		// Reads only the header with a streaming ASN.1 parser. It needs an outer SEQUENCE whose
		// first element is an OID equal to the one compared here, then a tagged SEQUENCE starting
		// with INTEGER 1 and holding at least one more element. Any exception, including failed
		// casts, gives false.
		if (fileIn == null) {
			return false;
		}
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileIn.getAbsolutePath());
			ASN1SequenceParser asn1seq = null;
			ASN1StreamParser in = new ASN1StreamParser(inputStream);
			asn1seq = (ASN1SequenceParser) in.readObject();
			Object obj = asn1seq.readObject();
			if (obj == null || !(obj instanceof ASN1ObjectIdentifier)) {
				return false;
			}
			ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) obj;
			if (contentType.getId().compareToIgnoreCase("1.2.840.113549.1.9.16.1.31") != 0) {
				return false;
			}
			obj = asn1seq.readObject();
			if (obj == null) {
				return false;
			}
			BERTaggedObjectParser btop = (BERTaggedObjectParser) obj;
			ASN1SequenceParser TSDseq = (ASN1SequenceParser) btop.getObjectParser(0, true);
			obj = TSDseq.readObject();
			if (obj == null || !(obj instanceof ASN1Integer)) {
				return false;
			}
			ASN1Integer version = (ASN1Integer) obj;
			if (version.getValue().intValue() != 1) {
				return false;
			}
			obj = TSDseq.readObject();
			if (obj == null) {
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		} catch (Throwable e) {
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					return false;
				}
			}
		}
	}

	public boolean IsFileTSR(File fileIn) throws VolException {
		if (fileIn == null) {
			return false;
		}
		// Files above 1048576 bytes (1 MiB) are rejected before being read fully into memory.
		if (fileIn.length() > 1048576L) {
			return false;
		}
		try {
			new TimeStampToken(Util.readFile(fileIn.getAbsolutePath()));
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * A parse failure is rethrown as VolException. CheckFileType then returns FT_OTHER, so the
	 * ASiC and detached checks are skipped.
	 */
	public boolean IsFileM7M(File fileIn) throws VolException, IOException {
		if (fileIn == null) {
			return false;
		}
		InputHandler ih = null;
		try {
			ih = DataHandlerBuilder.get().setFile(fileIn).buildInput();
			return M7MParserUtils.isM7M(ih);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new VolException(ex.getMessage());
		} finally {
			if (ih != null) {
				ih.close();
			}
		}
	}

	/**
	 * Decided by the ".asics" extension alone, ignoring case; the content is not read.
	 */
	public boolean IsFileASICS(File fileIn) throws VolException, IOException {
		if (fileIn == null) {
			return false;
		}
		if (fileIn.getAbsolutePath().toUpperCase().endsWith(".asics".toUpperCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Decided by the ".asice" extension alone, ignoring case.
	 */
	public boolean IsFileASICE(File fileIn) throws VolException, IOException {
		if (fileIn == null) {
			return false;
		}
		if (fileIn.getAbsolutePath().toUpperCase().endsWith(".asice".toUpperCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the container; with checkValidity false it returns null without verifying anything.
	 * The parser is reset after verification, even when it throws.
	 */
	public List<SignatureBean> verifyASiC(File asicFile, ValidationDate validationDate, boolean checkValidity) throws VolException {
		ASiCContainer asic = null;
		ASiCParser asicParser = new ASiCParser();
		try {
			asic = asicParser.parse(DataHandlerBuilder.get().setFile(asicFile).buildInput());
		} catch (Exception e) {
			logger.error(null, e);
			throw new VolException("File non trovato", e);
		}
		if (!checkValidity) {
			return null;
		}
		List<SignatureBean> signers = null;
		try {
			signers = verifyASiC(asic, validationDate, checkValidity);
		} finally {
			asicParser.reset();
		}
		return signers;
	}

	/**
	 * A SIMPLE container holds one signature, whose result becomes the list; an EXTENDED container
	 * holds one per entry, each appended. The signature type picks the CAdES, timestamp or XAdES
	 * route, and any other type throws VolException.
	 */
	public List<SignatureBean> verifyASiC(ASiCContainer asic, ValidationDate validationDate, boolean checkValidity) throws VolException {
		List<SignatureBean> signatures = new ArrayList<SignatureBean>();
		ASiCSContainer asics = null;
		ASiCEContainer asice = null;
		switch (asic.getOpts().getFormat()) {
			case SIMPLE:
				asics = (ASiCSContainer) asic;
				break;
			case EXTENDED:
				asice = (ASiCEContainer) asic;
				break;
			default:
				throw new VolException("ASiC format not present/recognized!");
		}
		ASiCConst.ASIC_SIGNATURE_TYPE type = asic.getOpts().getSignatureType();
		try {
			if (asics != null) {
				switch (type) {
					case CADES: {
						StreamSignedEnvelope sse = asics.getSignatureEnvelope();
						SignedEnvelopeI signedEnvelope = new StreamSignedEnvelopeAdapter(sse);
						signatures = verifySignedEnvelope(signedEnvelope, validationDate, checkValidity, false);
						break;
					}
					case TIMESTAMP: {
						TimeStampToken tst = asics.getTimestampToken();
						// The token is compared with the container's content stream.
						signatures = verifyTimeStamp(tst, asics.getContentStream(), checkValidity);
						break;
					}
					case XADES: {
						SignedXMLEnvelope sxe = asics.getXMLEnvelope();
						SignedEnvelopeI signedXMLEnvelope = new SignedXMLEnvelopeAdapter(sxe);
						signatures = verifySignedEnvelope(signedXMLEnvelope, validationDate, checkValidity, false);
						break;
					}
					default:
						throw new VolException("Unrecognized sign type: [" + type + "]");
				}
			}
			if (asice != null) {
				switch (type) {
					case CADES:
						for (Map.Entry<String, StreamSignedEnvelope> entry : asice.getSignatureEnvelopes().entrySet()) {
							StreamSignedEnvelope sse = entry.getValue();
							SignedEnvelopeI signedEnvelope = new StreamSignedEnvelopeAdapter(sse);
							signatures.addAll(verifySignedEnvelope(signedEnvelope, validationDate, checkValidity, false));
						}
						break;
					case TIMESTAMP:
						for (Map.Entry<String, TimeStampToken> entry : asice.getTimestampTokens().entrySet()) {
							TimeStampToken tst = entry.getValue();
							// Each token is compared with the content named by its map key.
							signatures.addAll(verifyTimeStamp(tst, asice.getContentStream(entry.getKey()), checkValidity));
						}
						break;
					case XADES:
						for (Map.Entry<String, SignedXMLEnvelope> entry : asice.getXmlEnvelopes().entrySet()) {
							SignedXMLEnvelope sxe = entry.getValue();
							SignedEnvelopeI signedEnvelope = new SignedXMLEnvelopeAdapter(sxe);
							signatures.addAll(verifySignedEnvelope(signedEnvelope, validationDate, checkValidity, false));
						}
						break;
					default:
						throw new VolException("Unrecognized sign type EXT: [" + type + "]");
				}
			}
			return signatures;
		} catch (OperationNotSupportedException ex) {
			throw new VolException("Inner ex: ", ex);
		} catch (IOException e) {
			throw new VolException("Inner ex: ", e);
		}
	}

	/**
	 * FT_OTHER means no probe matched.
	 */
	protected enum FileType {
		FT_OTHER,
		FT_P7M,
		FT_PDF,
		FT_XML,
		FT_TSD,
		FT_TSR,
		FT_M7M,
		FT_ASICS,
		FT_ASICE,
		FT_DETACHED
	}

	/**
	 * Detects the envelope type of the file
	 * @param fileToCheck file to check
	 * @return detected file type, FT_OTHER if not recognized
	 */
	public FileType CheckFileType(File fileToCheck) {
		// Probes run in a fixed order and the first match wins. Detached envelopes come last,
		// since IsFileP7M already turns them down. Any exception from a probe ends detection with
		// FT_OTHER.
		if (fileToCheck == null) {
			return FileType.FT_OTHER;
		}
		try {
			if (IsFileTSD(fileToCheck)) {
				return FileType.FT_TSD;
			}
			if (IsFileTSR(fileToCheck)) {
				return FileType.FT_TSR;
			}
			if (IsFileP7M(fileToCheck)) {
				return FileType.FT_P7M;
			}
			if (IsFilePDF(fileToCheck)) {
				return FileType.FT_PDF;
			}
			if (IsFileXML(fileToCheck)) {
				return FileType.FT_XML;
			}
			if (IsFileM7M(fileToCheck)) {
				return FileType.FT_M7M;
			}
			if (IsFileASICS(fileToCheck)) {
				return FileType.FT_ASICS;
			}
			if (IsFileASICE(fileToCheck)) {
				return FileType.FT_ASICE;
			}
			if (IsFileDetached(fileToCheck)) {
				return FileType.FT_DETACHED;
			}
		} catch (VolException ex) {
			logger.error(I.d() + "Errore di I/O", ex);
			return FileType.FT_OTHER;
		} catch (IOException ex) {
			logger.error(I.d() + "Errore di I/O", ex);
			return FileType.FT_OTHER;
		} catch (Exception ex) {
			logger.error(I.d() + "Errore di I/O", ex);
			return FileType.FT_OTHER;
		}
		return FileType.FT_OTHER;
	}

	/**
	 * Validates the certificate using the evidences embedded in a signature of level LT or higher
	 * @param cert certificate to validate
	 * @param lvlValidation level validation of the signature
	 * @return the certificate bean, null if the level is lower than LT or on error
	 */
	public CertificateBean validateCertificateLT(Certificate cert, LevelValidation lvlValidation) {
		// Works only at level LT and above; otherwise returns null. It checks the validity period
		// at the verification date from the evidence, then resets the revocation fields and marks
		// the certificate trusted. A self-signed certificate gets "NO_CHECK" and is flagged as
		// root. Otherwise the embedded CRL or OCSP status is read, a revoked certificate is marked
		// invalid, and certificateHold is recorded as reason "6". Any library error gives null.
		if (cert == null) {
			return null;
		}
		if (lvlValidation != null && lvlValidation.getLevel().compareTo(SignatureLevel.LT) >= 0) {
			CertificateBean certificateBean = null;
			try {
				certificateBean = new CertificateBean(cert.getEncoded());
			} catch (VolException e) {
				return null;
			} catch (CapiException e) {
				return null;
			}
			// The formatter uses the JVM default zone. Because the pattern prints the zone name,
			// isValid reads back the same instant.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			try {
				cert.isValid(df.format(lvlValidation.getVerificationDate()), "dd/MM/yyyy HH:mm:ss zzz");
				certificateBean.setCertTimeValid(true);
				certificateBean.setCerValid(true);
			} catch (CertificateExpiredException e) {
				if (expired_cert_warning) {
					certificateBean.setInvalidityReason("Expired Warning");
					certificateBean.setCertTimeValid(false);
				} else {
					certificateBean.setInvalidityReason("Expired");
					certificateBean.setCertTimeValid(false);
					certificateBean.setCerValid(false);
				}
			} catch (CertificateNotYetValidException e) {
				certificateBean.setInvalidityReason("Not yet valid");
				certificateBean.setCertTimeValid(false);
				certificateBean.setCerValid(false);
			} catch (CapiException e) {
				certificateBean.setInvalidityReason("Unknown " + e.getMessage());
				certificateBean.setCertTimeValid(false);
				certificateBean.setCerValid(false);
			}
			certificateBean.setCertRevoked(false);
			certificateBean.setCerTrust(true);
			certificateBean.setInvalidityReason("");
			certificateBean.setRevocationDate("");
			certificateBean.setRevocationReason("");
			try {
				// certificato self-signed: nessun controllo di revoca
				if (cert.getSubjectDN().equalsIgnoreCase(cert.getIssuerDN())) {
					// Subject and issuer DN are compared ignoring case.
					certificateBean.setCrlStatus("NO_CHECK");
					certificateBean.setRoot(true);
					return certificateBean;
				}
			} catch (CapiException e) {
				return null;
			}
			try {
				CertStatusValidation status = LevelValidationUtils.retrieveCertificateStatus(cert.getInternalCert(), lvlValidation);
				if (status.getValidationType() != StatusValidation.NONE) {
					// A StatusValidation of NONE leaves the bean's status fields as they are.
					if (status.isRevoked()) {
						certificateBean.setCerValid(false);
						certificateBean.setCertRevoked(true);
						certificateBean.setInvalidityReason("");
						certificateBean.setRevocationDate(status.getRevocationDate().toString());
						if (status.getReasonCode() == CRLReason.certificateHold) {
							certificateBean.setRevocationReason("6");
						}
					}
					if (status.getValidationType() == StatusValidation.EMBEDDED_CRL) {
						certificateBean.setCrlStatus("VALID");
					}
					if (status.getValidationType() == StatusValidation.EMBEDDED_OCSP) {
						certificateBean.setCrlStatus("VALID");
					}
				}
				return certificateBean;
			} catch (CapiException ex) {
				return null;
			} catch (CertificateException ex) {
				return null;
			} catch (OCSPException ex) {
				return null;
			} catch (IOException ex) {
				return null;
			} catch (OperatorCreationException ex) {
				return null;
			}
		}
		return null;
	}


	/** The same token as the step-based validator reads it, or null. */
	private static zalmeno.dts.TimeStampToken zalmenoToken(TimeStampToken tst) {
		try {
			// Re-encodes the token for the level-validation library. Any failure gives null, and
			// level detection then runs without a token.
			return tst == null ? null : new zalmeno.dts.TimeStampToken(tst.toByteArray(false, true));
		} catch (Exception e) {
			return null;
		}
	}
}
