/*
 * Builds XAdES signatures, countersignatures and WS-Security SOAP signatures over one DOM that the
 * constructor parses from the input. The document field is shared state that each signing mode
 * either adds to or replaces. The signature and signContext fields carry the prepared XMLSignature
 * from a mode method to signDocument and on to the unsigned-property helpers. addSigner runs the
 * mode checks, builds the references, signs, then adds a signature timestamp and certificate, OCSP
 * and CRL values as the level requires. extendSignature adds the same data to an existing
 * signature chosen by a colon-separated path.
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
import org.bouncycastle.util.encoders.Base64;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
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
import java.util.ArrayList;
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
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.Reference;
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

/**
 * Classe che rappresenta un documento XadES.
 */
public class XadesDocument {

    /**
     * The log.
     */
    private static final Logger LOG =
            EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * XADES Template elaborato come un documento XML.
     */
    private Document document = null;
    /**
     * XDS DOM document builder.
     */
    private DocumentBuilder documentBuilder;
    /**
     * stylesheet href.
     */
    private String stylesheetHref = null;
    /**
     * stylesheet processing instruction.
     */
    private ProcessingInstruction stylesheetInstruction = null;
    /**
     * Whether the input has been parsed as XML.
     */
    private boolean xmlInput = false;
    /**
     * The SignContext containing information used in signature generation.
     */
    private DOMSignContext signContext = null;
    /**
     * The signature created after the completion of all context.
     */
    private XMLSignature signature = null;
    /**
     * XADES Signature Nodes.
     */
    private NodeList signatureNodes = null;
    /**
     * Simple Date Format.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /** Id of the SOAP body. */
    private String bodyId = "";

    /**
     * Instantiates a new xades document.
     *
     * @param input {@link InputHandler} per l'accesso al documento XML
     * @throws CapiException in caso di KO
     */
    public XadesDocument(final InputHandler input) throws CapiException {
        // Parses the input once into the shared document field. DTD grammar loading, external DTD
        // loading and external general and parameter entities are all switched off, so parsing
        // fetches no outside resources. A SAXException or IOException while parsing is only
        // logged; document then stays null and xmlInput stays false, and the signing modes either
        // embed the input as text or refuse it. Any other failure, including a CapiException for a
        // malformed stylesheet href, ends as CapiException 50023.
        try {
            final InputStream xmlInputStream = input.getInputAsNewStream();
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilder = dbf.newDocumentBuilder();

            try {
                document = documentBuilder.parse(xmlInputStream);
                // Records the document-level xml-stylesheet instruction and its href before any
                // signature is built, because every signing mode may add a reference to that
                // stylesheet.
                scanProcessingInstructions(document);
                // Registers each Id attribute that has no namespace as an XML ID, so same-document
                // references such as #SignedProperties-x can be resolved through getElementById.
                registerIdAttributes(document);
                // Marks the input as XML. createQualifyingProperties then labels the r-doc-
                // reference text/xml instead of application/octet-stream.
                xmlInput = true;
                // The body is looked up by its literal qualified name, so only a body written with
                // the soapenv prefix is found. A body under any other prefix leaves bodyId empty.
                final NodeList list = document.getElementsByTagName("soapenv:Body");
                if (list != null && list.getLength() > 0) {
                    final Element n = (Element) list.item(0);
                    // wsu:Id in the WS-Security utility namespace is preferred, and an Id without
                    // namespace is the fallback. When neither exists, bodyId keeps its empty
                    // default, and addSoapSignature then refuses the envelope.
                    if (n != null
                            && n.hasAttributeNS(
                                    "http://docs.oasis-open.org/wss/2004/01/"
                                            + "oasis-200401-wss-wssecurity-utility-"
                                            + "1.0.xsd",
                                    "Id")) {
                        bodyId = n.getAttributeNS(
                                "http://docs.oasis-open.org/wss/2004/01/"
                                        + "oasis-200401-wss-wssecurity-utility-"
                                        + "1.0.xsd",
                                "Id");
                    } else {
                        if (n != null && n.hasAttribute("Id")) {
                            bodyId = n.getAttribute("Id");
                        }
                    }
                }
            } catch (SAXException | IOException e) {
                LOG.error(e.getMessage(), e);
            }
            // Created and Expires in addSoapSignature are written with a literal Z suffix, so the
            // formatter must run in GMT. The zone is set even when parsing failed.
            timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException(
                    "Envelope format unknown or not implemented",
                    50023);
        }
    }

    /**
     * Adds a WS-Security signature to a SOAP envelope.
     *
     * @param options options for signature operation
     * @param cert signer certificate
     * @param key signer private key
     * @param provider the provider
     * @return the document
     * @throws CapiException in case of errors
     * @throws CertificateEncodingException in case of certificate encoding
     * errors
     */
    final Document addSoapSignature(final XadesSignatureOptions options,
            final X509Certificate cert, final PrivateKey key,
            final Provider provider)
            throws CapiException, CertificateEncodingException {

        // Turns a SOAP envelope whose header holds wsse:Security with an empty wsu:Timestamp into
        // a WS-Security signed message. It fills the timestamp, adds a BinarySecurityToken
        // carrying the signer certificate, and signs the Timestamp and the body. The ds:Signature
        // is appended inside wsse:Security after the token. The envelope must have the shape
        // SoapSignatureGenerator writes, and the body must carry wsu:Id or Id.
        LOG.debug("[addSigner] generating SOAP ENVELOPED Signature...");

        final long time = System.currentTimeMillis();
        final StringBuilder id =
                new StringBuilder("Signer-T-").append(time);

        if (options.getSignerId() != null) {
            options.getSignerId();
        }

        // The List of objects to digest
        final List<XMLObject> objects = new LinkedList<>();
        // Create a list for references
        final List<Reference> references = new LinkedList<>();
        // check if actual document is already ENVELOPED or DETACHED INTERNAL
        checkSignatureMode(document, options.getSignatureMode());

        // Create the XMLSignature
        final XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();

        // checkSignatureMode returns early when document is null, so this check still runs and
        // reports that the input did not parse as XML.
        if (document == null) {
            throw new CapiException("Mimetype: " + options.getXmlMimetype()
                    + " Enveloped Signature requires text/xml",
                    50025);
        }

        // Prepare Envelope with container nodes for WSA
        NodeList importantNodesList =
                document.getElementsByTagName("wsu:Timestamp");

        // The Timestamp is found by its literal wsu:Timestamp name, matching the header
        // SoapSignatureGenerator writes. If it is missing, signing stops with code 1003.
        if (importantNodesList == null || importantNodesList.getLength() <= 0) {
            throw new CapiException("Timestamp Element not found!", 1003);
        }

        // Complete the "Timestamp" node.
        Element stamp =
                (Element) (importantNodesList.item(0));
        // The Id is set again and registered as an XML ID so the #Timestamp reference below
        // resolves through getElementById, whatever happened at parse time.
        stamp.setAttribute("Id", "Timestamp");
        stamp.setIdAttribute("Id", true);
        // Declares the wsu prefix on the Timestamp itself, because the Created and Expires
        // children below are created with that prefix but without a namespace.
        stamp.setAttribute("xmlns:wsu",
                "http://docs.oasis-open.org/wss/2004/01/"
                        + "oasis-200401-wss-wssecurity"
                        + "-utility-1.0.xsd");
        // Example: if now is t, Created holds t and Expires holds t plus 3,600,000 ms, one hour
        // later. Both are formatted as yyyy-MM-ddTHH:mm:ss.SSS followed by Z in GMT. Both values
        // are in the tree before signing, so the Timestamp digest covers them.
        final Date now = new Date();
        final Date nowPlusOneHour =
                new Date(now.getTime() + 3600000L);
        // Add Created and Expires nodes.
        Element createdNode = document.createElement("wsu:Created");
        createdNode.setTextContent(timestampFormat.format(now));
        Element expiresNode = document
                .createElement("wsu:Expires");
        expiresNode.setTextContent(
                timestampFormat.format(nowPlusOneHour));

        stamp.appendChild(createdNode);
        stamp.appendChild(expiresNode);
        // Appending the existing Timestamp again moves it to the end of wsse:Security. With the
        // header from SoapSignatureGenerator it is the only child, so the final order is
        // Timestamp, token, signature.
        document.getElementsByTagName("wsse:Security").item(0)
                .appendChild(stamp);
        // Create and add the bst
        Element bstNode =
                document.createElement("wsse:BinarySecurityToken");
        // The token holds the DER certificate in base64, tagged with the WS-Security Base64Binary
        // encoding and the X.509 v3 value type. Its Id X509Token is registered so the
        // SecurityTokenReference below can point to #X509Token.
        bstNode.setAttribute("EncodingType",
                "http://docs.oasis-open.org/wss/2004/01/"
                        + "oasis-200401-wss-soap-message-security-"
                        + "1.0#Base64Binary");
        bstNode.setAttribute("ValueType",
                "http://docs.oasis-open.org/wss/2004/01/"
                        + "oasis-200401-wss-x509-token-profile-1.0#"
                        + "X509v3");
        bstNode.setAttribute("Id", "X509Token");
        bstNode.setIdAttribute("Id", true);
        bstNode.setTextContent(new String((Base64.encode(cert.getEncoded()))));
        document.getElementsByTagName("wsse:Security")
                .item(0)
                .appendChild(bstNode);

        // Until the XMLSignature exists, a CapiException passes through unchanged, and any other
        // failure becomes CapiException 50025 with a generic message.
        try {
            // Create a DOMSignContext specifying the PrivateKey and the
            // wsse:Security element that will hold the signature.
            signContext = new DOMSignContext(key,
                    document.getElementsByTagName("wsse:Security").item(0));
            // The DOMSignContext parent is wsse:Security, so the generated ds:Signature becomes
            // its last child. Every signing path in this class resolves reference URIs through an
            // InternalUriDereferencer built with three nulls.
            InternalUriDereferencer dereferencer =
                    new InternalUriDereferencer(null, null, null);
            signContext.setURIDereferencer(dereferencer);

            Element bodyElement = null;

            NodeList itemSList =
                    document.getElementsByTagName("soapenv:Body");

            // Only the first soapenv:Body is used. A namespaced wsu:Id is registered as the ID;
            // otherwise a plain Id is required and registered. Example: a body with wsu:Id Body-1
            // gives the reference #Body-1, because bodyId was read from the same attribute at
            // parse time.
            if (itemSList != null && itemSList.getLength() > 0) {
                bodyElement = (Element) itemSList.item(0);
                final String wsuNs = "http://docs.oasis-open.org/wss/2004/01/"
                        + "oasis-200401-wss-wssecurity-utility-1.0.xsd";
                if (bodyElement != null && bodyElement.hasAttributeNS(wsuNs, "Id")) {
                    bodyElement.setIdAttributeNS(wsuNs, "Id", true);
                } else {
                    // SOAP Envelope without an Id on the body is not supported
                    if (bodyElement == null || !bodyElement.hasAttribute("Id")) {
                        throw new CapiException("Attribute Id not "
                                + "found inside soap:body element!",
                                50025);
                    }
                    bodyElement.setIdAttribute("Id", true);
                }
            }

            // Reached when the envelope has no soapenv:Body at all; the body reference cannot be
            // built without it.
            if (bodyElement == null) {
                throw new CapiException("Element soap:body not found in "
                        + "document!", 50025);
            }

            // set ID for wsu:Timestamp
            ((Element) document.getElementsByTagName("wsu:Timestamp")
                    .item(0)).setIdAttribute("Id", true);

            // The KeyInfo does not embed the certificate. It holds a SecurityTokenReference whose
            // wsse:Reference points to #X509Token, the BinarySecurityToken added above.
            Element stnNode = document.createElement(
                    "wsse:SecurityTokenReference");
            Element stnRefNode = document.createElement("wsse:Reference");
            stnNode.appendChild(stnRefNode);
            stnRefNode.setAttribute("URI", "#X509Token");

            // Create a KeyInfo referencing the BinarySecurityToken.
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            KeyInfo ki =
                    kif.newKeyInfo(
                            Collections.singletonList(
                                    new DOMStructure(stnNode)), null);

            // Exclusive canonicalization is attached only to the Timestamp reference. The body
            // reference below has no explicit transform.
            Transform trans = fac
                    .newTransform(
                            "http://www.w3.org/2001/10/xml-exc-c14n#",
                            (TransformParameterSpec) null);

            // Reference to the Timestamp
            Reference ref =
                    fac.newReference(
                            "#" + stamp.getAttribute("Id"),
                            fac.newDigestMethod(
                                    "http://www.w3.org/2000/09/xmldsig#sha1",
                                    null),
                            Collections.singletonList(trans), null, null);
            // Both references use a fixed SHA-1 digest whatever options.getDigestAlgorithm() says.
            // That option only chooses the signature method, through SignUtils.algoByKeyAndDigest
            // together with the key.
            references.add(ref);
            // Reference to the body
            ref = fac.newReference(
                    "#" + bodyId,
                    fac.newDigestMethod(
                            "http://www.w3.org/2000/09/xmldsig#sha1",
                            null));

            references.add(ref);
            // The signature gets no Id and no objects, so no QualifyingProperties is created in
            // this path. The SignedInfo canonicalization comes from the options.
            signature = fac.newXMLSignature(fac.newSignedInfo(
                    fac.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(), (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignUtils.algoByKeyAndDigest(key, options.getDigestAlgorithm()).getXadesName(), null),
                    references), ki, objects, null, null);
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            if (e instanceof CapiException) {
                throw (CapiException) e;

            } else {
                throw new CapiException("An encoding or IO error during "
                        + "envelope operation occurred",
                        50025);
            }

        }

        // These lists stay empty in this path, so addCertificateValues, addOcspValues and
        // addCrlValues below return without changing the document.
        final LinkedList<X509Certificate> certs =
                new LinkedList<>();
        final LinkedList<OCSPResp> ocsps = new LinkedList<>();
        final LinkedList<CRL> crls = new LinkedList<>();
        // Signature elements get the ds prefix. The provider property is read by the JDK XML-DSig
        // implementation to choose the Provider that computes the signature value.
        signContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        signContext.setProperty(
                "org.jcp.xml.dsig.internal.dom.SignatureProvider",
                provider);

        // Signing must follow the Timestamp children, the token and the body ID registration,
        // because the digests are computed over the current DOM during sign.
        signDocument(cert);
        addCertificateValues(signature, document, certs);
        addOcspValues(signature, document, ocsps);
        addCrlValues(signature, document, crls);
        return document;

    }

