/*
 * Reads a signed XML document into per-signer arrays and also builds new XAdES signatures. When
 * parsing, a constructor loads the DOM, registers Id attributes, selects the outermost
 * ds:Signature elements and hands them to parseNodeList. parseNodeList validates each signature
 * and its references, then checkXADES and checkUnsignedProperties read the signing certificate,
 * signing time, counter-signatures, time stamps and embedded certificate and revocation values.
 * The getters read these arrays by signer position, and only once status is ST_PARSED. When
 * signing, the int-mode constructor sets ST_SIGN; the setters collect transforms, digest, detached
 * URIs and TSA settings, which addSigner turns into XadesSignatureOptions for sign.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.dts.Client;
import zalmeno.dts.DTSClient;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.IllegalParamException;
import zalmeno.validator.parser.utils.EventHandlerMultiSelector;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.OcspUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.xades.XadesDocument;
import it.sellatec.ellips.capi.xades.XadesSignatureOptions;
import it.sellatec.ellips.capi.xades.XadesTransformation;
import it.sellatec.ellips.capi.util.RFC4519InternalStyle;
import it.sellatec.ellips.capi.xml.DOMSubTreeData;
import it.sellatec.ellips.capi.xml.InternalKeySelector;
import it.sellatec.ellips.capi.xml.InternalUriDereferencer;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * XML Signature (XMLDSig / XAdES) envelope wrapper.<br/>
 * <br/>
 * Parses signed XML documents (signers, certificates, references, signing time, signature time stamps,
 * counter signatures, certificate and revocation values) and holds the settings for envelope creation.<br/>
 * First argument in method calls is absolute position of the signer [zero based] NOT identification<br/>
 *
 */

public class SignedXMLEnvelope {

    private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * One factory shared by all instances. It unmarshals the top-level signatures, the
     * counter-signatures and the signature handed to the counter-signature constructor.
     */
    private static XMLSignatureFactory fac = XMLUtils.getXMLSignatureFactoryInstance();

    /** Enveloped mode */
    public static final int ENVELOPED = 1;
    /** Enveloping mode */
    public static final int ENVELOPING = 2;
    /** Detached mode */
    public static final int DETACHED = 3;
    /** Canonicalization mode: the xml content is canonicalized */
    public static final int CANONIC_INCLUDE = 4;
    /** Canonicalization mode: the xml content is canonicalized */
    public static final int CANONIC_EXCLUDE = 5;

    private static final int UNDEFINED = 0;

    private static final int SIGNEDPROPERTIES = 4;
    
	/**
	 * Every certificate met across all signers, whether from the key selector result or from a
	 * KeyInfo read after a failed unmarshal. The contains check keeps each certificate once.
	 */
	private LinkedList<X509Certificate> certificates = new LinkedList<X509Certificate>();
	/**
	 * Certificates per signer position, filled from the key selector's certificate list, the
	 * KeyInfo fallback and xades:CertificateValues. getCertificates returns the list as stored,
	 * and returns null for a position with no entry.
	 */
	private HashMap<Integer, LinkedList<X509Certificate>> certsForSigner = new HashMap<Integer, LinkedList<X509Certificate>>();
	/**
	 * CRLs per signer position, decoded from xades:CRLValues under RevocationValues. A CRL already
	 * in the list is not added again.
	 */
	private HashMap<Integer, LinkedList<CRL>> crlsForSigner = new HashMap<Integer, LinkedList<CRL>>();
	/**
	 * OCSP responses per signer position, decoded from xades:OCSPValues. Duplicates are skipped
	 * through contains.
	 */
	private HashMap<Integer, LinkedList<BasicOCSPResp>> ocspsForSigner = new HashMap<Integer, LinkedList<BasicOCSPResp>>();    
    
    /**
     * Resolves reference URIs while each signature is validated. It is built by the parsing
     * constructor unless one is supplied, and by the int-mode constructor.
     */
    private InternalUriDereferencer internalUriDereferencer;

    /**
     * Binds the xades and ds prefixes for XPath queries. It is set by the main parsing constructor
     * and read again by checkUnsignedProperties when it selects counter-signatures.
     */
    NamespaceContext nsctx = null;

    /**
     * Constructor
     * @param infile signature file or file to be signed found on local file system or url from where to retrieve the document
     * @param baseURI base url for resolving relative URIs
     * @param https default https client
     * @param progMonitor optional progress monitor Swing object
     * @param notes optional strings to be attached to the parsing progress 
     * @throws CapiException
     */
    public SignedXMLEnvelope(InputHandler infile, String baseURI, HttpsClient https, ProgressMonitor progMonitor, String[] notes)
	    throws CapiException {
	// Passing null for the selector and the dereferencer makes the main constructor build its own
	// dereferencer from https.
	this(infile, baseURI, https, progMonitor, notes, null, null);
    }

    /**
     * Main parsing constructor. The order matters: parse, register ID attributes, select the
     * signatures, then parseNodeList. Each step after the parse needs the DOM ID registrations to
     * resolve same-document references such as "#SignedProps-1".
     */
    public SignedXMLEnvelope(InputHandler infile, String baseURI, HttpsClient https, ProgressMonitor progMonitor, String[] notes, EventHandlerSelector fileSelector, InternalUriDereferencer internalUriDereferencer)
            throws CapiException {

	// A baseURI that java.net.URL cannot parse fails here with 1002, before any parsing.
	if (baseURI != null) {
	    setBaseURI(baseURI);
	}

	// status stays -1 until every signature has been parsed, so the getters refuse to work on a
	// half-built envelope.
	status = -1;
	if (logger.isDebugEnabled()) {
	    print("done init..");
	}
	if (logger.isDebugEnabled()) {
	    print("loading XML envelope...");
	}

	try {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    boolean isValidated = false;

		try {
		    // Namespace awareness is needed for the getElementsByTagNameNS lookup and for the
		    // ds/xades XPath below.
		    dbf.setNamespaceAware(true);
		    /**
		     * Avoid external entities loading
		     */
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    // External general and parameter entities are switched off, so the parsed input cannot
		    // pull in outside content.
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		    // These Xerces features stop DTD grammars and external DTDs from loading. A parser
		    // that lacks any of the features throws ParserConfigurationException, which becomes
		    // 50040.
		    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException se) {
		    if (logger.isDebugEnabled()) {
			logger.debug(se.getMessage(), se);
		    }
		    throw new CapiException("XML SAXNotRecognized", 50040);
		}

	    if (!isValidated) {
		try {
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // The document is parsed from the input handler. The dereferencer built next gets this
		    // same DocumentBuilder and the handler.
		    parsedDoc = db.parse(infile.getInputAsNewStream());

		    // A supplied dereferencer is used as it is, so https and fileSelector play no part in
		    // resolving references in that case.
		    if (internalUriDereferencer == null) {
			this.internalUriDereferencer = new InternalUriDereferencer(https, fileSelector, db);
			this.internalUriDereferencer.setDocument(infile);
		    } else {
			this.internalUriDereferencer = internalUriDereferencer;
		    }

		} catch (Exception e) {
		    if (logger.isDebugEnabled()) {
			logger.debug(e.getMessage(), e);
		    }
		    // Any parse or setup failure, including malformed XML, is reported as 50023.
		    throw new CapiException("Envelope format unknown or not implemented", 50023);
		}
	    }

	    // Every element with a non-empty Id, or failing that ID, attribute is registered as a DOM
	    // ID, so getElementById can resolve "#value" references during validation. getAttribute
	    // returns "" for a missing attribute, which is why the code tests for the empty string.
	    NodeList allNodes = parsedDoc.getElementsByTagName("*");
	    for (int i = 0; i < allNodes.getLength(); i++) {
		Element node = (Element) allNodes.item(i);
		// When an element has both attributes, only Id is registered.
		String aid = node.getAttribute("Id");
		if (aid != null && !aid.equals(""))
		    node.setIdAttribute("Id", true);
		else {
		    aid = node.getAttribute("ID");
		    if (aid != null && !aid.equals(""))
			node.setIdAttribute("ID", true);
		}
	    }

	    /*
	     * Root Element
	     */
	    String doc_id = parsedDoc.getDocumentElement().getAttribute("Id");
	    if (doc_id != null && !doc_id.equals("")) {
		parsedDoc.getDocumentElement().setIdAttribute("Id", true);
	    }
	    /*
	     * Mark SignedProperties as Id-Attr
	     */
	    NodeList listXades = parsedDoc.getElementsByTagName("xades:SignedProperties");
	    // The lookups by literal qualified name match only elements written with the prefix
	    // "xades:". The unprefixed lookup and the namespace lookup below cover other spellings.
	    for (int i = 0; i < listXades.getLength(); i++) {
		String aid = ((Element) listXades.item(i)).getAttribute("Id");
		if (aid != null && !aid.equals(""))
		    ((Element) listXades.item(i)).setIdAttribute("Id", true);
	    }
	    NodeList listXades2 = parsedDoc.getElementsByTagName("SignedProperties");
	    for (int i = 0; i < listXades2.getLength(); i++) {
		String aid = ((Element) listXades2.item(i)).getAttribute("Id");
		if (aid != null && !aid.equals(""))
		    ((Element) listXades2.item(i)).setIdAttribute("Id", true);

	    }

	    // The namespace-based lookup finds SignedProperties in the XAdES 1.3.2 namespace whatever
	    // prefix the document uses.
	    NodeList listXades3 = parsedDoc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
	    for (int i = 0; i < listXades3.getLength(); i++) {
		String aid = ((Element) listXades3.item(i)).getAttribute("Id");
		if (aid != null && !aid.equals(""))
		    ((Element) listXades3.item(i)).setIdAttribute("Id", true);

	    }

	    /*
	     * Mark ds:Object as Id-Attr
	     */
	    NodeList listDSobject = parsedDoc.getElementsByTagName("ds:Object");
	    for (int i = 0; i < listDSobject.getLength(); i++) {
		String aid = ((Element) listDSobject.item(i)).getAttribute("Id");
		if (aid != null && !aid.equals(""))
		    ((Element) listDSobject.item(i)).setIdAttribute("Id", true);

	    }
	    /*
	     * Mark ds:KeyInfo as Id-Attr
	     */
	    NodeList listKeyInfo = parsedDoc.getElementsByTagName("ds:KeyInfo");
	    for (int i = 0; i < listKeyInfo.getLength(); i++) {
		String aid = ((Element) listKeyInfo.item(i)).getAttribute("Id");
		if (aid != null && !aid.equals(""))
		    ((Element) listKeyInfo.item(i)).setIdAttribute("Id", true);

	    }

	    // Revision and Atto elements
	    NodeList listRevision = parsedDoc.getElementsByTagName("Revision");
	    // Revision elements are registered by their ID attribute.
	    for (int i = 0; i < listRevision.getLength(); i++) {
		String aid = ((Element) listRevision.item(i)).getAttribute("ID");
		if (aid != null && !aid.equals(""))
		    ((Element) listRevision.item(i)).setIdAttribute("ID", true);
	    }
	    // Only the first Atto element in document order is registered.
	    Node atto = parsedDoc.getElementsByTagName("Atto").item(0);
	    if (atto != null) {
		String aid = ((Element) atto).getAttribute("ID");
		if (aid != null && !aid.equals(""))
		    ((Element) atto).setIdAttribute("ID", true);
	    }else{
		listRevision = parsedDoc.getElementsByTagName("Revision");
		    for (int i = 0; i < listRevision.getLength(); i++) {
			String aid = ((Element) listRevision.item(i)).getAttribute("ID");
			if (aid != null && !aid.equals(""))
			    ((Element) listRevision.item(i)).setIdAttribute("ID", true);
		    }
		atto = parsedDoc.getElementsByTagName("Atto").item(0);
		if (atto != null) {
		    String aid = ((Element) atto).getAttribute("ID");
		    if (aid != null && !aid.equals(""))
			((Element) atto).setIdAttribute("ID", true);
		    }
		    
	    }
	    
	    /*
	     * Look for xml-stylesheet PI
	     */
	    lookForPI(parsedDoc);

	    /*
	     * Bind "xades" and "ds" prefixes to namespace URIs for Xpath queries below
	     */
	    nsctx = new NamespaceContext() {
		// Only the prefixes "xades" and "ds" resolve. Any other prefix in a query gets null.
		public String getNamespaceURI(String prefix) {
		    if (prefix.equals("xades")) {
			return "http://uri.etsi.org/01903/v1.3.2#";
		    } else if (prefix.equals("ds")) {
			return "http://www.w3.org/2000/09/xmldsig#";
		    }
		    return null;
		}

		// Dummy implementation
		public Iterator getPrefixes(String val) {
		    return null;
		}

		// Dummy implementation
		public String getPrefix(String uri) {
		    return null;
		}
	    };

	    try {
		/*
		 * Select all top-level Signature nodes.
		 */
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setNamespaceContext(nsctx);
		// The not(ancestor::ds:Signature) test keeps only outermost signatures, which leaves out
		// counter-signatures nested inside UnsignedProperties. The document order of this list
		// defines the signer index used by every getter.
		XPathExpression expres = xPath.compile("//ds:Signature[not(ancestor::ds:Signature)]");
		Object nodeSet = expres.evaluate(parsedDoc, XPathConstants.NODESET);
		signatureList = (NodeList) nodeSet;

	    } catch (XPathExpressionException e) {
		throw new CapiException("XPathExpressionException getting Signature Nodes", 50001);
	    }

	    // A document with no top-level ds:Signature is refused with 50001.
	    if (signatureList.getLength() == 0) {
		throw new CapiException("Envelope not signed", 50001);
	    }

	    // The monitor and notes are stored before parsing, although parseNodeList itself does not
	    // read them.
	    progressMonitor = progMonitor;
	    note = notes;

	    // This fills all the per-signer arrays. A structural failure in any one signature throws
	    // and aborts the whole constructor.
	    parseNodeList(signatureList, fileSelector);

	    // The status is set only after parseNodeList returns normally.
	    status = ST_PARSED;
	} catch (CapiException se) {

	    throw se;
	}
    }

    /**
     * Constructor
     * @param infile signature file or file to be signed found on local file system or url from where to retrieve the document
     * @param baseURI base url for resolving relative URIs
     * @param https default https client
     * @throws CapiException
     */
    public SignedXMLEnvelope(InputHandler infile, String baseURI, HttpsClient https) throws CapiException {
	// Delegates with no progress monitor and no notes.
	this(infile, baseURI, https, null, null);
    }

    /**
     * Constructor
     * @param infile signature file or file to be signed found on local file system or url from where to retrieve the document
     * @param baseURI base url for resolving relative URIs
     * @throws CapiException
     */
    public SignedXMLEnvelope(InputHandler infile, String baseURI) throws CapiException {
	this(infile, baseURI, null);
    }

    /**
     * Constructor
     * @param infile signature file or file to be signed found on local file system or url from where to retrieve the document
     * @param https default https client
     * @throws CapiException
     */
    public SignedXMLEnvelope(InputHandler infile, HttpsClient https) throws CapiException {
	this(infile, null, https);
    }

