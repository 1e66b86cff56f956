/*
 * Builds XAdES-style XML signatures over a parsed input document with the Java XML Digital
 * Signature API. The constructor parses the input and records any xml-stylesheet reference, the
 * registered Id attributes and the SOAP body Id. createXadesSignature checks that the chosen mode
 * fits the signatures already present, then lets one mode-specific builder set the shared
 * currentContext and currentSignature, which sign() then uses. Afterwards it may add a signature
 * timestamp and certificate, OCSP and CRL values under UnsignedSignatureProperties.
 * createSoapSignature takes a shorter path for WS-Security headers, and every path returns the
 * mutated currentDocument.
 */
package it.sellatec.ellips.capi.xades;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.bc.Base64;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.util.SignUtils;
import it.sellatec.ellips.capi.xades.enums.XadesSignatureProfile;
import it.sellatec.ellips.capi.xades.exception.XadesModeException;
import it.sellatec.ellips.capi.xml.DOMSubTreeData;
import it.sellatec.ellips.capi.xml.InternalKeySelector;
import it.sellatec.ellips.capi.xml.InternalUriDereferencer;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XadesDocument {

	/**
	 * Shared across instances; debug output is guarded by isDebugEnabled so that stack traces are
	 * only formatted when debug logging is on.
	 */
	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	// this member is the base XML document
	private Document currentDocument = null;
	// this member is used to parse the document and to create new documents
	private DocumentBuilder db;
	// this is the link to the stylesheet, if any, referred inside the document
	private String referredStylesheet = null;
	// this is node containing the stylesheet reference
	private ProcessingInstruction nodeStylesheet = null;
	// used for SOAP signature
	private String baseUri = "";

	// indicate if the incoming document is an xml or a binary file
	private boolean isXml = false;

	/**
	 * Set by whichever generate method runs and read by sign(); it holds the signing key and the
	 * parent node under which the signature element is marshalled.
	 */
	private DOMSignContext currentContext = null;
	/**
	 * Built by a generate method before sign() is called; the unsigned-property helpers later read
	 * its Id and its XMLObjects to find where timestamp and validation data go.
	 */
	private XMLSignature currentSignature = null;
	/**
	 * Filled by checkCanAdd with the top-level ds:Signature elements; generateDetachedInternal
	 * reads it to decide whether to sign inside the existing document or wrap the input in a new
	 * Envelope.
	 */
	private NodeList currentSignatureList = null;

	/**
	 * The literal 'Z' suffix is only correct because the constructor sets this formatter to GMT;
	 * it is used for the wsu:Created and wsu:Expires values.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * ONLY USED FOR SOAP signature
	 */
	private String bodyId = ""; // ID value for soap:body node

	/**
	 * Parse failures (SAXException or IOException) are only logged, so currentDocument stays null
	 * and isXml stays false, and later modes treat the input as non-XML. Any other failure,
	 * including a CapiException from the stylesheet scan, is rethrown as a generic envelope-format
	 * CapiException, and the input stream is closed in every case.
	 */
	XadesDocument(InputHandler in) throws CapiException {
		InputStream ins = null;

		try {
			ins = in.getInputAsNewStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// These four features stop the parser from loading DTD grammars and external DTDs and
			// from expanding external general or parameter entities while reading the input.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
			try {
				currentDocument = db.parse(ins);
				// Both scans need the parsed tree, and isXml is set only after they succeed, so a
				// malformed stylesheet href causes the whole constructor to fail.
				lookForPI(currentDocument);
				setIdObject(currentDocument);
				isXml = true;

				// read the Id of the soapenv:Body element, if any
				NodeList bodyElements = currentDocument.getElementsByTagName("soapenv:Body");
				// getElementsByTagName matches the literal qualified name, so a body element with
				// any prefix other than "soapenv" is not found and bodyId stays "". The namespaced
				// wsu Id is preferred over a plain Id attribute.
				if (bodyElements != null && bodyElements.getLength() > 0) {
					Element bodyElem = (Element) bodyElements.item(0);

					if (bodyElem != null
							&& bodyElem.hasAttributeNS(
									"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
									"Id")) {

						bodyId = bodyElem.getAttributeNS(
								"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
								"Id");
					} else if (bodyElem != null && bodyElem.hasAttribute("Id")) {
						bodyId = bodyElem.getAttribute("Id");
					}
				}
			} catch (SAXException ex) {
				logger.error(ex.getMessage(), ex);
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
			// Runs only when the DocumentBuilder was created, and it does run even when parsing
			// failed.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("Envelope format unknown or not implemented", 50023);
		} finally {
			Util.closeQuietly(ins);
		}
	}

	/**
	 * Builds a WS-Security signature placed inside the first wsse:Security element. It requires a
	 * wsu:Timestamp element (otherwise code 1003) and a soapenv:Body carrying an Id. It adds
	 * Created/Expires and a BinarySecurityToken holding the signer certificate, references
	 * Timestamp and Body by Id, signs, and returns currentDocument.
	 */
	Document createSoapSignature(XadesSignatureOptions options, X509Certificate x509Cert, PrivateKey privateKey,
			Provider prov) throws CapiException, CertificateEncodingException {
		logger.debug("[addSigner] generating SOAP ENVELOPED Signature...");

		long time = System.currentTimeMillis();
		String signerid = "Signer-T-" + time;
		if (options.getSignerId() != null) {
			signerid = options.getSignerId();
		}

		List<XMLObject> objects = new LinkedList<XMLObject>();
		List<Reference> references = new LinkedList<Reference>();

		// checkCanAdd returns at once when the document is null, so non-XML input is caught by the
		// null check that follows, not here.
		checkCanAdd(currentDocument, options.getSignatureMode());

		XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();

		if (currentDocument == null)
			throw new CapiException(
					"Mimetype: " + options.getXmlMimetype() + " Enveloped Signature requires text/xml",
					50025);

		// Find the Timestamp element
		NodeList timestampElements = currentDocument.getElementsByTagName("wsu:Timestamp");
		// Only the first element whose qualified name is literally wsu:Timestamp is used.
		if (timestampElements != null && timestampElements.getLength() > 0) {
			Element timestamp = (Element) timestampElements.item(0);
			// Assign the Id attribute of the existing Timestamp element
			timestamp.setAttribute("Id", "Timestamp");
			timestamp.setIdAttribute("Id", true);
			timestamp.setAttribute("xmlns:wsu",
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

			Date date = new Date();
			// Expires is Created plus 3600000 ms, one hour; for example Created 10:00:00.000Z
			// gives Expires 11:00:00.000Z.
			Date date_hour = new Date(date.getTime() + 3600000);

			Element created = currentDocument.createElement("wsu:Created");
			created.setTextContent(formatter.format(date));
			Element expires = currentDocument.createElement("wsu:Expires");
			expires.setTextContent(formatter.format(date_hour));

			timestamp.appendChild(created);
			timestamp.appendChild(expires);

			// appendChild on a node already in the tree moves it, so the Timestamp ends up as the
			// last child of wsse:Security, just before the token appended next.
			currentDocument.getElementsByTagName("wsse:Security").item(0).appendChild(timestamp);

			Element binarySecurityToken = currentDocument.createElement("wsse:BinarySecurityToken");
			binarySecurityToken.setAttribute("EncodingType",
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
			binarySecurityToken.setAttribute("ValueType",
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
			binarySecurityToken.setAttribute("Id", "X509Token");
			binarySecurityToken.setIdAttribute("Id", true);
			// The token text is the base64 form of the DER-encoded signer certificate, which the
			// KeyInfo below points at through "#X509Token".
			binarySecurityToken.setTextContent(new String(Base64.encode(x509Cert.getEncoded())));

			currentDocument.getElementsByTagName("wsse:Security").item(0).appendChild(binarySecurityToken);

			if (currentDocument == null)
				throw new CapiException(
						"Mimetype: " + options.getXmlMimetype() + " Enveloped Signature requires text/xml",
						50025);

			try {
				// The signature element will be appended to the first wsse:Security element, after
				// the Timestamp and the token.
				currentContext = new DOMSignContext(privateKey,
						currentDocument.getElementsByTagName("wsse:Security").item(0));

				currentContext.setURIDereferencer(new InternalUriDereferencer(null, null, null));

				Element bodyElem = null;
				NodeList bodyElements = currentDocument.getElementsByTagName("soapenv:Body");
				// The body Id must be registered as an ID for the "#"+bodyId reference to resolve;
				// a body without any Id attribute fails here, and a missing body fails just after.
				if (bodyElements != null && bodyElements.getLength() > 0) {
					bodyElem = ((Element) bodyElements.item(0));
					if (bodyElem != null && bodyElem.hasAttributeNS(
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id")) {
						bodyElem.setIdAttributeNS(
								"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id",
								true);
					} else if (bodyElem != null && bodyElem.hasAttribute("Id")) {
						bodyElem.setIdAttribute("Id", true);
					} else {
						throw new CapiException("Attribute Id not found inside soap:body element!", 50025);
					}
				}

				if (bodyElem == null)
					throw new CapiException("Element soap:body not found in document!", 50025);

				// Set the Id attribute of the new Timestamp element
				((Element) currentDocument.getElementsByTagName("wsu:Timestamp").item(0)).setIdAttribute("Id", true);

				// KeyInfo is a raw wsse:SecurityTokenReference structure pointing at the
				// BinarySecurityToken, not an X509Data with the certificate inline.
				Element tokenRefToken = currentDocument.createElement("wsse:SecurityTokenReference");
				Element tokenRef = currentDocument.createElement("wsse:Reference");

				tokenRefToken.appendChild(tokenRef);
				tokenRef.setAttribute("URI", "#X509Token");

				KeyInfoFactory kfac = fac.getKeyInfoFactory();

				KeyInfo ki = kfac.newKeyInfo(Collections.singletonList(new DOMStructure(tokenRefToken)), null);

				// The order is: Timestamp - Body
				references.add(fac.newReference("#" + timestamp.getAttribute("Id"),
						fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),
						Collections.singletonList(fac.newTransform("http://www.w3.org/2001/10/xml-exc-c14n#",
								(TransformParameterSpec) null)),
						null, null));

				// bodyId was read in the constructor; this reference has a SHA-1 digest and no
				// transforms, while the Timestamp reference uses exclusive C14N.
				references.add(fac.newReference("#" + bodyId,
						fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null)));

				CanonicalizationMethod cm = fac.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(),
						(C14NMethodParameterSpec) null);

				// Only the signature algorithm follows the key type and the configured digest;
				// both reference digests here stay SHA-1.
				String sigMethod = SignUtils.algoByKeyAndDigest(privateKey, options.getDigestAlgorithm())
						.getXadesName();

				SignedInfo info = fac.newSignedInfo(cm, fac.newSignatureMethod(sigMethod, null), references);

				currentSignature = fac.newXMLSignature(info, ki, objects, null, null);
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getMessage(), e);
				}
				if (e instanceof CapiException) {
					throw (CapiException) e;
				} else {
					throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
				}
			}

			// These lists stay empty on this path, and each of the three add methods below returns
			// without changes for an empty list.
			List<X509Certificate> lstCertOnEncapsulatedCert = new LinkedList<X509Certificate>();
			List<OCSPResp> lstOcspResp = new LinkedList<OCSPResp>();
			List<CRL> lstCrlResp = new LinkedList<CRL>();

			// Signature elements are written with the "ds" prefix, and the given provider is
			// passed to the signing implementation through this context property.
			currentContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
			currentContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", prov);

			sign(x509Cert);

			addXadesCertificateValues(currentSignature, currentDocument, lstCertOnEncapsulatedCert);

			addOCSPValues(currentSignature, currentDocument, lstOcspResp);

			addCRLValues(currentSignature, currentDocument, lstCrlResp);

			return currentDocument;
		} else
			throw new CapiException("Timestamp Element not found!", 1003);
	}

	/**
	 * A non-empty signature path selects countersigning of an existing signature; otherwise the
	 * mode check, ID registration and mode dispatch run. After signing, levels other than BES with
	 * timestamp options get a SignatureTimeStamp, and levels after T in SignatureLevel also get
	 * the resolved certificates, CRLs and OCSP responses of the signer and the TSA. The lists are
	 * deduplicated and written last.
	 */
	Document createXadesSignature(XadesSignatureOptions options, X509Certificate signerCert, PrivateKey privateKey,
			Provider prov) throws CapiException {
		Element signatureToBeCSigned = null;
		if (options.getSignaturePath() != null && !options.getSignaturePath().isEmpty()) {
			// a signature path is given: a CounterSignature has to be generated
			signatureToBeCSigned = retrieveSignatureToCounterSign(options.getSignaturePath());
			if (signatureToBeCSigned == null)
				throw new CapiException("Invalid Signature Path", 1003);
		}
		if (signatureToBeCSigned == null) {
			checkCanAdd(currentDocument, options.getSignatureMode());

			// we should check for id, Id and ID
			try {
				// Registers every id, Id and ID attribute as a DOM ID so that "#value" references
				// can be dereferenced during signing; an XPath failure is only logged and signing
				// goes on.
				XPath xPath = XPathFactory.newInstance().newXPath();
				NodeList nodes = (NodeList) xPath.evaluate("//*[@id]", currentDocument, XPathConstants.NODESET);

				for (int i = 0; i < nodes.getLength(); i++) {
					Element node = (Element) nodes.item(i);
					node.setIdAttribute("id", true);
				}

				nodes = (NodeList) xPath.evaluate("//*[@Id]", currentDocument, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Element node = (Element) nodes.item(i);
					node.setIdAttribute("Id", true);
				}

				nodes = (NodeList) xPath.evaluate("//*[@ID]", currentDocument, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Element node = (Element) nodes.item(i);
					node.setIdAttribute("ID", true);
				}
			} catch (XPathExpressionException xpee) {
				logger.error(xpee.getMessage(), xpee);
			}

			// Each builder leaves currentContext and currentSignature ready for sign() below; any
			// other mode value fails with "Invalid Xades Mode".
			if (options.getSignatureMode() == SignatureMode.DETACHED) {
				generateDetached(options, signerCert, privateKey);
			} else if (options.getSignatureMode() == SignatureMode.ENVELOPED) {
				generateEnveloped(options, signerCert, privateKey, false);
			} else if (options.getSignatureMode() == SignatureMode.ENVELOPING) {
				generateEnveloping(options, signerCert, privateKey);
			} else if (options.getSignatureMode() == SignatureMode.DETACHED_INTERNAL) {
				generateDetachedInternal(options, signerCert, privateKey);
			} else {
				throw new CapiException("Invalid Xades Mode", 50026);
			}
		} else {
			generateCounterSignature(options, signerCert, signatureToBeCSigned, privateKey);
		}

		currentContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		currentContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", prov);

		try {
			// The exception is logged and rethrown unchanged, so callers still get the
			// CapiException thrown by sign().
			sign(signerCert);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}

		List<X509Certificate> lstCertOnEncapsulatedCert = new LinkedList<X509Certificate>();
		List<OCSPResp> lstOcspResp = new LinkedList<OCSPResp>();
		List<CRL> lstCrlResp = new LinkedList<CRL>();

		// If this is a BES, we're done. If not, we must add the signature timestamp.
		if (options.getSignatureLevel() != SignatureLevel.BES && options.getTimeStampOptions() != null) {
			TimeStampToken tsToken = addSignatureTimeStamp(currentSignature, currentDocument, options);
			Certificate currentTsaCert = tsToken.getTSACert();
			// X509Certificate equality compares encoded forms, so the same certificate is added
			// only once even if it is resolved more than once.
			if (!lstCertOnEncapsulatedCert.contains(currentTsaCert.getInternalCert())) {
				lstCertOnEncapsulatedCert.add(currentTsaCert.getInternalCert());
			}

			// above level T the validation material has to be added
			if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0) {
				// (a) resolve the signer certificate
				// (b) resolve the TSA certificate
				try {
					LTResourceResolver resourceResolver = new LTResourceResolver(options.getNetworkConfig(), logger,
							options.getCertdb());

					// (a) get the signer certificate, CAs, CRLs and OCSPs
					LTResource signerResolvedRes = resourceResolver.resolve(signerCert, tsToken.getDate());

					for (X509Certificate cert : signerResolvedRes.getCerts()) {
						if (!lstCertOnEncapsulatedCert.contains(cert)) {
							lstCertOnEncapsulatedCert.add(cert);
						}
					}

					for (CRL crl : signerResolvedRes.getCrls()) {
						if (!lstCrlResp.contains(crl)) {
							lstCrlResp.add(crl);
						}
					}

					for (OCSPResponse ocsp : signerResolvedRes.getOcsps()) {
						// The full OCSP response is stored, and OCSPResp equality is used to drop
						// duplicates across signer and TSA results.
						OCSPResp fullOcspResp = ocsp.getFullOcspResponse();
						if (!lstOcspResp.contains(fullOcspResp)) {
							lstOcspResp.add(fullOcspResp);
						}
					}

					// (b) get the TSA certificate, CAs, CRLs and OCSPs
					LTResource tsaResolvedRes = resourceResolver.resolve(currentTsaCert.getInternalCert(),
							tsToken.getDate());

					for (X509Certificate cert : tsaResolvedRes.getCerts()) {
						if (!lstCertOnEncapsulatedCert.contains(cert)) {
							lstCertOnEncapsulatedCert.add(cert);
						}
					}

					for (CRL crl : tsaResolvedRes.getCrls()) {
						if (!lstCrlResp.contains(crl)) {
							lstCrlResp.add(crl);
						}
					}

					for (OCSPResponse ocsp : tsaResolvedRes.getOcsps()) {
						OCSPResp fullOcspResp = ocsp.getFullOcspResponse();
						if (!lstOcspResp.contains(fullOcspResp)) {
							lstOcspResp.add(fullOcspResp);
						}
					}
				} catch (IOException | CertificateException ex) {
					logger.error(ex.getMessage(), ex);
					// Resolution failures abort the signature with the cause kept, even though the
					// signature and timestamp are already in the document.
					throw new CapiException("Unable to resolve resources for certificate", 50040, ex);
				}
			}
		}
		// Certificate values go in first; OCSP and CRL values then share one RevocationValues
		// element, found or created by retrieveXadesRevocationValues.
		addXadesCertificateValues(currentSignature, currentDocument, lstCertOnEncapsulatedCert);
		addOCSPValues(currentSignature, currentDocument, lstOcspResp);
		addCRLValues(currentSignature, currentDocument, lstCrlResp);
		return currentDocument;
	}

	/**
	 * Requires a generate method to have set currentSignature and currentContext; marshalling,
	 * signing and certificate-encoding errors are turned into CapiException with the cause kept.
	 */
	private void sign(X509Certificate signerCert) throws CapiException {
		try {
			Certificate cert = new Certificate(signerCert.getEncoded());

			if (cert.isRsVerified()) {
				throw new UnsupportedOperationException("to be ported from XMLSEC");
			} else {
				currentSignature.sign(currentContext);
			}
		} catch (MarshalException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex.getMessage(), ex);
			}
			throw new CapiException("MarshalException error occurred: " + ex.getMessage(), 50025, ex);
		} catch (XMLSignatureException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex.getMessage(), ex);
			}
			throw new CapiException("XMLSignatureException error occurred: " + ex.getMessage(), 50025, ex);
		} catch (CertificateEncodingException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex.getMessage(), ex);
			}
			throw new CapiException("CertificateEncodingException error occurred: " + ex.getMessage(), 50025, ex);
		}
	}

	/**
	 * Has two paths. If checkCanAdd found signatures, the new signature goes into the existing
	 * document and references a ds:Object inside it. Otherwise a new document is built with an
	 * Envelope root and a ds:Object that holds a copy of the input root element. currentDocument
	 * is replaced by the built document only when no exception was thrown.
	 */
	private void generateDetachedInternal(XadesSignatureOptions options, X509Certificate x509Cert,
			PrivateKey privateKey) throws CapiException {
		logger.debug("[addSigner] generating XML DETACHED internal Signature...");
		InputStream in = null;
		// Starts as a fresh document and is swapped for currentDocument only when existing
		// signatures are present.
		Document signedDoc = db.newDocument();

		long time = System.currentTimeMillis();
		String signerid = "Signer-T-" + time;
		if (options.getSignerId() != null) {
			signerid = options.getSignerId();
		}

		List<XMLObject> objects = new LinkedList<XMLObject>();
		List<Transform> transforms = new LinkedList<Transform>();
		List<Reference> references = new LinkedList<Reference>();

		XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();

		try {
			in = options.getInput().getInputAsNewStream();

			if (currentDocument == null)
				throw new CapiException("Unable make Dethaced Interna if XML file", 50050);

			if (currentSignatureList != null && currentSignatureList.getLength() > 0) {
				// current document is already signed: the new signature is added to it
				signedDoc = currentDocument;
				Node root = null;
				String rootName = currentDocument.getDocumentElement().getTagName();
				// Matches both a prefixed root such as "ds:Signature" and an unprefixed
				// "Signature", case-insensitively for the latter.
				if (rootName.endsWith(":Signature") || rootName.compareToIgnoreCase("Signature") == 0) {
					// the root is a signature: wrap it inside a new Envelope element
					Node oldroot = currentDocument.getDocumentElement();
					// The root signature is deep-cloned under a new Envelope that replaces it, and
					// setIdObject then registers the Id attributes in the rebuilt tree so
					// references can find them.
					Node dsClone = currentDocument.getDocumentElement().cloneNode(true);
					root = currentDocument.createElement("Envelope");
					root.appendChild(dsClone);
					currentDocument.replaceChild(root, oldroot);
					setIdObject(currentDocument);
				} else {
					root = currentDocument.getDocumentElement();
				}

				// The new signature is appended as the last child of root, after the existing
				// content.
				currentContext = new DOMSignContext(privateKey, root);

				currentContext.setURIDereferencer(new InternalUriDereferencer(null, null, null));

				String objectId = null;

				// Transformations
				if (!addTransformations(signedDoc, transforms, options.getXmlTransforms(), fac)) {
					transforms = null;
				}

				if (options.getXmlTargetID() != null) {
					objectId = options.getXmlTargetID();
				} else {
					String dsObjectId = "";
					// Without an explicit target, the Id of a child of the root whose name ends
					// with "Object" is used. Failing that, the Object inside the first child
					// ending with "Signature" is used in xpointer form. If neither is found the
					// reference URI is just "#".
					Node dsObjectNode = lookForChild(currentDocument.getDocumentElement(), "Object");
					if (dsObjectNode != null && dsObjectNode.hasAttributes()
							&& dsObjectNode.getAttributes().getNamedItem("Id") != null) {
						dsObjectId = dsObjectNode.getAttributes().getNamedItem("Id").getTextContent();
					} else {
						Node dsSignatureNode = lookForChild(currentDocument.getDocumentElement(), "Signature");
						if (dsSignatureNode != null) {
							dsObjectNode = lookForChild(dsSignatureNode, "Object");
							if (dsObjectNode != null && dsObjectNode.hasAttributes()
									&& dsObjectNode.getAttributes().getNamedItem("Id") != null) {
								// Example: an Object with Id "obj1" gives the reference URI
								// "#xpointer(id('obj1'))".
								dsObjectId = "xpointer(id('"
										+ dsObjectNode.getAttributes().getNamedItem("Id").getTextContent() + "'))";
							}
						}
					}
					objectId = dsObjectId;
				}

				references.add(fac.newReference("#" + objectId,
						fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), transforms, null,
						"r-doc-" + signerid));
			} else {
				Node root = signedDoc.createElement("Envelope");
				signedDoc.appendChild(root);

				currentContext = new DOMSignContext(privateKey, root);
				currentContext.setURIDereferencer(new InternalUriDereferencer(null, null, null));

				Element object = signedDoc.createElement("ds:Object");
				String objectId = "ToBeSigned" + time;
				// Example: time 1700000000000 gives Id "ToBeSigned1700000000000"; it is registered
				// as an ID so the "#"+objectId reference resolves.
				object.setAttribute("Id", objectId);
				object.setAttribute("Encoding", "UTF-8");
				object.setAttribute("MimeTYpe", "text/xml");
				object.setIdAttribute("Id", true);
				object.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
				root.appendChild(object);

				if (currentDocument != null) {
					if (nodeStylesheet != null) {
						// A copy of the document-level stylesheet instruction is placed inside the
						// Object, ahead of the imported content.
						object.appendChild(signedDoc.createProcessingInstruction(nodeStylesheet.getTarget(),
								nodeStylesheet.getData()));
					}
					Node elem = signedDoc.importNode(currentDocument.getDocumentElement(), true);
					object.appendChild(elem);
				} else {
					// incoming object is a binary file
					BufferedReader dis = new BufferedReader(new InputStreamReader(in));
					StringBuilder fBuf = new StringBuilder();
					String line;
					while ((line = dis.readLine()) != null) {
						fBuf.append(line.concat("\n"));
					}
					in.close();
					object.appendChild(signedDoc.createTextNode(fBuf.toString()));
				}

				// Transformations
				if (!addTransformations(signedDoc, transforms, options.getXmlTransforms(), fac)) {
					transforms = null;
				}

				references.add(fac.newReference("#" + objectId,
						fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), transforms, null,
						"r-doc-" + signerid));
			}
			// pragmatic... if the singTime is not defined, let's add it
			Date signingTime = options.getSigningTime();
			if (signingTime == null) {
				signingTime = new Date();
			}

			// Stylesheet
			if (referredStylesheet != null) {
				Reference ref = fac.newReference(referredStylesheet,
						fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null, null,
						"r-stylesheet-" + signerid);
				try {
					// if this one fail, we can't add this reference to the signature
					currentContext
							.getURIDereferencer().dereference(new DOMURIReference() {
								@Override
								public String getType() {
									return "http://uri.etsi.org/01903#SignedProperties";
								}

								@Override
								public Node getHere() {
									return XadesDocument.this.nodeStylesheet;
								}

								@Override
								public String getURI() {
									return XadesDocument.this.referredStylesheet;
								}
							}, currentContext);
					references.add(ref);
				} catch (URIReferenceException | NullPointerException ex) {
					logger.warn("Can't add {} to referenced signature", ref.getURI());
				}
			}

			// Signed Properties
			references.add(fac.newReference("#SignedProperties-" + signerid,
					fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null,
					"http://uri.etsi.org/01903#SignedProperties", null));

			LinkedList<X509Certificate> lstCertOnKeyInfo = new LinkedList<X509Certificate>();
			lstCertOnKeyInfo.add(x509Cert);

			KeyInfoFactory kfac = fac.getKeyInfoFactory();
			X509Data kv = kfac.newX509Data(lstCertOnKeyInfo);

			String keyInfoID = "KeyInfo-" + signerid;
			KeyInfo ki = kfac.newKeyInfo(Collections.singletonList(kv), keyInfoID);

			// The KeyInfo, built with Id "KeyInfo-"+signerid, is itself signed through this
			// reference.
			references.add(fac.newReference("#" + keyInfoID,
					fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null, null,
					"r-keyinfo-" + signerid));

			// Must follow every references.add, because DataObjectFormat entries are generated
			// from the references present at this moment.
			objects.add(addXadesAttribute(options, signingTime, fac, signedDoc, x509Cert, signerid, references));

			CanonicalizationMethod cm = fac.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(),
					(C14NMethodParameterSpec) null);

			String sigMethod = SignUtils.algoByKeyAndDigest(privateKey, options.getDigestAlgorithm()).getXadesName();

			SignedInfo info = fac.newSignedInfo(cm, fac.newSignatureMethod(sigMethod, null), references);

			// The signature Id is signerid and the SignatureValue Id is
			// "SignatureValue-"+signerid; countersignature references and addSignatureTimeStamp
			// rely on these Ids.
			currentSignature = fac.newXMLSignature(info, ki, objects, signerid, "SignatureValue-" + signerid);
		} catch (RuntimeException e) {
			// A RuntimeException whose message is exactly "Interrupted by user" gets its own code;
			// any other one has its message appended directly after "RuntimeException", with no
			// separator.
			if ("Interrupted by user".equals(e.getMessage())) {
				throw new CapiException("Interrupted by user", 50052);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getMessage(), e);
				}
				throw new CapiException("RuntimeException" + e.getMessage(), 50025);
			}
		} catch (CapiException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		} finally {
			Util.closeQuietly(in);
		}
		// Reached only on success; the built document becomes the one returned by
		// createXadesSignature.
		currentDocument = signedDoc;
	}

	/**
	 * Replaces currentDocument with an empty document whose only content will be the signature. It
	 * adds one reference per configured detached URI and one for the input's name, each sharing
	 * the same transforms list, then the optional stylesheet, SignedProperties and KeyInfo
	 * references. The QualifyingProperties object is built from that list.
	 */
	private void generateDetached(XadesSignatureOptions options, X509Certificate x509Cert, PrivateKey privateKey)
			throws CapiException {
		logger.debug("[addSigner] generating XML DETACHED Signature...");
		XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();

		long time = System.currentTimeMillis();
		String signerid = "Signer-T-" + time;
		if (options.getSignerId() != null) {
			signerid = options.getSignerId();
		}
		List<XMLObject> objects = new LinkedList<XMLObject>();
		List<Transform> transforms = new LinkedList<Transform>();
		List<Reference> references = new LinkedList<Reference>();

		InputStream in = null;
		try {
			in = options.getInput().getInputAsNewStream();

			currentDocument = db.newDocument();
			currentContext = new DOMSignContext(privateKey, currentDocument);
			InternalUriDereferencer resolver = new InternalUriDereferencer(null, null, null);
			currentContext.setURIDereferencer(resolver);
			resolver.addDocument(options.getInput());

			if (options.getSignerId() != null) {
				signerid = options.getSignerId();
			}

			// pragmatic... if the singTime is not defined, let's add it
			Date signingTime = options.getSigningTime();
			if (signingTime == null) {
				signingTime = new Date();
			}

			if (!addTransformations(currentDocument, transforms, options.getXmlTransforms(), fac)) {
				transforms = null;
			}

			// Example: two detached URIs give reference Ids "r-id-1" and "r-id-2"; because they do
			// not start with "r-doc-", addXadesAttribute always declares them text/xml.
			for (int i = 0; i < options.getDetachedURI().size(); i++) {
				references.add(fac.newReference((String) options.getDetachedURI().get(i),
						fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), transforms, null,
						"r-id-" + (i + 1)));
			}
			// The Id starts with "r-doc-", so its DataObjectFormat says application/octet-stream
			// when the input could not be parsed as XML.
			references.add(fac.newReference(options.getInput().getName(),
					fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), transforms, null,
					"r-doc-" + signerid));
			// Stylesheet
			if (referredStylesheet != null) {
				Reference ref = fac.newReference(referredStylesheet,
						fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null, null,
						"r-stylesheet-" + signerid);
				try {
					// if this one fail, we can't add this reference to the signature
					currentContext
							.getURIDereferencer().dereference(new DOMURIReference() {
								@Override
								public String getType() {
									return "http://uri.etsi.org/01903#SignedProperties";
								}

								@Override
								public Node getHere() {
									return XadesDocument.this.nodeStylesheet;
								}

								@Override
								public String getURI() {
									return XadesDocument.this.referredStylesheet;
								}
							}, currentContext);
					references.add(ref);
				} catch (URIReferenceException | NullPointerException ex) {
					logger.warn("Can't add {} to referenced signature", ref.getURI());
				}
			}

			// Signed Properties
			references.add(fac.newReference("#SignedProperties-" + signerid,
					fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null,
					"http://uri.etsi.org/01903#SignedProperties", null));

			LinkedList<X509Certificate> lstCertOnKeyInfo = new LinkedList<X509Certificate>();
			lstCertOnKeyInfo.add(x509Cert);

			KeyInfoFactory kfac = fac.getKeyInfoFactory();
			X509Data kv = kfac.newX509Data(lstCertOnKeyInfo);

			String keyInfoID = "KeyInfo-" + signerid;
			KeyInfo ki = kfac.newKeyInfo(Collections.singletonList(kv), keyInfoID);

			references.add(fac.newReference("#" + keyInfoID,
					fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null, null,
					"r-keyinfo-" + signerid));

			objects.add(addXadesAttribute(options, signingTime, fac, currentDocument, x509Cert, signerid, references));

			CanonicalizationMethod cm = fac.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(),
					(C14NMethodParameterSpec) null);

			String sigMethod = SignUtils.algoByKeyAndDigest(privateKey, options.getDigestAlgorithm()).getXadesName();

			SignedInfo info = fac.newSignedInfo(cm, fac.newSignatureMethod(sigMethod, null), references);

			currentSignature = fac.newXMLSignature(info, ki, objects, signerid, "SignatureValue-" + signerid);
		} catch (RuntimeException e) {
			if ("Interrupted by user".equals(e.getMessage())) {
				throw new CapiException("Interrupted by user", 50052);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getMessage(), e);
				}
				throw new CapiException("RuntimeException" + e.getMessage(), 50025);
			}
		} catch (CapiException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw (e);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		} finally {
			Util.closeQuietly(in);
		}
	}

	/**
	 * Returns the first direct element child whose qualified name ends with the suffix, or null.
	 * It is not recursive, and the suffix test means "Signature" also matches a
	 * "ds:CounterSignature" child.
	 */
	private Node lookForChild(Node father, String childEndWith) {
		Node qp = null;

		if (father.hasChildNodes() == false) {
			return null;
		}

		NodeList children = father.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			int type = children.item(i).getNodeType();
			// COmparison on endsWith since the prefix is not known in advance...
			if ((type == Node.ELEMENT_NODE) && (children.item(i).getNodeName().endsWith(childEndWith))) {
				qp = children.item(i);
				return qp;
			}
		}
		return null;
	}

	/**
	 * Does nothing for a null or empty list. Otherwise each call appends a new CertificateValues
	 * element holding one base64 DER EncapsulatedX509Certificate per certificate, in list order,
	 * and the first encoding failure aborts.
	 */
	private void addXadesCertificateValues(XMLSignature sig, Document doc, List<X509Certificate> lstCert)
			throws CapiException {
		if (lstCert != null && lstCert.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("[addCertificateValues] Add Additional  X509Certificate Values...");
			}

			Node unsignedSignatureProperties = retrieveUnsignedSignaturePropertiesNode(sig, doc);

			Element certificateValues = doc.createElement("xades:CertificateValues");

			unsignedSignatureProperties.appendChild(certificateValues);

			for (X509Certificate cert : lstCert) {

				try {
					Element eCert = doc.createElement("xades:EncapsulatedX509Certificate");
					String eCertPEM = Util.base64EncodeStr(cert.getEncoded());
					Text textNode = doc.createTextNode(eCertPEM);
					eCert.appendChild(textNode);
					certificateValues.appendChild(eCert);
				} catch (CertificateEncodingException ex) {
					logger.error(ex.getMessage(), ex);
					throw new CapiException("Unable To Encode Cert", 50050);
				}
			}
		}
	}

	/**
	 * Reuses an existing RevocationValues child so that OCSP and CRL values end up in the same
	 * element; any failure, including a missing UnsignedSignatureProperties, becomes a
	 * CapiException.
	 */
	private Node retrieveXadesRevocationValues(XMLSignature sig, Document doc) throws CapiException {
		try {
			Node unsignedSignatureProperties = retrieveUnsignedSignaturePropertiesNode(sig, doc);
			Element rv = (Element) lookForChild(unsignedSignatureProperties, "RevocationValues");
			if (rv == null) {
				rv = doc.createElement("xades:RevocationValues");
				unsignedSignatureProperties.appendChild(rv);
			}
			return rv;
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex.getMessage(), ex);
			}
			throw new CapiException("An error occurred adding retrieveXadesRevocationValues", 50025);
		}
	}

	/**
	 * Skipped for a null or empty list; otherwise appends a CRLValues element with one base64
	 * EncapsulatedCRLValue per CRL, taken from the wrapped CRL's DER encoding.
	 */
	private void addCRLValues(XMLSignature sig, Document doc, List<CRL> lstCrl) throws CapiException {
		if (lstCrl != null && lstCrl.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("[addCertificateValues] Add Additional  X509Certificate Values...");
			}
			Element rv = (Element) retrieveXadesRevocationValues(sig, doc);
			Element crlValues = doc.createElement("xades:CRLValues");
			rv.appendChild(crlValues);

			for (CRL cert : lstCrl) {
				try {
					Element eCrl = doc.createElement("xades:EncapsulatedCRLValue");
					String eCrlPEM = Util.base64EncodeStr(cert.getInternalCRL().getEncoded());

					Text textNode = doc.createTextNode(eCrlPEM);
					eCrl.appendChild(textNode);
					crlValues.appendChild(eCrl);
				} catch (CRLException ex) {
					logger.error(ex.getMessage(), ex);
					throw new CapiException("Unable To Encode Cert", 50050);
				}
			}
		}
	}

	/**
	 * Skipped for a null or empty list; otherwise appends an OCSPValues element with one base64
	 * EncapsulatedOCSPValue per full OCSP response.
	 */
	private void addOCSPValues(XMLSignature sig, Document doc, List<OCSPResp> lstOcsp) throws CapiException {
		if (lstOcsp != null && lstOcsp.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("[addCertificateValues] Add Additional  X509Certificate Values...");
			}
			Element rv = (Element) retrieveXadesRevocationValues(sig, doc);
			Element ocspValues = doc.createElement("xades:OCSPValues");
			rv.appendChild(ocspValues);
			for (OCSPResp ocsp : lstOcsp) {
				try {
					Element eOcsp = doc.createElement("xades:EncapsulatedOCSPValue");
					String eOcspPEM = Util.base64EncodeStr(ocsp.getEncoded());
					eOcsp.appendChild(doc.createTextNode(eOcspPEM));
					ocspValues.appendChild(eOcsp);
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
					throw new CapiException("Unable To Encode Cert", 50050);
				}
			}
		}
	}

	/**
	 * Must run after sign(), because it canonicalizes the finished SignatureValue element found
	 * via the signature's Id. It sends those bytes to the TSA and appends a SignatureTimeStamp
	 * with the same canonicalization URI and the base64 token, then returns the parsed token.
	 * TSAException passes through unchanged, while other CapiExceptions and canonicalization or IO
	 * errors are re-coded.
	 */
	private TimeStampToken addSignatureTimeStamp(XMLSignature sig, Document doc, XadesSignatureOptions options)
			throws CapiException {
		Element addingSigTimeStamp = null;

		if (logger.isDebugEnabled()) {
			logger.debug("[addSignatureTimeStamp] getting Time Stamp Token from TSA ...");
		}
		byte[] timeStampToken = null;

		try {
			String sigId = sig.getId();
			Element sigEl = doc.getElementById(sigId);
			Element sv = (Element) lookForChild(sigEl, "SignatureValue"); // it's unique
			String svId = sv.getAttribute("Id");
			// The builders already set "SignatureValue-"+signerid, so this branch normally keeps
			// that Id; only an empty Id gets the same pattern assigned and registered.
			if (svId != null && !svId.equals("")) {
				logger.info("[addSigner] Signature Value Id is: " + svId);
			} else {
				svId = "SignatureValue-" + sigId;
				sv.setAttributeNS(null, "Id", svId);
				sv.setIdAttribute("Id", true);
				logger.info("[addSigner] Signature Value Id setted to: " + svId);
			}

			// The algorithm recorded in the CanonicalizationMethod element below must be this same
			// URI, so that a verifier can rebuild the exact timestamped bytes.
			TransformService service = TransformService.getInstance("http://www.w3.org/2006/12/xml-c14n11#WithComments",
					"DOM");
			DOMCryptoContext context = new DOMValidateContext(new InternalKeySelector(null), sv);
			service.init(new DOMStructure(sv), null);
			Data data = service.transform(new DOMSubTreeData(sv, false), context);
			InputStream is = ((OctetStreamData) data).getOctetStream();
			byte[] canonicalizedsigValue = IOUtils.toByteArray(is);

			timeStampToken = getTimeStamp(canonicalizedsigValue, options);
		} catch (CapiException e) {
			if (e instanceof TSAException) {
				throw e;
			} else {
				throw new CapiException(e.getMessage(), 50053);
			}
		} catch (TransformException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			throw new CapiException("Invalid Canonicalizer Exception generating Time Stamp Token", 50053);
		} catch (IOException e) {
			throw new CapiException("Invalid Exception generating Time Stamp Token", 50053);
		}
		// getTimeStamp returns whatever the generator returns, so a null token is rejected here
		// before anything is written to the document.
		if (timeStampToken == null) {
			throw new CapiException("An error occurred getting Time Stamp Token from TSA", 50053);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[addSignatureTimeStamp] Time Stamp Token received from TSA.");
		}
		String tstampPEM = Util.base64EncodeStr(timeStampToken);
		if (logger.isDebugEnabled()) {
			logger.debug("[addSignatureTimeStamp] Time Stamp Token has been base64 encoded.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[addSignatureTimeStamp] SignatureTimeStamp node preparing ...");
		}

		// unique
		Node usp = retrieveUnsignedSignaturePropertiesNode(sig, doc);
		addingSigTimeStamp = doc.createElement("xades:SignatureTimeStamp");
		usp.appendChild(addingSigTimeStamp);

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("[addSignatureTimeStamp] setting CanonicalizationMethod...");
			}
			Element can = doc.createElement("ds:CanonicalizationMethod");
			can.setAttributeNS(null, "Algorithm", "http://www.w3.org/2006/12/xml-c14n11#WithComments");
			addingSigTimeStamp.appendChild(can);

			if (logger.isDebugEnabled()) {
				logger.debug("[addSignatureTimeStamp] setting EncapsulatedTimeStamp...");
			}
			Element encTimeStamp = doc.createElement("xades:EncapsulatedTimeStamp");

			encTimeStamp.setAttributeNS(null, "Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
			addingSigTimeStamp.appendChild(encTimeStamp);

			if (logger.isDebugEnabled()) {
				logger.debug("[addSignatureTimeStamp] setting Base64TimeStamp...to: " + tstampPEM);
			}

			Text textNode = doc.createTextNode(tstampPEM);
			encTimeStamp.appendChild(textNode);

			if (logger.isDebugEnabled()) {
				logger.debug("[addSignatureTimeStamp] SignatureTimeStamp generated.");
			}
			// createXadesSignature reads the TSA certificate and the time from this token to
			// resolve validation material.
			return new TimeStampToken(timeStampToken);

		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[addSignatureTimeStamp] Error generating SignatureTimeStamp" + e.getMessage());
			}
			logger.debug(e.getMessage(), e);
			throw new CapiException("Error generating SignatureTimeStamp", 50023);
		}
	}

	/**
	 * Finds the QualifyingProperties among the content of the signature's XMLObjects (the one
	 * addXadesAttribute built). It creates UnsignedProperties and UnsignedSignatureProperties when
	 * UnsignedProperties is missing. If UnsignedProperties exists it returns its
	 * UnsignedSignatureProperties child, which may be null, and it returns null when no
	 * QualifyingProperties is found.
	 */
	private Node retrieveUnsignedSignaturePropertiesNode(XMLSignature sig, Document doc) throws CapiException {
		String signerId = null;
		Node usp = null;

		try {
			// get <Signature Id=...
			if ((signerId = sig.getId()) == null || signerId.equals("")) {
				long time = System.currentTimeMillis();
				signerId = "Signer-T-" + time;
			}

			// look for the QualifyingProperties inside the signature objects
			int nObj = sig.getObjects().size();
			Element qp = null;
			for (int obj = 0; obj < nObj; obj++) {
				List objElements = ((XMLObject) sig.getObjects().get(obj)).getContent();
				for (Object element : objElements) {
					if (element instanceof DOMStructure) {
						if (((DOMStructure) element).getNode().getNodeName().endsWith("QualifyingProperties")) {
							qp = (Element) ((DOMStructure) element).getNode();
							break;
						}
					}
				}
				if (qp != null)
					break;
			}

			// Example: the timestamp call creates both elements, and later calls for certificate
			// and revocation values find and reuse the same UnsignedSignatureProperties.
			if (qp != null) {
				Node up = lookForChild(qp, "UnsignedProperties");
				if (up == null) {
					up = doc.createElement("xades:UnsignedProperties");
					qp.appendChild(up);
					usp = doc.createElement("xades:UnsignedSignatureProperties");
					up.appendChild(usp);
					return usp;
				} else {
					usp = lookForChild(up, "UnsignedSignatureProperties");
				}
			}
			return usp;
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("An error occurred adding signature time stamp", 50025);
		}

	}

	/**
	 * Wraps the message in a stream for the timestamp generator and closes it afterwards; a null
	 * result is passed back for the caller to reject.
	 */
	private byte[] getTimeStamp(byte[] message, XadesSignatureOptions options) throws CapiException {
		InputStream is = null;
		byte[] ts = null;
		try {
			is = new ByteArrayInputStream(message);
			ts = TimeStampGenerator.timestamp(options.getTimeStampOptions(), is);
		} finally {
			Util.closeQuietly(is);
		}

		return ts;
	}

	/**
	 * Searches each direct child of the signature (such as its ds:Object) for a
	 * QualifyingProperties child and returns its UnsignedProperties/UnsignedSignatureProperties
	 * element, or null when any step of that chain is missing.
	 */
	private Element retrieveUnsignedPropertyElement(Element signature) {
		Element qp = null;
		for (int iNode = 0; iNode < signature.getChildNodes().getLength(); iNode++) {
			Node node = signature.getChildNodes().item(iNode);
			qp = (Element) lookForChild(node, "QualifyingProperties");
			if (qp != null)
				break;
		}

		if (qp == null) {
			return null;
		} else {
			Node usp = null;
			String Prefix = null;

			String attrDef = qp.getAttribute("xmlns");
			if (attrDef != null && attrDef.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#") == 0) {
				Prefix = "";
			} else {
				Prefix = qp.getPrefix();
				if ((Prefix != null) && (Prefix.compareTo("") != 0)) {
					Prefix += ":";
				} else {
					Prefix = "";
				}
			}

			Node up = lookForChild(qp, "UnsignedProperties");
			if (up != null) {
				usp = lookForChild(up, "UnsignedSignatureProperties");
			}

			return (Element) usp;
		}

	}

	/**
	 * Every call appends one new CounterSignature element and returns it, creating
	 * QualifyingProperties, UnsignedProperties and UnsignedSignatureProperties as needed. A new
	 * QualifyingProperties targets "#" plus the signature's Id and goes into a new ds:Object. In
	 * an existing one, new elements reuse its prefix, for example "xades:QualifyingProperties"
	 * gives "xades:CounterSignature".
	 */
	private Element retrieveCounterSignatureElement(XadesSignatureOptions options, Document parsedDoc,
			Element signatureToBeCSigned) throws CapiException {

		Element qp = null;

		for (int iNode = 0; iNode < signatureToBeCSigned.getChildNodes().getLength(); iNode++) {
			Node node = signatureToBeCSigned.getChildNodes().item(iNode);
			qp = (Element) lookForChild(node, "QualifyingProperties");
			if (qp != null)
				break;
		}

		Element counterSignatureElem = null;
		if (qp == null) {
			qp = parsedDoc.createElement("xades:QualifyingProperties");

			qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
			qp.setAttributeNS(null, "Target", "#" + signatureToBeCSigned.getAttribute("Id"));

			Element up = parsedDoc.createElement("xades:UnsignedProperties");
			qp.appendChild(up);

			Element usp = parsedDoc.createElement("xades:UnsignedSignatureProperties");
			up.appendChild(usp);

			counterSignatureElem = parsedDoc.createElement("xades:CounterSignature");
			usp.appendChild(counterSignatureElem);

			// A newly built QualifyingProperties is placed in a new ds:Object of the Signature element.
			String dsPrefix = signatureToBeCSigned.getPrefix();
			Element dsObject = parsedDoc.createElementNS(XMLSignature.XMLNS,
					(dsPrefix == null || dsPrefix.isEmpty()) ? "Object" : dsPrefix + ":Object");
			dsObject.appendChild(qp);
			signatureToBeCSigned.appendChild(dsObject);
		} else {
			// if found QualifyingProperties
			String prefix = null;

			String attrDef = qp.getAttribute("xmlns");
			// When the QualifyingProperties declares the XAdES 1.3.2 namespace as default, new
			// elements are created without a prefix.
			if (attrDef != null && attrDef.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#") == 0) {
				prefix = "";
			} else {
				prefix = qp.getPrefix();
				if ((prefix != null) && (!prefix.isEmpty())) {
					prefix += ":";
				} else {
					prefix = "";
				}
			}

			Node up = lookForChild(qp, "UnsignedProperties");
			if (up == null) {
				up = parsedDoc.createElement(prefix + "UnsignedProperties");
				qp.appendChild(up);
				Element usp = parsedDoc.createElement(prefix + "UnsignedSignatureProperties");
				up.appendChild(usp);
				counterSignatureElem = parsedDoc.createElement(prefix + "CounterSignature");
				usp.appendChild(counterSignatureElem);
			} else {
				Node usp = lookForChild(up, "UnsignedSignatureProperties");
				if (usp == null) {
					usp = parsedDoc.createElement(prefix + "UnsignedSignatureProperties");
					up.appendChild(usp);
					counterSignatureElem = parsedDoc.createElement(prefix + "CounterSignature");
					usp.appendChild(counterSignatureElem);
				} else {
					counterSignatureElem = parsedDoc.createElement(prefix + "CounterSignature");
					usp.appendChild(counterSignatureElem);
				}
			}
		}

		return counterSignatureElem;
	}

	/**
	 * Puts the new signature inside a fresh CounterSignature element of the target signature. The
	 * reference points at the target's "SignatureValue-" Id, with no enveloped-signature
	 * transform. Every failure, including a CapiException, is reported as a generic
	 * countersignature encoding error.
	 */
	private void generateCounterSignature(XadesSignatureOptions options, X509Certificate x509Cert,
			Element signatureToBeCSigned, PrivateKey privateKey) throws CapiException {

		Element counterSignatureElem = null;
		counterSignatureElem = retrieveCounterSignatureElement(options, currentDocument, signatureToBeCSigned);

		if (counterSignatureElem == null)
			throw new CapiException("Unable to find signature to countersign", 50025);

		try {
			generateEnveloped(options, x509Cert, privateKey, counterSignatureElem,
					signatureToBeCSigned.getAttribute("Id"), true);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("CounterSignature encoding error", 50025);
		}

	}

	private void generateSoapSignature(XadesSignatureOptions options, X509Certificate x509Cert, String bodyId)
			throws CapiException {
		throw new UnsupportedOperationException("To be implemented");
	}

	/**
	 * A normal enveloped signature: no container element and no parent Id, so the target is chosen
	 * from the options.
	 */
	private void generateEnveloped(XadesSignatureOptions options, X509Certificate x509Cert, PrivateKey privateKey,
			boolean isCountersignature) throws CapiException {
		generateEnveloped(options, x509Cert, privateKey, null, null, isCountersignature);
	}

	/**
	 * Builds an enveloped signature or, when a container and parent Id are given, a
	 * countersignature placed in that container. The signer Id comes from the options, else
	 * "Countersignature-<time>-<parentId>", else "Signer-T-<time>". For example time 1700000000000
	 * with parent "Signer-T-1" gives "Countersignature-1700000000000-Signer-T-1".
	 */
	private void generateEnveloped(XadesSignatureOptions options, X509Certificate x509Cert, PrivateKey privateKey,
			Element sigElement, String parentSignerId, boolean isCountersignature) throws CapiException {
		logger.debug("[addSigner] generating XML ENVELOPED Signature...");
		if (currentDocument == null)
			throw new CapiException("Mimetype: " + options.getXmlMimetype() + " Enveloped Signature requires text/xml",
					50025);

		XMLSignatureFactory signatureFactory = XMLUtils.getXMLSignatureFactoryInstance();

		long time = System.currentTimeMillis();
		String signerid = "Signer-T-" + time;
		if (options.getSignerId() != null) {
			signerid = options.getSignerId();
		} else if (parentSignerId != null && !parentSignerId.isEmpty()) {
			signerid = "Countersignature-" + time + "-" + parentSignerId;
		}

		List<XMLObject> objects = new LinkedList<XMLObject>();
		List<Transform> transforms = new LinkedList<Transform>();
		List<Reference> references = new LinkedList<Reference>();

		try {
			if (sigElement == null) {
				// register the ID attributes of Revision and Atto elements
				NodeList listXades = currentDocument.getElementsByTagName("Revision");
				for (int i = 0; i < listXades.getLength(); i++) {
					String aid = ((Element) listXades.item(i)).getAttribute("ID");
					if (aid != null && !aid.equals("")) {
						((Element) listXades.item(i)).setIdAttribute("ID", true);
					}
				}

				Element atto = (Element) currentDocument.getElementsByTagName("Atto").item(0);
				if (atto != null) {
					String aid = atto.getAttribute("ID");
					if (aid != null && !aid.equals("")) {
						atto.setIdAttribute("ID", true);
					}
				}

				// With a location set, the first element with that tag name hosts the signature;
				// if none matches, item(0) is null and the DOMSignContext constructor throws
				// NullPointerException, which ends in the generic CapiException.
				if (options.getXmlSignatureLocation() == null) {
					sigElement = currentDocument.getDocumentElement();
				} else {
					sigElement = ((Element) currentDocument.getElementsByTagName(options.getXmlSignatureLocation())
							.item(0));
				}
			}
			currentContext = new DOMSignContext(privateKey, sigElement);

			currentContext.setURIDereferencer(new InternalUriDereferencer(null, null, null));

			// pragmatic... if the singTime is not defined, let's add it
			Date signingTime = options.getSigningTime();
			if (signingTime == null) {
				signingTime = new Date();
			}

			// The XPath Filter 2 subtraction of "/descendant::ds:Signature" removes every
			// ds:Signature from the digested data, including this one. checkCanAdd recognises
			// existing enveloped signatures by exactly this filter and text.
			if (!isCountersignature) {
				HashMap<String, String> nsMap = new HashMap<>();
				nsMap.put("ds", "http://www.w3.org/2000/09/xmldsig#");

				XPathFilter2ParameterSpec xpath2Spec = new XPathFilter2ParameterSpec(
						Collections.singletonList(new XPathType("/descendant::ds:Signature",
								XPathType.Filter.SUBTRACT, nsMap)));

				transforms.add(signatureFactory.newTransform(Transform.XPATH2, xpath2Spec));
			}

			// Unlike the detached modes, the result is ignored, so the list is passed to the
			// reference even when it is empty.
			addTransformations(currentDocument, transforms, options.getXmlTransforms(), signatureFactory);

			String uri = "";
			// counterSignature
			if (parentSignerId != null && !parentSignerId.isEmpty()) {
				uri = "#SignatureValue-" + parentSignerId;
			} else if (options.getXmlTargetID() != null) {
				uri = "#" + options.getXmlTargetID();
			}

			String refType = null;
			if (isCountersignature) {
				refType = "http://uri.etsi.org/01903#CountersignedSignature";
			}

			Reference refe = signatureFactory.newReference(uri,
				signatureFactory.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
				transforms, refType, "r-doc-" + signerid);
			references.add(refe);

			// Stylesheet
			if (referredStylesheet != null) {
				Reference ref = signatureFactory.newReference(referredStylesheet,
						signatureFactory.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null, null,
						"r-stylesheet-" + signerid);
				try {
					// if this one fail, we can't add this reference to the signature
					currentContext
							.getURIDereferencer().dereference(new DOMURIReference() {
								@Override
								public String getType() {
									return "http://uri.etsi.org/01903#SignedProperties";
								}

								@Override
								public Node getHere() {
									return XadesDocument.this.nodeStylesheet;
								}

								@Override
								public String getURI() {
									return XadesDocument.this.referredStylesheet;
								}
							}, currentContext);
					references.add(ref);
				} catch (URIReferenceException | NullPointerException ex) {
					logger.warn("Can't add {} to referenced signature", ref.getURI());
				}
			}

			// Signed Properties
			references.add(signatureFactory.newReference("#SignedProperties-" + signerid,
					signatureFactory.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null,
					"http://uri.etsi.org/01903#SignedProperties", null));

			LinkedList<X509Certificate> lstCertOnKeyInfo = new LinkedList<X509Certificate>();
			lstCertOnKeyInfo.add(x509Cert);

			KeyInfoFactory kfac = signatureFactory.getKeyInfoFactory();
			X509Data kv = kfac.newX509Data(lstCertOnKeyInfo);

			String keyInfoID = "KeyInfo-" + signerid;
			KeyInfo ki = kfac.newKeyInfo(Collections.singletonList(kv), keyInfoID);

			references.add(signatureFactory.newReference("#" + keyInfoID,
					signatureFactory.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null), null, null,
					"r-keyinfo-" + signerid));

			objects.add(addXadesAttribute(options, signingTime, signatureFactory, currentDocument, x509Cert, signerid,
					references));

			CanonicalizationMethod cm = signatureFactory.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(),
					(C14NMethodParameterSpec) null);

			// The algorithm is picked from the key and digest, as in the other modes.
			String sigMethod = SignUtils.algoByKeyAndDigest(privateKey, options.getDigestAlgorithm()).getXadesName();

			SignedInfo info = signatureFactory.newSignedInfo(cm, 
					signatureFactory.newSignatureMethod(sigMethod, null),
					references);

			currentSignature = signatureFactory.newXMLSignature(info, ki, objects, signerid,
					"SignatureValue-" + signerid);
		} catch (CapiException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
	}

	/**
	 * Resolves a colon-separated path of zero-based indexes. The first index picks a top-level
	 * ds:Signature in document order, and each further index picks a CounterSignature of the
	 * previous signature. Example: "0:1" is the Signature inside the second CounterSignature of
	 * the first top-level signature. Out-of-range indexes give null, and a non-numeric part makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private Element retrieveSignatureToCounterSign(String signaturePath) throws CapiException {

		if (currentDocument == null) return null;

		String[] arrPath = signaturePath.split(":");

		NodeList signatureList = null;

		// Counts how many path parts have been consumed; "2" alone has one part and returns the
		// third top-level signature directly.
		int level = 1;

		try {
			signatureList = retrieveNodeList(currentDocument);
		} catch (XPathExpressionException e) {
			throw new CapiException("TransformerException getting Signature Nodes", 50001, e);
		}
		if (signatureList.getLength() == 0)
			return null;

		int index = Integer.parseInt(arrPath[0]);

		if (signatureList.item(index) == null) {
			return null;
		}

		if (level == arrPath.length) {
			return (Element) signatureList.item(index);
		} else {
			return searchCounterSignature((Element) signatureList.item(index), arrPath, level + 1);
		}
	}

	/**
	 * Only the "xades" and "ds" prefixes are mapped, which is enough for the expression below; it
	 * returns ds:Signature elements that are not nested inside another ds:Signature, in document
	 * order.
	 */
	private NodeList retrieveNodeList(Document curDocument) throws XPathExpressionException {
		NamespaceContext nsctx = new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				if (prefix.equals("xades"))
					return "http://uri.etsi.org/01903/v1.3.2#";
				if (prefix.equals("ds"))
					return "http://www.w3.org/2000/09/xmldsig#";
				return null;
			}

			@Override
			public Iterator getPrefixes(String val) {
				// Not implemented
				return null;
			}

			@Override
			public String getPrefix(String uri) {
				// Not implemented
				return null;
			}
		};

		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setNamespaceContext(nsctx);

		XPathExpression expres = xPath.compile("//ds:Signature[not(ancestor::ds:Signature)]");

		return (NodeList) (NodeList) expres.evaluate(curDocument, XPathConstants.NODESET);
	}

	/**
	 * level is the one-based position in arrPath of the index to apply at this depth. It descends
	 * through UnsignedSignatureProperties/CounterSignature children and returns null on any
	 * missing step or out-of-range index.
	 */
	private Element searchCounterSignature(Element signature, String[] arrPath, int level) throws CapiException {

		if (signature == null) return null;

		LinkedList<Node> signatureList = null;
		Element usp_elem = retrieveUnsignedPropertyElement(signature);

		if (usp_elem != null) {
			signatureList = retrieveChildsList(usp_elem, "CounterSignature");
		}

		if (signatureList == null || signatureList.isEmpty()) {
			return null;
		} else {
			// Indices beyond the list give null.
			int index = Integer.parseInt(arrPath[level - 1]);

			if (index >= signatureList.size() || signatureList.get(index) == null) {
				return null;
			}

			if (level == arrPath.length) {
				// The nested signature is taken as the first Signature element child of the
				// CounterSignature element.
				return (Element) lookForChild(signatureList.get(index), "Signature");
			} else {
				return searchCounterSignature((Element) lookForChild(signatureList.get(index), "Signature"), arrPath,
						level + 1);
			}
		}
	}

	/**
	 * Collects all direct element children whose qualified name ends with the suffix, in document
	 * order; it returns an empty list, never null, when there are none.
	 */
	private LinkedList<Node> retrieveChildsList(Element father, String endWith) {
		LinkedList<Node> signatureList = new LinkedList<Node>();

		if (father.hasChildNodes() == false) {
			return signatureList;
		}

		NodeList children = father.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			int type = children.item(i).getNodeType();
			// Comparison on endsWith since the prefix is not known in advance...
			if ((type == Node.ELEMENT_NODE) && (children.item(i).getNodeName().endsWith(endWith))) {
				signatureList.add(children.item(i));
			}
		}

		return signatureList;
	}

	private void lookForPI(Document doc) throws CapiException {
		dumpPI(doc);
	}

	/**
	 * Walks the whole tree depth first; node type 7 is PROCESSING_INSTRUCTION_NODE. Each
	 * xml-stylesheet instruction found is processed, so a later one overwrites the href of an
	 * earlier one.
	 */
	private void dumpPI(Node node) throws CapiException {

		switch (node.getNodeType()) {
		case 7: {
			dumpXmlStylesheetPI((ProcessingInstruction) node);
			break;
		}
		}
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			dumpPI(list.item(i));
		}
	}

	/**
	 * Records an xml-stylesheet instruction. nodeStylesheet is set only for an instruction
	 * directly under the document node, while referredStylesheet is taken from any of them. The
	 * href value is read between the first two double quotes after "href=". A value that is not a
	 * URL is retried as a file URL, and if that also fails a CapiException is thrown.
	 */
	private void dumpXmlStylesheetPI(ProcessingInstruction node) throws CapiException {

		if (logger.isDebugEnabled()) {
			logger.debug("[dumpProcesssInstruction] PI: target=" + node.getTarget());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[dumpProcesssInstruction] PI: data=" + node.getData());
		}

		if (node.getTarget().startsWith("xml-stylesheet")) {

			// only if it's in the root (otherwise doms are broken)
			Node parent = node.getParentNode();
			if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE) {
				nodeStylesheet = node;
			}

			int idx = -1;
			if ((idx = node.getData().indexOf("href=")) < 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("[dumpProcesssInstruction] error parsing stylesheet href");
				}
				return;
			}

			// Example: data 'type="text/xsl" href="view.xsl"' leaves '"view.xsl"' here, so idx is
			// 0, idx2 is 9, and the href is "view.xsl". A single-quoted or empty href stops the
			// parsing and keeps any earlier value.
			String style = node.getData().substring(idx + 5);
			if ((idx = style.indexOf("\"")) < 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("[dumpProcesssInstruction] error parsing stylesheet href");
				}
				return;
			}

			int idx2 = style.indexOf("\"", idx + 1);
			if (idx2 <= (idx + 1)) {
				if (logger.isDebugEnabled()) {
					logger.debug("[dumpProcesssInstruction] error parsing stylesheet href");
				}
				return;
			}

			referredStylesheet = style.substring((idx + 1), idx2);

			if (referredStylesheet != null && !"".equals(referredStylesheet)) {

				try {

					URL url = new URL(referredStylesheet);
					url.toURI();
				} catch (Exception e) {
					// not a valid URL: try it as a local file path
					String referredStylesheetCleaned = hrefCleaner(referredStylesheet);
					try {
						URL url = new URL(referredStylesheetCleaned);
						url.toURI();
						referredStylesheet = referredStylesheetCleaned;
					} catch (Exception ex) {
						throw new CapiException("Malformed stilesheet href", 50025);
					}
				}

			}

			if (logger.isDebugEnabled()) {
				logger.debug("[dumpProcesssInstruction] stylesheet href setted to: " + referredStylesheet);
			}
		}
	}

	/**
	 * Target points at the signature's Id, which the builders pass as signerid to newXMLSignature;
	 * the xades prefix is declared on this element.
	 */
	private Element newXadesQualifyingProperties(String signerid, Document doc) {
		Element qp = doc.createElement("xades:QualifyingProperties");
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
		qp.setAttributeNS(null, "Target", "#" + signerid);
		return qp;
	}

	/**
	 * The Id matches the "#SignedProperties-"+signerid reference and is registered as an ID so
	 * that reference resolves during signing; the element is appended with two-tab indentation.
	 */
	private Node newXadesSignedProperties(Element parent, String signerid, Document doc) throws CapiException {
		Element sp = doc.createElement("xades:SignedProperties");

		sp.setAttributeNS(null, "Id", "SignedProperties-" + signerid);
		sp.setIdAttributeNS(null, "Id", true);

		appendChild(parent, sp, 2, true, doc);

		return sp;
	}

	/**
	 * Builds the QualifyingProperties tree: SignedSignatureProperties holding SigningTime and the
	 * signing certificate digest and issuer data, and SignedDataObjectProperties with one
	 * DataObjectFormat per data reference. It returns the tree wrapped as an XMLObject without Id.
	 * The indentation text nodes are part of the signed SignedProperties content.
	 */
	private XMLObject addXadesAttribute(XadesSignatureOptions options, Date sTime, XMLSignatureFactory fac,
			Document doc, X509Certificate cert, String signerid, List<Reference> references) throws CapiException,
			NoSuchAlgorithmException {

		try {
			Element qualifyingPropertiesElement = newXadesQualifyingProperties(signerid, doc);

			Element signedPropertiesElement = (Element) newXadesSignedProperties(qualifyingPropertiesElement, signerid,
					doc);

			Element signedSignaturePropsElement = doc.createElement("xades:SignedSignatureProperties");
			// signingTime elem
			Element signingTimeElement = doc.createElement("xades:SigningTime");
			// pragmatic... if the singTime is not defined, let's add it
			Date date = sTime;
			if (date == null) {
				date = new Date();
			}
			// The time is formatted in the JVM's default zone without an offset; the offset is
			// appended separately in XML form.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String sdate = sdf.format(date);

			SimpleDateFormat tZoneParser = null;
			String xmlTZone = null;
			// time zone in the xml form +hh:mm
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("[addSignTime]doing Z format..");
				}
				tZoneParser = new SimpleDateFormat("Z");
				String tZoneStr = tZoneParser.format(date);
				// Example: pattern "Z" gives "+0100", which becomes "+01:00", so SigningTime reads
				// like "…T10:00:00+01:00".
				xmlTZone = tZoneStr.substring(0, 3) + ":" + tZoneStr.substring(3, 5);
			} catch (IllegalArgumentException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("[addSignTime] catched Exception ..");
				}
				// Fallback that derives whole hours from Calendar.ZONE_OFFSET, which excludes
				// daylight saving and drops any minutes.
				Calendar cal = new GregorianCalendar();
				cal.setTime(date);
				int hour = cal.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
				DecimalFormat myFormatter = new DecimalFormat("00");
				if (hour >= 0) {
					xmlTZone = "+" + myFormatter.format(hour) + ":00";
				} else {
					xmlTZone = "-" + myFormatter.format(hour) + ":00";
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("[addSignTime] SigningTime is: " + sdate + xmlTZone);
			}
			signingTimeElement.appendChild(doc.createTextNode(sdate + xmlTZone));

			// SigningCertificateV2
			Element signingCertElement = null;

			// The ETSI EN 319 132-1 profile switches to the V2 element names. IssuerSerialV2 then
			// holds base64 of the DER issuer name, while the other profile writes the issuer name
			// and the decimal serial number as separate ds elements.
			if (options.getSignatureProfile() != null
					&& options.getSignatureProfile().equals(XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1)) {
				signingCertElement = doc.createElement("xades:SigningCertificateV2");
			} else {
				signingCertElement = doc.createElement("xades:SigningCertificate");
			}

			Element certificateElement = doc.createElement("xades:Cert");

			Element certDigestElement = doc.createElement("xades:CertDigest");
			Element digestMethodElement = doc.createElement("ds:DigestMethod");
			digestMethodElement.setAttributeNS(null, "Algorithm", options.getDigestAlgorithm().getXadesID());
			Element digestValueElement = doc.createElement("ds:DigestValue");
			// The certificate digest uses the configured algorithm from the provider held by
			// ProvUtils, and the DigestMethod Algorithm attribute names the same algorithm in its
			// XAdES URI form.
			MessageDigest md = MessageDigest.getInstance(options.getDigestAlgorithm().getId(), ProvUtils.bcProvider);
			md.update(cert.getEncoded());
			byte[] certDigest = md.digest();
			digestValueElement.appendChild(doc.createTextNode(new String(Util.base64Encode(certDigest))));

			Element issuerSerialElement = null;

			if (options.getSignatureProfile() != null
					&& options.getSignatureProfile().equals(XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1)) {
				issuerSerialElement = doc.createElement("xades:IssuerSerialV2");
				issuerSerialElement.appendChild(doc.createTextNode(
						new String(Util.base64Encode(cert.getIssuerX500Principal().getEncoded()))));
			} else {
				issuerSerialElement = doc.createElement("xades:IssuerSerial");
				Element issuerSerialNameElement = doc.createElement("ds:X509IssuerName");
				issuerSerialNameElement.appendChild(doc.createTextNode(cert.getIssuerX500Principal().getName()));
				issuerSerialElement.appendChild(issuerSerialNameElement);
				Element issuerSerialNumberElement = doc.createElement("ds:X509SerialNumber");
				issuerSerialNumberElement.appendChild(doc.createTextNode(cert.getSerialNumber().toString()));
				issuerSerialElement.appendChild(issuerSerialNumberElement);
			}

			// tabCount only sets the indentation of the whitespace nodes: each nesting level adds
			// one tab, and the last child of a parent also gets a closing newline.
			int tabCount = 3;
			appendChild(signedPropertiesElement, signedSignaturePropsElement, tabCount, true, doc);

			tabCount++;
			appendChild(signedSignaturePropsElement, signingTimeElement, tabCount, false, doc);
			appendChild(signedSignaturePropsElement, signingCertElement, tabCount, true, doc);

			tabCount++;
			appendChild(signingCertElement, certificateElement, tabCount, true, doc);

			tabCount++;
			appendChild(certificateElement, certDigestElement, tabCount, false, doc);

			tabCount++;
			appendChild(certDigestElement, digestMethodElement, tabCount, false, doc);
			appendChild(certDigestElement, digestValueElement, tabCount, true, doc);

			tabCount--;
			appendChild(certificateElement, issuerSerialElement, tabCount, true, doc);

			// SignedDataObjectProperties
			Element signedDataObjPropsElement = doc.createElement("xades:SignedDataObjectProperties");
			tabCount = 3;
			appendChild(signedPropertiesElement, signedDataObjPropsElement, tabCount, true, doc);

			if (references != null) {
				// Example: an enveloped signature with a stylesheet has references r-doc-X,
				// r-stylesheet-X and r-keyinfo-X, giving three DataObjectFormat entries, all
				// text/xml except r-doc-X when the input was not XML.
				for (Reference ref : references) {
					// not signed property
					if (ref.getType() != null && ref.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
						continue;
					}

					Element dataObjectFormatElement = doc.createElement("xades:DataObjectFormat");
					dataObjectFormatElement.setAttribute("ObjectReference", "#" + ref.getId());

					String mimeType = "text/xml";
					if (ref.getId().startsWith("r-doc-")) {
						if (!isXml) {
							mimeType = "application/octet-stream";
						}
					}

					Element mimeTypeElement = doc.createElement("xades:MimeType");
					mimeTypeElement.appendChild(doc.createTextNode(mimeType));

					appendChild(signedDataObjPropsElement, dataObjectFormatElement, tabCount + 1, true, doc);
					appendChild(dataObjectFormatElement, mimeTypeElement, tabCount + 2, true, doc);
				}
			}

			XMLStructure content = new DOMStructure(qualifyingPropertiesElement);
			return fac.newXMLObject(Collections.singletonList(content), null, null, null);
		} catch (NoSuchAlgorithmException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("NoSuchAlgorithmException occurred: " + e.getMessage(), 50025);
		} catch (CertificateEncodingException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("CertificateEncodingException occurred: " + e.getMessage(), 50025);
		}
	}

	/**
	 * Adds a newline-plus-tabs text node before the child and, when isLastNode is set, a closing
	 * one with one tab less after it. Example: tabCount 3 gives "\n\t\t\t", child, "\n\t\t".
	 */
	private static void appendChild(Node parentNode, Node childNode, int tabCount, boolean isLastNode, Document doc) {

		Node nodes[] = getNodes(tabCount, isLastNode, doc);

		parentNode.appendChild(nodes[0]);
		parentNode.appendChild(childNode);
		if (isLastNode)
			parentNode.appendChild(nodes[1]);
	}

	/**
	 * Returns two text nodes: the second is null unless isLastNode is true, and has one tab fewer
	 * than the first.
	 */
	private static Node[] getNodes(int tabCount, boolean isLastNode, Document doc) {

		String s1 = "\n";
		for (int t = 0; t < tabCount; t++) {
			s1 = s1.concat("\t");
		}

		Node n1 = doc.createTextNode(s1);
		Node n2 = null;

		if (isLastNode) {
			String s2 = "\n";
			if (isLastNode) {
				for (int t = 0; t < (tabCount - 1); t++) {
					s2 = s2.concat("\t");
				}
			} else {
				s2 = s1;
			}

			n2 = doc.createTextNode(s2);
		}

		Node[] nodes = new Node[2];

		nodes[0] = n1;
		nodes[1] = n2;

		return nodes;
	}

	/**
	 * Appends the configured transforms to the given list. It returns false only for a null or
	 * empty configuration and returns true even when every entry is skipped. Configuration or
	 * parse errors are thrown to the caller.
	 */
	private boolean addTransformations(Document doc, List<Transform> transforms,
			List<XadesTransformation> transformationsToBeAdded, XMLSignatureFactory signFactory) throws Exception {

		if (transformationsToBeAdded == null || transformationsToBeAdded.isEmpty()) {
			return false;
		}

		for (XadesTransformation xadesTransformation : transformationsToBeAdded) {
			if (xadesTransformation == null || xadesTransformation.getAlgorithm() == null) {
				// Entries that are null or have no algorithm are skipped silently.
				continue;
			}

			switch (xadesTransformation.getAlgorithm()) {
				case Transform.XPATH:
					// TODO: add support to add xpath transformation dynamically
					XPathFilterParameterSpec specXPath = new XPathFilterParameterSpec("samlp:AuthnRequest/UserID",
						Collections.singletonMap("ds", "http://www.w3.org/2000/09/xmldsig#"));

					transforms.add(signFactory.newTransform(Transform.XPATH, specXPath));
					break;

				case Transform.XSLT:
					FileInputStream xslt = null;

					try {
						// For XSLT the entry's value is a file path; the stylesheet is parsed
						// namespace-aware with external entities off and its root is imported into
						// the target document.
						xslt = new FileInputStream(xadesTransformation.getValue());
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setNamespaceAware(true);
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

						DocumentBuilder db = dbf.newDocumentBuilder();
						Document docxslt = db.parse(xslt);
						Node xslElem = docxslt.getDocumentElement();
						Node xslElemImported = doc.importNode(xslElem, true);

						XSLTTransformParameterSpec specXSLT = new XSLTTransformParameterSpec(new DOMStructure(xslElemImported));

						transforms.add(signFactory.newTransform(Transform.XSLT, specXSLT));
					} catch (Exception e) {
						throw e;
					} finally {
						Util.closeQuietly(xslt);
					}

					break;

				case Transform.XPATH2:
					if (xadesTransformation.getFilter() == null) {
						// Inside the switch, continue moves on to the next configured
						// transformation, so an XPath2 entry without a filter adds nothing.
						continue;
					}

					HashMap<String, String> nsMap = new HashMap<>();
					nsMap.put("ds", "http://www.w3.org/2000/09/xmldsig#");
					nsMap.put(xadesTransformation.getNsPrefix(), xadesTransformation.getNsUri());

					XPathType.Filter xPathfilter = XPathType.Filter.SUBTRACT;

					// The filter name is matched case-insensitively: "intersect" and "union" are
					// recognised, and any other text means subtract.
					if (xadesTransformation.getFilter().compareToIgnoreCase("intersect") == 0) {
						xPathfilter = XPathType.Filter.INTERSECT;
					} else {
						if (xadesTransformation.getFilter().compareToIgnoreCase("union") == 0) {
							xPathfilter = XPathType.Filter.UNION;
						}
					}

					XPathFilter2ParameterSpec xpath2Spec = new XPathFilter2ParameterSpec(
						Collections.singletonList(new XPathType(xadesTransformation.getValue(), xPathfilter, nsMap)));

					transforms.add(signFactory.newTransform(Transform.XPATH2, xpath2Spec));
					break;

				default:
					// Any other algorithm URI gets the target document's root element as its
					// parameter structure.
					XMLStructure spec = new DOMStructure(doc.getDocumentElement());

					transforms.add(signFactory.newTransform(xadesTransformation.getAlgorithm(), spec));
					break;
			}
		}

		return true;
	}

	/**
	 * Enforces mode compatibility with existing top-level signatures and fills
	 * currentSignatureList. Enveloped signatures are recognised by a whole-document reference
	 * carrying the exclude-signatures XPath or XPath2 transform. ENVELOPED requires every existing
	 * signature to be of that form. Other modes may not add to such a document, and a Signature
	 * root always rejects ENVELOPED.
	 */
	private void checkCanAdd(Document current_doc, SignatureMode mode) throws CapiException {

		if (current_doc == null) {
			// For a null document currentSignatureList is left as it was.
			return;
		}

		try {
			currentSignatureList = retrieveNodeList(current_doc);

			if (currentSignatureList.getLength() == 0) {
				return;
			}

			String rootName = current_doc.getDocumentElement().getTagName();
			if ((rootName.endsWith(":Signature") || rootName.compareToIgnoreCase("Signature") == 0)
					&& mode == SignatureMode.ENVELOPED) {
				XadesModeException exception = new XadesModeException(mode, SignatureMode.DETACHED_INTERNAL);
				throw exception;
			}

			int nTransformedSignatures = 0;
			for (int i = 0; i < currentSignatureList.getLength(); i++) {
				Node signature = currentSignatureList.item(i);
				Node signedInfo = lookForChild((Element) signature, "SignedInfo");

				List<Node> references = retrieveChildsList((Element) signedInfo, "Reference");

				boolean transformedSignature = false;
				for (Node reference : references) {
					String URI = ((Element) reference).getAttribute("URI");
					// getAttribute returns "" for a missing attribute, so references without a URI
					// count as whole-document references too; any reference with a non-empty URI
					// is ignored.
					if (URI == null || !URI.isEmpty()) {
						continue;
					}

					Node transforms = lookForChild((Element) reference, "Transforms");
					if (transforms == null) {
						continue;
					}

					List<Node> lstTransforms = retrieveChildsList((Element) transforms, "Transform");

					if (lstTransforms.isEmpty()) {
						continue;
					}

					boolean validTransform = false;
					for (Node transform : lstTransforms) {
						String strAlgorithm = ((Element) transform).getAttribute("Algorithm");

						if (strAlgorithm.equals(Transform.XPATH2)) {
							Node xPathNode = lookForChild((Element) transform, "XPath");
							String filter = ((Element) xPathNode).getAttribute("Filter");
							// The match is exact on the filter value and text, so added whitespace
							// or another prefix is not recognised as the enveloped form.
							if (filter.equals("subtract") && ((Element) xPathNode).getTextContent().equals("/descendant::ds:Signature")) {
								validTransform = true;
							}
							continue;
						}

						if (strAlgorithm.equals(Transform.XPATH)) {
							Node xPath = lookForChild((Element) transform, "XPath");
							String xPathValue = xPath.getTextContent();

							if ("not(ancestor-or-self::ds:Signature)".equals(xPathValue)) {
								validTransform = true;
							}
						}
					}

					// Example: a document signed once by generateEnveloped passes for ENVELOPED
					// (one transformed signature out of one), while DETACHED fails with a
					// suggestion to use ENVELOPED.
					if (mode == SignatureMode.ENVELOPED && !validTransform)
						throw new XadesModeException(mode, null);
					else if (mode != SignatureMode.ENVELOPED && validTransform)
						throw new XadesModeException(mode, SignatureMode.ENVELOPED);

					transformedSignature = true;
				}

				if (transformedSignature) {
					nTransformedSignatures++;
				}
			}

			// A signature with no whole-document transformed reference means ENVELOPED is refused,
			// with DETACHED_INTERNAL suggested instead.
			if (nTransformedSignatures < currentSignatureList.getLength() && mode == SignatureMode.ENVELOPED) {
				throw new XadesModeException(mode, SignatureMode.DETACHED_INTERNAL);
			}
		} catch (XPathExpressionException e) {
			throw new CapiException("TransformerException getting Signature Nodes", 50001, e);
		}
	}

	// used to looking for id elements, since they are used in reference element
	// (used in DETACHED_INTERNAL)
	private void setIdObject(Document doc) throws XPathExpressionException {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		// Evaluated from the document node, so every element is covered; only attributes named
		// exactly Id with no namespace match, not id or ID.
		XPathExpression expr = xpath.compile("descendant-or-self::*/@Id");

		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		for (int i = 0; i < nodes.getLength(); i++) {
			Attr attr = (Attr) nodes.item(i);
			attr.getOwnerElement().setIdAttributeNode(attr, true);
		}
	}

	/**
	 * "" when no soapenv:Body was found or the body had no Id.
	 */
	public String getBodyId() {
		return bodyId;
	}

	private String hrefCleaner(String href) {
		String cleaned = href.replaceAll("\\\\", "/").replaceAll("\\s+", "");
		return "file://" + cleaned;
	}
}