    /**
     * Adds a signature to the document, or a counter signature to the
     * signature selected by the signature path.
     *
     * @param options options for signature operation
     * @param cert signer certificate
     * @param key signer private key
     * @param provider the provider
     * @return the document
     * @throws CapiException in case of errors
     */
    public final Document addSigner(final XadesSignatureOptions options,
            final X509Certificate cert, final PrivateKey key,
            final Provider provider)
            throws CapiException {

        // Entry point for normal signing. Without a signature path, it checks existing signatures
        // against the requested mode, registers id attributes and builds one of four signature
        // kinds. With a path, it countersigns the addressed signature. It then signs and, if the
        // level and timestamp options call for it, adds a SignatureTimeStamp and, for levels above
        // T, the resolved certificates, OCSP responses and CRLs.
        Element signatureToCountersign = null;
        // default
        if (options.getSignaturePath() != null
                && !options.getSignaturePath().isEmpty()) {
            // The path is colon-separated indexes; for example, 0:1 is the second countersignature
            // of the first root signature (see findSignature). A path that matches nothing is an
            // error, not a fallback to a new signature.
            signatureToCountersign =
                    findSignature(options.getSignaturePath());
            if (signatureToCountersign == null) {
                throw new CapiException("Invalid Signature Path", 1003);
            }
        }

        Element countersignatureElement = null;

        if (signatureToCountersign == null) {
            // default
            checkSignatureMode(document, options.getSignatureMode());
            // Add to all xml Id tags the setIDAttribute.
            try {
                // Registers every element's id, Id and ID attribute as an XML ID, so reference
                // URIs such as #target taken from the options resolve through getElementById.
                // XPath errors are only logged, and those attributes then stay unregistered.
                final XPath xp = XPathFactory.newInstance().newXPath();
                // Get all the elements which contain "id".
                NodeList idRefs =
                        (NodeList) xp.evaluate("//*[@id]",
                                document, XPathConstants.NODESET);
                for (int s = 0; s < idRefs.getLength(); s++) {
                    Element myElement = (Element) idRefs.item(s);
                    myElement.setIdAttribute("id", true);
                }
                // Get all the elements which contain "Id".
                idRefs =
                        (NodeList) xp.evaluate("//*[@Id]",
                                document, XPathConstants.NODESET);
                for (int s = 0; s < idRefs.getLength(); s++) {
                    Element myElement = (Element) idRefs.item(s);
                    myElement.setIdAttribute("Id", true);
                }
                // Get all the elements which contain "ID".
                idRefs =
                        (NodeList) xp.evaluate("//*[@ID]",
                                document, XPathConstants.NODESET);
                for (int s = 0; s < idRefs.getLength(); s++) {
                    Element myElement = (Element) idRefs.item(s);
                    myElement.setIdAttribute("ID", true);
                }
            } catch (XPathExpressionException ex) {
                LOG.error(ex.getMessage(), ex);
            }

            // Create the signature for the requested mode.
            if (options.getSignatureMode() == SignatureMode.DETACHED) {
                // DETACHED replaces document with a new tree holding only the signature. ENVELOPED
                // puts the signature inside the existing tree. ENVELOPING wraps the input inside
                // the signature. DETACHED_INTERNAL puts the input and the signature side by side
                // in an Envelope. Any other mode is refused with 50026.
                addDetachedSignature(options, cert, key);
            } else {
                if (options.getSignatureMode() == SignatureMode.ENVELOPED) {
                    addEnvelopedSignature(options, cert, key,
                            null, null, false);

                } else if (options.getSignatureMode()
                        == SignatureMode.ENVELOPING) {
                    addEnvelopingSignature(options, cert, key);
                } else {
                    if (options.getSignatureMode()
                            == SignatureMode.DETACHED_INTERNAL) {
                        addDetachedInternalSignature(options, cert, key);
                    } else {
                        throw new CapiException("Invalid Xades Mode",
                                50026);
                    }
                }
            }
        } else {
            // Creates a new CounterSignature element inside the target's
            // UnsignedSignatureProperties, building any missing parents. The countersignature is
            // then built as an enveloped signature whose parent is that element.
            countersignatureElement =
                    createCounterSignatureElement(options, document,
                            signatureToCountersign);

            if (countersignatureElement == null) {
                throw new CapiException(
                        "Unable to find signature to countersign",
                        50025);
            }

            // The target's Id becomes part of the reference URI #SignatureValue-<Id>, so the
            // target's SignatureValue must carry that Id. Every failure in this step, a
            // CapiException included, is reported as 50025 CounterSignature encoding error.
            try {
                // countersign enveloped signature
                addEnvelopedSignature(options, cert, key,
                        countersignatureElement,
                        signatureToCountersign.getAttribute("Id"), true);
            } catch (Exception e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(e.getMessage(), e);
                }
                throw new CapiException("CounterSignature encoding error",
                        50025);
            }
        }

        // Post processing.
        signContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        // Every mode gets the same ds prefix and provider property. Both must be set before
        // signDocument: the prefix decides how ds elements are written and the property selects
        // the signing provider.
        signContext.setProperty(
                "org.jcp.xml.dsig.internal.dom.SignatureProvider",
                provider);

        try {
            // Computes the digests and the SignatureValue. Only after this does the signature
            // element exist in document with a value that can be timestamped.
            signDocument(cert);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw e;
        }

        // These lists collect certificates, CRLs and OCSP responses for the unsigned properties.
        // Each add checks contains() first, so a resource returned for both the signer chain and
        // the TSA chain appears once.
        final List<X509Certificate> cs =
                new LinkedList<>();
        final List<CRL> clis = new LinkedList<>();
        final List<OCSPResp> ors = new LinkedList<>();