    /**
     * Constructor
     * @param infile signature file or file to be signed found on local file system or url from where to retrieve the document
     * @throws CapiException
     */
    public SignedXMLEnvelope(InputHandler infile) throws CapiException {
	this(infile, null, null);
    }

    /**
     * Constructor
     * @param infile signature file or file to be signed found on local file system or url from where to retrieve the document
     * @throws CapiException
     */
    public SignedXMLEnvelope(InputHandler infile, InternalUriDereferencer internalUriDereferencer) throws CapiException {
	this(infile, null, null, null, null, null, internalUriDereferencer);
    }

    public SignedXMLEnvelope(InputHandler infile, EventHandlerSelector fileSelector) throws CapiException {
	this(infile, null, null, null, null, fileSelector, null);
    }

    /**
     * Constructor
     * @param in the signature document
     * @param resolvers resolvers of the references outside the document, asked first
     * @throws CapiException
     */
    public SignedXMLEnvelope(InputStream in, List<ResourceResolverSpi> resolvers) throws CapiException {
	// Reads the stream into a handler and builds a dereferencer that asks the given resolvers
	// first. No base URI or https client is set.
	this(streamInput(in), null, null, null, null, null, resolverDereferencer(resolvers));
    }

    public SignedXMLEnvelope(InputStream in, String baseURI, HttpsClient https, ProgressMonitor progMonitor, String[] notes) throws CapiException {
	this(streamInput(in), baseURI, https, progMonitor, notes);
    }

    public SignedXMLEnvelope(InputStream in, String baseURI) throws CapiException {
	this(streamInput(in), baseURI);
    }

    public SignedXMLEnvelope(InputStream in) throws CapiException {
	this(streamInput(in));
    }

    /**
     * Wraps the raw stream for the InputHandler-based constructors. A read failure becomes 50040.
     */
    private static InputHandler streamInput(InputStream in) throws CapiException {
	try {
	    return new StreamInputHandler(in);
	} catch (IOException e) {
	    throw new CapiException("Unable to read XML document", 50040);
	}
    }

    /**
     * Builds a dereferencer with no https client and no selector, using a namespace-aware parser
     * of its own.
     */
    private static InternalUriDereferencer resolverDereferencer(List<ResourceResolverSpi> resolvers) throws CapiException {
	try {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setNamespaceAware(true);
	    // Any DOCTYPE declaration in a document parsed through this builder is rejected outright.
	    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    InternalUriDereferencer dereferencer = new InternalUriDereferencer(null, null, dbf.newDocumentBuilder());
	    dereferencer.setResolvers(resolvers);
	    return dereferencer;
	} catch (ParserConfigurationException e) {
	    throw new CapiException("XML SAXNotRecognized", 50040);
	}
    }

    /**
     * PI finder.
     *
     * @param doc
     */
    private void lookForPI(Document doc) {
	/*
	 * Find xml-stylesheet PI
	 */
	dumpPI(doc);
    }

    /**
     * Dump XML-stylesheet PI in DOM document tree.
     *
     * @param node
     */
    private void dumpPI(Node node) {
	/*
	 * Dump stylesheet PI.
	 */
	switch (node.getNodeType()) {
	// Walks the whole tree depth-first. Only processing-instruction nodes are examined; every
	// other node just recurses into its children.
	case Node.PROCESSING_INSTRUCTION_NODE:
	    dumpXmlStylesheetPI((ProcessingInstruction) node);
	    break;
	}
	NodeList list = node.getChildNodes();
	for (int i = 0; i < list.getLength(); i++) {
	    dumpPI(list.item(i));
	}
    }