        // retrieve timestamp for signature and certificate chain and
        // resources for Certificate chain and TSA certificate chain and
        // resources needed for given Signature Level.
        if (options.getSignatureLevel() != SignatureLevel.BES
                && options.getTimeStampOptions() != null) {

            // The timestamp covers the canonicalized SignatureValue. The TSA certificate is added
            // when it is not yet listed, so a level-T signature with timestamp options gets
            // CertificateValues holding it. Level BES, or missing timestamp options, skips this
            // block; all three lists then stay empty and nothing is added after signing.
            final TimeStampToken t =
                    addSignatureTimeStamp(signature, document, options);
            final Certificate c = t.getTSACert();
            if (!cs.contains(c.getInternalCert())) {
                cs.add(c.getInternalCert());
            }

            // compareTo follows the enum's declaration order, so this runs only for levels
            // declared after T. Resources are resolved for the signer certificate and then for the
            // TSA certificate, both at the timestamp's date rather than the current time.
            if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0) {

                try {
                    final LTResourceResolver r = new LTResourceResolver(
                            options.getNetworkConfig(), LOG,
                            options.getCertdb());
                    final LTResource res = r.resolve(cert, t.getDate());

                    for (final X509Certificate x : res.getCerts()) {
                        if (!cs.contains(x)) {
                            cs.add(x);
                        }
                    }

                    for (final CRL l : res.getCrls()) {
                        if (!clis.contains(l)) {
                            clis.add(l);
                        }

                    }

                    // Each resolved OCSP entry is stored as its full OCSP response, and the
                    // duplicate check compares those full responses.
                    for (final OCSPResponse o : res.getOcsps()) {
                        if (!ors.contains(o.getFullOcspResponse())) {
                            ors.add(o.getFullOcspResponse());
                        }
                    }

                    final LTResource tsares = r.resolve(
                            c.getInternalCert(), t.getDate());

                    for (final X509Certificate x : tsares.getCerts()) {
                        if (!cs.contains(x)) {
                            cs.add(x);
                        }
                    }

                    for (final CRL l : tsares.getCrls()) {
                        if (!clis.contains(l)) {
                            clis.add(l);
                        }
                    }

                    for (final OCSPResponse o : tsares.getOcsps()) {
                        if (!ors.contains(o.getFullOcspResponse())) {
                            ors.add(o.getFullOcspResponse());
                        }
                    }
                } catch (IOException | CertificateException ioe) {
                    // Resolver I/O and certificate errors stop with 50040. The signature and its
                    // timestamp are already in document at this point.
                    LOG.error(ioe.getMessage(), ioe);
                    throw new CapiException("Unable to resolve resources for "
                            + "certificate", 50040,
                            ioe);
                }
            }
        }

        // Writes into the UnsignedSignatureProperties of the new signature's QualifyingProperties.
        // Each helper does nothing when its list is empty, and OCSP values are written before CRL
        // values.
        addCertificateValues(signature, document, cs);
        addOcspValues(signature, document, ors);
        addCrlValues(signature, document, clis);

        return document;
    }

    /**
     * Extends the selected signature to level T or LT.
     *
     * @param options options for signature operation
     * @return the document
     * @throws CapiException in case of errors
     */
    final Document extendSignature(final XadesSignatureOptions options)
            throws CapiException {

        // Adds a SignatureTimeStamp to the signature chosen by options.getSignaturePath() and, for
        // level LT, its certificate and revocation values. A path that matches nothing gives a
        // null element and a NullPointerException. That exception, like every other failure here
        // including the CapiExceptions thrown inside, surfaces as CapiException 50025.
        try {
            final Element signerIt =
                    findSignature(options.getSignaturePath());
            // skip becomes true only when a xades:SignatureTimeStamp exists under the signature.
            // getElementsByTagName searches all descendants and matches the literal prefixed name.
            // A timestamp inside a nested countersignature therefore also counts, and one written
            // with another prefix does not.
            boolean skip = false;
            final NodeList unsigProps =
                    signerIt
                            .getElementsByTagName("xades:UnsignedProperties");
            if (unsigProps != null && unsigProps.getLength() != 0) {
                final NodeList usignSigProp =
                        signerIt
                                .getElementsByTagName("xades:UnsignedSignatureProperties");
                if (usignSigProp != null
                        && usignSigProp.getLength() != 0) {
                    final NodeList timeStamp =
                            signerIt
                                    .getElementsByTagName("xades:SignatureTimeStamp");
                    if (timeStamp != null
                            && timeStamp.getLength() != 0) {
                        skip = true;
                    }
                }
            }
            // Outcomes: with no timestamp yet, one is added at any level, and LT also adds
            // validation data. With a timestamp already present, level T changes nothing, LT adds
            // only validation data, and any other level adds nothing.
            if (!skip || !SignatureLevel.T.equals(options.getSignatureLevel())) {
                // level T
                if (!skip) {
                    // If UnsignedProperties is missing, a new one is created, filled and only then
                    // attached. The timestamp covers only the SignatureValue, so filling it before
                    // attaching does not change what is timestamped.
                    Element unsigProp = findUnsignedProperties(signerIt);
                    if (unsigProp != null) {
                        addUnsignedSignatureProperties(signerIt, unsigProp, options);
                    } else {
                        // The element is created with createElement and a literal prefix, matching
                        // the prefixed names the lookups in this method search for.
                        unsigProp =
                                document.createElement("xades:UnsignedProperties");
                        addUnsignedSignatureProperties(signerIt, unsigProp, options);

                        // Attached to the first xades:QualifyingProperties under the signer in
                        // document order. That is the signer's own element, because
                        // countersignatures built by createCounterSignatureElement sit inside it.
                        final NodeList nl =
                                signerIt
                                        .getElementsByTagName("xades:QualifyingProperties");
                        final Node n = nl.item(0);
                        n.appendChild(unsigProp);
                    }
                }
                // level LT
                // For each unsigned signature property check if correct one and
                // then populate it .....
                if (SignatureLevel.LT.equals(options.getSignatureLevel())) {

                    // This element must exist after the step above whenever QualifyingProperties
                    // sits two levels below the signature, which is the shape
                    // findUnsignedProperties looks for. Otherwise 3003 is thrown and then
                    // rewrapped below.
                    final Node usignSigProp = findUnsignedSignatureProperties(signerIt);

                    if (usignSigProp == null) {
                        throw new CapiException(
                                "xades:UnsignedSignatureProperties "
                                        + "element not present",
                                3003);
                    }

                    // The signing certificate is the KeyInfo certificate whose digest matches the
                    // SigningCertificate digest. It is null when no certificate matches.
                    final X509Certificate reference = findSigningCertificate(signerIt);

                    // retrieve important elements
                    // Now retrieve resources for all elements
                    final List<X509Certificate> certs =
                            new LinkedList<>();
                    final LinkedList<CRL> crls =
                            new LinkedList<>();
                    final LinkedList<OCSPResp> ocsps =
                            new LinkedList<>();
                    // The list starts with the certificates already in CertificateValues, so the
                    // contains checks in resolveResources skip resolver results that are already
                    // listed.
                    collectEmbeddedCertificates(signerIt, certs);
                    final NodeList timestamps =
                            signerIt
                                    .getElementsByTagName("xades:EncapsulatedTimeStamp");

                    // The first xades:EncapsulatedTimeStamp in document order is taken as the
                    // signature timestamp. Its base64 text is decoded into a token, whose TSA
                    // certificate and date drive the resolution below.
                    if (timestamps == null || timestamps.getLength() == 0) {
                        throw new CapiException("", 3003);
                    }

                    final Node ts = timestamps.item(0);
                    final byte[] tsbuffer =
                            Base64.decode(ts.getFirstChild().getNodeValue());
                    final TimeStampToken tst =
                            new TimeStampToken(tsbuffer);
                    final Certificate ctst = tst.getTSACert();
                    if (!certs.contains(ctst.getInternalCert())) {
                        certs.add(ctst.getInternalCert());
                    }

                    // Resources are resolved for the signer certificate and for the TSA
                    // certificate at the timestamp's date. Resolver failures become 50040 before
                    // the outer catch wraps them.
                    try {
                        final LTResourceResolver r =
                                new LTResourceResolver(options.getNetworkConfig(), LOG,
                                        options.getCertdb());
                        resolveResources(
                                reference, tst.getDate(), certs, ocsps, crls,
                                r);
                        resolveResources(
                                ctst.getInternalCert(), tst.getDate(), certs,
                                ocsps, crls, r);
                    } catch (IOException | CertificateException ioe) {
                        LOG.error(ioe.getMessage(), ioe);
                        throw new CapiException("Unable to resolve resources "
                                + "for certificate",
                                50040, ioe);
                    }

                    // appendCertificates reuses an existing xades:CertificateValues child or
                    // creates one, then appends every certificate in the list.
                    appendCertificates(usignSigProp, document, certs);

                    // check if rev. values are present....
                    Node rev = null;
                    // An existing xades:RevocationValues is reused, otherwise a new one is made.
                    // Each append call below adds a new OCSPValues or CRLValues container, and
                    // adds nothing when its list is empty.
                    final NodeList revList =
                            signerIt
                                    .getElementsByTagName("xades:RevocationValues");
                    if (revList == null || revList.getLength() == 0) {
                        rev =
                                document.createElement("xades:RevocationValues");
                    } else {
                        rev = revList.item(0);
                    }

                    appendOcsps(rev, document, ocsps);
                    appendCrls(rev, document, crls);
                    // Whether new or reused, RevocationValues ends up as the last child of
                    // UnsignedSignatureProperties.
                    usignSigProp.appendChild(rev);
                }
            }
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("CounterSignature encoding error",
                    50025);
        }

        return document;
    }

    /**
     * Adds an Unsigned Signature Property to the selected signature.
     *
     * @param signer The Signer Element
     * @param unsigProp The Unsigned Property in which you have to add signature
     * @param options options for signature operation
     * @throws CapiException in case of exceptions
     * @throws IOException in case of exceptions
     * @throws InvalidAlgorithmParameterException in case of errors
     * @throws NoSuchAlgorithmException in case of errors
     * @throws TransformException in case of errors
     */
    private void addUnsignedSignatureProperties(final Element signer, final Node unsigProp,
            final XadesSignatureOptions options) throws CapiException,
            IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            TransformException {

        // Reuses the signature's UnsignedSignatureProperties when present. Otherwise it creates
        // one, fills it and appends it to unsigProp, which the caller may still have to attach.
        Element usignSigProp = findUnsignedSignatureProperties(signer);
        if (usignSigProp != null) {
            addSignatureTimeStampNode(signer, usignSigProp, options);
        } else {
            usignSigProp =
                    document.createElement("xades:UnsignedSignatureProperties");
            addSignatureTimeStampNode(signer, usignSigProp, options);
            unsigProp.appendChild(usignSigProp);
        }
    }

    /**
     * Adds Signature Timestamp to a Signature.
     *
     * @param signer The Signer Element
     * @param usignSigProp the Unsigned SignatureProperty in which you have to
     * add a Signature Timestamp
     * @param options options for signature operation
     * @throws CapiException in case of exceptions
     * @throws IOException in case of exceptions
     * @throws InvalidAlgorithmParameterException in case of errors
     * @throws NoSuchAlgorithmException in case of errors
     * @throws TransformException in case of errors
     */
    private void addSignatureTimeStampNode(final Element signer, final Node usignSigProp,
            final XadesSignatureOptions options)
            throws CapiException, IOException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            TransformException {

        // Adds a timestamp only when no xades:SignatureTimeStamp exists anywhere under the signer.
        // Once the first one is attached, a repeated call finds it and adds nothing.
        final NodeList tsnodes = signer
                .getElementsByTagName("xades:SignatureTimeStamp");
        if (tsnodes == null || tsnodes.getLength() == 0) {
            final Element tstamp =
                    document.createElement("xades:SignatureTimeStamp");
            fillSignatureTimeStamp(signer, tstamp, options);
            usignSigProp.appendChild(tstamp);
        }
    }

    /**
     * Adds an "CanonicalizationMethod" element and an
     * "EncapsulatedTimeStamp" element to the "SignatureTimeStamp" element.
     *
     * @param signer The Signer Element
     * @param tstamp The SignatureTimeStamp Element
     * @param options options for signature operation
     * @throws CapiException in case of exceptions
     * @throws IOException in case of exceptions
     * @throws InvalidAlgorithmParameterException in case of errors
     * @throws NoSuchAlgorithmException in case of errors
     * @throws TransformException in case of errors
     */
    private void fillSignatureTimeStamp(final Element signer, final Node tstamp,
            final XadesSignatureOptions options) throws CapiException,
            IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            TransformException {

        // The CanonicalizationMethod written here names C14N 1.1 with comments, the same algorithm
        // timestampSignatureValue applies, so a verifier can rebuild the exact timestamped bytes.
        // The token is stored in base64 with the DER encoding attribute.
        final Element c14 =
                document.createElement("ds:CanonicalizationMethod");
        final Element et =
                document.createElement("xades:EncapsulatedTimeStamp");

        c14.setAttribute("Algorithm",
                "http://www.w3.org/2006/12/xml-c14n11#WithComments");

        final byte[] ts = timestampSignatureValue(signer, options);

        et.appendChild(document.createTextNode(
                Base64.toBase64String(ts)));
        et.setAttribute("Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");

        tstamp.appendChild(c14);
        tstamp.appendChild(et);
    }

    /**
     * Generates the TimeStampToken for the given signer element.
     *
     * @param signer The signer element
     * @param options options for signature operation
     * @return the time stamp
     * @throws CapiException in case of exceptions
     * @throws InvalidAlgorithmParameterException in case of errors
     * @throws NoSuchAlgorithmException in case of errors
     * @throws TransformException in case of errors
     * @throws IOException in case of I/O errors
     */
    private byte[] timestampSignatureValue(final Element signer, final XadesSignatureOptions options)
            throws CapiException, IOException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, TransformException {
        // canonicalize the SignatureValue and get a time stamp over it

        NodeList nl = signer.getElementsByTagName("ds:SignatureValue");

        // Takes the first element named literally ds:SignatureValue under the signer. ds:Signature
        // lists SignedInfo and SignatureValue before its Object children, so this is the signer's
        // own value even when countersignatures are nested inside.
        Node n = nl.item(0);

        // The transform service canonicalizes the SignatureValue subtree into octets, and those
        // octets are read from the OctetStreamData and sent to the TSA. The DOMValidateContext is
        // there because transform needs an XMLCryptoContext.
        final TransformService transformer =
                TransformService.getInstance(
                        "http://www.w3.org/2006/12/xml-c14n11#WithComments",
                        "DOM");
        final InternalKeySelector wksKeySelector =
                new InternalKeySelector(null);
        final DOMValidateContext dvcs =
                new DOMValidateContext(wksKeySelector, n);
        transformer.init(new DOMStructure(n), null);

        final Data data = transformer.transform(
                new DOMSubTreeData(n, false), dvcs);

        return timestamp(IOUtils.toByteArray(
                ((OctetStreamData) data).getOctetStream()), options);
    }

    /**
     * Adds to the list the certificates already embedded in the signature.
     *
     * @param signer the signer
     * @param certs the certs
     * @throws CapiException the capi exception
     */
    private static void collectEmbeddedCertificates(final Element signer,
            final List<X509Certificate> certs) throws CapiException {

        // check if a certificate reference is present....
        NodeList nl;
        // Reads the first xades:CertificateValues under the signer, including one inside a nested
        // countersignature. Each child node is treated as a certificate element whose first child
        // is base64 DER text, so the container is expected to hold element children only. An empty
        // container adds nothing.
        final NodeList certValues =
                signer
                        .getElementsByTagName("xades:CertificateValues");
        if (certValues != null && certValues.getLength() != 0) {
            Node vals = certValues.item(0);
            nl = vals.getChildNodes();
            if (nl == null || nl.getLength() == 0) {
                return;
            }

            for (int k = 0; k < nl.getLength(); k++) {
                final Node c = nl.item(k);

                final String cer_value = c.getFirstChild().getNodeValue();
                final Certificate cer =
                        new Certificate(Base64.decode(cer_value));
                certs.add(cer.getInternalCert());
            }
        }

    }

    /**
     * Finds the signing certificate of a signature element.
     *
     * @param signer the signer
     * @return the certificate
     * @throws MarshalException the marshal exception
     */
    private X509Certificate findSigningCertificate(final Element signer) throws MarshalException {
        // Gathers every certificate from every ds:KeyInfo under the signer, nested
        // countersignatures included. It then returns the one whose digest equals the digest in
        // SigningCertificate.
        String digest = null, digestMethod = null;
        final List<X509Certificate> certs = new ArrayList<>();
        // populate from KeyInfo
        final NodeList keyInfo = signer.getElementsByTagName("ds:KeyInfo");

        for (int i = 0; i < keyInfo.getLength(); i++) {
            final Node n = keyInfo.item(i);

            // Extracting KeyInfo object from DOM element
            final DOMStructure domStructure = new DOMStructure(n);

            // KeyInfoFactory.getInstance() returns the default DOM factory. Only X509Data entries
            // that hold X509Certificate objects are kept; other KeyInfo content, such as a
            // SecurityTokenReference, is ignored.
            final List<XMLStructure> content =
                    KeyInfoFactory.getInstance()
                            .unmarshalKeyInfo(domStructure)
                            .getContent();

            for (int j = 0; j < content.size(); j++) {
                final XMLStructure xs = content.get(j);

                if (xs instanceof X509Data) {
                    for (Object certo : ((X509Data) xs).getContent()) {
                        if (certo instanceof X509Certificate) {
                            certs.add((X509Certificate) certo);
                        }
                    }
                }
            }

        }

        // populate from QualifyingProperties
        NodeList certHashnode = signer
                .getElementsByTagName("xades:SigningCertificate");
        // SigningCertificateV2 is consulted only when no SigningCertificate exists. The path is
        // Cert, CertDigest, then DigestMethod and DigestValue, each matched by name suffix and
        // taken from the first match, so with several Cert entries only the first one counts.
        if (certHashnode.getLength() == 0) {
            certHashnode =
                    signer
                            .getElementsByTagName("xades:SigningCertificateV2");
        }
        if (certHashnode.getLength() != 0) {
            final Node certh = certHashnode.item(0);
            final Node certdgst = findChild(certh, "xades:Cert");
            final Node dgstmethod = findChild(certdgst, "xades:CertDigest");
            final Node dgmethod = findChild(dgstmethod, "ds:DigestMethod");
            final Node dgval = findChild(dgstmethod, "ds:DigestValue");
            final Node algorithm =
                    dgmethod.getAttributes().getNamedItem("Algorithm");
            digestMethod = algorithm.getNodeValue();
            digest = dgval.getFirstChild().getNodeValue();
        }

        // When neither element exists, digest and digestMethod stay null and are passed on as
        // such.
        return matchCertificateDigest(certs, digest, digestMethod);
    }

    /**
     * Retrieves certificate references from resource resolver.
     *
     * @param reference the reference
     * @param date the date
     * @param certs the certs
     * @param oscps the oscps
     * @param crls the crls
     * @param r the r
     * @throws CapiException the capi exception
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CertificateException the certificate exception
     */
    private static void resolveResources(final X509Certificate reference, final Date date,
            final List<X509Certificate> certs,
            final List<OCSPResp> oscps, final List<CRL> crls,
            final LTResourceResolver r)
            throws CapiException, IOException, CertificateException {
        // Merges one resolver result into the three lists, skipping entries already present by
        // equals. Example: if the signer and TSA chains share a root certificate, the second call
        // finds it in certs and does not add it again.
        final LTResource resources = r.resolve(reference, date);
        for (final X509Certificate x : resources.getCerts()) {
            if (!certs.contains(x)) {
                certs.add(x);
            }
        }

        for (final CRL l : resources.getCrls()) {
            if (!crls.contains(l)) {
                crls.add(l);
            }
        }

        for (final OCSPResponse o : resources.getOcsps()) {
            if (!oscps.contains(o.getFullOcspResponse())) {
                oscps.add(o.getFullOcspResponse());
            }
        }
    }

    /**
     * Returns the certificate whose digest matches the given one.
     *
     * @param certs the candidate certificates
     * @param digest the base64 digest
     * @param digestMethod the XAdES digest algorithm id
     * @return the matching certificate or null
     */
    private static X509Certificate matchCertificateDigest(final List<X509Certificate> certs,
            final String digest, final String digestMethod) {

        // The XAdES digest URI is mapped to a DigestAlgorithm, and its id is used with the
        // provider ProvUtils.bcProvider. An unknown algorithm is logged and gives null. digest()
        // resets the MessageDigest, so one instance serves every candidate.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(
                            digestMethod).getId(), ProvUtils.bcProvider);
        } catch (final NoSuchAlgorithmException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }

        for (final X509Certificate cc : certs) {
            try {
                final byte[] copiedDigest = Base64.decode(digest);
                final byte[] digbytes = md.digest(cc.getEncoded());
                // MessageDigest.isEqual compares the decoded stored digest with the computed one,
                // and the first certificate that matches is returned. A certificate that fails to
                // encode is logged and skipped.
                if (MessageDigest.isEqual(copiedDigest, digbytes)) {
                    return cc;
                }
            } catch (CertificateEncodingException e) {
                LOG.error(e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Signs the prepared Xades Signature into the Document.
     *
     * @param cert the signer certificate
     * @throws CapiException the capi exception
     */
    private void signDocument(final X509Certificate cert) throws CapiException {

        // Requires signature and signContext to have been set by one of the signature-building
        // methods for the current document. sign writes the ds:Signature under the context parent
        // and computes its digests and value. Marshal, signature and certificate encoding errors
        // become 50025 with the original message and cause.
        try {

            final Certificate c = new Certificate(cert.getEncoded());
            if (c.isRsVerified()) {
                throw new UnsupportedOperationException("to be ported from XMLSEC");
            }

            signature.sign(signContext);

        } catch (final MarshalException mexc) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(mexc.getMessage(), mexc);
            }
            throw new CapiException("MarshalException error occurred: "
                    + mexc.getMessage(), 50025, mexc);
        } catch (final XMLSignatureException xemc) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(xemc.getMessage(), xemc);
            }
            throw new CapiException("XMLSignatureException error occurred: "
                    + xemc.getMessage(), 50025, xemc);
        } catch (final CertificateEncodingException cexc) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(cexc.getMessage(), cexc);
            }
            throw new CapiException("CertificateEncodingException error "
                    + "occurred: "
                    + cexc.getMessage(), 50025, cexc);
        }
    }

    /**
     * Adds a Detached Internal Signature to the Document.
     *
     * @param options the options
     * @param cert the cert
     * @param key the key
     * @throws CapiException the capi exception
     */
    private void addDetachedInternalSignature(final XadesSignatureOptions options,
            final X509Certificate cert, final PrivateKey key)
            throws CapiException {

        // Builds a signature whose data object sits in the same document. Either an existing
        // signed document gets another signature inside its root, or a new Envelope is built
        // holding a ds:Object with the input next to the signature. It relies on signatureNodes,
        // which checkSignatureMode fills just before, and at the end it replaces document with the
        // tree it used.
        LOG.debug("[addSigner] generating XML DETACHED internal Signature...");

        InputStream input = null;
        Document idoc = documentBuilder.newDocument();

        // Simple id creation --> PatternXXXXYYYY
        final long time = System.currentTimeMillis();
        // The signer Id is Signer-T-<millis> unless the options give one. It seeds the other Ids;
        // for example, id S gives SignedProperties-S, KeyInfo-S, r-doc-S, r-keyinfo-S and
        // SignatureValue-S.
        String id = new StringBuilder("Signer-T-")
                .append(time).toString();
        if (options.getSignerId() != null) {
            id = options.getSignerId();
        }
        // The List of objects to digest
        final List<XMLObject> objects = new LinkedList<>();
        // Create a list for transformations
        LinkedList<Transform> transforms =
                new LinkedList<>();
        // Create a list for references
        List<Reference> references = new LinkedList<>();
        // Create the XMLSignature
        final XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();
        try {
            // The input stream is opened here and closed in the finally block, even when the
            // parsed DOM is used instead of the bytes.
            input = options.getInput().getInputAsNewStream();
            // A null document means the input did not parse as XML, and this mode then stops with
            // 50050.
            if (document == null) {
                throw new CapiException("Unable make Dethaced Interna "
                        + "if XML file",
                        50050);
            }

            // Existing root signatures mean the document already has this shape, so the new
            // signature is added into it instead of building a new tree.
            if (signatureNodes != null && signatureNodes.getLength() > 0) {
                // The document already contains signatures: sign inside it
                idoc = document;
                String rootTagName = document.getDocumentElement().getTagName();
                Element rootEnvelope = null;
                // When the root element is itself a Signature, a copy of it is placed under a new
                // Envelope root without namespace, so the new signature can be its sibling. Id
                // registration is repeated because the subtree now in the tree is a clone.
                if (!rootTagName.endsWith(":Signature")
                        && rootTagName.compareToIgnoreCase("Signature") != 0) {
                    rootEnvelope = document.getDocumentElement();
                } else {
                    // the root is a signature: move it inside a new Envelope
                    Element enveloppingRoot = document.getDocumentElement();

                    // now clone nodes and structure
                    Node sourceNode = document.getDocumentElement().cloneNode(true);

                    rootEnvelope = document.createElement("Envelope");
                    rootEnvelope.appendChild(sourceNode);
                    document.replaceChild(rootEnvelope, enveloppingRoot);
                    registerIdAttributes(document);
                }

                // The new signature becomes the last child of the root envelope.
                signContext = new DOMSignContext(key, rootEnvelope);
                InternalUriDereferencer dereferencer =
                        new InternalUriDereferencer(null, null, null);
                signContext.setURIDereferencer(dereferencer);

                // With no configured transformations, the reference gets null, meaning no
                // Transforms element, instead of an empty list.
                if (!addTransforms(idoc, transforms,
                        options.getXmlTransforms(),
                        fac)) {
                    transforms = null;
                }
                // Target choice: options.getXmlTargetID() first. Otherwise the Id of the first
                // root child named *Object, used bare. Otherwise the Id of the Object inside the
                // first root child named *Signature, wrapped as xpointer(id('...')); for example,
                // an Object with Id o1 there gives #xpointer(id('o1')). If nothing applies,
                // targetid stays empty and the URI is just #.
                String targetid = "";
                if (options.getXmlTargetID() != null) {
                    targetid = options.getXmlTargetID();
                } else {
                    Node nobject = findChild(document.getDocumentElement(), "Object");
                    if (nobject != null && nobject.hasAttributes()
                            && nobject.getAttributes().getNamedItem("Id") != null) {
                        targetid =
                                nobject.getAttributes()
                                        .getNamedItem("Id")
                                        .getTextContent();
                    } else {
                        final Node nsignature =
                                findChild(document.getDocumentElement(),
                                        "Signature");
                        if (nsignature != null) {
                            nobject = findChild(nsignature, "Object");
                            if (nobject != null && nobject.hasAttributes()
                                    && nobject.getAttributes().getNamedItem(
                                            "Id") != null) {
                                targetid =
                                        "xpointer(id('"
                                                + nobject.getAttributes()
                                                        .getNamedItem("Id")
                                                        .getTextContent()
                                                + "'))";
                            }
                        }
                    }
                }

                // Add reference for actual signed document
                Reference or =
                        fac.newReference(
                                "#" + targetid,
                                fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                transforms,
                                null,
                                "r-doc-" + id);
                references.add(or);

            } else {

                // No signatures yet: a fresh document gets an Envelope root without namespace,
                // which will hold the data object and, as its last child, the signature.
                final Node nEnvelope = idoc.createElement("Envelope");
                idoc.appendChild(nEnvelope);

                // Create a DOMSignContext specifying the PrivateKey and the
                // new Envelope element.
                signContext = new DOMSignContext(key, nEnvelope);
                InternalUriDereferencer dereferencer =
                        new InternalUriDereferencer(null, null, null);
                signContext.setURIDereferencer(dereferencer);
                // create Object containing original buffer
                final Element nObject = idoc.createElement("ds:Object");
                final String esph = "ToBeSigned" + time;
                nObject.setAttribute("Id", esph);
                nObject.setAttribute("Encoding", "UTF-8");
                nObject.setAttribute("MimeTYpe", "text/xml");
                nObject.setIdAttribute("Id", true);
                nObject.setAttributeNS(
                        "http://www.w3.org/2000/xmlns/",
                        "xmlns:ds",
                        XMLSignature.XMLNS);

                nEnvelope.appendChild(nObject);
                // add nodes inside ToSign Properties
                if (document != null) {
                    // A document-level stylesheet instruction is copied into the object ahead of
                    // the imported root, so the signed content keeps it.
                    if (stylesheetInstruction != null) {
                        nObject.appendChild(
                                idoc.createProcessingInstruction(stylesheetInstruction.getTarget(),
                                        stylesheetInstruction.getData()));
                    }
                    nObject.appendChild(
                            idoc.importNode(document.getDocumentElement(), true));
                } else {
                    final BufferedReader reader =
                            new BufferedReader(new InputStreamReader(input));
                    String line = null;
                    final StringBuilder stringBuilder =
                            new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line.concat("\n"));
                    }
                    input.close();
                    nObject.appendChild(
                            idoc.createTextNode(stringBuilder.toString()));
                }

                // Transforms are built against idoc, the new tree, so any imported XSLT nodes
                // belong to the document being signed.
                if (!addTransforms(idoc, transforms,
                        options.getXmlTransforms(),
                        fac)) {
                    transforms = null;
                }

                Reference ref =
                        fac.newReference(
                                "#" + esph,
                                fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                transforms,
                                null,
                                "r-doc-" + id);
                references.add(ref);
            }

            // A missing signing time defaults to now. createQualifyingProperties writes it into
            // SigningTime.
            Date signTime = options.getSigningTime();
            if (signTime == null) {
                signTime = new Date();
            }

            // The stylesheet reference is added only if the dereferencer can resolve the href at
            // this moment. The anonymous DOMURIReference gives the stylesheet instruction as its
            // here-node. A URIReferenceException or NullPointerException is logged as a warning,
            // and the signature is then made without this reference.
            if (stylesheetHref != null) {
                Reference ref =
                        fac.newReference(
                                stylesheetHref,
                                fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                null,
                                null,
                                "r-stylesheet-" + id);
                try {
                    signContext
                        .getURIDereferencer()
                        .dereference(
                                new DOMURIReference() {

                                    @Override
                                    public final Node getHere() {
                                        return stylesheetInstruction;
                                    }

                                    @Override
                                    public final String getURI() {
                                        return stylesheetHref;
                                    }

                                    @Override
                                    public final String getType() {
                                        return "http://uri.etsi.org/01903#"
                                                + "SignedProperties";
                                    }
                                }, signContext);
                    references.add(ref);
                } catch (URIReferenceException | NullPointerException e) {
                    LOG.warn("Can't add {} to referenced signature",
                            ref.getURI());
                }
            }

            // New reference to SignedProperties XMLObject for ETSI
            references
                    .add(
                            fac.newReference(
                                    "#SignedProperties-" + id,
                                    fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null,
                                    "http://uri.etsi.org/01903#"
                                            + "SignedProperties",
                                            null));

            // Create a KeyInfo and add the certificate to it.
            final List<X509Certificate> certs =
                    new LinkedList<>();
            // The KeyInfo embeds the signer certificate in X509Data and gets the Id KeyInfo-<id>.
            // The reference to that Id makes the signature cover the KeyInfo as well.
            certs.add(cert);
            final KeyInfoFactory kif = fac.getKeyInfoFactory();
            final X509Data xd = kif.newX509Data(certs);
            final String keyinfoid = "KeyInfo-" + id;
            final KeyInfo ki =
                    kif.newKeyInfo(Collections.singletonList(xd), keyinfoid);

            // New reference to KeyInfo
            references
                    .add(
                            fac.newReference("#" + keyinfoid, fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null, null, "r-keyinfo-" + id));

            // New XML Object
            objects
                    .add(
                            createQualifyingProperties(options, signTime, fac, idoc, cert, id, references));

            // QualifyingProperties is built only after every reference exists, because it writes
            // one DataObjectFormat per reference that is not a SignedProperties reference. The
            // SignatureValue Id SignatureValue-<id> is what addSignatureTimeStamp looks for and
            // what a countersignature's reference points at.
            signature =
                    fac.newXMLSignature(fac.newSignedInfo(
                            fac.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(),
                                    (C14NMethodParameterSpec) null),
                            fac.newSignatureMethod(SignUtils.algoByKeyAndDigest(key, options.getDigestAlgorithm()).getXadesName(), null),
                            references),
                            ki, objects, id, "SignatureValue-" + id);

        } catch (RuntimeException e) {
            // A RuntimeException whose message is exactly Interrupted by user becomes 50052. Other
            // runtime errors become 50025 with the message appended, CapiExceptions pass through,
            // and everything else becomes 50025 with a generic message.
            if ("Interrupted by user".equals(e.getMessage())) {
                throw new CapiException("Interrupted by user",
                        50052);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("RuntimeException" + e.getMessage(),
                    50025);

        } catch (CapiException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("An encoding or IO error during envelope "
                    + "operation occurred",
                    50025);
        } finally {
            Util.closeQuietly(input);
        }

        // assign new Document to signed one!
        document = idoc;
    }

    /**
     * Adds a Detached Signature to the Document.
     *
     * @param options the options
     * @param cert the cert
     * @param key the key
     * @throws CapiException the capi exception
     */
    private void addDetachedSignature(final XadesSignatureOptions options,
            final X509Certificate cert, final PrivateKey key)
            throws CapiException {

        // Builds a signature over data outside the document. document is replaced by an empty tree
        // whose root becomes the ds:Signature. The references point to the configured detached
        // URIs and to the input by its name.
        LOG.debug("[addSigner] generating XML DETACHED Signature...");

        final XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();
        LinkedList<Transform> transforms = null;

        // Simple id creation --> PatternXXXXYYYY
        final long time = System.currentTimeMillis();
        String id = "Signer-T-"
                + time;
        if (options.getSignerId() != null) {
            id = options.getSignerId();
        }
        // The List of objects to digest
        final List<XMLObject> objects = new LinkedList<>();
        // Create a list for transformations
        transforms = new LinkedList<>();
        // Create a list for references
        final List<Reference> references = new LinkedList<>();

        InputStream dataInput = null;
        try {
            dataInput = options.getInput().getInputAsNewStream();

            // The parsed input is dropped here. From now on document holds only the signature, and
            // only xmlInput still records whether the input was XML.
            document = documentBuilder.newDocument();

            signContext = new DOMSignContext(key, document);
            InternalUriDereferencer dereferencer =
                    new InternalUriDereferencer(null, null, null);
            signContext.setURIDereferencer(dereferencer);

            // Registers the input with the dereferencer that resolves this signature's references,
            // among them the one whose URI is the input's name.
            dereferencer.addDocument(options.getInput());

            if (options.getSignerId() != null) {
                id = options.getSignerId();
            }
            Date signTime = options.getSigningTime();
            if (signTime == null) {
                signTime = new Date();
            }

            // The same transform list, or null when none is configured, is shared by every
            // detached reference and by the input reference.
            if (!addTransforms(document, transforms,
                    options.getXmlTransforms(),
                    fac)) {
                transforms = null;
            }

            // Each extra detached URI gets the Id r-id-N counted from 1; for example, two URIs
            // give r-id-1 and r-id-2. createQualifyingProperties labels these text/xml.
            for (int i = 0; i < options.getDetachedURI().size(); i++) {
                final Reference r =
                        fac.newReference(options.getDetachedURI().get(i),
                                fac.newDigestMethod(
                                        options.getDigestAlgorithm().getXadesID(),
                                        null),
                                transforms,
                                null,
                                "r-id-" + (i + 1));
                references.add(r);
            }

            // The input's name is used directly as the reference URI. Its Id r-doc-<id> makes
            // createQualifyingProperties label it application/octet-stream when the input was not
            // XML.
            final Reference ref =
                    fac
                            .newReference(
                                    options.getInput().getName(),
                                    fac.newDigestMethod(
                                            options.getDigestAlgorithm().getXadesID(), null),
                                    transforms,
                                    null,
                                    "r-doc-" + id);
            references.add(ref);

            // Same optional stylesheet reference as in the other modes, kept only if it resolves
            // now.
            if (stylesheetHref != null) {
                Reference ref_ss =
                        fac.newReference(
                                stylesheetHref,
                                fac.newDigestMethod(
                                        options.getDigestAlgorithm().getXadesID(), null),
                                null,
                                null,
                                "r-stylesheet-" + id);
                try {
                    signContext.getURIDereferencer().dereference(new DOMURIReference() {

                        @Override
                        public final Node getHere() {
                            return stylesheetInstruction;
                        }

                        @Override
                        public final String getURI() {
                            return stylesheetHref;
                        }

                        @Override
                        public final String getType() {
                            return "http://uri.etsi.org/01903#SignedProperties";
                        }
                    }, signContext);
                    references.add(ref_ss);
                } catch (URIReferenceException | NullPointerException e) {
                    LOG.warn("Can't add {} to referenced signature",
                            ref_ss.getURI());
                }
            }

            // New reference to SignedProperties XMLObject for ETSI
            references
                    .add(
                            fac.newReference(
                                    "#SignedProperties-" + id,
                                    fac.newDigestMethod(
                                            options.getDigestAlgorithm().getXadesID(), null),
                                    null,
                                    "http://uri.etsi.org/01903#SignedProperties",
                                    null));

            // Create a KeyInfo and add the certificate to it.
            final List<X509Certificate> certs =
                    new LinkedList<>();
            certs.add(cert);
            final KeyInfoFactory kif = fac.getKeyInfoFactory();
            final X509Data xd = kif.newX509Data(certs);
            final String keyinfoid = "KeyInfo-" + id;
            final KeyInfo ki =
                    kif.newKeyInfo(Collections.singletonList(xd), keyinfoid);
            // New reference to KeyInfo
            references
                    .add(fac.newReference("#" + keyinfoid, fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null, null, "r-keyinfo-" + id));

            // New XML Object
            objects
                    .add(
                            createQualifyingProperties(options, signTime, fac, document, cert, id, references));

            // The signature Id is id and its SignatureValue Id is SignatureValue-<id>. The
            // QualifyingProperties Target points at #<id>.
            this.signature =
                    fac.newXMLSignature(
                            fac.newSignedInfo(fac.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(),
                                    (C14NMethodParameterSpec) null),
                                    fac.newSignatureMethod(SignUtils.algoByKeyAndDigest(key, options.getDigestAlgorithm()).getXadesName(),
                                            null),
                                    references),
                            ki, objects, id, "SignatureValue-" + id);
        } catch (RuntimeException e) {
            if ("Interrupted by user".equals(e.getMessage())) {
                throw new CapiException("Interrupted by user",
                        50052);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("RuntimeException" + e.getMessage(),
                    50025);
        } catch (CapiException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("An encoding or IO error during envelope "
                    + "operation occurred",
                    50025);
        } finally {
            Util.closeQuietly(dataInput);
        }

    }

    /**
     * Gets the first child element whose name ends with a pattern.
     *
     * @param start the start
     * @param pattern to match
     * @return the child node
     */
    private static Node findChild(final Node start, final String pattern) {

        // Returns the first element child whose qualified name ends with pattern. So Object
        // matches both Object and ds:Object, and Signature also matches a name such as
        // CounterSignature. Text and comment children are skipped, and a node without children
        // gives null.
        if (!start.hasChildNodes()) {
            return null;
        }

        Node retnode = null;
        NodeList nl = start.getChildNodes();

        for (short k = 0; k < nl.getLength(); k++) {
            if (nl.item(k).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(k).getNodeName().endsWith(pattern)) {
                    retnode = nl.item(k);
                    break;
                }
            }
        }

        return retnode;
    }

    /**
     * Add additional certificate values.
     *
     * @param fac the signature
     * @param doc the doc
     * @param certs the certs
     * @throws CapiException the capi exception
     */
    private void addCertificateValues(final XMLSignature fac, final Document doc,
            final List<X509Certificate> certs) throws CapiException {

        // Nothing is written for an empty list. The target is the UnsignedSignatureProperties of
        // the current signature's QualifyingProperties, created together with its parent when
        // missing.
        if (certs.size() > 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[addCertificateValues] Add Additional  X509"
                        + "Certificate Values...");
            }
            final Node refNode = getUnsignedSignatureProperties(fac, doc);
            appendCertificates(refNode, doc, certs);
        }
    }

    /**
     * Add the certificates to the specified Node.
     *
     * @param n the n
     * @param doc the doc
     * @param certs the certs
     * @throws CapiException the capi exception
     */
    private void appendCertificates(final Node n, final Document doc,
            final List<X509Certificate> certs) throws CapiException {

        // Each certificate becomes an EncapsulatedX509Certificate holding its base64 DER encoding,
        // in list order. A certificate that fails to encode stops the loop with 50050, and the
        // ones appended before it stay in place.
        Node certvalues = getCertificateValuesNode(n, doc);
        try {
            for (final X509Certificate c : certs) {
                final Element certencval =
                        doc.createElement("xades:EncapsulatedX509Certificate");
                certencval.appendChild(
                        doc.createTextNode(Util.base64EncodeStr(c.getEncoded())));
                certvalues.appendChild(certencval);
            }
        } catch (CertificateEncodingException e) {
            LOG.error(e.getMessage(), e);
            throw new CapiException("Unable To Encode Cert",
                    50050);
        }
    }

    /**
     * Search a CertificateValues node inside the node specified, creating it
     * if missing.
     *
     * @param unsignprops the unsignprops
     * @param doc the doc
     * @return the element
     */
    private static Node getCertificateValuesNode(final Node unsignprops, final Document doc) {
        // Looks for a direct child named exactly xades:CertificateValues, unlike findChild's
        // suffix match, and appends a new one when none exists. A container written under another
        // prefix is therefore not reused.
        Node certValuesNode = null;
        boolean bfound = false;
        NodeList nl = unsignprops.getChildNodes();
        String elementCertValues = "xades:CertificateValues";

        if (nl == null || nl.getLength() == 0) {
            bfound = false;
        } else {
            for (int i = 0; i < nl.getLength(); i++) {
                certValuesNode = nl.item(i);
                String node_name = certValuesNode.getNodeName();
                if (elementCertValues.equals(node_name)) {
                    bfound = true;
                    break;
                }
            }
        }

        if (!bfound) {
            Element certValNode = doc.createElement(elementCertValues);
            unsignprops.appendChild(certValNode);
            certValuesNode = certValNode;
        }

        return certValuesNode;
    }

    /**
     * Search RevocationValues node inside unsigned sign props and add all
     * crls.
     *
     * @param fac the signature
     * @param doc the doc
     * @param crls the crls
     * @throws CapiException the capi exception
     */
    private void addCrlValues(final XMLSignature fac, final Document doc,
            final List<CRL> crls) throws CapiException {

        // An empty list leaves the document untouched, so no empty RevocationValues element is
        // created.
        if (crls.isEmpty()) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[addCertificateValues] Add Additional  X509"
                    + "Certificate Values...");
        }

        final Node n = getRevocationValuesNode(fac, doc);
        appendCrls(n, doc, crls);
    }

    /**
     * Add the crls to the specified Node.
     *
     * @param n the n
     * @param doc the doc
     * @param certs the crls
     * @throws CapiException the capi exception
     */
    private static void appendCrls(final Node n, final Document doc,
            final List<CRL> certs) throws CapiException {
        // Every call appends a new xades:CRLValues container to n instead of reusing one. Each CRL
        // becomes an EncapsulatedCRLValue holding its base64 DER, and an encoding failure stops
        // with 50050.
        if (certs == null || certs.isEmpty()) {
            return;
        }

        Element result = doc.createElement("xades:CRLValues");
        n.appendChild(result);

        try {

            for (final CRL c : certs) {
                final Element record =
                        doc.createElement("xades:EncapsulatedCRLValue");
                record.appendChild(doc.createTextNode(
                        Util.base64EncodeStr(c.getInternalCRL().getEncoded())));
                result.appendChild(record);
            }
        } catch (CRLException e) {
            LOG.error(e.getMessage(), e);
            throw new CapiException("Unable To Encode Cert",
                    50050);
        }
    }

    /**
     * Search RevocationValues node inside unsigned sign props and add all
     * ocsp responses.
     *
     * @param fac the signature
     * @param doc the doc
     * @param ocsps the ocsps
     * @throws CapiException the capi exception
     */
    private void addOcspValues(final XMLSignature fac, final Document doc,
            final List<OCSPResp> ocsps) throws CapiException {

        // As with CRLs, an empty list adds nothing. Otherwise the responses go into the
        // RevocationValues element shared with the CRLs.
        if (ocsps.isEmpty()) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[addCertificateValues] Add Additional  X509Certificate "
                    + "Values...");
        }

        final Node n = getRevocationValuesNode(fac, doc);
        appendOcsps(n, doc, ocsps);
    }

    /**
     * Add the ocsp responses to the specified Node.
     *
     * @param n the n
     * @param doc the doc
     * @param certs the ocsp responses
     * @throws CapiException the capi exception
     */
    private static void appendOcsps(final Node n, final Document doc,
            final List<OCSPResp> certs) throws CapiException {

        // Every call appends a new xades:OCSPValues container. Each response is written in base64
        // from its full encoding, and an I/O failure while encoding stops with 50050.
        if (certs == null || certs.isEmpty()) {
            return;
        }

        Element result = doc.createElement("xades:OCSPValues");
        n.appendChild(result);

        try {
            for (final OCSPResp c : certs) {
                final Element record =
                        doc.createElement("xades:EncapsulatedOCSPValue");
                record.appendChild(
                        doc.createTextNode(Util.base64EncodeStr(c.getEncoded())));
                result.appendChild(record);
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new CapiException("Unable To Encode Cert",
                    50050);
        }

    }

    /**
     * Returns the node in which you have to add Revocation Values.
     *
     * @param fac the signature
     * @param doc the doc
     * @return the node
     * @throws CapiException the capi exception
     */
    private Node getRevocationValuesNode(final XMLSignature fac, final Document doc)
            throws CapiException {
        // Reuses the RevocationValues child, matched by suffix, of the
        // UnsignedSignatureProperties, or appends a new xades:RevocationValues. Any failure, for
        // example no UnsignedSignatureProperties being found, becomes 50025.
        try {
            final Node n = getUnsignedSignatureProperties(fac, doc);
            Element refNode = (Element) findChild(n, "RevocationValues");
            if (refNode == null) {
                refNode = doc.createElement("xades:RevocationValues");
                n.appendChild(refNode);
            }
            return refNode;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("An error occurred adding "
                    + "retrieveXadesRevocationValues",
                    50025);
        }
    }

    /**
     * Add a signature time stamp.
     *
     * @param fac the signature
     * @param doc the doc
     * @param options the options
     * @return the time stamp token
     * @throws CapiException the capi exception
     */
    private TimeStampToken addSignatureTimeStamp(final XMLSignature fac,
            final Document doc, final XadesSignatureOptions options)
            throws CapiException {

        // Timestamps the canonicalized SignatureValue of the signature just created. The token
        // goes into a new SignatureTimeStamp under its UnsignedSignatureProperties, and the parsed
        // token is returned so the caller can use its TSA certificate and date.
        if (LOG.isDebugEnabled()) {
            LOG.debug("[addSignatureTimeStamp] getting Time Stamp Token from "
                    + "TSA ...");
        }
        byte[] tsr;

        try {
            // The signature element is found by its Id through getElementById, so that Id must be
            // registered as an XML ID in the document.
            String signatureId = fac.getId();
            Element signatureElement = doc.getElementById(signatureId);
            Element signatureValue = (Element) findChild(signatureElement, "SignatureValue");
            String signatureValueId = signatureValue.getAttribute("Id");

            // getAttribute returns an empty string when the attribute is missing. The Id is then
            // created as SignatureValue-<signature id> and registered. Signatures built in this
            // class already carry that Id.
            if (signatureValueId == null || signatureValueId.equals("")) {
                signatureValueId = "SignatureValue-" + signatureId;
                signatureValue.setAttributeNS(null, "Id", signatureValueId);
                signatureValue.setIdAttribute("Id", true);
                LOG.info("[addSigner] Signature Value Id setted to: "
                        + signatureValueId);
            } else {
                LOG.info("[addSigner] Signature Value Id is: " + signatureValueId);
            }

            // C14N 1.1 with comments is used, matching the CanonicalizationMethod written into the
            // SignatureTimeStamp below.
            final TransformService transformer =
                    TransformService.getInstance(
                            "http://www.w3.org/2006/12/xml-c14n11#WithComments",
                            "DOM");
            final DOMValidateContext dvcs =
                    new DOMValidateContext(new InternalKeySelector(null),
                            signatureValue);
            transformer.init(new DOMStructure(signatureValue), null);
            final Data data = transformer.transform(
                    new DOMSubTreeData(signatureValue,
                            false), dvcs);

            final InputStream input = ((OctetStreamData) data).getOctetStream();

            tsr = timestamp(IOUtils.toByteArray(input), options);

        } catch (CapiException e) {
            // A TSAException passes through unchanged. Other CapiExceptions keep their message but
            // get code 50053, as do canonicalization and I/O failures.
            if (((Object) e) instanceof TSAException) {
                throw e;
            }
            throw new CapiException(e.getMessage(), 50053);
        } catch (TransformException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new CapiException("Invalid Canonicalizer Exception "
                    + "generating Time Stamp Token",
                    50053);
        } catch (IOException e) {
            throw new CapiException("Invalid Exception generating Time Stamp"
                    + " Token", 50053);
        }

        // A null token from the generator is reported as 50053.
        if (tsr == null) {
            throw new CapiException("An error occurred getting Time Stamp"
                    + " Token from TSA",
                    50053);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[addSignatureTimeStamp] Time Stamp Token received from "
                    + "TSA.");
        }

        String base64TimeStamp = "";
        base64TimeStamp = Util.base64EncodeStr(tsr);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[addSignatureTimeStamp] Time Stamp Token has been "
                    + "base64 encoded.");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[addSignatureTimeStamp] SignatureTimeStamp node "
                    + "preparing ...");
        }

        // The SignatureTimeStamp element is attached before the token is parsed, so a parse
        // failure below leaves the element in place and reports 50023.
        final Node n = getUnsignedSignatureProperties(fac, doc);
        final Element stn =
                doc.createElement("xades:SignatureTimeStamp");
        n.appendChild(stn);

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[addSignatureTimeStamp] setting CanonicalizationMethod"
                        + "...");
            }
            final Element c14 =
                    doc.createElement("ds:CanonicalizationMethod");
            c14.setAttributeNS(null,
                    "Algorithm",
                    "http://www.w3.org/2006/12/xml-c14n11#WithComments");

            stn.appendChild(c14);

            if (LOG.isDebugEnabled()) {
                LOG.debug("[addSignatureTimeStamp] setting EncapsulatedTimeStamp...");
            }
            final Element et =
                    doc.createElement("xades:EncapsulatedTimeStamp");
            et.setAttributeNS(null, "Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");

            stn.appendChild(et);

            if (LOG.isDebugEnabled()) {
                LOG.debug("[addSignatureTimeStamp] setting Base64TimeStamp...to: " + base64TimeStamp);
            }
            et.appendChild(doc.createTextNode(base64TimeStamp));

            if (LOG.isDebugEnabled()) {
                LOG.debug("[addSignatureTimeStamp] SignatureTimeStamp generated.");
            }

            // Parsing the same bytes into a TimeStampToken gives the caller the TSA certificate
            // and the timestamp date.
            return new TimeStampToken(tsr);
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[addSignatureTimeStamp] Error generating "
                        + "SignatureTimeStamp" + e.getMessage());
            }
            LOG.debug(e.getMessage(), e);
            throw new CapiException("Error generating SignatureTimeStamp",
                    50023);
        }
    }

    /**
     * Returns the UnsignedSignatureProperties node of the signature, creating
     * it with its UnsignedProperties parent when missing.
     *
     * @param fac the signature
     * @param doc the doc
     * @return the node
     * @throws CapiException the capi exception
     */
    private Node getUnsignedSignatureProperties(final XMLSignature fac, final Document doc)
            throws CapiException {

        // Finds QualifyingProperties among the DOMStructure contents of the signature's
        // XMLObjects, taking the first whose name ends with QualifyingProperties. Without
        // UnsignedProperties, both UnsignedProperties and UnsignedSignatureProperties are created
        // and the latter is returned. Otherwise the UnsignedSignatureProperties child of the
        // existing UnsignedProperties is returned. Any exception becomes 50025.
        Element qualifyingProperties = null;
        Node unsignedProperties = null;
        Node unsignedSignatureProperties = null;
        String uniqueId = null;

        try {
            uniqueId = fac.getId();
            if (uniqueId == null || uniqueId.equals("")) {
                final long time = System.currentTimeMillis();
                uniqueId =
                        "Signer-T-"
                                + time;
            }
            final int objectSize = fac.getObjects().size();

            // Search the XMLObject holding the QualifyingProperties.
            for (int i = 0; i < objectSize; i++) {
                XMLObject xmlobject =
                        fac.getObjects().get(i);
                List contentList = xmlobject.getContent();
                for (Iterator contentIt = contentList.iterator();
                        contentIt.hasNext();) {
                    Object content = contentIt.next();
                    if (content instanceof DOMStructure) {
                        Node node = ((DOMStructure) content).getNode();
                        String tagName = node.getNodeName();
                        if (tagName.endsWith("QualifyingProperties")) {
                            qualifyingProperties = (Element) node;
                            break;
                        }
                    }
                }
                if (qualifyingProperties != null) {
                    break;
                }
            }

            if (qualifyingProperties != null) {
                unsignedProperties =
                        findChild(qualifyingProperties, "UnsignedProperties");
                // Create the UnsignedProperties if missing, else search in
                // it the UnsignedSignatureProperties
                if (unsignedProperties == null) {
                    final Element unsigProp =
                            doc.createElement(
                                    "xades:UnsignedProperties");
                    qualifyingProperties.appendChild(unsigProp);
                    final Element usignSigProp =
                            doc.createElement(
                                    "xades:UnsignedSignatureProperties");
                    unsigProp.appendChild(usignSigProp);
                    unsignedProperties = usignSigProp;
                    // The new, empty UnsignedSignatureProperties is returned directly instead of
                    // being searched for.
                    return unsignedProperties;
                } else {
                    unsignedSignatureProperties =
                            findChild(unsignedProperties,
                                    "UnsignedSignatureProperties");
                }
            }
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("An error occurred adding signature time "
                    + "stamp", 50025);
        }

        // This value is null when no QualifyingProperties was found, or when UnsignedProperties
        // has no UnsignedSignatureProperties child.
        return unsignedSignatureProperties;
    }

    /**
     * Generates a TimeStampToken starting from a byte array (clear data).
     *
     * @param content the content
     * @param options XadesSignatureOptions
     * @return the byte[]
     * @throws CapiException the capi exception
     */
    private static byte[] timestamp(final byte[] content, final XadesSignatureOptions options)
            throws CapiException {

        // Wraps the bytes in a stream, passes it to TimeStampGenerator with the options' timestamp
        // settings, and returns the raw token bytes it produces. The stream is closed quietly
        // afterwards.
        byte[] buff = null;
        ByteArrayInputStream byteInput = null;
        try {
            byteInput = new ByteArrayInputStream(content);
            buff = TimeStampGenerator.timestamp(options.getTimeStampOptions(),
                    byteInput);

        } finally {
            Util.closeQuietly(byteInput);
        }

        return buff;
    }

    /**
     * Search the UnsignedProperties node inside a signature.
     *
     * @param signerIt the signer it
     * @return the node
     */
    private Element findUnsignedProperties(final Element signerIt) {

        // QualifyingProperties is searched one level below each direct child of the signature,
        // which matches the Signature, Object, QualifyingProperties nesting. The first hit ends
        // the search. Returns null when there is none, or when it has no UnsignedProperties child.
        Element qualifyingProp = null;

        for (int i = 0; i < signerIt.getChildNodes().getLength(); i++) {
            final Node n = signerIt.getChildNodes().item(i);
            qualifyingProp = (Element) findChild(n, "QualifyingProperties");
            if (qualifyingProp != null) {
                break;
            }
        }
        if (qualifyingProp == null) {
            return null;
        }

        final Element unsigProp =
                (Element) findChild(qualifyingProp,
                        "UnsignedProperties");

        return unsigProp;
    }

    /**
     * Search UnsignedSignatureProperties node inside a signature.
     *
     * @param signerIt Signer node
     * @return the usign prop
     */
    private Element findUnsignedSignatureProperties(final Element signerIt) {
        // Returns null when either UnsignedProperties or its UnsignedSignatureProperties child is
        // missing. Callers decide whether that is an error or a reason to create the element.
        Element unsigProp = findUnsignedProperties(signerIt);
        if (unsigProp == null) {
            return null;
        }

        Element usignSigProp = (Element) findChild(unsigProp,
                "UnsignedSignatureProperties");

        return usignSigProp;
    }

    /**
     * Creates a new CounterSignature node inside a Signature Element, building
     * the missing parts of the xades structure.<br>
     * <br>
     * UNSIGNEDSIGNATUREPROPERTIES
     * COUNTERSIGNATURE
     *
     * @param options the options
     * @param doc the doc
     * @param signerIt Signer node
     * @return the element
     * @throws CapiException the capi exception
     */
    private Element createCounterSignatureElement(final XadesSignatureOptions options,
            final Document doc, final Element signerIt)
            throws CapiException {
        // Returns a new, empty CounterSignature attached under the target's
        // UnsignedSignatureProperties, and creates any missing QualifyingProperties,
        // UnsignedProperties or UnsignedSignatureProperties. Each call appends a new
        // CounterSignature, so repeated countersigning adds siblings that findCounterSignature
        // indexes in document order.
        Element qualifyingProp = null;
        Element usignproperties;
        Element usignSigProp;
        Element counterSignatureProp = null;

        for (int i = 0; i < signerIt.getChildNodes().getLength(); i++) {
            final Node n = signerIt.getChildNodes().item(i);
            qualifyingProp = (Element) findChild(n, "QualifyingProperties");
            if (qualifyingProp != null) {
                break;
            }
        }
        // No QualifyingProperties: a new one with the XAdES namespace and Target #<signer Id> is
        // wrapped in a new Object element in the XML-DSig namespace and appended as the signer's
        // last child. The Object takes the signer's prefix, for example ds:Object when the signer
        // is ds:Signature.
        if (qualifyingProp == null) {
            final Element ppropertiesNode =
                    doc.createElement("xades:QualifyingProperties");
            ppropertiesNode.setAttributeNS("http://www.w3.org/2000/xmlns/",
                    "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
            ppropertiesNode.setAttributeNS(null, "Target", "#"
                    + signerIt.getAttribute("Id"));
            usignproperties = doc.createElement("xades:UnsignedProperties");
            ppropertiesNode.appendChild(usignproperties);
            usignSigProp =
                    doc.createElement(
                            "xades:UnsignedSignatureProperties");
            usignproperties.appendChild(usignSigProp);
            counterSignatureProp = doc.createElement("xades:CounterSignature");
            usignSigProp.appendChild(counterSignatureProp);
            final String dsPfx = signerIt.getPrefix();
            final Element dsObject = doc.createElementNS(XMLSignature.XMLNS,
                    (dsPfx == null || dsPfx.isEmpty()) ? "Object" : dsPfx + ":Object");
            dsObject.appendChild(ppropertiesNode);
            signerIt.appendChild(dsObject);
        } else {
            // getAttribute gives an empty string when QualifyingProperties declares no default
            // namespace, and the prefix branch then runs. Example: xades:QualifyingProperties
            // gives pfx xades: and new names such as xades:UnsignedProperties. An unprefixed
            // element whose xmlns is the XAdES namespace gives names without a prefix.
            String qpNamespace = qualifyingProp.getAttribute("xmlns");

            String pfx = "";
            if (qpNamespace == null
                    || qpNamespace.compareToIgnoreCase(
                            "http://uri.etsi.org/01903/v1.3.2#") != 0) {
                // get pfx
                pfx = qualifyingProp.getPrefix();
                if (pfx == null || pfx.isEmpty()) {
                    pfx = "";
                } else {
                    pfx += ":";
                }
            }

            // Existing UnsignedProperties and UnsignedSignatureProperties, matched by suffix, are
            // reused; only the missing levels are created.
            usignproperties = (Element) findChild(qualifyingProp,
                            "UnsignedProperties");
            if (usignproperties == null) {
                usignproperties = doc.createElement(pfx + "UnsignedProperties");
                qualifyingProp.appendChild(usignproperties);
                usignSigProp = doc.createElement(pfx + "UnsignedSignatureProperties");
                usignproperties.appendChild(usignSigProp);
                counterSignatureProp = doc.createElement(pfx + "CounterSignature");
                usignSigProp.appendChild(counterSignatureProp);

            } else {
                Element counterSignatureIt = (Element) findChild(usignproperties,
                        "UnsignedSignatureProperties");
                if (counterSignatureIt == null) {
                    usignSigProp = doc.createElement(pfx + "UnsignedSignatureProperties");
                    usignproperties.appendChild(usignSigProp);
                    counterSignatureProp = doc.createElement(pfx + "CounterSignature");
                    usignSigProp.appendChild(counterSignatureProp);
                } else {
                    counterSignatureProp = doc.createElement(pfx + "CounterSignature");
                    counterSignatureIt.appendChild(counterSignatureProp);
                }
            }

        }

        return counterSignatureProp;
    }

    /**
     * Adds a Enveloped Signature to the Document.
     *
     * @param options the options
     * @param cert the cert
     * @param key the key
     * @param countersignatureElement the countersignature element
     * @param toCountersignatureId to countersignature id
     * @param counterSign the counter sign
     * @throws CapiException the capi exception
     */
    private void addEnvelopedSignature(final XadesSignatureOptions options,
            final X509Certificate cert, final PrivateKey key,
            final Element countersignatureElement,
            final String toCountersignatureId,
            final boolean counterSign)
            throws CapiException {

        // Builds an enveloped signature inside the document, or a countersignature when
        // counterSign is set and countersignatureElement is the new CounterSignature parent. The
        // reference covers one of three things: the document minus every ds:Signature, a target Id
        // from the options, or the countersigned SignatureValue.
        LOG.debug("[addSigner] generating XML ENVELOPED Signature...");

        if (document == null) {
            throw new CapiException("Mimetype: "
                    + options.getXmlMimetype()
                    + " Enveloped Signature requires text/xml",
                    50025);
        }

        final XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();
        Element elemToSign = null;

        // Simple id creation --> PatternXXXXYYYY
        final long time = System.currentTimeMillis();
        // Id order: the signer Id from the options, else Countersignature-<millis>-<target Id> for
        // a countersignature, else Signer-T-<millis>. Example: millis T and target S1 give
        // Countersignature-T-S1.
        String id = "Signer-T-"
                + time;
        if (options.getSignerId() != null) {
            id = options.getSignerId();
        } else {
            if (toCountersignatureId != null
                    && !toCountersignatureId.isEmpty()) {
                id = "Countersignature-"
                        + time + "-" + toCountersignatureId;
            }
        }

        // Create a list of objects to digest
        final List<XMLObject> objects = new LinkedList<>();
        // Create a list for transformations
        final List<Transform> transforms = new LinkedList<>();
        // Create a list for references
        final List<Reference> references = new LinkedList<>();
        // Evaluate document through xpath or get document element

        try {
            if (countersignatureElement == null) {
                // Registers the ID attribute of every Revision element and of the first Atto
                // element as an XML ID, so targets named by those attributes resolve. Elements
                // whose attribute is empty or missing are left alone.
                final NodeList list = document.getElementsByTagName("Revision");

                for (int i = 0; i < list.getLength(); i++) {
                    final Element eRevision = (Element) list.item(i);

                    final String idRevision = eRevision.getAttribute("ID");
                    if (idRevision != null && !idRevision.equals("")) {
                        eRevision.setIdAttribute("ID", true);
                    }
                }

                final NodeList list2 = document.getElementsByTagName("Atto");
                final Element eAtto = (Element) list2.item(0);
                if (eAtto != null) {
                    final String idAtto = eAtto.getAttribute("ID");
                    if (idAtto != null && !idAtto.equals("")) {
                        eAtto.setIdAttribute("ID", true);
                    }
                }

                // Without a configured location, the signature goes under the root element;
                // otherwise it goes under the first element with exactly that tag name. With no
                // match, elemToSign is null and DOMSignContext rejects it, which ends in the
                // generic 50025 error.
                if (options.getXmlSignatureLocation() == null) {
                    elemToSign = document.getDocumentElement();
                } else {
                    final NodeList el =
                            document.getElementsByTagName(options
                                    .getXmlSignatureLocation());
                    elemToSign = (Element) el.item(0);
                }
            } else {
                elemToSign = countersignatureElement;
            }

            // Create a DOMSignContext specifying the PrivateKey and a
            // reference to document/Attribute Element
            signContext = new DOMSignContext(key, elemToSign);
            InternalUriDereferencer dereferencer =
                    new InternalUriDereferencer(null, null, null);
            signContext.setURIDereferencer(dereferencer);

            Date signTime = options.getSigningTime();
            if (signTime == null) {
                signTime = new Date();
            }

            // if not is a CounterSignature, add a reference for this element,
            // subtracting every other signature

            if (!counterSign) {

                // For a non-countersignature, the first transform is an XPath Filter 2 subtract of
                // /descendant::ds:Signature. Every signature in the document, this new one
                // included, is therefore left out of the digest. checkSignatureMode recognises
                // exactly this expression when later signatures are added.
                final HashMap<String, String> ns = new HashMap<>();
                ns.put("ds", XMLSignature.XMLNS);

                final Transform env =
                        fac.newTransform(
                                Transform.XPATH2,
                                new XPathFilter2ParameterSpec(
                                        Collections.singletonList(new XPathType(
                                                "/descendant"
                                                        + "::ds:Signature",
                                                XPathType.Filter.SUBTRACT,
                                                ns))));

                transforms.add(env);
            }

            // Configured transformations are appended after the subtract filter. The return value
            // is ignored here, so a countersignature without configured transforms passes an empty
            // list.
            addTransforms(document, transforms, options
                            .getXmlTransforms(),
                            fac);

            // URI choice: #SignatureValue-<target Id> for a countersignature, else #<xmlTargetID>,
            // else the empty URI, which means the whole document. Example: countersigning a
            // signature with Id S1 references #SignatureValue-S1 with the CountersignedSignature
            // type.
            String uri_element = "";
            if (toCountersignatureId != null
                    && !toCountersignatureId.isEmpty()) {
                uri_element = "#SignatureValue-" + toCountersignatureId;
            } else {
                if (options.getXmlTargetID() != null) {
                    uri_element = "#" + options.getXmlTargetID();
                }
            }

            // Create a Reference to the enveloped document (an empty URI
            // signifies the whole document) or to the countersigned value.

            String typ = null;
            if (counterSign) {
                typ = "http://uri.etsi.org/01903#CountersignedSignature";
            }

            // The Id r-doc-<id> is what createQualifyingProperties uses to label this reference in
            // DataObjectFormat.
            final Reference ref =
                    fac.newReference(
                            uri_element,
                            fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                            transforms,
                            typ,
                            "r-doc-" + id);
            references.add(ref);

            // Optional stylesheet reference, kept only if the dereferencer resolves the href now.
            if (stylesheetHref != null) {
                Reference ref_ss =
                        fac
                            .newReference(
                                    stylesheetHref,
                                    fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null,
                                    null,
                                    "r-stylesheet-" + id);
                try {
                    signContext.getURIDereferencer().dereference(new DOMURIReference() {

                        @Override
                        public final Node getHere() {
                            return stylesheetInstruction;
                        }

                        @Override
                        public final String getURI() {
                            return stylesheetHref;
                        }

                        @Override
                        public final String getType() {
                            return "http://uri.etsi.org/01903#SignedProperties";
                        }
                    }, signContext);
                    references.add(ref_ss);
                } catch (URIReferenceException | NullPointerException e) {
                    LOG.warn("Can't add {} to referenced signature",
                            ref_ss.getURI());
                }
            }

            // New reference to SignedProperties XMLObject for ETSI
            references
                    .add(fac
                            .newReference(
                                    "#SignedProperties-" + id,
                                    fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null,
                                    "http://uri.etsi.org/01903#SignedProperties",
                                    null));

            // Create a KeyInfo and add the certificate to it.
            final List<X509Certificate> certs =
                    new LinkedList<>();
            // The KeyInfo embeds only the signer certificate. addSigner adds chain certificates
            // later as unsigned CertificateValues when the level is above T.
            certs.add(cert);
            final KeyInfoFactory kif = fac.getKeyInfoFactory();
            final X509Data xd = kif.newX509Data(certs);
            final String keyinfoid = "KeyInfo-" + id;
            final KeyInfo ki =
                    kif.newKeyInfo(Collections.singletonList(xd), keyinfoid);
            // New reference to KeyInfo
            references
                    .add(fac
                            .newReference("#" + keyinfoid,
                                    fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null, null, "r-keyinfo-"
                                            + id));

            // New XML Object
            objects
                    .add(
                            createQualifyingProperties(options, signTime, fac, document, cert, id, references));

            // The signature is only prepared here; signDocument, called from addSigner, writes it
            // under elemToSign.
            this.signature =
                    fac.newXMLSignature(
                            fac
                                    .newSignedInfo(
                                            fac
                                                    .newCanonicalizationMethod(
                                                            options.getCanonicalizerOfSignedInfo(),
                                                            (C14NMethodParameterSpec) null),
                                                            fac.newSignatureMethod(
                                                    SignUtils.algoByKeyAndDigest(key, options.getDigestAlgorithm()).getXadesName(), null),
                                                    references),
                            ki, objects, id, "SignatureValue-" + id);
        } catch (CapiException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException("An encoding or IO error during envelope "
                    + "operation occurred",
                    50025);
        }

    }

    /**
     * Search an XML signature in the document following a signature path.
     *
     * @param path XML signature path (e.g. 0:1:2)
     * @return the signature element, or null if not found
     * @throws CapiException the capi exception
     */
    private Element findSignature(final String path) throws CapiException {
        // A null document gives null. Only the first path token chooses among root signatures,
        // meaning those not inside another ds:Signature; later tokens walk countersignatures
        // through findCounterSignature. Example: path 1 gives the second root signature, and 1:0
        // gives its first countersignature. A token that is not an integer throws
        // NumberFormatException.
        Element signatureElement = null;

        if (document == null) {
            return signatureElement;
        }
        // Split path into signature nodes
        String[] nodes = path.split(":");
        NodeList signatures;

        // Get all Signature root nodes
        try {
            signatures = findRootSignatures(document);
        } catch (XPathExpressionException xpe) {
            throw new CapiException("TransformerException getting "
                    + "Signature Nodes", 50001, xpe);
        }

        if (signatures.getLength() == 0) {
            return signatureElement;
        }

        // Get first element
        int firstNodeIndex = Integer.parseInt(nodes[0]);
        // An index past the end makes item return null, so the result is null rather than an
        // error.
        if (signatures.item(firstNodeIndex) == null) {
            return signatureElement;
        }

        // If there is only a node in path
        if (1 == nodes.length) {
            signatureElement = (Element) signatures.item(firstNodeIndex);
            return signatureElement;
        }

        // Starting at 2 makes the walk read nodes[1] first, the token after the root index.
        signatureElement =
                findCounterSignature((Element) signatures.item(firstNodeIndex),
                        nodes, 2);

        return signatureElement;
    }

    /**
     * Search all Signatures not contained into another signature.
     *
     * @param doc in which you want to search signatures
     * @return the signatures
     * @throws XPathExpressionException xpath expression exception
     */
    private NodeList findRootSignatures(final Document doc)
            throws XPathExpressionException {

        // The namespace context binds ds and xades to the XML-DSig and XAdES 1.3.2 namespaces and
        // resolves other prefixes to null. The expression matches ds:Signature by namespace
        // whatever prefix the document uses, leaves out signatures nested in other signatures, and
        // returns matches in document order.
        final NamespaceContext ctx = new NamespaceContext() {

            @Override
            public final String getNamespaceURI(final String prefix) {
                String uri;
                if (prefix.equals("xades")) {
                    uri = "http://uri.etsi.org/01903/v1.3.2#";
                } else if (prefix.equals("ds")) {
                    uri = "http://www.w3.org/2000/09/xmldsig#";
                } else {
                    uri = null;
                }
                return uri;
            }

            @Override
            public final Iterator getPrefixes(final String val) {
                return null;
            }

            @Override
            public final String getPrefix(final String uri) {
                return null;
            }
        };

        final XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(ctx);

        final XPathExpression expr1 =
                xpath.compile("//ds:Signature[not(ancestor::ds:Signature)]");
        final NodeList nl =
                (NodeList) expr1.evaluate(doc,
                        XPathConstants.NODESET);

        return nl;
    }

    /**
     * Return the counter signature element selected by the path.
     *
     * @param root root signer
     * @param nodes the nodes
     * @param start the start
     * @return the element
     * @throws CapiException the capi exception
     */
    private Element findCounterSignature(final Element root, final String[] nodes,
            final int start) throws CapiException {
        // Each step reads the current signer's UnsignedSignatureProperties, lists its
        // CounterSignature children and follows the one at nodes[i - 1] to the Signature inside
        // it. Example for 0:1:0: step i=2 takes the second CounterSignature of root signature 0;
        // step i=3 takes the first CounterSignature of that countersignature and returns its
        // Signature. Missing properties, an empty list or an index beyond the list gives null.
        Element signer = root;
        LinkedList<Node> signerIts = null;
        Element unsignedProperties = null;
        int index;

        for (int i = start; signer != null; i++) {
            signerIts = null;

            unsignedProperties = findUnsignedSignatureProperties(signer);
            if (unsignedProperties != null) {
                signerIts = findChildren(unsignedProperties,
                        "CounterSignature");
            }

            if (signerIts == null || signerIts.isEmpty()) {
                return null;
            }

            // Check if is an index into bounds of Array
            index = Integer.parseInt(nodes[i - 1]);
            if (index >= signerIts.size() || signerIts.get(index) == null) {
                return null;
            }

            // Check if is the last token
            if (i == nodes.length) {
                signer = (Element) findChild(signerIts
                        .get(index), "Signature");
                return signer;
            }

            signer = (Element) findChild(signerIts.get(index),
                    "Signature");

        }

        // Reached when a CounterSignature holds no element named *Signature, which ends the walk
        // with null.
        return signer;
    }

    /**
     * Gets the child elements whose names end with a pattern.
     *
     * @param root the root
     * @param pattern the pattern
     * @return the children
     */
    private static LinkedList<Node> findChildren(final Element root,
            final String pattern) {
        // Collects every element child whose name ends with pattern, in document order. An element
        // without children gives an empty list, never null.
        final LinkedList<Node> retnode = new LinkedList<>();

        if (!root.hasChildNodes()) {
            return retnode;
        }

        final NodeList nl = root.getChildNodes();

        for (int k = 0; k < nl.getLength(); k++) {
            if (nl.item(k).getNodeType() == Node.ELEMENT_NODE && nl.item(k)
                        .getNodeName().endsWith(pattern)) {
                retnode.add(nl.item(k));
            }
        }

        return retnode;
    }

    /**
     * Adds a Enveloping Signature to the Document.
     *
     * @param options the options
     * @param cert the cert
     * @param key the key
     * @throws CapiException the capi exception
     */
    private void addEnvelopingSignature(final XadesSignatureOptions options,
            final X509Certificate cert, final PrivateKey key)
            throws CapiException {
        // Builds a signature that carries the data inside its own ds:Object. A new document gets
        // the signature as its root, and the object holds a copy of the input root element or, for
        // non-XML input, its text. document is replaced at the end.
        LOG.debug(
                "[addSigner] generating XML ENVELOPING Signature");

        final Document doc = documentBuilder.newDocument();
        // Create the XMLSignature
        final XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();

        // Create a DOMSignContext specifying the PrivateKey and a
        // reference to the whole document.
        signContext = new DOMSignContext(key, doc);
        InternalUriDereferencer dereferencer =
                new InternalUriDereferencer(null, null, null);
        signContext.setURIDereferencer(dereferencer);

        try {
            // Use the timestamp to assign an id to signature.
            long time = System.currentTimeMillis();
            // The object Id is SignedObject-<millis>, and the reference below addresses it in the
            // xpointer(id('...')) form.
            String objectId = "SignedObject-"
                    + time;

            XMLObject obj;

            // Check if we have a DOM document
            if (document != null) {
                LOG.debug(
                        "[addSigner] XML ENVELOPING Object is XML text");
                final List<XMLStructure> contentList =
                        new LinkedList<>();

                // A document-level stylesheet instruction is copied into the new document ahead of
                // the imported root, so it stays inside the signed object.
                if (stylesheetInstruction != null) {
                    contentList
                            .add(new DOMStructure(doc
                                    .createProcessingInstruction(stylesheetInstruction
                                            .getTarget(), stylesheetInstruction
                                            .getData())));
                }

                Element rootElement = document.getDocumentElement();
                // Imports node to the correct document
                Node impNode = doc.importNode(rootElement, true);
                contentList
                        .add(new DOMStructure(
                                impNode));

                // The object's MimeType and Encoding attributes come from the options.
                obj = fac.newXMLObject(
                        contentList,
                        objectId,
                        options.getXmlMimetype(),
                        options.getXmlEncoding());

            } else {
                // Not an XML Object: embed it as text
                LOG.debug(
                        "[addSigner] XML ENVELOPING Object is Base64 encoded");
                // Non-XML input is read line by line with the platform default charset and stored
                // as one text node, with every line ending in a newline.
                final StringBuilder builder = new StringBuilder();
                final InputStream input =
                        options.getInput().getInputAsNewStream();
                try {

                    final BufferedReader reader =
                            new BufferedReader(new InputStreamReader(input));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line.concat("\n"));
                    }

                } finally {
                    Util.closeQuietly(input);
                }

                final Text xmlObjectText =
                        doc.createTextNode(builder.toString());
                obj =
                        fac.newXMLObject(Collections.singletonList(new DOMStructure(xmlObjectText)),
                                objectId, options.getXmlMimetype(), options.getXmlEncoding());
            }

            // This will look like this: <dsig:Object
            // Id="SignedObject">....</dsig:Object>

            // Create a list of objects, and add the <dsig:Object> to it.
            final List<XMLObject> objects = new LinkedList<>();
            objects.add(obj);

            // An enveloping signature has a reference to the <dsig:Object>.
            // create a list for transformation
            LinkedList<Transform> xpath;
            xpath = new LinkedList<>();

            // With no configured transformations the list becomes null, so the object reference
            // carries no Transforms element.
            if (!addTransforms(doc, xpath, options
                            .getXmlTransforms(),
                            fac)) {
                xpath = null;
            }

            // create a list for references
            final List<Reference> refList = new LinkedList<>();

            // The signature Id uses the same millis value as the object Id, unless the options
            // give a signer Id.
            String id = "Signer-T-"
                    + time;
            if (options.getSignerId() != null) {
                id = options.getSignerId();
            }

            // Create a Reference to the "SignedObject" XMLObject with the
            // configured digest algorithm.
            final Reference ref =
                    fac.newReference(
                            "#xpointer(id('"
                                    + objectId + "'))", fac.newDigestMethod(
                                    options.getDigestAlgorithm().getXadesID(), null),
                            xpath,
                            null,
                            "r-doc-" + id);
            refList.add(ref);

            Date signTime = options.getSigningTime();
            if (signTime == null) {
                signTime = new Date();
            }

            // New reference to SignedProperties XMLObject for ETSI
            refList
                    .add(fac.newReference(
                                    "#SignedProperties-" + id,
                                    fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null,
                                    "http://uri.etsi.org/01903#SignedProperties",
                                    null));

            // In this mode the stylesheet reference comes after the SignedProperties reference, so
            // the SignedInfo order differs from the other modes.
            if (stylesheetHref != null) {
                Reference ref_ss =
                        fac.newReference(
                                stylesheetHref,
                                fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                null,
                                null,
                                "r-stylesheet-" + id);
                try {
                    signContext.getURIDereferencer().dereference(new DOMURIReference() {

                            @Override
                            public final Node getHere() {
                                return stylesheetInstruction;
                            }

                            @Override
                            public final String getURI() {
                                return stylesheetHref;
                            }

                            @Override
                            public final String getType() {
                                return "http://uri.etsi.org/01903#SignedProperties";
                            }
                        }, signContext);
                    refList.add(ref_ss);
                } catch (URIReferenceException | NullPointerException e) {
                    LOG.warn("Can't add {} to referenced signature",
                            ref_ss.getURI());
                }
            }

            // Create a KeyInfo and add the certificate to it.
            final List<X509Certificate> certs =
                    new LinkedList<>();
            certs.add(cert);
            final KeyInfoFactory kif = fac.getKeyInfoFactory();
            final X509Data xd = kif.newX509Data(certs);
            final String keyinfoid = "KeyInfo-" + id;
            final KeyInfo ki =
                    kif.newKeyInfo(Collections.singletonList(xd), keyinfoid);
            // New reference to KeyInfo
            refList
                    .add(fac
                            .newReference("#" + keyinfoid,
                                    fac.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
                                    null, null, "r-keyinfo-"
                                            + id));

            // New XML content
            objects
                    .add(
                            createQualifyingProperties(options, signTime, fac, doc, cert, id, refList));

            // The DataObjectFormat entries are built from refList, so the QualifyingProperties
            // above is created only after the KeyInfo reference exists.
            signature =
                    fac
                            .newXMLSignature(
                                    fac.newSignedInfo(
                                            fac.newCanonicalizationMethod(options.getCanonicalizerOfSignedInfo(),
                                                    (C14NMethodParameterSpec) null),
                                            fac.newSignatureMethod(SignUtils.algoByKeyAndDigest(key, options.getDigestAlgorithm()).getXadesName(),
                                                    null),
                                            refList),
                                    ki, objects, id, "SignatureValue-" + id);

        } catch (CapiException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            throw new CapiException(
                    "An encoding or IO error during envelope operation occurred",
                    50025);
        }

        // From here on, document is the new tree holding the signature, and addSigner's timestamp
        // and validation steps work on it.
        document = doc;
    }

    /**
     * Walks the node tree checking every processing instruction.
     *
     * @param node the node
     * @throws CapiException the capi exception
     */
    private void scanProcessingInstructions(final Node node) throws CapiException {
        // Walks the whole tree depth first, starting with the node itself, and passes every
        // processing instruction to checkProcessingInstruction. Recursion depth equals tree depth.
        // A later stylesheet instruction overwrites the href found for an earlier one.
        switch (node.getNodeType()) {
        case Node.PROCESSING_INSTRUCTION_NODE:
            checkProcessingInstruction((ProcessingInstruction) node);
            break;
        default:
            break;
        }

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            scanProcessingInstructions(child);
        }

    }

    /**
     * Checks the processing instruction, searching for stylesheet.
     *
     * @param pi the pi
     * @throws CapiException the capi exception
     */
    private void checkProcessingInstruction(final ProcessingInstruction pi) throws CapiException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("[dumpProcesssInstruction] PI: target=" + pi
                    .getTarget());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("[dumpProcesssInstruction] PI: data=" + pi
                    .getData());
        }

        // Only instructions whose target starts with xml-stylesheet are examined. The instruction
        // object is kept only when it sits directly under the document node, but an href is taken
        // from any matching instruction.
        if (pi.getTarget().startsWith("xml-stylesheet")) {
            // Saves processing instruction
            Node parent = pi.getParentNode();
            if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE) {
                stylesheetInstruction = pi;
            }
            // The href is the text between the first two double quotes after href=. Example:
            // type="text/xsl" href="view.xsl" gives view.xsl. A single-quoted href, an empty one,
            // or a missing closing quote leaves stylesheetHref unchanged and is only logged at
            // debug level.
            int idx = pi.getData().indexOf("href=");
            if (idx < 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[dumpProcesssInstruction] error parsing "
                            + "stylesheet href");
                }
                return;
            }

            String href = pi.getData().substring(idx + 5);
            idx = href.indexOf("\"");
            if (idx < 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[dumpProcesssInstruction] error parsing "
                            + "stylesheet href");
                }
                return;
            }
            int idx2 = href.indexOf("\"", idx + 1);
            if (idx2 <= idx + 1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[dumpProcesssInstruction] error parsing "
                            + "stylesheet href");
                }
                return;
            }
            stylesheetHref = href.substring(idx + 1, idx2);
            if (stylesheetHref != null && !"".equals(stylesheetHref)) {
                // relative hrefs are turned into file URIs
                boolean absoluteURI = false;
                try {
                    URL url = new URL(stylesheetHref);
                    absoluteURI = null != url.toURI();
                } catch (Exception ignored) {
                }
                if (!absoluteURI) {
                    final String uri = toFileUri(stylesheetHref);
                    try {
                        URL url = new URL(uri);
                        url.toURI();
                        stylesheetHref = uri;
                    } catch (Exception ex) {
                        throw new CapiException("Malformed stilesheet href",
                        50025);
                    }
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("[dumpProcesssInstruction] stylesheet href"
                        + " setted to: " + stylesheetHref);
            }
        }

    }

    /**
     * Builds the XAdES QualifyingProperties object.
     *
     * @param options the options
     * @param signTime the sign time
     * @param fac the fac
     * @param doc the doc
     * @param cert the cert
     * @param id the id
     * @param references the references
     * @return the xml object
     * @throws CapiException the capi exception
     * @throws NoSuchAlgorithmException the no such algorithm exception
     */
    private XMLObject createQualifyingProperties(
            final XadesSignatureOptions options,
            final Date signTime, final XMLSignatureFactory fac,
            final Document doc, final X509Certificate cert,
            final String id, final List<Reference> references)
            throws CapiException, NoSuchAlgorithmException {

        // Builds the XAdES QualifyingProperties element inside doc and returns it as an XMLObject
        // without an Id. Target points back to #<id>. SignedProperties gets the Id
        // SignedProperties-<id>, which the #SignedProperties-<id> reference added by every caller
        // resolves to.
        try {
            // ID must be the same as SignatureProperties reference URI

            // WE BUILD THIS XML BLOB
            //
            //
            // <xades:QualifyingProperties
            // xmlns:xades="http://uri.etsi.org/01903/v1.3.2#"
            // Target = "#{_SIGNATURE_ID"_}"
            //
            // <xades:SignedProperties
            // Id="SignedProperties-{_SIGNATURE_ID_}"
            // <xades:SignedSignatureProperties
            // <xades:SigningTime>
            // 2009-07-21T21:08:59.602+02:00
            // </xades:SigningTime>
            // <xades:SigningCertificate>
            // <xades:Cert>
            // <xades:CertDigest>
            // <ds:DigestMethod
            // Algorithm="http://www.w3.org/2000/09/xmldsig#sha1"/>
            // <ds:DigestValue>OfLE6bHBk4xjPWKuA42GBlzqRng=</ds:DigestValue>
            // </xades:CertDigest>
            // <xades:IssuerSerial>
            // <ds:X509IssuerName>CN=Prova</ds:X509IssuerName>
            // <ds:X509SerialNumber>7</ds:X509SerialNumber>
            // </xades:IssuerSerial>
            // </xades:Cert>
            // </xades:SigningCertificate>
            // </xades:SignedSignatureProperties>
            // </xades:SignedProperties>
            // <xades:SignedDataObjectProperties>
            // <xades:DataObjectFormat
            // ObjectReference="#r-id-1">
            // <xades:MimeType>text/xml</xades:MimeType>
            // </xades:DataObjectFormat>
            // </xades:SignedDataObjectProperties>
            //
            // </xades:QualifyingProperties>
            //

            // THIS IS OUR STRUCTURE
            // <xades:QualifyingProperties
            final Element qualifyingPropertiesNode =
                    doc.createElement(
                            "xades:QualifyingProperties");

            qualifyingPropertiesNode.setAttributeNS(
                    "http://www.w3.org/2000/xmlns/",
                    "xmlns:xades",
                    "http://uri.etsi.org/01903/v1.3.2#");

            qualifyingPropertiesNode.setAttributeNS(null,
                    "Target", "#" + id);

            // <xades:SignedProperties
            final Element signedPropertiesNode =
                    doc.createElement("xades:SignedProperties");

            signedPropertiesNode.setAttributeNS(
                    null,
                    "Id",
                    "SignedProperties-" + id);
            // The Id must be registered as an XML ID because the reference to SignedProperties is
            // resolved through getElementById while signing.
            signedPropertiesNode.setIdAttributeNS(null, "Id", true);
            appendIndented(qualifyingPropertiesNode,
                    signedPropertiesNode, 2, true, doc);

            // <xades:SignedSignatureProperties
            final Element signedSignaturePropertiesNode =
                    doc.createElement(
                            "xades:SignedSignatureProperties");

            // <xades:SigningTime>
            final Element singingTimeNode =
                    doc.createElement("xades:SigningTime");

            // SigningTime is local wall-clock time formatted to the second, with the zone offset
            // appended.
            Date signDate = signTime;
            if (signTime == null) {
                signDate = new Date();
            }
            final SimpleDateFormat f =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            final String date = f.format(signDate);
            String xm_time = "";
            // trying setting TimeZones
            try {
                // trying in standard fashion
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[addSignTime]doing Z format..");
                }
                // The Z pattern gives an offset such as +0200, which is rewritten as +02:00. If
                // that throws IllegalArgumentException, the calendar's zone offset in whole hours
                // is used instead; for example, 7,200,000 ms gives +02:00, and any minutes of the
                // offset are dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("Z");
                String timeZones = sdf.format(signDate);
                xm_time = timeZones.substring(0, 3) + ":"
                        + timeZones.substring(3, 5);
            } catch (IllegalArgumentException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[addSignTime] catched Exception ..");
                }
                // fall back to the whole hours of the zone offset
                final GregorianCalendar tzCal = new GregorianCalendar();
                tzCal.setTime(signDate);
                int tzOffset = tzCal.get(Calendar.ZONE_OFFSET);
                int tzOffsetHour = tzOffset / (1000 * 60 * 60);
                final DecimalFormat nf = new DecimalFormat("00");
                if (tzOffsetHour >= 0) {
                    xm_time = "+" + nf.format(tzOffsetHour) + ":00";
                } else {
                    xm_time = "-" + nf.format(tzOffsetHour) + ":00";
                }

            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "[addSignTime] SigningTime is: " + date + xm_time);
            }
            singingTimeNode.appendChild(
                    doc.createTextNode(date + xm_time));

            // </xades:SigningTime>
            // <xades:SigningCertificate>
            Element signingCertificateNode;
            // The ETSI EN 319 132-1 v1.1.1 profile switches to SigningCertificateV2 and
            // IssuerSerialV2. Any other profile, or none, uses SigningCertificate and
            // IssuerSerial.
            if (options.getSignatureProfile() != null
                    && options.getSignatureProfile().equals(XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1)) {
                signingCertificateNode =
                        doc.createElement(
                                "xades:SigningCertificateV2");
            } else {
                signingCertificateNode =
                        doc.createElement(
                                "xades:SigningCertificate");
            }

            // <xades:Cert>
            final Element certElement = doc.createElement("xades:Cert");
            // <xades:CertDigest>
            final Element certDigestElement =
                    doc.createElement("xades:CertDigest");

            // <ds:DigestMethod Algorithm="..." />
            final Element digestMethodElement =
                    doc.createElement("ds:DigestMethod");
            // The certificate digest uses the configured digest algorithm, named by its XAdES URI
            // in DigestMethod and computed over the DER certificate with the ProvUtils.bcProvider
            // provider. findSigningCertificate maps that URI back when reading the digest.
            digestMethodElement.setAttributeNS(null, "Algorithm", options.getDigestAlgorithm().getXadesID());

            // <ds:DigestValue>...</ds:DigestValue>
            final Element digestValueElement =
                    doc.createElement("ds:DigestValue");
            final MessageDigest md =
                    MessageDigest.getInstance(options.getDigestAlgorithm().getId(), ProvUtils.bcProvider);

            md.update(cert.getEncoded());

            final byte[] digval = md.digest();
            digestValueElement.appendChild(
                    doc.createTextNode(
                            new String(Util.base64Encode(digval))));

            // </xades:CertDigest>

            // <xades:IssuerSerial>
            Element issuerSerialElement;
            if (options.getSignatureProfile() != null
                    && options.getSignatureProfile().equals(XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1)) {
                issuerSerialElement =
                        doc.createElement(
                                "xades:IssuerSerialV2");
                // IssuerSerialV2 holds only the base64 DER of the issuer name. IssuerSerial holds
                // the issuer name as X500Principal.getName() text and the serial number in
                // decimal.
                issuerSerialElement.appendChild(
                        doc.createTextNode(new String(
                                Util.base64Encode(cert.getIssuerX500Principal().getEncoded()))));
            } else {
                issuerSerialElement =
                        doc.createElement(
                                "xades:IssuerSerial");

                // <ds:X509IssuerName>CN=Prova</ds:X509IssuerName>
                final Element x509IssuerNameElement =
                        doc.createElement("ds:X509IssuerName");
                x509IssuerNameElement.appendChild(doc.createTextNode(
                        cert.getIssuerX500Principal().getName()));
                issuerSerialElement.appendChild(x509IssuerNameElement);

                // <ds:X509SerialNumber>7</ds:X509SerialNumber>
                final Element x509SerialNumberElement =
                        doc.createElement("ds:X509SerialNumber");
                x509SerialNumberElement.appendChild(
                        doc.createTextNode(cert.getSerialNumber()
                                .toString()));
                issuerSerialElement.appendChild(x509SerialNumberElement);
            }

            // write subnodes now
            appendIndented(
                    signedPropertiesNode,
                    signedSignaturePropertiesNode, 3, true, doc);
            // The depth values only decide the tab indentation in the text nodes. Those whitespace
            // nodes sit inside SignedProperties, so they are part of the signed content.
            appendIndented(
                    signedSignaturePropertiesNode,
                    singingTimeNode, 4, false, doc);
            appendIndented(
                    signedSignaturePropertiesNode, signingCertificateNode, 4,
                    true, doc);
            appendIndented(
                    signingCertificateNode, certElement, 5, true, doc);
            appendIndented(
                    certElement, certDigestElement, 6, false, doc);
            appendIndented(
                    certDigestElement, digestMethodElement, 7, false, doc);
            appendIndented(
                    certDigestElement, digestValueElement, 7, true, doc);
            appendIndented(
                    certElement, issuerSerialElement, 6, true, doc);

            final Element sdop =
                    doc.createElement(
                            "xades:SignedDataObjectProperties");
            appendIndented(
                    signedPropertiesNode, sdop, 3, true, doc);

            // One DataObjectFormat is written for every reference except those typed
            // SignedProperties, so the data, stylesheet and KeyInfo references each get one.
            for (final Reference r : references) {

                if (r.getType() != null
                        && r
                                .getType()
                                .equals(
                                        "http://uri.etsi.org/01903#SignedProperties")) {
                    continue;
                }

                // <xades:DataObjectFormat ObjectReference="#r-id-1">
                final Element dataObjectFormatNode =
                        doc.createElement("xades:DataObjectFormat");
                // ObjectReference points at the reference Id, for example #r-doc-S or
                // #r-keyinfo-S.
                dataObjectFormatNode.setAttribute("ObjectReference",
                        "#" + r.getId());

                // <xades:MimeType>text/xml</xades:MimeType>
                String mime = "text/xml";
                // The MIME type is text/xml except for the r-doc- data reference when the input
                // did not parse as XML, which gets application/octet-stream.
                if (r.getId().startsWith("r-doc-") && !this.xmlInput) {
                    mime = "application/octet-stream";
                }
                final Element mimeTypeNode = doc.createElement("xades:MimeType");
                mimeTypeNode.appendChild(doc.createTextNode(mime));

                // </xades:DataObjectFormat>
                appendIndented(
                        sdop, dataObjectFormatNode, 4, true, doc);
                appendIndented(dataObjectFormatNode,
                        mimeTypeNode, 5, true, doc);
            }

            // </xades:SignedDataObjectProperties>
            // </xades:QualifyingProperties>
            final List<XMLStructure> xadesContent =
                    Collections.singletonList(new DOMStructure(
                    qualifyingPropertiesNode));

            // create a "Xades" XMLObject (to be included in the signature)
            return fac.newXMLObject(xadesContent, null, null, null);
        } catch (final NoSuchAlgorithmException nsaexc) {
            // Digest and certificate encoding failures become 50025 with the original message.
            if (LOG.isDebugEnabled()) {
                LOG.debug(nsaexc.getMessage(), nsaexc);
            }
            throw new CapiException("NoSuchAlgorithmException occurred: "
                    + nsaexc.getMessage(),
                    50025);
        } catch (final CertificateEncodingException cexc) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(cexc.getMessage(), cexc);
            }
            throw new CapiException("CertificateEncodingException occurred: "
                    + cexc.getMessage(),
                    50025);
        }
    }

    /**
     * Appends a node to a parent, surrounded by indentation text nodes.
     *
     * @param parentNode the parent node
     * @param newNode the new node
     * @param depth the depth
     * @param nl whether a closing newline is appended
     * @param doc the doc
     */
    private static void appendIndented(final Node parentNode, final Node newNode,
            final int depth, final boolean nl, final Document doc) {
        // generate start and end text...

        final Node[] arr = indentNodes(depth, nl, doc);

        // Puts a newline plus depth tabs before the node and, when nl is set, a newline plus depth
        // minus one tabs after it, so the parent's closing tag lines up. Example: depth 2 gives a
        // newline and two tabs before, and a newline and one tab after.
        parentNode.appendChild(arr[0]);
        parentNode.appendChild(newNode);
        if (nl) {
            parentNode.appendChild(arr[1]);
        }

    }

    /**
     * Utility method return an array pair of text nodes easing XML OutDenting
     * with text nodes.
     *
     * @param depth the depth
     * @param nl the nl
     * @param doc the doc
     * @return the node[]
     */
    private static Node[] indentNodes(final int depth, final boolean nl,
            final Document doc) {
        // Returns the text nodes for before and after. The after node is null when nl is false,
        // and appendIndented then does not append it.
        Node start = null;
        Node end = null;
        String startpre = "\n";

        for (int i = 0; i < depth; i++) {
            startpre += "\t";
        }
        start = doc.createTextNode(startpre);

        if (nl) {
            // start with a blank line...
            String endpre = "\n";
            if (nl) {
                for (int i = 0; i < (depth - 1); i++) {
                    endpre += "\t";
                }
            } else {
                endpre = startpre;
            }
            end = doc.createTextNode(endpre);
        }

        return new Node[]{
            start, end
        };
    }

    /**
     * Adds the configured transformations to the list.
     *
     * @param idoc the idoc
     * @param transforms the transforms
     * @param xmlTransforms the xml transforms
     * @param fac the fac
     * @return true, if transformations were configured
     * @throws Exception the exception
     */
    private static boolean addTransforms(
            final Document idoc,
            final List<Transform> transforms,
            final List<XadesTransformation> xmlTransforms,
            final XMLSignatureFactory fac) throws Exception {

        // Returns false only for a null or empty configuration, which lets callers pass null
        // instead of an empty Transforms list. A non-empty configuration returns true even when
        // every entry is skipped, leaving the list empty. Entries that are null or have no
        // algorithm are skipped.
        if (xmlTransforms == null || xmlTransforms.isEmpty()) {
            return false;
        }

        for (XadesTransformation t : xmlTransforms) {
            if (t == null) {
                continue;
            }
            if (t.getAlgorithm() == null) {
                continue;
            }
            switch (t.getAlgorithm()) {
            case "http://www.w3.org/2002/06/xmldsig-filter2":
                // XPath Filter 2 is added only when a filter is set. The ds prefix is always
                // bound, and one custom prefix can be added. Filter intersect or union, compared
                // ignoring case, selects that operation; any other value subtracts.
                if (t.getFilter() != null) {
                    final HashMap<String, String> xpathmap =
                            new HashMap<>();
                    xpathmap.put("ds", XMLSignature.XMLNS);
                    if (t.getNsPrefix() != null) {
                        xpathmap.put(t.getNsPrefix(), t
                                .getNsUri());
                    }
                    XPathType.Filter eFilter =
                            XPathType.Filter.SUBTRACT;

                    if (t.getFilter().compareToIgnoreCase("intersect") == 0) {
                        eFilter = XPathType.Filter.INTERSECT;
                    } else {
                        if (t.getFilter().compareToIgnoreCase("union") == 0) {
                            eFilter = XPathType.Filter.UNION;
                        }
                    }

                    final Transform xpathenv =
                            fac
                            .newTransform(
                                    Transform.XPATH2,
                                    new XPathFilter2ParameterSpec(
                                            Collections
                                            .singletonList(new XPathType(
                                                    t.getValue(),
                                                    eFilter,
                                                    xpathmap))));
                    transforms.add(xpathenv);
                }
                break;
            case "http://www.w3.org/TR/1999/REC-xpath-19991116":
                // Plain XPath 1.0 filtering with only the ds prefix bound.
                final Transform xpath =
                        fac.newTransform(
                                Transform.XPATH,
                                new XPathFilterParameterSpec(
                                        t.getValue(),
                                        Collections
                                                .singletonMap("ds", XMLSignature.XMLNS)));

                transforms.add(xpath);
                break;
            case "http://www.w3.org/TR/1999/REC-xslt-19991116":

                InputStream is = null;

                // For XSLT, the value is a file path to the stylesheet. It is parsed with external
                // entities off and imported into idoc, so the transform parameters belong to the
                // signed document. Errors are rethrown after the stream is closed.
                try {
                    is = new FileInputStream(t.getValue());
                    final DocumentBuilderFactory dbf =
                            DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    final DocumentBuilder db =
                            dbf.newDocumentBuilder();
                    final Document docXSLT = db.parse(is);
                    final Node nimp =
                            idoc.importNode(docXSLT.getDocumentElement(),
                                    true);
                    final Transform xslt =
                            fac.newTransform(
                                    Transform.XSLT,
                                    new XSLTTransformParameterSpec(
                                            new DOMStructure(nimp)));
                    transforms.add(xslt);
                } catch (final Exception e) {
                    throw e;
                } finally {
                    Util.closeQuietly(is);
                }
                break;
            default:
                // Any other algorithm is created with the document element of idoc as its
                // parameter structure.
                final Transform t2 =
                        fac.newTransform(t.getAlgorithm(),
                                new DOMStructure(idoc.getDocumentElement()));
                transforms.add(t2);
                break;
            }
        }

        return true;
    }

    /**
     * Checks that the signatures already in the document are compatible with
     * the requested signature mode.
     *
     * @param doc the document
     * @param xadesMode the requested mode
     * @throws CapiException the capi exception
     */
    private void checkSignatureMode(final Document doc, final SignatureMode xadesMode) throws CapiException {

        // A null document means the input was not XML, so there are no signatures to check.
        if (doc == null) {
            return;
        }

        try {
            // signatureNodes is kept in a field because addDetachedInternalSignature reads it
            // later to decide whether to sign inside the existing tree.
            signatureNodes = findRootSignatures(doc);
            final int count = signatureNodes.getLength();
            if (count == 0) {
                return;
            }
            // A root element that is itself a Signature makes ENVELOPED fail with a
            // XadesModeException naming DETACHED_INTERNAL.
            final String rootTagName = doc.getDocumentElement().getTagName();

            // check if actual file is already ENVELOPED or DETACHED_INTERNAL
            if ((rootTagName.endsWith(":Signature")
                    || rootTagName.compareToIgnoreCase("Signature") == 0)
                    && xadesMode == SignatureMode.ENVELOPED) {
                throw new XadesModeException(xadesMode, SignatureMode.DETACHED_INTERNAL);
            }

            // for each Signature check if has ENVELOPED Transformation
            int completed = 0;
            // For each root signature, only references with an empty URI, meaning the whole
            // document, and at least one Transform are examined. Such a reference counts as
            // enveloped when one transform is the XPath Filter 2 subtract of
            // /descendant::ds:Signature or the XPath 1.0 filter
            // not(ancestor-or-self::ds:Signature), both compared as exact strings.
            for (int i = 0; i < count; i++) {

                final Node sNode = signatureNodes.item(i);

                final Node signedInfoNode =
                        findChild(sNode, "SignedInfo");

                // for each reference
                final List<Node> refList =
                        findChildren((Element) signedInfoNode, "Reference");

                boolean enveloped_exists = false;

                for (Node referenceNode : refList) {

                    // only empty reference contains enveloped transformation
                    String uriref =
                            ((Element) referenceNode).getAttribute("URI");

                    // getAttribute returns an empty string for a missing URI as well, so a
                    // reference without a URI attribute is treated like one with an empty URI.
                    if (uriref != null && uriref.isEmpty()) {

                        Node transformsNode =
                                findChild(referenceNode, "Transforms");
                        if (transformsNode != null) {
                            List<Node> listTransforms =
                                    findChildren(
                                            (Element) transformsNode,
                                            "Transform");
                            if (!listTransforms.isEmpty()) {
                                boolean enveloped_in_signed_info = false;

                                for (Node transformNode : listTransforms) {

                                    final String algorithm =
                                            ((Element) transformNode)
                                                    .getAttribute("Algorithm");

                                    if (algorithm.equals("http://www.w3.org/2002/06/xmldsig-filter2")) {

                                        // Check XPathFilter2 subtracting signatures
                                        final Node xpathNode =
                                                findChild(transformNode,
                                                        "XPath");
                                        final String filterValue =
                                                ((Element) xpathNode)
                                                        .getAttribute("Filter");

                                        // The Filter attribute must be exactly subtract in lower
                                        // case, and the XPath text exactly
                                        // /descendant::ds:Signature with no surrounding
                                        // whitespace.
                                        if (filterValue.equals("subtract")) {

                                            final String envString =
                                                    ((Element) xpathNode)
                                                            .getTextContent();

                                            if (envString
                                                    .equals("/descendant::ds:Signature")) {
                                                enveloped_in_signed_info =
                                                        true;
                                            }
                                        }
                                    } else {
                                        final Node xpathNode;

                                        if (algorithm
                                                .equals("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
                                            xpathNode = findChild(transformNode,
                                                            "XPath");

                                            if ("not(ancestor-or-self::ds:Signature)"
                                                    .equals(xpathNode.getTextContent())) {
                                                enveloped_in_signed_info =
                                                        true;
                                            }
                                        }
                                    }
                                }

                                // now if signature is different from Detached
                                // should be enveloped!
                                if (xadesMode == SignatureMode.ENVELOPED
                                        && !enveloped_in_signed_info) {
                                    // A whole-document reference without the exclusion filter
                                    // blocks ENVELOPED. One with the filter blocks every other
                                    // mode, with ENVELOPED named in the exception.
                                    throw new XadesModeException(xadesMode, null);
                                }
                                if (xadesMode != SignatureMode.ENVELOPED && enveloped_in_signed_info) {
                                    throw new XadesModeException(xadesMode, SignatureMode.ENVELOPED);
                                }

                                enveloped_exists = true;
                            }
                        }
                    }
                }

                if (enveloped_exists) {
                    completed++;
                }
            }

            // ENVELOPED also needs every root signature to have such a reference. Example: with
            // two root signatures of which only one has it, completed is 1 of 2 and the mode is
            // refused, naming DETACHED_INTERNAL.
            if (completed < count && xadesMode == SignatureMode.ENVELOPED) {
                throw new XadesModeException(xadesMode, SignatureMode.DETACHED_INTERNAL);
            }
        } catch (final XPathExpressionException xpathexc) {
            throw new CapiException("TransformerException getting Signature "
                    + "Nodes",
                    50001, xpathexc);
        }

        return;
    }

    /**
     * Registers every Id attribute as an XML id.
     *
     * @param xadesDocument actual document
     * @throws XPathExpressionException in case of xpath errors
     */
    private static void registerIdAttributes(final Document xadesDocument)
            throws XPathExpressionException {
        // The XPath name test Id without a prefix matches only attributes with no namespace, so
        // wsu:Id and lowercase id are not registered here; addSoapSignature and addSigner register
        // those forms where they need them. Each matched attribute is marked as its element's ID
        // for getElementById.
        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpath
                .compile("descendant-or-self::*/@Id");
        NodeList l =
                (NodeList) expr.evaluate(
                        xadesDocument, XPathConstants.NODESET);
        Attr attr;
        for (int i = 0; i < l.getLength(); i++) {
            attr = (Attr) l.item(i);
            Element ele = attr.getOwnerElement();
            ele.setIdAttributeNode(attr, true);
        }
    }

    /**
     * Empty unless the parsed input had a soapenv:Body carrying wsu:Id or Id.
     */
    public String getBodyId() {
        return bodyId;
    }

    /**
     * Turns a local path into a file URI.
     *
     * @param input the path
     * @return the file URI
     */
    private static String toFileUri(final String input) {
        return "file://" + input.replaceAll("\\\\", "/").replaceAll("\\s+", "");
    }

}