    /**
     * Dump XML-stylesheet Pis.
     *
     * @param node
     */
    private void dumpXmlStylesheetPI(ProcessingInstruction node) {
	if (logger.isDebugEnabled()) {
	    print("[dumpProcesssInstruction] PI: target=" + node.getTarget());
	}
	if (logger.isDebugEnabled()) {
	    print("[dumpProcesssInstruction] PI: data=" + node.getData());
	}
	// The target is tested with startsWith, and every matching PI found on the walk overwrites the
	// previous result, so the last one in document order wins.
	if (node.getTarget().startsWith("xml-stylesheet")) {
	    Node parent = node.getParentNode();
	    // Only a PI that is a direct child of the document is remembered as nodeStylesheet. A
	    // nested PI still sets referredStylesheet.
	    if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE) {
		nodeStylesheet = node;
	    }
	    int idx = -1;
	    // Parses the href by hand. For the data type="text/xsl" href="a.xsl" the text after href=
	    // is "a.xsl" with quotes; the quotes sit at 0 and 6, so the result is a.xsl. A
	    // single-quoted href is not found.
	    if ((idx = node.getData().indexOf("href=")) < 0) {
		if (logger.isDebugEnabled()) {
		    print("[dumpProcesssInstruction] error parsing stylesheet href");
		}
		return;
	    }
	    String style = node.getData().substring(idx + 5);
	    if ((idx = style.indexOf("\"")) < 0) {
		if (logger.isDebugEnabled()) {
		    print("[dumpProcesssInstruction] error parsing stylesheet href");
		}
		return;
	    }
	    int idx2 = style.indexOf("\"", idx + 1);
	    // An empty href such as href="" gives idx2 == idx + 1 and is refused.
	    if (idx2 <= idx + 1) {
		if (logger.isDebugEnabled()) {
		    print("[dumpProcesssInstruction] error parsing stylesheet href");
		}
		return;
	    }
	    referredStylesheet = style.substring(idx + 1, idx2);
	    if (logger.isDebugEnabled()) {
		print("[dumpProcesssInstruction] stylesheet href setted to: " + referredStylesheet);
	    }
	}

    }

    /**
     * special contructor to parse XAdES countersignature.
     *
     * Prepares an empty CounterSignature element for the indexed signer.
     *
     * @param origDoc
     * @param signerIdx
     * @param elemSig
     * @param sigList
     * @throws CapiException
     */
    SignedXMLEnvelope(Document origDoc, int signerIdx, Element elemSig, NodeList sigList) throws CapiException {

	/*
	 *correctly initialize fields
	 */
	parsedDoc = origDoc;
	// signerIdx is the position of the counter-signed signature in the parent's list.
	// setCounterSignature later checks it against the parent index.
	signerIndexToBeCSigned = signerIdx;

	// The signature being counter-signed is unmarshalled from the shared parent document. Failure
	// becomes 50025.
	DOMValidateContext valContext = new DOMValidateContext(new InternalKeySelector(parsedDoc), elemSig);
	try {
	    signatureToBeCSigned = fac.unmarshalXMLSignature(valContext);
	} catch (MarshalException ex) {
	    if (logger.isDebugEnabled()) {
		logger.debug(ex.getMessage(), ex);
	    }
	    throw new CapiException("XMLSignatureException", 50025);
	}

	status = -1;

	/*
	 * Node List containing all ds:Signature(s) elements.
	 */
	signatureList = sigList;

	if (logger.isDebugEnabled()) {
	    print("done init..");
	}

	if (logger.isDebugEnabled()) {
	    print("loading XML node list...");
	}

	/*
	 * Parsing of the signature node list
	 */
	if (sigList != null && sigList.getLength() > 0) {
	    try {
		// Parses the existing counter-signatures of that signer, if any, into this envelope's
		// per-signer arrays, with no file selector.
		parseNodeList(sigList, null);
	    } catch (CapiException se) {
		if (logger.isDebugEnabled()) {
		    logger.debug(se.getMessage(), se);
		}
		throw se;
	    }
	}

	Element qp = null;
	String attrDef = null;
	String signerId = null;
	//look for ds:Object
	try {
	    // A signature with no Id gets "Signer-N-" plus its index, written onto the element. For
	    // index 2 this gives Signer-N-2, which the Target attribute below refers to.
	    if ((signerId = signatureToBeCSigned.getId()) == null || signerId.equals("")) {
		signerId = "Signer-N-" + signerIndexToBeCSigned;
		elemSig.setAttributeNS(null, "Id", signerId);
	    }
	    // Uses the QualifyingProperties of the first ds:Object that has one. Child names are
	    // matched by suffix, so any prefix is accepted.
	    ItemList objList = lookForChilds(elemSig, "Object");
	    int nObj = objList.getLength();
	    for (int obj = 0; obj < nObj; obj++) {
		qp = (Element) lookForChild(objList.item(obj), "QualifyingProperties");
		if (qp != null)
		    break;
	    }

	    // if QualifyingProperties not found create it now
	    if (qp == null) {
		if (logger.isDebugEnabled()) {
		    print("[init] ds:Object not found: creating now...");
		}
		// With no QualifyingProperties at all, the full chain QualifyingProperties >
		// UnsignedProperties > UnsignedSignatureProperties > CounterSignature is built with the
		// xades prefix, declaring its namespace and schema location.
		qp = parsedDoc.createElement("xades:QualifyingProperties");
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
			"http://www.w3.org/2001/XMLSchema-instance");
		qp.setAttribute("xsi:schemaLocation", "http://uri.etsi.org/01903/v1.3.2# http://uri.etsi.org/01903/v1.3.2/XAdES.xsd");
		qp.setAttributeNS(null, "Target", "#" + signerId);
		Element up = parsedDoc.createElement("xades:UnsignedProperties");
		qp.appendChild(up);
		Element usp = parsedDoc.createElement("xades:UnsignedSignatureProperties");
		up.appendChild(usp);

		counterSignatureElem = parsedDoc.createElement("xades:CounterSignature");
		usp.appendChild(counterSignatureElem);

		XMLStructure content = new DOMStructure(qp);
		fac.newXMLObject(Collections.singletonList(content), null, null, null);
	    } else {

		String Prefix = null;
		// When the existing QualifyingProperties declares XAdES as its default namespace, new
		// elements are made without a prefix. Otherwise they reuse its prefix; for
		// xades:QualifyingProperties the prefix is "xades:".
		attrDef = qp.getAttribute("xmlns");
		if (attrDef != null && attrDef.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#") == 0) {
		    if (logger.isDebugEnabled()) {
			print("[init] QualifyingProperties has Default namespace URI: creating elements without prefix");
		    }
		    Prefix = "";
		} else {
		    Prefix = qp.getPrefix();
		    if (Prefix != null && Prefix.compareTo("") != 0) {
			Prefix = Prefix + ":";
		    } else {
			Prefix = "";
		    }
		}

		// Now look for UnsignedProperties. If not found create it now
		Node up = lookForChild(qp, "UnsignedProperties");
		// Builds whichever part of the UnsignedProperties > UnsignedSignatureProperties chain is
		// missing, and always ends with a fresh empty CounterSignature.
		if (up == null) {
		    if (logger.isDebugEnabled()) {
			print("[init] UnsignedProperties not found: creating now...");
		    }
		    up = parsedDoc.createElement(Prefix + "UnsignedProperties");
		    qp.appendChild(up);
		    Element usp = parsedDoc.createElement(Prefix + "UnsignedSignatureProperties");
		    up.appendChild(usp);

		    counterSignatureElem = parsedDoc.createElement(Prefix + "CounterSignature");
		    usp.appendChild(counterSignatureElem);
		} else {
		    // look for UnsignedSignatureProperties. If not found create it now
		    Node usp = lookForChild(up, "UnsignedSignatureProperties");
		    if (usp == null) {
			if (logger.isDebugEnabled()) {
			    print("[init] UnsignedSignatureProperties not found: creating now...");
			}
			usp = parsedDoc.createElement(Prefix + "UnsignedSignatureProperties");
			up.appendChild(usp);

			counterSignatureElem = parsedDoc.createElement(Prefix + "CounterSignature");
			usp.appendChild(counterSignatureElem);
		    } else {
			// When UnsignedSignatureProperties exists, the new CounterSignature is appended after
			// all of its current children.
			counterSignatureElem = parsedDoc.createElement(Prefix + "CounterSignature");
			usp.appendChild(counterSignatureElem);
		    }

		}

	    }

	    if (logger.isDebugEnabled()) {
		print("[init] Empty CounterSignature element added");
	    }
	    // The envelope counts as parsed and is flagged as a counter-signature target. Only then
	    // does the counter-signing addSigner accept it.
	    status = ST_PARSED;
	    isCounterSignedEnvelope = true;

	} catch (Exception e) {
	    if (logger.isDebugEnabled()) {
		logger.debug(e.getMessage(), e);
	    }
	    // Any DOM or lookup failure while preparing the element becomes 50025.
	    throw new CapiException("CounterSignature encoding error", 50025);
	}

    }

    /**
     * Constructor for creation of Envelopes
     * @param mode the envelope creation mode
     * @throws CapiException
     */
    public SignedXMLEnvelope(int mode) throws CapiException {
	this(mode, null);
    }

    /**
     * @deprecated
     * Constructor for creation of Envelopes
     * @param mode the envelope creation mode
     * @param https client https
     * @throws CapiException
     */
    @Deprecated
    public SignedXMLEnvelope(int mode, HttpsClient https) throws CapiException {
	status = -1;
	// Only ENVELOPED (1), ENVELOPING (2) and DETACHED (3) are accepted. The canonicalization
	// constants 4 and 5 are refused with 1002.
	if ((mode != ENVELOPING) && (mode != ENVELOPED) && (mode != DETACHED)) {
	    throw new CapiException("mode: " + mode + " not allowed", 1002);
	}

	this.mode = mode;

	// The five parallel transform arrays are sized to maxTransformNum (5). Every setTransf* method
	// writes into them at the same slot, transformNum.
	transformAlg = new String[maxTransformNum];
	transformExpr = new String[maxTransformNum];
	transformFilter = new String[maxTransformNum];
	transformFilterNSPrefix = new String[maxTransformNum];
	transformFilterNSUri = new String[maxTransformNum];

	// ST_SIGN unlocks setData, setDetachedURI and the transform setters. Parsing getters refuse
	// this state.
	status = ST_SIGN;

	// The https client goes to a dereferencer that has no selector and no DocumentBuilder.
	internalUriDereferencer = new InternalUriDereferencer(https, null, null);
    }

    /**
     * Set mimetype and encoding.
     *
     * @param mimetype String mimetype
     * @param encoding String encoding
     * @throws CapiException
     */
    public void setData(String mimetype, String encoding) throws CapiException {
	// Callable only on an envelope built for signing.
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}

	if (mimetype == null || encoding == null) {
	    throw new CapiException("Null data", 1001);
	}
	// The encoding must match exactly, case included: either UTF-8 or the xmldsig base64 URI.
	// Anything else gives 1002.
	if (!((encoding.compareTo("UTF-8") == 0) || (encoding.compareTo("http://www.w3.org/2000/09/xmldsig#base64") == 0))) {
	    throw new CapiException("Invalid encoding", 1002);
	}
	this.mimetype = mimetype;
	this.encoding = encoding;
	if (logger.isDebugEnabled()) {
	    print("[setData] Mimetype: " + mimetype);
	}
	if (logger.isDebugEnabled()) {
	    print("[setData] Encoding: " + encoding);
	}
    }

    public void setBaseURI(String uri) throws CapiException {
	// A null URI leaves the current base unchanged. A non-null one must parse as a java.net.URL.
	if (uri == null)
	    return;

	try {
	    new URL(uri);
	} catch (Exception e) {
	    if (logger.isDebugEnabled()) {
		logger.debug(e.getMessage(), e);
	    }
	    throw new CapiException("Invalid BaseURI", 1002);
	}
	// baseUri is used when resolving detached URIs in addSigner and is set as the base on each
	// validation context in parseNodeList.
	baseUri = uri;
    }

    private String encodeURI(String uri) throws CapiException {
	if (uri == null || uri.equals(""))
	    return uri;
	try {
	    // an absolute URL is kept as it is: resolved against the base it names itself
	    new URL(uri);
	    return uri;
	} catch (MalformedURLException e) {
	    // a relative path, encoded below
	}

	try {
	    // URLEncoder form-encodes, so '+' is turned back into %20, and the path's slashes are kept.
	    // For example "a b/c" gives "a%20b/c". Null or empty input is returned unchanged.
	    String encUri = URLEncoder.encode(uri, "UTF-8");
	    encUri = encUri.replaceAll("\\+", "%20").replaceAll("%2F", "/");
	    return encUri;
	} catch (UnsupportedEncodingException e) {
	    throw new CapiException("UnsupportedEncodingException for uri: " + uri, 1002);
	}

    }

    /**
     * Sets C14N 1.1 without comments for SignedInfo. Unlike the transform setters, this does not
     * check status.
     */
    public void setCanonicOmitComm() throws CapiException {
	canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11";
	if (logger.isDebugEnabled()) {
	    print("[setCanonicOmitComm] done.");
	}

    }

    /**
     * Set canonical XML (w/ comments) as canonicalization method
     */
    public void setCanonicWithComm() throws CapiException {
	// Sets C14N 1.1 with comments for SignedInfo. This is also the field's initial value.
	canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
	if (logger.isDebugEnabled()) {
	    print("[setCanonicWithComm] done.");
	}

    }

    /**
     * Set base64 as reference data transformation.
     */
    public void setTransfB64() throws CapiException {
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}
	// At most five transforms. Calling a sixth transform setter throws "Too many transforms".
	// Transforms are applied in the order the setters are called.
	if (transformNum >= maxTransformNum) {
	    throw new CapiException("Too many transforms", 50040);
	}
	// Only the algorithm slot is filled. The expression, filter and namespace slots stay null for
	// this transform.
	transformAlg[transformNum] = "http://www.w3.org/2000/09/xmldsig#base64";
	transformNum++;
	if (logger.isDebugEnabled()) {
	    print("[setTransfB64] done.");
	}

    }

    /**
     * Set canonical XML (w/ comments) as reference data transformation.
     */
    public void setTransfCanonicWithComm() throws CapiException {
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}
	if (transformNum >= maxTransformNum) {
	    throw new CapiException("Too many transforms", 50040);
	}
	transformAlg[transformNum] = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
	transformNum++;
	if (logger.isDebugEnabled()) {
	    print("[setTransfCanonicWithComm] done.");
	}

    }

    /**
     * Set canonical XML (w/o comments) as reference data transformation.
     */
    public void setTransfCanonicOmitComm() throws CapiException {
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}
	if (transformNum >= maxTransformNum) {
	    throw new CapiException("Too many transforms", 50040);
	}
	transformAlg[transformNum] = "http://www.w3.org/2006/12/xml-c14n11";
	transformNum++;
	if (logger.isDebugEnabled()) {
	    print("[setTransfCanonicOmitComm] done.");
	}

    }

    /**
     * Set Xpath as reference data transformation.
     */
    public void setTransfXpath1(String xpathExpr) throws CapiException {
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}
	if (transformNum >= maxTransformNum) {
	    throw new CapiException("Too many transforms", 50040);
	}
	if (xpathExpr == null) {
	    throw new CapiException("Null data", 1001);
	}
	// Stores the XPath expression at the same index as its algorithm. The filter and namespace
	// slots stay null.
	transformAlg[transformNum] = "http://www.w3.org/TR/1999/REC-xpath-19991116";
	transformExpr[transformNum] = xpathExpr;
	transformNum++;
	if (logger.isDebugEnabled()) {
	    print("[setTransfXpath] done. Xpath expression: " + xpathExpr);
	}

    }

    /**
     * @param xpathFilter xmldsig-filter2 intersect or union
     * @param xpathExpr Xpath selection expression
     * @throws CapiException
     */
    public void setTransfXpathFilter2(String xpathFilter, String xpathExpr) throws CapiException {
	// Delegates with no namespace prefix or URI for the XPath expression.
	setTransfXpathFilter2(xpathFilter, xpathExpr, null, null);

    }

    /**
     * Set http://www.w3.org/2002/06/xmldsig-filter2 as reference data transformation.
     *
     * @param xpathFilter xmldsig-filter2 intersect or union
     * @param xpathExpr Xpath selection expression
     * @param xpathNSPrefix xpath selection namespace prefix
     * @param xpathNSUri xpath selection namespace uri
     * @throws CapiException
     */
    public void setTransfXpathFilter2(String xpathFilter, String xpathExpr, String xpathNSPrefix, String xpathNSUri)
	    throws CapiException {
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}
	if (transformNum >= maxTransformNum) {
	    throw new CapiException("Too many transforms", 50040);
	}
	if (xpathExpr == null || xpathFilter == null) {
	    throw new CapiException("Null data", 1001);
	}
	// Fills all five parallel arrays at one index. signOptions later reads them back as a single
	// XadesTransformation.
	transformAlg[transformNum] = "http://www.w3.org/2002/06/xmldsig-filter2";
	transformExpr[transformNum] = xpathExpr;
	transformFilter[transformNum] = xpathFilter;
	transformFilterNSPrefix[transformNum] = xpathNSPrefix;
	transformFilterNSUri[transformNum] = xpathNSUri;
	transformNum++;
	if (logger.isDebugEnabled()) {
	    print("[setTransfXpathFilter2] done. Filter: " + xpathFilter + " Xpath expression: " + xpathExpr
		    + " Xpath NS Prefix: " + xpathNSPrefix + " Xpath NS URI: " + xpathNSUri);
	}

    }

    /**
     * Set XSTL transformation.
     */
    public void setTransfXSLT(String xslStyleSheet) throws CapiException {
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}
	if (transformNum >= maxTransformNum) {
	    throw new CapiException("Too many transforms", 50040);
	}
	if (xslStyleSheet == null) {
	    throw new CapiException("Null data", 1001);
	}
	// The stylesheet text goes in transformExpr, the same slot XPath expressions use.
	transformAlg[transformNum] = "http://www.w3.org/TR/1999/REC-xslt-19991116";
	transformExpr[transformNum] = xslStyleSheet;
	transformNum++;
	if (logger.isDebugEnabled()) {
	    print("[setTransfXSLT] done. XSL Style Sheet: " + xslStyleSheet);
	}

    }


    /**
     * Digest algorithm of the references and of the signature ("SHA1", "SHA-256"...).
     */
    public void setDigestAlg(String digestAlg) throws CapiException {
	// Maps a Java algorithm name such as "SHA-256" to a DigestAlgorithm. null or an unknown name
	// gives 1002.
	DigestAlgorithm alg = digestAlg == null ? null : DigestAlgorithm.valueFromJavaName(digestAlg);
	if (alg == null) {
	    throw new CapiException("Invalid digest algorithm: " + digestAlg, 1002);
	}
	// The XAdES URI is stored rather than the Java name. signOptions converts it back with
	// valueFromXadesId.
	msgDigestToBeUsed = alg.getXadesID();
    }

    /**
     * Progress monitor advanced once per detached reference read when signing (total: how many).
     */
    public void setProgressMonitor(ProgressMonitor progMonitor, String[] notes, int total) throws CapiException {
	// No status check. tot is the divisor of the percentage shown in addSigner, so it should be
	// the number of detached URIs.
	progressMonitor = progMonitor;
	note = notes;
	tot = total;
    }

    /**
     * Adds a detached reference, resolved against the base URI.
     */
    public void setDetachedURI(String uri) throws CapiException {
	if (status != ST_SIGN) {
	    throw new CapiException("No signature mode specified", 50040);
	}
	if (uri == null) {
	    throw new CapiException("Null data", 1001);
	}
	// URIs are stored as given and resolved against baseUri only in addSigner. The same URI may be
	// added twice.
	detachedURI.add(uri);
    }

    /**
     * Signature time-stamp (XAdES-T) requested from the TSA at hostName when signing.
     */
    public void setSignatureTimeStampParams(String hostName, String hashAlg, String policy, boolean certReq, HttpsClient https)
	    throws CapiException {
	// Only the host and hash algorithm are required. A non-null TSA makes sign request and embed a
	// signature time stamp.
	if (hostName == null || hashAlg == null) {
	    throw new CapiException("Null data", 1001);
	}
	// TSA is the address POSTed to in getTimeStamp(byte[]).
	TSA = hostName;
	TSAhashAlgorithm = hashAlg;
	TSApolicy = policy;
	TSAcertReq = certReq;
	TSAhttps = https;
    }

    /**
     * Signs the document read from in (or, with in null, the detached references set) and writes
     * the signed envelope to out.
     *
     * @param withSigningTime ignored: the signing time is always included
     */
    public void addSigner(String alias, String id, Boolean withSigningTime, InputStream in, OutputStream out)
	    throws CapiException, ResourceResolverException {
	// Only an envelope from the int-mode constructor can sign here.
	if (status != ST_SIGN) {
	    throw new CapiException("Signer cannot be added", 50040);
	}
	try {
	    XadesSignatureOptions options = signOptions(id);
	    // Maps the int mode chosen at construction onto SignatureMode.
	    options.setSignatureMode(mode == ENVELOPED ? SignatureMode.ENVELOPED
		    : mode == ENVELOPING ? SignatureMode.ENVELOPING : SignatureMode.DETACHED);
	    List<String> uris = new ArrayList<String>();
	    for (String uri : detachedURI) {
		uris.add(baseUri == null || baseUri.equals("") ? uri : new URL(new URL(baseUri), encodeURI(uri)).toString());
	    }
	    for (int i = 0; i < uris.size(); i++) {
		// each detached document must be readable; the monitor counts them and can stop
		try {
		    // Each detached document is opened once and closed straight away, only to prove it is
		    // readable. Failure becomes a ResourceResolverException naming that URI.
		    new URL(uris.get(i)).openStream().close();
		} catch (IOException e) {
		    throw new ResourceResolverException(e, uris.get(i), baseUri, "generic.EmptyMessage", new Object[] { e.getMessage() });
		}
		if (progressMonitor != null) {
		    if (progressMonitor.isCanceled()) {
			throw new CapiException("Operation interrupted by the user", 50052);
		    }
		    if (note != null && note.length >= 2) {
			// With notes {"File ", " of"} and tot 4, the first URI shows "File 1 of 4 ...". Notes
			// shorter than two entries are not shown.
			progressMonitor.setNote(note[0] + (i + 1) + note[1] + " " + tot + " ...");
		    }
		    // Progress is a percentage: i=0 and tot=4 give 25. A tot of 0 or less keeps it at 0.
		    progressMonitor.setProgress(tot > 0 ? (i + 1) * 100 / tot : 0);
		}
	    }
	    InputHandler input;
	    if (in != null) {
		// With a stream supplied in DETACHED mode, the first resolved URI is taken off the list
		// and passed with the stream. In other modes the stream goes without a URI and every URI
		// stays a detached reference.
		input = new StreamInputHandler(in, mode == DETACHED && !uris.isEmpty() ? uris.remove(0) : null);
	    } else if (!uris.isEmpty()) {
		// With no stream, the first detached URI is opened and becomes the signed input.
		String first = uris.remove(0);
		input = new StreamInputHandler(new URL(first).openStream(), first);
	    } else {
		// Neither a stream nor a detached URI leaves nothing to sign.
		throw new CapiException("Null data", 1001);
	    }
	    options.setInput(input);
	    // Whatever URIs remain become extra detached references in the options.
	    options.getDetachedURI().addAll(uris);
	    sign(alias, new XadesDocument(input), options, out);
	} catch (IOException e) {
	    throw new CapiException("Unable to read the data to be signed", 50040);
	}
    }

    /**
     * Adds a signature to the parsed enveloped document, beside the one of signer signerIndex.
     */
    public void addSigner(String alias, String id, Boolean withSigningTime, int signerIndex, OutputStream out) throws CapiException {
	// Needs a parsed envelope and a signer position inside the top-level signature list.
	if (status != ST_PARSED || parsedDoc == null || signatureList == null || signerIndex < 0
		|| signerIndex >= signatureList.getLength()) {
	    throw new CapiException("Signer cannot be added", 50040);
	}
	XadesSignatureOptions options = signOptions(id);
	options.setSignatureMode(SignatureMode.ENVELOPED);
	// The parsed DOM is serialized and signed again in enveloped mode, so the new signature is
	// added to the whole document.
	sign(alias, parsedDocument(options), options, out);
    }

    /**
     * Adds a counter-signature of the signature this envelope was made for.
     */
    public void addSigner(String alias, String id, boolean withSigningTime, OutputStream out) throws CapiException {
	// Only an envelope built by the package-private counter-signature constructor has
	// counterSignatureElem set.
	if (!isCounterSignedEnvelope || counterSignatureElem == null) {
	    throw new CapiException("Signer cannot be added", 50040);
	}
	// the counter-signature is written by the generator in a CounterSignature of its own
	counterSignatureElem.getParentNode().removeChild(counterSignatureElem);
	// The options carry the envelope's mimetype, encoding, canonicalizer, digest and transforms,
	// as set before this call.
	XadesSignatureOptions options = signOptions(id);
	options.setSignatureMode(SignatureMode.ENVELOPED);
	// The signature path is the counter-signed signer's index as text; index 2 gives "2".
	options.setSignaturePath(String.valueOf(signerIndexToBeCSigned));
	sign(alias, parsedDocument(options), options, out);
    }

    /**
     * Builds options from the envelope's current settings, so setters called after a signature
     * affect only later signatures.
     */
    private XadesSignatureOptions signOptions(String id) {
	XadesSignatureOptions options = new XadesSignatureOptions();
	options.setSignerId(id);
	options.setXmlMimetype(mimetype);
	options.setXmlEncoding(encoding);
	options.setCanonicalizerOfSignedInfo(canonicalizerOfSignedInfo);
	// Level is fixed at BES. A signature time stamp, when requested, is added by sign afterwards,
	// not by the generator.
	options.setSignatureLevel(SignatureLevel.BES);
	options.setDigestAlgorithm(DigestAlgorithm.valueFromXadesId(msgDigestToBeUsed));
	List<XadesTransformation> transforms = new ArrayList<XadesTransformation>();
	// Rebuilds transforms from the parallel arrays in slot order 0..transformNum-1. On a parsed
	// envelope those arrays are null but transformNum is 0, so none are read.
	for (int i = 0; i < transformNum; i++) {
	    transforms.add(new XadesTransformation(transformAlg[i], transformFilter[i], transformExpr[i],
		    transformFilterNSPrefix[i], transformFilterNSUri[i]));
	}
	options.setXmlTransforms(transforms);
	return options;
    }

    /**
     * Serializes parsedDoc with an identity Transformer into memory, so the signature generator
     * reads a byte copy rather than the live DOM.
     */
    private XadesDocument parsedDocument(XadesSignatureOptions options) throws CapiException {
	try {
	    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
	    // Any serialization or handler failure becomes 50025.
	    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(parsedDoc), new StreamResult(bos));
	    InputHandler input = new StreamInputHandler(new ByteArrayInputStream(bos.toByteArray()));
	    options.setInput(input);
	    return new XadesDocument(input);
	} catch (Exception e) {
	    throw new CapiException("Envelope encoding error", 50025);
	}
    }

    /**
     * Signs with the key of alias, adds the signature time-stamp if set and writes the result.
     */
    private void sign(String alias, XadesDocument doc, XadesSignatureOptions options, OutputStream out) throws CapiException {
	// Both the alias and the output stream are required.
	if (alias == null || out == null) {
	    throw new CapiException("Null data", 1001);
	}
	// Finds the token that holds the alias. An unknown alias gives 50040.
	TokenSpi tk = ProvUtils.retrieveTokenByAlias(alias);
	if (tk == null) {
	    throw new CapiException("Alias not found: " + alias, 50040);
	}
	X509Certificate cert = new Certificate(Util.getBytes(tk.getCert(alias))).getInternalCert();
	PrivateKey key = tk.getPrivateKey(alias);
	// A time-stamped signature without a caller Id gets "Signer-T-" plus the current milliseconds,
	// e.g. Signer-T-1700000000000. addSignatureTimeStamp looks the signature up by that Id.
	if (TSA != null && options.getSignerId() == null) {
	    // the Id the generator would choose, known here to find the signature to time-stamp
	    options.setSignerId("Signer-T-" + System.currentTimeMillis());
	}
	// The signing provider is chosen for the private key.
	Document signed = doc.addSigner(options, cert, key, ProvUtils.retrieveBestProviderForKey(key));
	try {
	    if (TSA != null) {
		addSignatureTimeStamp(signed, options.getSignerId());
	    }
	    // The time stamp goes into the DOM before the identity transform writes the final
	    // document.
	    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signed), new StreamResult(out));
	    out.flush();
	} catch (CapiException e) {
	    throw e;
	} catch (Exception e) {
	    if (logger.isDebugEnabled()) {
		logger.debug(e.getMessage(), e);
	    }
	    throw new CapiException("Envelope encoding error", 50025);
	} finally {
	    // out is closed on every path, including failures. Any error on close is ignored.
	    try {
		out.close();
	    } catch (IOException e) {
	    }
	}
    }

    /**
     * Time-stamps the SignatureValue (canonical XML 1.1 with comments) of the signature with this
     * Id and adds it as xades:SignatureTimeStamp to its unsigned signature properties.
     */
    private void addSignatureTimeStamp(Document doc, String signerId) throws Exception {
	// Picks the first ds:Signature in the XMLDSig namespace whose Id equals signerId.
	Element sig = null;
	NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
	for (int i = 0; sig == null && i < sigs.getLength(); i++) {
	    if (signerId.equals(((Element) sigs.item(i)).getAttribute("Id"))) {
		sig = (Element) sigs.item(i);
	    }
	}
	// The first SignatureValue descendant is what gets time-stamped.
	Element value = (Element) sig.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
	Element qp = null;
	// As in checkXADES, the QualifyingProperties of the first ds:Object that has one receives the
	// time stamp.
	ItemList objects = lookForChilds(sig, "Object");
	for (int i = 0; qp == null && i < objects.getLength(); i++) {
	    qp = (Element) lookForChild(objects.item(i), "QualifyingProperties");
	}
	// C14N 1.1 with comments is used here and written into the CanonicalizationMethod below.
	// getSignatureTimeStamp reads that algorithm back, so it reproduces the same bytes.
	TransformService c14n = TransformService.getInstance("http://www.w3.org/2006/12/xml-c14n11#WithComments", "DOM");
	c14n.init(new DOMStructure(value), null);
	// The canonical octets are sent to the TSA through getTimeStamp(byte[]).
	Data data = c14n.transform(new DOMSubTreeData(value, false), new DOMValidateContext(new InternalKeySelector(null), value));
	// the TSA's reply (a response over HTTP) is encapsulated as its token
	byte[] token = new TimeStampToken(getTimeStamp(IOUtils.toByteArray(((OctetStreamData) data).getOctetStream())))
		.toByteArray(false, true);
	// the generator writes the XAdES elements with the "xades" prefix
	Element up = (Element) lookForChild(qp, "UnsignedProperties");
	// Missing UnsignedProperties and UnsignedSignatureProperties are created with the xades
	// prefix. Existing ones are reused.
	if (up == null) {
	    up = (Element) qp.appendChild(doc.createElement("xades:UnsignedProperties"));
	}
	Element usp = (Element) lookForChild(up, "UnsignedSignatureProperties");
	if (usp == null) {
	    usp = (Element) up.appendChild(doc.createElement("xades:UnsignedSignatureProperties"));
	}
	// The new SignatureTimeStamp is appended after any unsigned signature properties already
	// present.
	Element ts = (Element) usp.appendChild(doc.createElement("xades:SignatureTimeStamp"));
	Element cm = (Element) ts.appendChild(doc.createElement("ds:CanonicalizationMethod"));
	cm.setAttribute("Algorithm", "http://www.w3.org/2006/12/xml-c14n11#WithComments");
	Element et = (Element) ts.appendChild(doc.createElement("xades:EncapsulatedTimeStamp"));
	// This Encoding URI starts with the ETSI prefix and ends in #DER, which is what
	// getSignatureTimeStamp requires.
	et.setAttribute("Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
	et.appendChild(doc.createTextNode(Base64.toBase64String(token)));
    }
    /**
     * Signers included in the signature envelope
     *
     * @return listSigners(): String[] - Subject DNs of the signers
     * @throws CapiException
     */
    public String[] listSigners() throws CapiException {
	// Shared guard, repeated in most getters: parsed status, then the arrays parseNodeList always
	// allocates.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	// Returns the field itself, so changing the returned array changes the envelope's data. An
	// entry is null when that signer's certificate was not found.
	return dnlist;
    }

    /**
     * Signers Ids included in the signature envelope
     *
     * @return String[] containing Signer Ids
     * @throws CapiException
     */
    public String[] listSignersId() throws CapiException {
	// An entry is null for a signer that failed to unmarshal or whose ds:Signature has no Id.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	return idlist;
    }

    /**
     * List Certificates included in the signature envelope
     *
     * @throws CapiException
     */
    @Deprecated
    public String[] listCertificates() throws CapiException {
	// Entries are base64 DER certificates, null where no certificate was recovered.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	return certlist;
    }

    /**
     * Verify signature for the indexed signer
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @return the signer certificate in base64 encoded format
     * @throws CapiException
     */
    public String verify(int signerInfoIndex) throws CapiException {

	// Checks run in this order: signer index, signed certificate reference, then signature
	// validity. A certificate mismatch is therefore reported even for a signature that is also
	// invalid.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	// check Signing Certificate inside SignedProperties if necessary
	if (signingCert[signerInfoIndex] && certlist[signerInfoIndex] != null) {
	    // The stored base64 certificate is decoded back to compare it with the SigningCertificate
	    // data from checkXADES.
	    Certificate crt = new Certificate(certlist[signerInfoIndex].getBytes());
	    if (signingCertDigestMethod[signerInfoIndex] == null || signingCertDigestValue[signerInfoIndex] == null) {
		throw new CapiException("Missing Signing Certificate Digest inside SignedProperties",
			50010);
	    }
	    try {
		final DigestAlgorithm da = DigestAlgorithm
			.valueFromXadesId(signingCertDigestMethod[signerInfoIndex]);
		if (da == null) {
		    throw new CapiException("Unknown Digest Method for Signing Certificate",
			    50010);
		}
		final String digestAlgo = da.getId();
		// Digests the DER certificate with ProvUtils.bcProvider and compares it with the
		// base64-decoded DigestValue.
		MessageDigest md = MessageDigest.getInstance(digestAlgo, ProvUtils.bcProvider);
		byte[] certDigest = md.digest(crt.getInternalCert().getEncoded());
		if (!Arrays.equals(certDigest, Base64.decode(signingCertDigestValue[signerInfoIndex]))) {
		    throw new CapiException("Wrong Signing Certificate inside SignedProperties",
			    50010);
		}
	    } catch (Exception ex) {
		// Every exception raised in the block, the CapiExceptions above included, is logged and
		// replaced by this message and code.
		logger.error("Unknown Digest Method for Signing Certificate", ex);
		throw new CapiException("Unknown Digest Method for Signing Certificate",
			50010);
	    }
	    // Both issuer name and serial must have been read. The serial number is only checked for
	    // presence.
	    if (signingCertIssuerSerialName[signerInfoIndex] == null
		    || signingCertIssuerSerialNumber[signerInfoIndex] == null) {
		throw new CapiException("Missing Signing Certificate Issuer Serial inside SignedProperties",
			50010);
	    }
	    try {
			X500Name certIssuerPrincipal = JcaX500NameUtil.getIssuer(crt.getInternalCert());
			// The X509IssuerName text is parsed with RFC4519InternalStyle and compared with the
			// certificate's issuer as an X500Name.
			X500Name signingCertIssuerPrincipal = new X500Name(RFC4519InternalStyle.INSTANCE, signingCertIssuerSerialName[signerInfoIndex]);
			if (certIssuerPrincipal == null || !certIssuerPrincipal.equals(signingCertIssuerPrincipal)) {
				throw new CapiException(
					"Wrong Signing Certificate Issuer Name inside SignedProperties",
					50010);
			}
	    } catch (Exception e) {
		throw new CapiException("Wrong Signing Certificate Issuer Name inside SignedProperties",
			50010);
	    }

	} else if (signingCertV2[signerInfoIndex] && certlist[signerInfoIndex] != null) {

	    // For SigningCertificateV2 only the digest is compared. The IssuerSerialV2 content read by
	    // checkXADES is not checked here.
	    Certificate crt = new Certificate(certlist[signerInfoIndex].getBytes());
	    if (signingCertDigestMethod[signerInfoIndex] == null || signingCertDigestValue[signerInfoIndex] == null) {
		throw new CapiException("Missing Signing Certificate Digest inside SignedProperties",
			50010);
	    }
	    try {
		final DigestAlgorithm da = DigestAlgorithm
			.valueFromXadesId(signingCertDigestMethod[signerInfoIndex]);
		if (da == null) {
		    throw new CapiException("Unknown Digest Method for Signing Certificate",
			    50010);
		}
		final String digestAlgo = da.getId();
		MessageDigest md = MessageDigest.getInstance(digestAlgo, ProvUtils.bcProvider);
		byte[] certDigest = md.digest(crt.getInternalCert().getEncoded());
		if (!Arrays.equals(certDigest, Base64.decode(signingCertDigestValue[signerInfoIndex]))) {
		    throw new CapiException("Wrong Signing Certificate inside SignedProperties",
			    50010);
		}
	    } catch (Exception e) {
		logger.error("Unknown Digest Method for Signing Certificate", e);
		throw new CapiException("Unknown Digest Method for Signing Certificate",
			50010);
	    }
	}

	// verifiedlist holds the result of sig.validate from parseNodeList. It is false for signers
	// that failed to unmarshal.
	if (!verifiedlist[signerInfoIndex]) {
	    if (logger.isDebugEnabled()) {
		print("[verify] Signer n. " + signerInfoIndex + " has an invalid signature");
	    }
	    throw new CapiException("Invalid signature", 3010);
	}
	// Returns the signer certificate in base64 once every check has passed.
	if (signerInfoIndex >= certlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	return certlist[signerInfoIndex];
    }

    /**
     * return signing time. Available for XAdES signatures
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @return String signing time as found in the SigningTime element, or null
     * @throws CapiException
     */
    public String getSigningTime(int signerInfoIndex) throws CapiException {
	// A null signingTime array, which happens before any parse, is reported as not parsed.
	if (status != ST_PARSED || signingTime == null) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (signerInfoIndex >= signingTime.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	// null when the signer's SignedSignatureProperties has no SigningTime.
	return signingTime[signerInfoIndex];
    }

    /**
     * return true if signer has countersignature. Available for XAdES signatures
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException
     */
    public boolean hasCounterSignature(int signerInfoIndex) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (counterSig == null || signerInfoIndex >= counterSig.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	// checkUnsignedProperties sets the entry as soon as it finds any xades:CounterSignature
	// holding a ds:Signature, even if every candidate is then rejected.
	if (counterSig[signerInfoIndex] != null) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Signed content of the indexed reference
     *
     * @param signerInfoIndex signer position in the list [zero based]
     * @param referenceIndex reference position for the signer [zero based]
     * @throws CapiException
     */
    @Deprecated
    public InputStream getReference(int signerInfoIndex, int referenceIndex) throws CapiException {
	return null;
    }

    /**
     * Verification result of the indexed reference
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @param referenceIndex reference postion for the signer [zero based]
     * @throws CapiException
     */
    public boolean getReferenceIsVerified(int signerInfoIndex, int referenceIndex) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (referencedIsVerified[signerInfoIndex] == null) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	// A negative referenceIndex passes this test; the array access then throws and the catch below
	// turns it into 50010.
	if (referenceIndex >= referencedIsVerified[signerInfoIndex].length) {
	    throw new CapiException("Wrong reference index", 50010);
	}
	try {
	    return referencedIsVerified[signerInfoIndex][referenceIndex];
	} catch (Exception e) {
	    throw new CapiException("Wrong signer index", 50010);
	}
    }

    /**
     * Signed content of the indexed reference
     *
     * @param signerInfoIndex signer position in the list [zero based]
     * @param referenceIndex reference position for the signer [zero based]
     * @throws CapiException
     */
    @Deprecated
    public InputStream getReferenceInputStream(int signerInfoIndex, int referenceIndex) throws CapiException {
	return null;
    }

    /**
     * Decodes the indexed xades:SignatureTimeStamp and accepts it only if it matches this signer's
     * SignatureValue.
     */
    public TimeStampToken getSignatureTimeStamp(int signerInfoIndex, int sigTimeStampIndex) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	if (signatureTimeStamp == null || signerInfoIndex >= signatureTimeStamp.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	// Returns null rather than throwing when the signer has no time stamps or the time stamp index
	// is out of range.
	if (signatureTimeStamp[signerInfoIndex] == null) {
	    return null;
	}
	if (sigTimeStampIndex < 0 || sigTimeStampIndex >= signatureTimeStamp[signerInfoIndex].length) {
	    return null;
	}

	// Used when the time stamp declares no CanonicalizationMethod.
	String canonic = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
	try {
	    Element cm = (Element) lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex],
		    "CanonicalizationMethod");
	    if (cm != null) {
		canonic = cm.getAttribute("Algorithm");
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Canonicalizer: " + canonic);
		}
	    } else {
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Using Default Canonicalizer: " + canonic);
		}
	    }
	    Element encTimeStamp = (Element) lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex],
		    "EncapsulatedTimeStamp");
	    if (encTimeStamp == null) {
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Missing EncapsulatedTimeStamp");
		}
		throw new CapiException("Missing EncapsulatedTimeStamp", 50023);
	    }
	    String encodAtt = encTimeStamp.getAttribute("Encoding");
	    // DOM getAttribute gives "" for an absent attribute, which fails the prefix test, so here
	    // a missing Encoding is rejected. getTimeStamp(int,int) lets an empty Encoding pass.
	    if (encodAtt != null
		    && (!encodAtt.startsWith("http://uri.etsi.org/01903") || !encodAtt.endsWith("#DER"))) {
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Wrong TimeStamp Encoding. " + encodAtt
			    + " Expected DER encoding.");
		}
		throw new CapiException("Wrong TimeStamp Encoding. Expected DER encoding.",
			50023);
	    }
	    // The first child's text is the base64 DER token.
	    String PemTimeStamp = encTimeStamp.getFirstChild().getNodeValue();
	    new Util();
	    byte[] tstampDER = Util.base64DecodeStr(PemTimeStamp);

	    // DIGEST CHECK
	    TimeStampToken tst = new TimeStampToken(tstampDER);
	    // The time stamp is checked against this signer's ds:SignatureValue element in the
	    // canonical form it declares (C14N 1.1 with comments when none). It is taken from the
	    // top-level signature list at the same index.
	    Element sv = (Element) lookForChild(signatureList.item(signerInfoIndex), "SignatureValue");

	    // Canonicalizes the SignatureValue of the top-level signature at this index with the
	    // declared algorithm.
	    byte[] canonicalized = getCanonicalC11N11ElmenteByte(sv, canonic);

	    // tst.compare decides whether the token matches these canonical bytes. A mismatch gives
	    // 50023.
	    if (!tst.compare(canonicalized, false)) {
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] SignatureTimeStamp does not match signature value");
		}
		throw new CapiException("SignatureTimeStamp does not match signature value.",
			50023);
	    }
	    // END DIGEST CHECK

	    if (logger.isDebugEnabled()) {
		print("[getSignatureTimeStamp] SignatureTimeStamp parsed.");
	    }
	    return tst;

	} catch (CapiException e) {
	    if (logger.isDebugEnabled()) {
		print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
	    }
	    logger.debug(e.getMessage(), e);
	    throw e;
	} catch (Exception e) {
	    if (logger.isDebugEnabled()) {
		print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
	    }
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Error parsing SignatureTimeStamp", 50023);
	}

    }

    /**
     * return the canonicalized SignatureValue element of the indexed signer, or null if the signer has no
     * SignatureTimeStamp.
     *
     * @param signerInfoIndex signer position in the list [zero based]
     * @throws CapiException
     */
    public byte[] getSignature(int signerInfoIndex) throws CapiException {
	// Returns bytes only when the signer has at least one signature time stamp. Otherwise it
	// returns null.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	if (signatureTimeStamp == null || signerInfoIndex >= signatureTimeStamp.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	if (signatureTimeStamp[signerInfoIndex] == null) {
	    return null;
	}

	try {

	    Element sv = (Element) lookForChild(signatureList.item(signerInfoIndex), "SignatureValue");
	    // Always uses C14N 1.1 with comments, whatever algorithm the time stamp itself declares.
	    return getCanonicalC11N11ElmenteByte(sv, "http://www.w3.org/2006/12/xml-c14n11#WithComments");

	} catch (CapiException e) {
	    if (logger.isDebugEnabled()) {
		print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
	    }
	    logger.debug(e.getMessage(), e);
	    throw e;
	} catch (Exception e) {
	    if (logger.isDebugEnabled()) {
		print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
	    }
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Error parsing SignatureTimeStamp", 50023);
	}

    }

    /**
     * return xades:SignatureTimeStamp. Available for XAdES signatures
     *
     * @param signerInfoIndex signer position in the list [zero based]
     * @param sigTimeStampIndex SignatureTimeStamp position in the list of :SignatureTimeStamp(s) [zero based]
     * @throws CapiException
     */
    public byte[] getTimeStamp(int signerInfoIndex, int sigTimeStampIndex) throws CapiException {
	// Same lookup and Encoding check as getSignatureTimeStamp, but it returns the raw DER without
	// comparing it with the SignatureValue.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	if (signatureTimeStamp == null || signerInfoIndex >= signatureTimeStamp.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}

	if (signatureTimeStamp[signerInfoIndex] == null) {
	    return null;
	}
	if (sigTimeStampIndex < 0 || sigTimeStampIndex >= signatureTimeStamp[signerInfoIndex].length) {
	    return null;
	}

	String canonic = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
	try {
	    Element cm = (Element) lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex],
		    "CanonicalizationMethod");
	    if (cm != null) {
		canonic = cm.getAttribute("Algorithm");
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Canonicalizer: " + canonic);
		}
	    } else {
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Using Default Canonicalizer: " + canonic);
		}
	    }
	    Element encTimeStamp = (Element) lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex],
		    "EncapsulatedTimeStamp");
	    if (encTimeStamp == null) {
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Missing EncapsulatedTimeStamp");
		}
		throw new CapiException("Missing EncapsulatedTimeStamp", 50023);
	    }
	    String encodAtt = encTimeStamp.getAttribute("Encoding");
	    // An empty or absent Encoding is accepted here. A present one must start with the ETSI
	    // prefix and end in #DER.
	    if (encodAtt != null && !encodAtt.isEmpty()
		    && (!encodAtt.startsWith("http://uri.etsi.org/01903") || !encodAtt.endsWith("#DER"))) {
		if (logger.isDebugEnabled()) {
		    print("[getSignatureTimeStamp] Wrong TimeStamp Encoding. " + encodAtt
			    + " Expected DER encoding.");
		}
		throw new CapiException("Wrong TimeStamp Encoding. Expected DER encoding.",
			50023);
	    }
	    String PemTimeStamp = encTimeStamp.getFirstChild().getNodeValue();
	    new Util();
	    byte[] tstampDER = Util.base64DecodeStr(PemTimeStamp);

	    // The DER bytes are returned unchecked.
	    return tstampDER;

	} catch (CapiException e) {
	    if (logger.isDebugEnabled()) {
		print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
	    }
	    logger.debug(e.getMessage(), e);
	    throw e;
	} catch (Exception e) {
	    if (logger.isDebugEnabled()) {
		print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
	    }
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Error parsing SignatureTimeStamp", 50023);
	}

    }

    /**
     * Return number of xades:SignatureTimeStamp. Available for XAdES signatures
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException
     */
    public int getNumSignatureTimeStamp(int signerInfoIndex) throws CapiException {
	// Returns 0 rather than throwing for a signer with no SignatureTimeStamp.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (signatureTimeStamp == null || signerInfoIndex >= signatureTimeStamp.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (signatureTimeStamp[signerInfoIndex] == null) {
	    return 0;
	}
	return signatureTimeStamp[signerInfoIndex].length;
    }

    /**
     * return CounterSignedXMLEnvelope. Available for XAdES signatures
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException
     */

    public CounterSignedXMLEnvelope getCounterSignature(int signerInfoIndex) throws CapiException {
	// Builds an envelope targeting this signer, to be counter-signed.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (counterSig == null || signerInfoIndex >= counterSig.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	Element signatureElem = (Element) signatureList.item(signerInfoIndex);

	// The parent's DOM is passed, not copied, together with the signer's existing
	// counter-signatures, which may be null.
	CounterSignedXMLEnvelope csx = new CounterSignedXMLEnvelope(parsedDoc, signerInfoIndex, signatureElem,
		counterSig[signerInfoIndex]);
	if (logger.isDebugEnabled()) {
	    print("[getCounterSignature] done.");
	}
	return csx;

    }

    /**
     * set CounterSignedXMLEnvelope. Available for XAdES signatures
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @param csx CounterSignedXMLEnvelope to be set
     * @throws CapiException
     */
    public void setCounterSignature(int signerInfoIndex, CounterSignedXMLEnvelope csx) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (counterSig == null || signerInfoIndex >= counterSig.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	// The returned envelope must target the same signer index it is being attached to.
	if (signerInfoIndex != csx.signerIndexToBeCSigned) {
	    throw new CapiException("Signer index mismatch CounterSignedXMLEnvelope", 50010);
	}

	// The first counter-signature creates the list; later ones are appended to it.
	if (counterSig[signerInfoIndex] == null) {
	    List<Node> vs = new ArrayList<Node>();
	    if (logger.isDebugEnabled()) {
		print("[setCounterSignature] Adding first countersignature to signer n. " + signerInfoIndex
			+ " ...");
	    }
	    Node n;
	    try {
		// Takes the ds:Signature written inside the envelope's CounterSignature element. It is
		// absent if that envelope has not been signed yet.
		n = lookForChild(csx.counterSignatureElem, "Signature");
	    } catch (Exception e) {
		throw new CapiException("CounterSignature resynch error", 50025);
	    }
	    if (n != null) {
		vs.add(n);
		ItemList s = new ItemList(vs);

		counterSig[signerInfoIndex] = s;

	    } else {
		throw new CapiException("CounterSignature resynch error", 50025);
	    }
	} else {
	    if (counterSig[signerInfoIndex] != null) {
		if (logger.isDebugEnabled()) {
		    print("[setCounterSignature] Adding another countersignature to signer " + signerInfoIndex
			    + " ...");
		}
		Node n;
		try {
		    n = lookForChild(csx.counterSignatureElem, "Signature");
		} catch (Exception e) {
		    throw new CapiException("CounterSignature resynch error", 50025);
		}
		if (n != null) {
		    // The list stored in counterSig is extended directly.
		    counterSig[signerInfoIndex].add(n);
		} else {
		    throw new CapiException("CounterSignature resynch error", 50025);
		}
	    }
	}

    }

    /**
     * Return the signer certificate in B64 encoding
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException
     */
    public String getSignerCertificate(int signerInfoIndex) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null) {
	    throw new CapiException("No signer found", 50010);
	}
	// Bounded by certlist. An entry is null when the signer's certificate could not be recovered.
	if (signerInfoIndex < 0 || signerInfoIndex >= certlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	return certlist[signerInfoIndex];
    }

    /**
     * Return the signer digest alg
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException wrong signer index
     */
    public String getSignerDigestAlg(int signerInfoIndex) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null || digestlist == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= digestlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	// The digest name is cut from the SignatureMethod URI by getDigestAlg, e.g. SHA256.
	return digestlist[signerInfoIndex];
    }

    /**
     * Return the signer encryption-digest alg
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException wrong signer index
     */
    public String getSignerEncDigestAlg(int signerInfoIndex) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null || encdigestlist == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= encdigestlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	return encdigestlist[signerInfoIndex];
    }

    /**
     * Return the signer encryption alg
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException wrong signer index
     */
    public String getSignerEncryptionAlg(int signerInfoIndex) throws CapiException {
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null
		|| referencedIsVerified == null || encdigestlist == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= encdigestlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	// Keeps the part before the last hyphen: "RSA-SHA256" gives RSA. A value with no hyphen, or
	// one ending in a hyphen, is returned whole.
	int pos = encdigestlist[signerInfoIndex].lastIndexOf("-");
	if (pos != -1 && pos < (encdigestlist[signerInfoIndex].length() - 1)) {
	    if (logger.isDebugEnabled()) {
		print("[getSignerEncryptionAlg] Encryption-Alg: "
			+ encdigestlist[signerInfoIndex].substring(0, pos).toUpperCase());
	    }
	    return encdigestlist[signerInfoIndex].substring(0, pos).toUpperCase();
	} else {
	    return encdigestlist[signerInfoIndex];
	}
    }

    /**
     * Return number of References
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException wrong parameter
     */
    public int getNumReference(int signerInfoIndex) throws CapiException {
	// Counts the References read from SignedInfo in parseNodeList.
	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null || reference == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (signerInfoIndex >= reference.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	return reference[signerInfoIndex].length;
    }

    /**
     * Return the referenced element
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @param referenceIndex reference postion for the signer [zero based]
     * @throws CapiException wrong parameter
     */
    public Reference getReferenceInfo(int signerInfoIndex, int referenceIndex) throws CapiException {

	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}
	if (verifiedlist == null || dnlist == null || idlist == null || certlist == null || reference == null) {
	    throw new CapiException("No signer found", 50010);
	}
	if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (reference == null || signerInfoIndex >= reference.length) {
	    throw new CapiException("Wrong signer index", 50010);
	}
	if (reference[signerInfoIndex] == null) {
	    return null;
	}
	// An index past the end gives null. A negative one is caught below as 50010.
	if (referenceIndex >= reference[signerInfoIndex].length) {
	    return null;
	}
	try {
	    return reference[signerInfoIndex][referenceIndex];
	} catch (Exception e) {
	    throw new CapiException("Wrong signer index", 50010);
	}

    }

    /**
     * Checks if a specific signature is parsed
     *
     * @param signerInfoIndex signer postion in the list [zero based]
     * @throws CapiException wrong parameter
     */
    public boolean isSignatureParsed(int signerInfoIndex) throws CapiException {

	if (status != ST_PARSED) {
	    throw new CapiException("No parsed enveloped", 50040);
	}

	// An entry is false when the ds:Signature could not be unmarshalled; its certificate may still
	// have been read from KeyInfo.
	if (parsed != null && signerInfoIndex < parsed.length) {
	    return parsed[signerInfoIndex];
	}

	throw new CapiException("Wrong signer index", 50010);

    }

    /**
     * Private parser using constructor
     * @param nodeList ds:Signaure(s) Node List
     */
    private void parseNodeList(NodeList nodeList, EventHandlerSelector fileSelector) throws CapiException {

	Element signatureElem = null;
	XMLSignature sig = null;
	int sigOK = 0;
	int sigKO = 0;

	// Every per-signer array is recreated with one slot per node, so position j in nodeList is
	// position j in every array.
	dnlist = new String[nodeList.getLength()];
	idlist = new String[nodeList.getLength()];
	certlist = new String[nodeList.getLength()];
	digestlist = new String[nodeList.getLength()];
	encdigestlist = new String[nodeList.getLength()];
	verifiedlist = new boolean[nodeList.getLength()];
	signingTime = new String[nodeList.getLength()];

	signingCertDigestMethod = new String[nodeList.getLength()];
	signingCertDigestValue = new String[nodeList.getLength()];
	signingCertIssuerSerialName = new String[nodeList.getLength()];
	signingCertIssuerSerialNumber = new BigInteger[nodeList.getLength()];
	signingCert = new boolean[nodeList.getLength()];
	signingCertV2 = new boolean[nodeList.getLength()];
	signatureTimeStamp = new Element[nodeList.getLength()][];
	counterSig = new ItemList[nodeList.getLength()];

	referencedIsVerified = new boolean[nodeList.getLength()][];
	reference = new Reference[nodeList.getLength()][];
	dsParent = new Node[nodeList.getLength()];
	// parsed stays false for a slot until its signature unmarshals.
	parsed = new boolean[nodeList.getLength()];

	DOMValidateContext valContext = null;

	if (logger.isDebugEnabled()) {
	    print("[parseNodeList] parsing " + nodeList.getLength() + " XMLSignatures");
	}

	// One pass per signature, in list order. Every exception that is not caught aborts the whole
	// parse.
	for (int j = 0; j < nodeList.getLength(); j++) {

	    if (logger.isDebugEnabled()) {
		print("[parseNodeList] start parsing XMLSignature " + j);
	    }

	    signatureElem = (Element) nodeList.item(j);

            // A multi selector's handlers are all added to the dereferencer, and this repeats for
            // every signature.
            if (fileSelector instanceof EventHandlerMultiSelector) {
                EventHandlerMultiSelector multiSelector = (EventHandlerMultiSelector) fileSelector;
                List<InputHandler> handlers = multiSelector.selectAllHandler();

                if ((handlers != null) && (!handlers.isEmpty())) {
                    for (InputHandler handler : handlers) {
			internalUriDereferencer.addDocument(handler);
                    }
                }
            }
            
	    try {
		// A fresh context for each signature, with a key selector over the whole parsed document.
		valContext = new DOMValidateContext(new InternalKeySelector(parsedDoc), signatureElem);
		// The standard JSR 105 property that keeps dereferenced reference data cached during
		// validation.
		valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		// Sets the provider property read by the JDK XML signature implementation to
		// ProvUtils.bcProvider.
		valContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", ProvUtils.bcProvider);
		valContext.setURIDereferencer(internalUriDereferencer);
		// the references to files resolve against the signed document's folder, when given
		if (baseUri != null && !baseUri.equals("")) {
		    valContext.setBaseURI(baseUri);
		}

		sig = fac.unmarshalXMLSignature(valContext);
	    } catch (Exception ex) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex.getMessage(), ex);
		}
		// After a failed unmarshal the signature stays invalid, its reference arrays stay null and
		// its XAdES properties are not read. Only the certificate is recovered.
		parsed[j] = false;
		sigKO++;

		// The signature cannot be unmarshalled: recover the signer certificate directly from KeyInfo
		NodeList keyInfoList = signatureElem.getElementsByTagName("ds:KeyInfo");
		// The lookup is by literal name, so only KeyInfo written with the ds: prefix is scanned.
		for (int iKeyInfo = 0; iKeyInfo < keyInfoList.getLength(); iKeyInfo++) {
		    Node keyInfoElem = keyInfoList.item(iKeyInfo);
		    try {
			DOMStructure keyInfo = new DOMStructure(keyInfoElem);
			List l = KeyInfoFactory.getInstance().unmarshalKeyInfo(keyInfo).getContent();
			for (int i = 0; i < l.size(); i++) {
			    XMLStructure xmlStructure = (XMLStructure) l.get(i);
			    if (xmlStructure instanceof X509Data) {
				List lX509 = ((X509Data) xmlStructure)
					.getContent();
				for (Object obj : lX509) {
				    if (obj instanceof X509Certificate) {
					X509Certificate cX509 = (X509Certificate) obj;
					// With several certificates in X509Data, each overwrites certlist[j], so the
					// last one decides the DN.
					this.certlist[j] = new String(Util.base64Encode(cX509.getEncoded()));
					
					if (!certificates.contains(cX509)) {
					    certificates.add(cX509);
					}
					if (certsForSigner.get(j) == null) {
					    certsForSigner.put(j, new LinkedList<X509Certificate>());
					}
					if (!certsForSigner.get(j).contains(cX509)) {
					    certsForSigner.get(j).add(cX509);
					}					
					
					Certificate crt = new Certificate(certlist[j]
						.getBytes());

					this.dnlist[j] = crt.getSubjectDN();
					if (this.dnlist[j] == null || this.certlist[j] == null) {
					    throw new CapiException("malformed X509Certificate for signer index "
						    + (j + 1), 50025);
					}
				    } // isinstance
				} // for
			    } // isinstance
			} // for
		    } catch (CertificateEncodingException cee) {
			// A certificate that cannot be encoded aborts the entire parse with 50025.
			throw new CapiException("CertificateEncodingException", 50025);
		    } catch (MarshalException me) {
			// errors here are ignored
		    }

		}

		// Skips validation and XAdES parsing for this signature and moves on to the next.
		continue;

	    }

	    parsed[j] = true;

	    X509Certificate cX509 = null;

	    // A missing SignedInfo or KeyInfo aborts the entire parse, not just this signer.
	    if (sig.getSignedInfo() == null) {
		throw new CapiException("SignedInfo not found", 50025);
	    }
	    if (sig.getKeyInfo() == null) {
		throw new CapiException("KeyInfo not found", 50025);
	    }

	    boolean certificateNotFound = false;

	    SignatureMethod sigMethod = sig.getSignedInfo().getSignatureMethod();
	    if (sigMethod == null) {
		throw new CapiException("SignatureMethodURI not found", 50025);
	    }
	    digestlist[j] = this.getDigestAlg(sigMethod.getAlgorithm());
	    encdigestlist[j] = this.getEncryptionAndDigestAlg(sigMethod.getAlgorithm());

	    // Parent of each signature element, kept per signer.
	    dsParent[j] = nodeList.item(j).getParentNode();

	    // null when the ds:Signature has no Id.
	    idlist[j] = sig.getId();

	    boolean verifySignature = false;
	    List<X509Certificate> certList = new ArrayList<X509Certificate>();
	    try {
		// validate runs the core check. The key selector result afterwards holds the signing
		// certificate and the certificate list it found.
		verifySignature = sig.validate(valContext);
		certList = ((InternalKeySelector.InternalKeySelectorResult) sig.getKeySelectorResult())
			.getX509List();
		cX509 = ((InternalKeySelector.InternalKeySelectorResult) sig.getKeySelectorResult()).getX509();

	    } catch (XMLSignatureException e) {
		// A reference that could not be dereferenced marks the signature invalid, but the key
		// selector's certificates are still taken.
		if (e.getCause() instanceof URIReferenceException) {
		    verifySignature = false;

		    certList = ((InternalKeySelector.InternalKeySelectorResult) sig.getKeySelectorResult())
			.getX509List();
		    cX509 = ((InternalKeySelector.InternalKeySelectorResult) sig.getKeySelectorResult()).getX509();
		} else if (e.getMessage().equals("cannot find validation key")) {
		    certificateNotFound = true;

		} else {
		    // Any other validation error aborts the whole parse with 50052.
		    throw new CapiException("XMLSignatureException", 50052);
		}

	    }

	    if (!certificateNotFound) {
		try {
		    // The base64 of the key selector's certificate becomes this signer's certificate.
		    certlist[j] = new String(Util.base64Encode(cX509.getEncoded()));
		    if (!certificates.contains(cX509)) {
			certificates.add(cX509);
		    }
		    if (certsForSigner.get(j) == null) {
			certsForSigner.put(j, new LinkedList<X509Certificate>());
		    }

		    // The key selector's list is appended without a duplicate check, unlike the KeyInfo
		    // fallback.
		    for (X509Certificate cer : certList) {
			certsForSigner.get(j).add(cer);
		    }

		    Certificate crt = new Certificate(certlist[j].getBytes());

		    dnlist[j] = crt.getSubjectDN();
		    if (dnlist[j] == null || certlist[j] == null) {
			throw new CapiException("malformed X509Certificate for signer index " + (j + 1),
				50025);
		    }

		} catch (CertificateEncodingException e) {
		    throw new CapiException("CertificateEncodingException", 50025);
		}
	    }

	    // Validate each Reference
	    int cReferences = sig.getSignedInfo().getReferences().size();
	    // Size of reference arrays
	    reference[j] = new Reference[cReferences];
	    // The reference arrays are sized to the References in SignedInfo, so getNumReference and
	    // getReferenceInfo follow the same order.
	    referencedIsVerified[j] = new boolean[cReferences];
	    for (int r = 0; r < cReferences; r++) {

		if (logger.isDebugEnabled()) {
		    print("[parseNodeList] setting each Reference ... ");
		}
		Reference ref = sig.getSignedInfo().getReferences().get(r);
		try {
		    // Each Reference is validated on its own. A failure marks only that reference false,
		    // and the loop goes on.
		    ref.validate(valContext);
		    
		    if (logger.isDebugEnabled()) {
			print("[parseNodeList] reference uri: " + ref.getURI());
		    }
		    byte[] elemDig = ref.getDigestValue();
		    byte[] calcDig = ref.getCalculatedDigestValue();
		    // Compares the stored and the recomputed digest with MessageDigest.isEqual.
		    referencedIsVerified[j][r] = MessageDigest.isEqual(elemDig, calcDig);

		} catch (XMLSignatureException ex) {
		    referencedIsVerified[j][r] = false;
		}
		// The Reference is kept even when its validation failed.
		this.reference[j][r] = ref;
	    }

	    // A signature's validity is recorded independently of its references' results.
	    verifiedlist[j] = verifySignature;

	    if (logger.isDebugEnabled()) {
		print("[parseNodeList] Certificate Subject DN: " + dnlist[j]);
	    }
	    if (logger.isDebugEnabled()) {
		print("[parseNodeList] Signature is" + (verifySignature ? " " : " NOT ") + "valid");
	    }

	    if (verifySignature) {
		sigOK++;
	    } else {
		sigKO++;
	    }

	    // XAdES properties are read only for signatures that unmarshalled.
	    checkXADES(signatureElem, j);

	    if (logger.isDebugEnabled()) {
		print("[parseNodeList] end parsing XMLSignature " + j);
	    }

	} // end signers cycle

	if (logger.isDebugEnabled()) {
	    print("[parseNodeList] Valid signatures: " + sigOK + " out of " + nodeList.getLength());
	}
	if (logger.isDebugEnabled()) {
	    print("[parseNodeList] Not valid signatures: " + sigKO + " out of " + nodeList.getLength());
	}
    }

    private String getDigestAlg(String sigMethod) {
	if (logger.isDebugEnabled()) {
	    print("[getDigestAlg] SignatureMethodURI() " + sigMethod);
	}
	int pos = sigMethod.lastIndexOf("-");
	if (pos != -1 && pos < (sigMethod.length() - 1)) {
	    if (logger.isDebugEnabled()) {
		print("[getDigestAlg] Digest: " + sigMethod.substring(pos + 1).toUpperCase());
	    }
	    return sigMethod.substring(pos + 1).toUpperCase();
	}

	return null;
    }

    private String getEncryptionAndDigestAlg(String sigMethod) {
	if (logger.isDebugEnabled()) {
	    print("[getEncryptionAndDigestAlg] SignatureMethodURI() " + sigMethod);
	}
	// Takes the fragment after '#', upper-cased. ...#rsa-sha256 gives RSA-SHA256, which
	// getSignerEncryptionAlg later splits.
	int pos = sigMethod.lastIndexOf("#");
	if (pos != -1 && pos < (sigMethod.length() - 1)) {
	    if (logger.isDebugEnabled()) {
		print("[getEncryptionAndDigestAlg] Encryption-Digest: "
			+ sigMethod.substring(pos + 1).toUpperCase());
	    }
	    return sigMethod.substring(pos + 1).toUpperCase();
	}

	return null;
    }

    /**
     * Returns the first element child whose qualified name ends with the given text, or null. The
     * namespace is not checked, and the suffix match means "Signature" also matches "ds:Signature"
     * and "CounterSignature".
     */
    private Node lookForChild(Node father, String childEndWith) throws Exception {

	if (father.hasChildNodes()) {
	    int i, type;
	    Node n;
	    NodeList children = father.getChildNodes();
	    for (i = 0; i < children.getLength(); i++) {
		type = children.item(i).getNodeType();
		if (type == Node.ELEMENT_NODE) {
		    n = children.item(i);
		    // Suffix match: a query that includes a prefix, such as "xades:CertificateValues",
		    // finds only elements written with that prefix.
		    if (n.getNodeName().endsWith(childEndWith))
			return n;
		}
	    }
	} else {
	    return null;
	}
	return null;
    }

    /**
     * Collects all element children whose names end with the text, in document order.
     */
    private ItemList lookForChilds(Node father, String childEndWith) throws Exception {
	ItemList c = null;

	if (father.hasChildNodes()) {

	    int i, type;
	    Node n;

	    c = new ItemList(new ArrayList<Node>());
	    NodeList children = father.getChildNodes();
	    for (i = 0; i < children.getLength(); i++) {
		type = children.item(i).getNodeType();
		if (type == Node.ELEMENT_NODE) {
		    n = children.item(i);

		    if (n.getNodeName().endsWith(childEndWith)) {
			c.add(children.item(i));
		    }
		}
	    }
	} else {
	    // Returns null, not an empty list, when the node has no children at all. With children but
	    // no match, the list is empty.
	    return null;
	}
	return c;
    }

    /**
     * Reads this signer's XAdES data from the QualifyingProperties in its ds:Object children:
     * SignedProperties first, then the unsigned properties.
     */
    private void checkXADES(Element signature, int index) throws CapiException {

	Node st = null;
	Node sc = null;
	Node sc2 = null;
	Node cert = null;
	Node certDigest = null;
	Node certIssuerSerial = null;

	Node certDigestMethod = null;
	Node certDigestValue = null;
	Node certIssuerSerialName = null;
	Node certIssuerSerialNumber = null;

	Node qp = null;
	String attrDef = null;

	try {
	    // look for ds:Object
	    ItemList objects = lookForChilds(signature, "Object");
	    // Stops at the first ds:Object that has QualifyingProperties. Later Objects are ignored.
	    for (int i = 0; qp == null && i < objects.getLength(); i++) {
		Element obj = (Element) objects.item(i);
		// look for SigningTime
		if (logger.isDebugEnabled()) {
		    print("[checkXADES] finding SigningTime...");
		}
		qp = lookForChild(obj, "QualifyingProperties");
		if (qp != null) {
		    // If SignedProperties or SignedSignatureProperties is missing, none of the signed
		    // fields below are read, but unsigned properties still are.
		    Node sp = lookForChild(qp, "SignedProperties");
		    if (sp != null) {
			String spID = ((Element) sp).getAttribute("Id");
			if (logger.isDebugEnabled()) {
			    print("[checkXADES] Signed Properties Id: " + spID);
			}
			Node ssp = lookForChild(sp, "SignedSignatureProperties");
			if (ssp != null) {
			    st = lookForChild(ssp, "SigningTime");
			    if (st != null) {
				// The SigningTime text is stored as written, without parsing.
				signingTime[index] = st.getFirstChild().getNodeValue();
				if (logger.isDebugEnabled()) {
				    print("[checkXADES] Found Signing Time for Signer n. " + index + " : "
					    + signingTime[index]);
				}
			    }
			    sc = lookForChild(ssp, "SigningCertificate");
			    if (sc != null) {
				// The flag makes verify compare the certificate digest and issuer name.
				signingCert[index] = true;
				if (logger.isDebugEnabled()) {
				    print("[checkXADES] Found Signing Certificate for Signer n. " + index);
				}
				// Only the first Cert child is read.
				cert = lookForChild(sc, "Cert");
				if (cert != null) {
				    if (logger.isDebugEnabled()) {
					print("[checkXADES] Found Cert for Signer n. " + index);
				    }
				    certDigest = lookForChild(cert, "CertDigest");
				    if (certDigest != null) {
					if (logger.isDebugEnabled()) {
					    print("[checkXADES] Found CertDigest for Signer n. " + index);
					}
					certDigestMethod = lookForChild(certDigest, "DigestMethod");
					if (certDigestMethod != null && certDigestMethod.hasAttributes()
						&& certDigestMethod.getAttributes().getNamedItem("Algorithm") != null) {
					    signingCertDigestMethod[index] = certDigestMethod.getAttributes()
						    .getNamedItem("Algorithm").getNodeValue();
					    if (logger.isDebugEnabled()) {
						print("[checkXADES] Found CertDigest Method for Signer n. " + index
							+ " : " + signingCertDigestMethod[index]);
					    }
					}
					certDigestValue = lookForChild(certDigest, "DigestValue");
					if (certDigestValue != null) {
					    signingCertDigestValue[index] = certDigestValue.getFirstChild()
						    .getNodeValue();
					    if (logger.isDebugEnabled()) {
						print("[checkXADES] Found CertDigest Value for Signer n. " + index
							+ " : " + signingCertDigestValue[index]);
					    }
					}
				    }
				    // Issuer name and serial feed the issuer checks in verify.
				    certIssuerSerial = lookForChild(cert, "IssuerSerial");
				    if (certIssuerSerial != null) {
					if (logger.isDebugEnabled()) {
					    print("[checkXADES] Found IssuerSerial for Signer n. " + index);
					}
					certIssuerSerialName = lookForChild(certIssuerSerial, "X509IssuerName");
					if (certIssuerSerialName != null) {
					    signingCertIssuerSerialName[index] = certIssuerSerialName
						    .getFirstChild().getNodeValue();
					    if (logger.isDebugEnabled()) {
						print("[checkXADES] Found IsserSerial Name for Signer n. " + index
							+ " : " + signingCertIssuerSerialName[index]);
					    }
					}
					certIssuerSerialNumber = lookForChild(certIssuerSerial, "X509SerialNumber");
					if (certIssuerSerialNumber != null) {
					    try {
						// A serial that is not a decimal integer is ignored and leaves the slot
						// null. verify then reports the issuer serial as missing.
						signingCertIssuerSerialNumber[index] = new BigInteger(
							certIssuerSerialNumber.getFirstChild().getNodeValue());
						if (logger.isDebugEnabled()) {
						    print("[checkXADES] Found IsserSerial Number for Signer n. "
							    + index + " : "
							    + signingCertIssuerSerialNumber[index]);
						}
					    } catch (Exception e) {
					    }
					}
				    }
				}
			    } else {
				signingCert[index] = false;
			    }
			    // SigningCertificateV2 is read after SigningCertificate, so when both are present
			    // its digest method, value and issuer field overwrite the earlier ones.
			    sc2 = lookForChild(ssp, "SigningCertificateV2");
			    if (sc2 != null) {
				signingCertV2[index] = true;
				if (logger.isDebugEnabled()) {
				    print("[checkXADES] Found Signing Certificate V2 for Signer n. " + index
					    + " : " + signingTime[index]);
				}
				cert = lookForChild(sc2, "Cert");

				if (cert != null) {
				    if (logger.isDebugEnabled()) {
					print("[checkXADES] Found Cert for Signer n. " + index);
				    }
				    certDigest = lookForChild(cert, "CertDigest");
				    if (certDigest != null) {
					if (logger.isDebugEnabled()) {
					    print("[checkXADES] Found CertDigest for Signer n. " + index);
					}
					certDigestMethod = lookForChild(certDigest, "DigestMethod");
					if (certDigestMethod != null && certDigestMethod.hasAttributes()
						&& certDigestMethod.getAttributes().getNamedItem("Algorithm") != null) {
					    signingCertDigestMethod[index] = certDigestMethod.getAttributes()
						    .getNamedItem("Algorithm").getNodeValue();
					    if (logger.isDebugEnabled()) {
						print("[checkXADES] Found CertDigest Method for Signer n. " + index
							+ " : " + signingCertDigestMethod[index]);
					    }
					}
					certDigestValue = lookForChild(certDigest, "DigestValue");
					if (certDigestValue != null) {
					    signingCertDigestValue[index] = certDigestValue.getFirstChild()
						    .getNodeValue();
					    if (logger.isDebugEnabled()) {
						print("[checkXADES] Found CertDigest Value for Signer n. " + index
							+ " : " + signingCertDigestValue[index]);
					    }
					}
				    }
				    // The text of IssuerSerialV2 is stored in the issuer-name slot.
				    certIssuerSerial = lookForChild(cert, "IssuerSerialV2");
				    if (certIssuerSerial != null) {
					signingCertIssuerSerialName[index] = certIssuerSerial.getFirstChild()
					.getNodeValue();
					if (logger.isDebugEnabled()) {
					    print("[checkXADES] Found IssuerSerialV2 for Signer n. " + index);
					}
				    }
				}
			    } else {
				signingCertV2[index] = false;
			    }

			}
		    }
		}
	    }
	} catch (Exception e) {
	    if (logger.isDebugEnabled()) {
		logger.debug(e.getMessage(), e);
	    }
	    // Any failure while reading signed properties, e.g. an element with no text child, aborts
	    // parsing with 50025.
	    throw new CapiException("SigningTime encoding error", 50025);
	}

	// qp holds the QualifyingProperties of the first ds:Object that has one. Unsigned
	// properties are read only when that lookup succeeded.
	if (qp == null) {
	    return;
	}

	Node usp = null;

	try {
	    attrDef = ((Element) qp).getAttribute("xmlns");

	    // look for UnsignedProperties
	    Node up = lookForChild(qp, "UnsignedProperties");
	    // Unsigned properties are optional. Without them the signer has no counter-signatures,
	    // time stamps or embedded values.
	    if (up == null) {
		return;
	    }

	    // look for UnsignedSignatureProperties
	    usp = lookForChild(up, "UnsignedSignatureProperties");
	    if (usp == null) {
		return;
	    }

	} catch (CapiException ex) {
	    if (logger.isDebugEnabled()) {
		logger.debug(ex.getMessage(), ex);
	    }
	    throw ex;
	} catch (Exception ex) {
	    if (logger.isDebugEnabled()) {
		logger.debug(ex.getMessage(), ex);
	    }
	    throw new CapiException("UnsignedProperties error", 50025);
	}

	// The unsigned properties are parsed into the per-signer fields at this index.
	checkUnsignedProperties(usp, index);



    }
	
	/**
	 * Parses certificate values, revocation values, counter-signatures and time stamps, in that
	 * order. Failures in the first two are logged and swallowed; failures in the last two abort
	 * parsing.
	 */
	private void checkUnsignedProperties(Node usp, int index) throws CapiException {
		

			try {
					// look for xades:CertificateValues
					if (logger.isDebugEnabled()) {
						print("[checkXADES] finding xades:CertificateValues...");
					}
					// The lookup includes the prefix, so only a CertificateValues element written
					// as xades:CertificateValues is read.
					Node xadesCertificateValues = lookForChild(usp, "xades:CertificateValues");
					parseCertificateValues(index, xadesCertificateValues);
			} catch (CapiException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex.getMessage(), ex);
				}
			} catch (Exception ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex.getMessage(), ex);
				}
			}

			try {
					// look for <xades:RevocationValues>
					if (logger.isDebugEnabled()) {
						print("[checkXADES] finding <xades:RevocationValues>...");
					}
					// Likewise, only xades:RevocationValues is found. A decoding error inside it
					// is logged and the remaining steps still run.
					Node xadesRevocationValues = lookForChild(usp, "xades:RevocationValues");
					parseRevocationValues(index, xadesRevocationValues);
			} catch (CapiException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex.getMessage(), ex);
				}
			} catch (Exception ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex.getMessage(), ex);
				}
			}
					
			NodeList cs = null;
			Node n = null;

			try {
					// look for countersign
					if (logger.isDebugEnabled()) {
						print("[checkXADES] finding CounterSignatures...");
					}
					// This cheap suffix check avoids the XPath when there is no CounterSignature
					// holding a Signature.
					Node c = lookForChild(usp, "CounterSignature");
					if (c != null && lookForChild(c, "Signature") != null) {
						// select the countersignatures in the xades namespace
						
						XPath xPath = XPathFactory.newInstance().newXPath();
						xPath.setNamespaceContext(nsctx);
						// Relative to the UnsignedSignatureProperties, this selects every
						// CounterSignature child in the XAdES namespace that holds a ds:Signature.
						// It depends on nsctx.
						XPathExpression expres = xPath.compile("xades:CounterSignature[ds:Signature]");
						Object nodeSet = expres.evaluate(usp, XPathConstants.NODESET);
						cs = (NodeList) nodeSet;
					}

					if (cs != null && cs.getLength() != 0) {
						if (logger.isDebugEnabled()) {
							print("[checkXADES] Signer " + index + " has: " + cs.getLength()+ " Contersignatures");
						}
						n = null;
						List<Node> vs = new ArrayList<Node>();
						for (int i = 0; i < cs.getLength(); i++) {
							if (logger.isDebugEnabled()) {
								print("[checkXADES] parsing Countersignature element n. " + i + " ...");
							}
							// A candidate without a Signature child is skipped.
							n = lookForChild(cs.item(i), "Signature");
							if (n == null) {
								if (logger.isDebugEnabled()) {
									print("[checkXADES] CounterSignature error: missing Signature element");
								}
								continue;
							}

							XMLSignature csig = null;
							DOMValidateContext valContext = null;
							boolean isCSReferredToSignatureValue = false;
							try {
								if (logger.isDebugEnabled()) {
									print("[checkXADES] Verifying Countersignature is referred to SignatureValue");
								}
								// Each counter-signature is unmarshalled with its own context. Any
								// failure skips just that candidate.
								valContext = new DOMValidateContext(new InternalKeySelector(parsedDoc), n);
								csig = fac.unmarshalXMLSignature(valContext);

								// verify reference to signature value
								Element sv = (Element) lookForChild(signatureList.item(index),"SignatureValue");
								if (sv == null) {
									if (logger.isDebugEnabled()) {
										print("[checkXADES] Cannot find signatureValue the countersignature is referred to");
									}
									continue;
								}
								String svId = null;
								// A SignatureValue without an Id cannot be referenced, so every
								// candidate for this signer is skipped.
								if ((svId = sv.getAttribute("Id")) == null || svId.equals("")) {
									if (logger.isDebugEnabled()) {
										print("[checkXADES] missing signatureValue Id for signatureValue the countersignature is referred to");
									}
									continue;
								}
								if (logger.isDebugEnabled()) {
									print("[checkXADES] Referred SignatureValue has Id: " + svId);
								}

								// read the references
								int cRef = csig.getSignedInfo().getReferences().size();
								for (int r = 0; r < cRef; r++) {
									String referenceURI = csig.getSignedInfo().getReferences().get(r).getURI();
									if (logger.isDebugEnabled()) {
										print("[checkXADES] CounterSignature ReferenceURI is: " + referenceURI);
									}
									// With svId SV-1, the accepted forms are "#SV-1" and
									// "#xpointer(id('SV-1'))". The first matching Reference is
									// enough.
									if (referenceURI.compareTo("#" + svId) == 0|| 
										referenceURI.compareTo("#xpointer(id('" + svId + "'))") == 0) {
										if (logger.isDebugEnabled()) {
											print("[checkXADES] CounterSignature is referred to Signature Value");
										}
										isCSReferredToSignatureValue = true;
										break;
									}
								}
							} catch (Exception e) {
								if (logger.isDebugEnabled()) {
									print("CounterSignature encoding error: " + e.getMessage());
								}
								continue;
							}
							// A counter-signature with no Reference to the SignatureValue is left
							// out of the stored list.
							if (isCSReferredToSignatureValue == false) { // at least the reference to ds:SignatureValue is required
								if (logger.isDebugEnabled()) {
									print("[checkXADES] CounterSignature is not referred to Signature Value");
								}

							} else {
									vs.add(n);
								}
						}

						// The list is stored even if every candidate was rejected, so it can be
						// empty while hasCounterSignature returns true.
						ItemList s = new ItemList(vs);

						counterSig[index] = s;

					} else {
						if (logger.isDebugEnabled()) {
							print("[checkXADES] Signer " + index + " has not Contersignatures in xades namespace");
						}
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
						throw new CapiException("CounterSignature encoding error", 50025);
					}

					ItemList sts = null;
					Element ts = null;

					try {

							// look for signaturetimestamp
							if (logger.isDebugEnabled()) {
								print("[checkXADES] finding SignatureTimeStamp...");
							}

							// The suffix match finds SignatureTimeStamp under any prefix.
							sts = lookForChilds(usp, "SignatureTimeStamp");

							if (sts != null && sts.getLength() != 0) {
								if (logger.isDebugEnabled()) {
									print("[checkXADES] Signer " + index + " has: " + sts.getLength()+ " SignatureTimeStamps");
								}
								// The time stamp elements are kept in document order.
								// getSignatureTimeStamp and getTimeStamp index into this array.
								signatureTimeStamp[index] = new Element[sts.getLength()];
								for (int i = 0; i < sts.getLength(); i++) {
									ts = (Element) sts.item(i);
									signatureTimeStamp[index][i] = ts;
							}

							} else {
								if (logger.isDebugEnabled()) {
									print("[checkXADES] Signer " + index + " has not SignatureTimeStamps");
								}
							}

					} catch (Exception e) {
						if (logger.isDebugEnabled()) {
							logger.debug(e.getMessage(), e);
						}
						throw new CapiException("SignatureTimeStamp encoding error", 50025);
					}

				

	}

	/**
	 * Decodes each xades:EncapsulatedX509Certificate (base64) into the signer's certificate list.
	 * A certificate already there is not added again.
	 */
	private void parseCertificateValues(int index, Node xadesCertificateValues) throws Exception {
		if (xadesCertificateValues == null) {
			return;
		}
		
		ItemList list = lookForChilds(xadesCertificateValues, "xades:EncapsulatedX509Certificate");	
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String scert = node.getTextContent();
				// A malformed entry throws. checkUnsignedProperties logs it, and the entries
				// decoded before it stay in the list.
				Certificate cert = new Certificate(Base64.decode(scert));
				if (certsForSigner.get(index) == null) {
					certsForSigner.put(index, new LinkedList<X509Certificate>());
				}
				if (!certsForSigner.get(index).contains(cert.getInternalCert())) {
					certsForSigner.get(index).add(cert.getInternalCert());
				}
			}
		}		
	}

	/**
	 * OCSP values are parsed before CRL values. Either may be absent.
	 */
	private void parseRevocationValues(int index, Node xadesRevocationValues) throws Exception {
		if (xadesRevocationValues == null) {			
			return;
		}
		
		// Only the xades-prefixed OCSPValues and CRLValues children are read.
		Node xadesOCSPValues = lookForChild(xadesRevocationValues, "xades:OCSPValues");
		if (xadesOCSPValues != null) {
			parseOCSPValues(index, xadesOCSPValues);
		}
		
		Node xadesCRLValues = lookForChild(xadesRevocationValues, "xades:CRLValues");
		if (xadesCRLValues != null) {
			parseCRLValues(index, xadesCRLValues);
		}
		
		
	}

	/**
	 * Decodes each base64 xades:EncapsulatedOCSPValue into a BasicOCSPResp and stores it once per
	 * signer.
	 */
	private void parseOCSPValues(int index, Node xadesOCSPValue) throws Exception {
		if (xadesOCSPValue == null) {
			return;
		}
		
		ItemList list = lookForChilds(xadesOCSPValue, "xades:EncapsulatedOCSPValue");
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String socsp = node.getTextContent();
				// A malformed response throws and stops the rest of the revocation values for this
				// signer.
				BasicOCSPResp resp = OcspUtils.getInstaceByBytes(Base64.decode(socsp));
				if (ocspsForSigner.get(index) == null) {
					ocspsForSigner.put(index, new LinkedList<BasicOCSPResp>());
				}
				if (!ocspsForSigner.get(index).contains(resp)) {
					ocspsForSigner.get(index).add(resp);
				}
			}
		}
	}

	/**
	 * Decodes each base64 xades:EncapsulatedCRLValue into a CRL and stores it once per signer.
	 */
	private void parseCRLValues(int index, Node xadesCRLValues) throws Exception {
		if (xadesCRLValues == null) {
			return;
		}
		
		ItemList list = lookForChilds(xadesCRLValues, "xades:EncapsulatedCRLValue");
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				String scrl = node.getTextContent();
				// Duplicate detection relies on CRL equality through contains.
				CRL crl = new CRL(Base64.decode(scrl));
				if (crlsForSigner.get(index) == null) {
					crlsForSigner.put(index, new LinkedList<CRL>());
				}
				if (!crlsForSigner.get(index).contains(crl)) {
					crlsForSigner.get(index).add(crl);
				}
				
			}
		}
		
		
	}


	/**
	 * Requests a time stamp over message from the TSA set by setSignatureTimeStampParams and
	 * returns the raw response bytes. addSignatureTimeStamp wraps them in a TimeStampToken.
	 */
	private byte[] getTimeStamp(byte[] message) throws CapiException {

	    // A fresh random 64-bit nonce goes into every request.
	    BigInteger nonce = new BigInteger(64, Util.secureRandom);

	    ByteArrayInputStream TSReq = null;
	    String tsr = null;
	    try {
		// A configured DTSClient performs the whole exchange and returns the encoded token. The
		// HTTP code below is then skipped.
		if (TSAClient != null) {
		    return TSAClient.timeStamp(TSApolicy, TSAhashAlgorithm, message, nonce, TSAcertReq)
			    .toByteArray(false, true);
		}
		Client cli = new Client();
		// The request comes back base64-encoded and is decoded before sending.
		tsr = cli.getRequest(TSApolicy, TSAhashAlgorithm, message, false, nonce, TSAcertReq);
		if (logger.isDebugEnabled()) {
		    print("[getTimeStamp] generated TSReq");
		}
		TSReq = new ByteArrayInputStream(Util.base64DecodeStr(tsr));

	    } catch (IllegalParamException e) {
		throw new CapiException("Error generating TSReq", 50040);
	    } catch (CapiException e) {
		if (logger.isDebugEnabled()) {
		    print("[getTimeStamp] Error generating TSReq");
		}
		throw e;
	    } catch (IOException e) {
		throw new CapiException("Error sending TSReq", 50040);
	    }

	    /*
	     * Sending request to TSA url
	     */
	    byte[] XMLSignatureTS = null;

	    if (logger.isDebugEnabled()) {
		print("[getTimeStamp] trying send TSA Request ...");
	    }

	    try {
		// With an https client the request is posted as a stream. Otherwise HTTP_URLConnection
		// posts the bytes, with the basic-auth fields.
		if (TSAhttps != null) {
		    XMLSignatureTS = TSAhttps.doPost(TSA, "application/timestamp-query", TSReq, null);
		} else {
		    HTTP_URLConnection u = new HTTP_URLConnection();
		    // Both paths post with the application/timestamp-query content type to the TSA
		    // address.
		    XMLSignatureTS = u.doPost(TSA, "application/timestamp-query", Util.base64DecodeStr(tsr), TSABasicAuthUser, TSABasicAuthPassword);
		}
	    } catch (CapiException c) {
		if (logger.isDebugEnabled()) {
		    print("[getTimeStamp] Error sending TSReq");
		}
		throw c;
	    } catch (Exception c) {
		c.printStackTrace();
		if (logger.isDebugEnabled()) {
		    print("[getTimeStamp] Error sending TSReq");
		}
		throw new CapiException("Exception posting TSReq using HTTP_URLConnection: " + c.getMessage(), 91007);

	    }

	    /*
	     * Check receipt
	     */
	    if (XMLSignatureTS == null || XMLSignatureTS.length == 0) {
		throw new CapiException("Null response from TSA", 50040);
	    }

	    if (logger.isDebugEnabled()) {
		print("[getTimeStamp] received Time Stamp Token form TSA.");
	    }

	    // The bytes are returned unchecked. Their parsing is left to the caller.
	    return XMLSignatureTS;
	}

    // Parsed Document object
    private Document parsedDoc = null;

    // Signing Time list
    private String[] signingTime = null;

    /**
     * Per-signer flags: SigningCertificate or SigningCertificateV2 found. Both can be true, and
     * verify checks the first variant when both are set.
     */
    private boolean[] signingCert = null;
    private boolean[] signingCertV2 = null;
    /**
     * The digest URI and base64 digest value read from CertDigest, compared in verify.
     */
    private String[] signingCertDigestMethod = null;
    private String[] signingCertDigestValue = null;
    /**
     * Holds the X509IssuerName text, or for V2 the IssuerSerialV2 content.
     */
    private String[] signingCertIssuerSerialName = null;
    /**
     * null when the serial is missing or not a decimal integer.
     */
    private BigInteger[] signingCertIssuerSerialNumber = null;

    // Array containing lists of CounterSignature Object
    private ItemList[] counterSig = null;

    // Array containing lists of SignatureTimeStamp Object
    private Element[][] signatureTimeStamp = null;

    // ID List
    private String[] idlist = null;

    // ds:Signature Node Parent
    private org.w3c.dom.Node[] dsParent = null;

    // DN List
    private String[] dnlist = null;

    // Cert List
    private String[] certlist = null;

    // Digest algorithm List
    private String[] digestlist = null;

    // Encryption-digest algorithm List
    private String[] encdigestlist = null;

    // Signature is valid?
    private boolean[] verifiedlist = null;

    // Reference is verified?
    private boolean[][] referencedIsVerified = null;
    // reference
    private Reference[][] reference = null;

    // parsed o not parsed?
    private boolean[] parsed = null;

    // Canonicalizer algorithm
    private String canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";

    // Mimetype
    private String mimetype = "text/xml";

    // File encoding
    private String encoding = "UTF-8";

    // Maximum number of transforms allowed
    private int maxTransformNum = 5;
    // Actual Number of transforms
    private int transformNum = 0;

    /**
     * Array of reference Transformations algorithms<br>
     */
    private String[] transformAlg = null;

    /**
     * Array of reference Filters for Xpath<br>
     *
     */
    private String[] transformFilter = null;

    /**
     * NS prefix for Xpath<br>
     *
     */
    private String[] transformFilterNSPrefix = null;

    /**
     * NS Uri for Xpath<br>
     *
     */
    private String[] transformFilterNSUri = null;

    /**
     * Array of reference to XSLT or Xpath selection URL or Expression<br>
     */
    private String[] transformExpr = null;

    /**
     * NodeList containing all top-level ds:Signature(s) elements.
     */
    private NodeList signatureList = null;

    /**
     * href of the xml-stylesheet PI
     */
    private String referredStylesheet = null;

    /**
     * ProcessingInstruction object containing xml-stylesheet PI
     */
    private ProcessingInstruction nodeStylesheet = null;

    /**
     * Base URI for resolving references to external data objects.
     */
    private String baseUri = "";

    /*
     * COUNTERSIGNATURE SUPPORT
     */
    private boolean isCounterSignedEnvelope = false;
    /**
     * Index of the signer being counter-signed. setCounterSignature reads it from the other
     * envelope.
     */
    protected int signerIndexToBeCSigned = 0;
    private XMLSignature signatureToBeCSigned = null;
    /**
     * The empty CounterSignature prepared in the document. addSigner detaches it before signing,
     * and setCounterSignature looks inside it for the new ds:Signature.
     */
    protected Element counterSignatureElem = null;

    /*
     * XADES-T SUPPORT
     */
    // TSA URL
    private String TSA = null;

    // Signature Hash Algorithm
    private String TSAhashAlgorithm = null;

    /**
     * May be null. It is passed unchanged to the request builder.
     */
    private String TSApolicy = null;
    /**
     * Whether the TSA is asked to include its certificate, passed with every request.
     */
    private boolean TSAcertReq = true;

    private HttpsClient TSAhttps = null;

    /*
     * Basic authentication for TSA access.
     */
    private String TSABasicAuthUser = null;
    private String TSABasicAuthPassword = null;

    /**
     * When set, getTimeStamp(byte[]) uses it instead of the HTTP path.
     */
    private DTSClient TSAClient = null;

    /**
     * Detached URIs in the order added. addSigner resolves them against baseUri.
     */
    private List<String> detachedURI = new ArrayList<String>();
    /**
     * Default digest for references and signature, stored as the XAdES URI, here SHA-256.
     */
    private String msgDigestToBeUsed = "http://www.w3.org/2001/04/xmlenc#sha256";

    /**
     * Mode to create the Envelope: Enveloped, Enveloping or Detached.
     */
    private int mode = -1;

    /*
     * Progress Monitor
     */
    private ProgressMonitor progressMonitor = null;

    /*
     * Note bulding array
     *
     */
    private String[] note = null;
    /**
     * Expected number of detached documents, used as the percentage divisor.
     */
    private int tot;

    /**
     * -1 until construction finishes, then ST_SIGN (2) for signing envelopes or ST_PARSED (3) for
     * parsed ones. Each public method checks the state it needs.
     */
    private int status = -1;

    /**
     * Constants for status.
     */
    private static final int ST_SIGN = 2;

    /**
     * Constants for status.
     */
    private static final int ST_PARSED = 3;

    /**
     * Debug-level logging with a class tag. Callers test isDebugEnabled first to avoid building
     * the string.
     */
    protected void print(String s) {
	logger.debug("[SignedXMLEnvelope] " + s);
    }

    /**
     * A NodeList over a plain list that can grow, used for lookup results and counter-signature
     * lists.
     */
    protected class ItemList implements NodeList {
	List<Node> cs = null;

	/**
	 * Keeps the given list itself, so later additions through add show up in every holder of this
	 * ItemList.
	 */
	ItemList(List<Node> v) {
	    cs = v;
	}

	public Node item(int index) {
	    return cs.get(index);
	}

	public int getLength() {
	    return cs.size();
	}

	/**
	 * Lets setCounterSignature append new counter-signatures to an existing list.
	 */
	public void add(Node n) {
	    cs.add(n);
	}
    }

    /**
     * Get two new nodes: the first as new line the second with n tabs
     *
     * @return Node[1] with new line - with tabCount tabs
     */
    private static org.w3c.dom.Node[] getNodes(int tabCount, boolean isLastNode, Document doc) {

	// create text node representing new line followed by tabs
	String s1 = "\n";
	// Builds a newline followed by tabCount tabs; tabCount 2 gives "\n\t\t".
	for (int t = 0; t < tabCount; t++) {
	    s1 = s1.concat("\t");
	}

	Node n1 = doc.createTextNode(s1);
	Node n2 = null;
	// Only for the last node is a second text node made, with one tab fewer ("\n\t" for tabCount
	// 2). Otherwise the second slot is null.
	if (isLastNode) {
	    String s2 = "\n";
	    if (isLastNode) {
		for (int t = 0; t < tabCount - 1; t++) {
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
     * Serializes the top-level signature at this position, as it is in the DOM now, to UTF-8 bytes
     * through DOM Load and Save.
     */
    public byte[] getRawSignature(int index) {
	DOMImplementationLS impl = (DOMImplementationLS) parsedDoc.getImplementation();
	LSSerializer serializer = impl.createLSSerializer();
	LSOutput lsOutput = impl.createLSOutput();
	lsOutput.setEncoding("UTF-8");
	Writer stringWriter = new StringWriter();
	lsOutput.setCharacterStream(stringWriter);
	// The serializer writes characters to the StringWriter. The UTF-8 bytes come from the
	// conversion below.
	serializer.write(signatureList.item(index), lsOutput);

	String result = stringWriter.toString();
	try {
	    return result.getBytes("UTF-8");
	} catch (UnsupportedEncodingException ex) {
	    return result.getBytes();
	}
    }
    
	/**
	 * Returns the stored list itself, or null when nothing was collected for this signer.
	 */
	public LinkedList<X509Certificate> getCertificates(int signerInfoIdex) throws Exception{
		return certsForSigner.get(signerInfoIdex);		
	}

    
	/**
	 * null when the signer's unsigned properties held no xades:CRLValues.
	 */
	public LinkedList<CRL> getCRLS(int signerInfoIdex) throws CapiException, CRLException, CMSException {
		return crlsForSigner.get(signerInfoIdex);		
	}

	public LinkedList<BasicOCSPResp> getBasicOCSPResponses(int signerInfoIdex) throws CMSException, CRLException {
		return ocspsForSigner.get(signerInfoIdex);
	}
	
	/**
	 * True when either SigningCertificate variant was found in the signed properties.
	 */
	public boolean hasSigningCertificate(int signerInfoIndex) {
		return (signingCert[signerInfoIndex] || signingCertV2[signerInfoIndex]);
	}


	/**
	 * Canonicalizes the element subtree with the given algorithm (getSignature gives C14N 1.1 with
	 * comments). These bytes are what the signature time stamp is compared against and what
	 * getSignature returns.
	 */
	private byte[] getCanonicalC11N11ElmenteByte(final Element node, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, TransformException {
		// Looks up the DOM TransformService for the algorithm URI. An unknown URI throws
		// NoSuchAlgorithmException.
		final TransformService service = TransformService.getInstance(algorithm, "DOM");
		final DOMCryptoContext context = new DOMValidateContext(new InternalKeySelector(null), node);
		service.init(new DOMStructure(node), null);
		final Data data = service.transform(new DOMSubTreeData(node, false), context);
		// Canonicalization output is an octet stream, read fully into memory.
		InputStream is = ((OctetStreamData) data).getOctetStream();
		return IOUtils.toByteArray(is);
	}
    
}
