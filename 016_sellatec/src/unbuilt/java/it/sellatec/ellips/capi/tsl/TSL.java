package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Crypto;
import it.sellatec.ellips.capi.SignedXMLEnvelope;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class parses the Trusted Service Status List (TSL) reference document url and expose certificate list (if any) which the TSL is useful for. 
 * This class could be used to retrieve any TSL document. In case it retrieves a European List of Trusted List, 
 * it collects the url of the TSLs which are valid for this service provider.<br>
 * In particular it looks for service of type { @link #serviceTypeIDs } and with status among those listed { @link #ServiceStatusList }.<br>
 * Retrieved Certificates can be then accessed using {@link #getTrustServiceProvider()} method.<br> 
 * <p>
 * The service could be configured with a specific set of service typeIDs passed to the constructor.
 * <p>
 * In order to download any European list of Trusted Domain Scheme Lists or TSL document, the user can use one of the 
 * constructors supplied by this class. The TSL signature is verified and the Signer certificate could 
 * then be checked using the method {@link #verifySignerCertificateDigest}, which accepts as parameter
 * the digest of the signer certificate. The signer certificate could be retrieved using the  {@link #getTslSignerCertificate}
 * method. Any EU TSL Location could then be retrieved calling the method {@link #getTSLLocations}.<br>
 */
public class TSL {
    protected String xmlSchemeInformation = "SchemeInformation";
    protected String xmlSchemeOperatorName = "SchemeOperatorName";
    protected String xmlSchemeName = "SchemeName";
    protected String xmlTSLType = "TSLType";
    protected String xmlTSLSequenceNumber = "TSLSequenceNumber";
    protected String xmlIssueDate = "ListIssueDateTime";
    protected String xmldateTime = "dateTime";
    protected String xmlroot = "TrustServiceStatusList";
    protected String xmlTrustServiceProviderList = "TrustServiceProviderList";
    protected String xmlTrustServiceProvider = "TrustServiceProvider";
    protected String xmlTSPInformation = "TSPInformation";
    protected String xmlTSPName = "TSPName";
    protected String xmlName = "Name";
    protected String xmlTSPServices = "TSPServices";
    protected String xmlTSPService = "TSPService";
    protected String xmlServiceInformation = "ServiceInformation";
    protected String xmlServiceName = "ServiceName";
    protected String xmlServiceStatus = "ServiceStatus";
    protected String xmlServiceTypeIdentifier = "ServiceTypeIdentifier";
    protected String xmlServiceDigitalIdentity = "ServiceDigitalIdentity";
    protected String xmldigitalId = "DigitalId";
    protected String xmlX509Certificate = "X509Certificate";

    protected String prefix = "";
    protected String xmlPointersToOtherTSL = "PointersToOtherTSL";
    protected String xmlOtherTSLPointer = "OtherTSLPointer";
    protected String xmlTSLLocation = "TSLLocation";
    protected String xmlAdditionalInformation = "AdditionalInformation";
    protected String xmlOtherInformation = "OtherInformation";
    public static final String HASH_ALG_SHA256 = "SHA256";
    /**
     * Defines the SHA-1 (Secure Hash Algorithm 1) Hash Algorithm string
     * definition<br>
     * Value: "SHA-1"
     */
    public static final String HASH_ALG_SHA1 = "SHA-1";
    public static final String tslQualifiedName = "xmlns:tsl";
    public static final String tslNS = "http://uri.etsi.org/02231/v2#";
    public static final String typeEUlistofthelists = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists";
    public static final String typeEUgeneric = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric";
    public static final String accredited = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited";
    public static final String accreditationceased = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased";
    public static final String accreditationrevoked = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked";
    public static final String undersupervision = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

    /**
     * Service type IDs identifying CNS services.
     * <p>
     * Values:
     * 
     * <pre>
     * CNS = {
     * 	&quot;http://uri.etsi.org/TrstSvc/Svctype/IdV&quot;
     * 	};
     * </pre>
     */
    public static String[] CNS_serviceTypeIDs = {
	"http://uri.etsi.org/TrstSvc/Svctype/IdV" };
    /**
     * Default URL reference to the EU list of the lists
     */
    public static String URL_ListOfList = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";
    /**
     * Default URL reference to the Italian TSL which count only CNS
     * certificates
     */
    public static String URL_CNSList = "https://applicazioni.cnipa.gov.it/TSL/IT_TSL_CNS.xml";
    /**
     * Default URL reference to the Italian signed TSL
     */
    public static String URL_DSList = "https://applicazioni.cnipa.gov.it/TSL/IT_TSL_signed.xml";
    protected String[] ServiceStatusList = { accredited, accreditationceased,
	accreditationrevoked, undersupervision };

    /**
     * Default set of Service Type IDs which should be parsed and recognized by
     * this TSL class. <p>
     * Set could be modified by {@link #setServiceTypeIDs} method
     * <p>
     * Default values are:
     * <ul>
     * <li>"http://uri.etsi.org/TrstSvc/Svctype/CA/QC"
     * <li>"http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST";
     * <li>"http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC";
     * </ul>
     */
    protected String[] serviceTypeIDs = {
	"http://uri.etsi.org/TrstSvc/Svctype/CA/QC",
	"http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST",
	"http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC" };
    private Vector<TrustServiceProvider> trustServiceProviders = null;
    private boolean isEuropeanTSL = false;
    private Vector<String> TSLLocations = null;
    public static int readTO = 100000;
    private Proxy proxy = null;
    private String schemeName = null;
    private String schemeOper = null;
    private String type = null;
    private int seqNumber = 0;
    private Date issueDate = null;

    public static boolean debug = false;
    private boolean isSigned = false;
    private boolean isParsed = false;
    private String tslTemporaryFileName = null;
    Date signDate = null;
    private X509Certificate tslSignerCertificate = null;

    /**
     * Parses the signed TSL content: scheme information and, depending on the
     * TSL type, either the trust service providers or the pointers to other TSLs
     * 
     * @param node
     *            document holding the signed TSL content
     * @throws Exception
     *             when the TSL content has an invalid format
     */
    private void parseTSL(Node node) throws Exception {
	// controllo intestazione
	if (!verifyChildNum(node, 1, 1)) { // root deve avere un solo figlio
	    print("Invalid signature: invalid root child num");
	    throw new Exception(
		    "Invalid signature: TSL root children number");

	}
	Node n = null;
	n = node.getFirstChild(); // root
	print("node.getNodeName(): " + n.getNodeName());
	print("node.getNamespaceURI(): " + n.getNamespaceURI());
	print("node.getPrefix(): " + n.getPrefix());
	if ((n.getPrefix() == null)||(n.getPrefix().trim().equals(""))||(n.getNamespaceURI()
		.compareToIgnoreCase(tslNS) != 0))
	    print ("Not using prefix namespace");
	else{
	    String p = n.getPrefix()+":";
	    print("Using prefix namespace: " + p);
	    xmlSchemeInformation =  p + xmlSchemeInformation;
	    xmlSchemeOperatorName = p + "SchemeOperatorName";
	    xmlSchemeName = p + xmlSchemeName;
	    xmlTSLType = p + xmlTSLType;
	    xmlTSLSequenceNumber = p + xmlTSLSequenceNumber;
	    xmlIssueDate = p + xmlIssueDate;
	    xmldateTime = p + xmldateTime;
	    xmlroot = p + xmlroot;
	    xmlTrustServiceProviderList = p + xmlTrustServiceProviderList;
	    xmlTrustServiceProvider = p + xmlTrustServiceProvider;
	    xmlTSPInformation = p + xmlTSPInformation;
	    xmlTSPName = p + xmlTSPName;
	    xmlName = p + xmlName;
	    xmlTSPServices = p + xmlTSPServices;
	    xmlTSPService = p + xmlTSPService ;
	    xmlServiceInformation = p + xmlServiceInformation;
	    xmlServiceName = p + xmlServiceName; 
	    xmlServiceStatus = p + xmlServiceStatus;
	    xmlServiceTypeIdentifier = p + xmlServiceTypeIdentifier;
	    xmlServiceDigitalIdentity = p + xmlServiceDigitalIdentity;
	    xmldigitalId = p + xmldigitalId;
	    xmlX509Certificate = p +xmlX509Certificate;
	    xmlPointersToOtherTSL = p + xmlPointersToOtherTSL;
	    xmlOtherTSLPointer = p + xmlOtherTSLPointer;
	    xmlTSLLocation = p + xmlTSLLocation;
	    xmlAdditionalInformation = p + xmlAdditionalInformation;
	    xmlOtherInformation = p + xmlOtherInformation;
	}
	if ((n == null)
		|| (n.getNodeName().compareToIgnoreCase(xmlroot) != 0)) {
	    throw new Exception("Invalid format: " + xmlroot
		    + " not found as root");
	}

	Node SI = getChild(n, xmlSchemeInformation);// SchemeInformation
	if (SI == null)
	    throw new Exception("Invalid format: " + xmlSchemeInformation
		    + " not found in " + xmlroot + " children");

	//Type
	Node type = getChild(SI, xmlTSLType);// TSLType
	if (type == null)
	    throw new Exception("Invalid signature: " + xmlTSLType
		    + " not Signed");
	String stype = type.getFirstChild().getNodeValue();
	print("TSL type is: " + stype);
	setType(stype);
	if (stype.compareToIgnoreCase(typeEUlistofthelists) == 0)
	    isEuropeanTSL = true;

	//Sequence Number
	Node SN = getChild(SI, xmlTSLSequenceNumber);// TSLSequenceNumber
	if (SN == null)
	    throw new Exception("Invalid format: " + xmlTSLSequenceNumber
		    + " not found in " + xmlSchemeInformation + " children");
	String sSN = SN.getFirstChild().getNodeValue();
	print("TSL Sequence number is: " + sSN);
	int nSN = 0;
	try {
	    nSN = Integer.parseInt(sSN);
	} catch (Exception e) {
	    throw new Exception("Invalid format: " + xmlTSLSequenceNumber
		    + " is not numeric");
	}
	setSequenceNumber(nSN);

	// Scheme Operator name
	Node sO = getChild(SI, xmlSchemeOperatorName);// SchemeOperatorName
	if (sO == null)
	    throw new Exception("Invalid format: " + xmlSchemeOperatorName
		    + " not found in " + xmlSchemeInformation + " children");
	Node ON = getChild(sO, xmlName);// Name
	if (ON == null)
	    throw new Exception("Invalid format: " + xmlName + " not found in "
		    + xmlSchemeOperatorName + " children");
	String sON = ON.getFirstChild().getNodeValue();
	print("TSL schemeOperName is: " + sON);
	setSchemeOper(sON);

	//Scheme name
	Node sN = getChild(SI, xmlSchemeName);// SchemeName
	if (sN == null)
	    throw new Exception("Invalid format: " + xmlSchemeName
		    + " not found in " + xmlSchemeInformation + " children");
	Node SN2 = getChild(sN, xmlName);// Name
	if (SN2 == null)
	    throw new Exception("Invalid format: " + xmlName + " not found in "
		    + xmlSchemeName + " children");
	String sSN2 = SN2.getFirstChild().getNodeValue();
	print("TSL schemeOperName is: " + sSN2);
	setSchemeName(sSN2);

	// data
	Node iD = getChild(SI, xmlIssueDate);// ListIssueDateTime
	if (iD == null)
	    throw new Exception("Invalid format: " + xmlIssueDate
		    + " not found in " + xmlSchemeInformation + " children");
	String sID = iD.getFirstChild().getNodeValue();
	print("TSL issue date is: " + sID);
	try {
	    print ("parse TSL issue date...");
	    setIssueDate (parseXMLTime(sID));
	} catch(Exception e) {
	    print("Exception parsing TSL issued date: " + e.getMessage());
	    setIssueDate (null);
	}

	if (!isEuropeanTSL) {
	    // In Presenza di Trust List occorre recuperare i certificati
	    // utilizzati
	    // per firmare le entita da auteniticare.
	    // Procedo facendo un parsing sui TrustServiceProviderList
	    // recuperando tutti i certificati pubblici 
	    //
	    // Recupero il nodo TrustServiceProviderList
	    Node tspl = getChild(n, xmlTrustServiceProviderList);
	    if (tspl == null) {
		trustServiceProviders = null; 
		print("No trustServiceProviders in TSL");
		return;
	    }
	    //
	    // Recupero tutti i TSP
	    Vector tsp = getChildren(tspl, xmlTrustServiceProvider);
	    if ((tsp == null) || (tsp.size()==0)) {
		print("No trustServiceProviders in TSL");
		return;
	    }
	    print("Found " + tsp.size() + " TrustServiceProvider items");
	    //
	    // Per ogni TSP recupero i servizi trusted
	    trustServiceProviders = new Vector<TrustServiceProvider>();
	    for (int i = 0; i < tsp.size(); i++) {
		parseTrustServiceProvider ((Node)(tsp.elementAt(i)));
	    }
	    //
	    // Conto tutti i certificati associati ai servizi dei TrustServiceProviders
	    int count_=0;
	    for (int i = 0; i < trustServiceProviders.size(); i++) {
		print ("-----");
		print(i + "-TrustServiceProvider: " + trustServiceProviders.elementAt(i).getName());
		Vector services = trustServiceProviders.elementAt(i).getTSPService();
		for (int k = 0; k < services.size(); k++){
		    if ((((TSPService)services.elementAt(k)).getCertificates()!= null)&&
			  (((TSPService)services.elementAt(k)).getCertificates().size()>0))
			count_ += ((TSPService)services.elementAt(k)).getCertificates().size();
		}
	    }  
	    print("Found totally " + count_ + " certificate items in the TSL");
	}
	else{ // lista europea
	    TSLLocations = new Vector<String>();
	    // controllo i pointers alle TSL
	    //
	    // Recupero il nodo xmlPointersToOtherTSL
	    Node node1 = getChild(SI, xmlPointersToOtherTSL); // <PointersToOtherTSL/>
	    if (node1 == null) {
		TSLLocations = null; 
		print("No TSLLocations in TSL");
		return;
	    }
	    //
	    // Recupero tutti gli xmlOtherTSLPointer
	    Vector OTP = getChildren(node1, xmlOtherTSLPointer);
	    if ((OTP == null) || (OTP.size()==0)) {
		print("No TSLLocations in TSL");
		return;
	    }
	    print("Found " + OTP.size() + " xmlOtherTSLPointer items");
	    for (int i = 0; i < OTP.size(); i++){
		Node OTPItem = (Node) OTP.elementAt(i);
		Node ON2 = getChild(OTPItem, xmlTSLLocation);// TSLLocation
		if (ON2 == null) 
		    continue;
		String TSLL = ON2.getFirstChild().getNodeValue();
		print("location is: " + TSLL);
		//
		// mimetype is a required element
		Node MT = getChild(OTPItem, xmlAdditionalInformation);// AdditionalInformation
		if (MT == null) 
		    continue;
		Vector OI = getChildren(MT, xmlOtherInformation);// OtherInformation
		if ((OI == null)||(OI.size()==0)) 
		    continue;
		boolean validMT = false;
		for (int k=0; k<OI.size(); k++) // valid mimetype is enough
		{
		    Node n1=null;
		    n1 = getChildByLocalName((Node)OI.elementAt(k), "MimeType");
		    if (n1 == null) continue;
		    String m = n1.getFirstChild().getNodeValue();
		    print("mymeType is: " + m);
		    if (m.compareToIgnoreCase("application/vnd.etsi.tsl+xml") == 0){
		    	validMT = true;
		    	break;
		    }
		}
		if (validMT){
		    print("Valid TSL location: " + TSLL);
		    TSLLocations.add(TSLL);
		}
	    }
	}
	return;
    }

    private void parseTrustServiceProvider (Node tdp) throws Exception {
	    Node services = getChild(tdp, xmlTSPServices);
	    if (services == null) {
		print ("Invalid format: " + xmlTSPServices + " not found in " + xmlTrustServiceProvider+" children");
		return;
	    }

	    Vector service_vec = getChildren(services, xmlTSPService);
	    if ((service_vec == null) || (service_vec.size()==0)) {
		print ("Invalid format: " + xmlTSPService + " not found in " + xmlTSPServices + " children");
	    	return;
	    }

	    TSPService tspService;
	    TrustServiceProvider provider;
	    Vector services_parsed;
	    //
	    // recupero il nome del TSP
	    Node TSPInfo = getChild(tdp, xmlTSPInformation);
	    TSPInfo = getChild (TSPInfo, xmlTSPName);
	    TSPInfo = getChild (TSPInfo, xmlName);
	    print (TSPInfo.getFirstChild().getNodeValue() + " has " + service_vec.size()+ " " +xmlTSPService + " items");
	    //
	    // costruisco la lista di TSPService
	    services_parsed = new Vector<TSPService>();
	    for (int j = 0; j < service_vec.size(); j++){
		tspService = parseService((Node)service_vec.elementAt(j));
		if (tspService!=null)
		    services_parsed.add(tspService);
	    }
	    //
	    // costruisco il provider con list di TSPService
	    provider = new TrustServiceProvider();
	    provider.setName(TSPInfo.getFirstChild().getNodeValue());
	    provider.setTSPService(services_parsed);
	    //
	    // aggiungo il provider alla lista
	    trustServiceProviders.add(provider);
    }

    private TSPService parseService (Node n) throws Exception {
	TSPService ret;
	// Recupero il ServiceInformation del node
	Node serviceInfo = getChild(n, xmlServiceInformation);
	if (serviceInfo == null) {
		print ("Invalid format: " + xmlServiceInformation + " not found in " + xmlTSPService+" children");
		return null;
	}
	//
	// Controllo se ServiceInformation e' del tipo giusto
	//
	Node serviceTypeId = getChild(serviceInfo, xmlServiceTypeIdentifier);
	if (serviceTypeId == null) {
		print ("Invalid format: " + xmlServiceTypeIdentifier + " not found in " + xmlServiceInformation + " children");
		return null; 
	}
	//
	//Controllo se il service type id corrisponde ad uno di quelli gestiti
	print ("Checking " + serviceTypeId.getNodeName() +": "+serviceTypeId.getFirstChild().getNodeValue());
	if (serviceTypeId.getFirstChild().getNodeValue() == null)
	    return null;
	//
	int i=0;
	for (i=0; i < serviceTypeIDs.length; i++){
	    if (serviceTypeId.getFirstChild().getNodeValue()
		    .compareToIgnoreCase(serviceTypeIDs[i])==0)
		break;   
	}
	if (i == serviceTypeIDs.length)
	    return null; 		
	print ("Valid " + xmlServiceTypeIdentifier);
	// Recupero il ServiceName
	Node sN = getChild (serviceInfo, xmlServiceName);
	if (sN == null) {
	    print ("Invalid format: " + xmlServiceName + " not found");
	    return null;
	}
	sN = getChild (sN, xmlName);
	if (sN == null) {
	    print ("Invalid format: " + xmlName + " not found");
	    return null;
	}
	// Verifico lo stato del servizio
	//
	Node SS = getChild(serviceInfo, xmlServiceStatus);// ServiceStatus
	if (SS == null) {
	    print ("Invalid format: " + xmlServiceStatus + " not found");
	    return null;
	}
	print ("Checking " + xmlServiceStatus + ": "+SS.getFirstChild().getNodeValue());
	//
	// Controllo se lo stato e' tra quelli gestiti
	for (i=0; i < ServiceStatusList.length; i++){
	    if (SS.getFirstChild().getNodeValue().compareToIgnoreCase(ServiceStatusList[i])==0)
		break; 
	}
	if (i == ServiceStatusList.length){
	    return null;
	}
	// Parso il certificato da usare
	print("Status has to be managed ...");
	Vector certs = getCertificates(serviceInfo);
	if ((certs==null)||(certs.size()==0)){
	    print ("No X509Certificates supplyed");
	    return null;
	}
	print ("Found " + certs.size()+ " X509Certificates");
	ret = new TSPService();
	ret.setName(sN.getFirstChild().getNodeValue());
	ret.setCertificates(certs);
	ret.setStatus(SS.getFirstChild().getNodeValue());
	print ("Added TSPService Name: " + sN.getFirstChild().getNodeValue());
	return ret;
    }

    private Vector<X509Certificate> getCertificates (Node n) throws Exception {
	// Recupero il ServiceDigitalIdentity
	Node SDI = getChild(n, xmlServiceDigitalIdentity);
	if (SDI == null) {
	    print ("Invalid format: " + xmlServiceDigitalIdentity + " not found in " + xmlServiceInformation + " children");
	    return null;
	}

	Vector serviceDigitalIdentitys = getChildren (SDI, xmldigitalId);
	if ((serviceDigitalIdentitys == null)||(serviceDigitalIdentitys.size() == 0)) {
	    print ("Invalid format: " + xmldigitalId + " not found in " + xmlServiceDigitalIdentity + " children");
	    return null;
	}
	Vector<X509Certificate> certs = new Vector<X509Certificate>();
	//
	// Parso individualmente tutte le identita
	for (int ii = 0; ii < serviceDigitalIdentitys.size(); ii++){
	    Node digitalId = getChild((Node)serviceDigitalIdentitys.elementAt(ii), xmlX509Certificate);
	    if (digitalId == null) 
		continue;
	    String sdi = digitalId.getFirstChild().getNodeValue();
	    try {
		certs.add((new Certificate(Util.getBytes(sdi))).getInternalCert());
	    } catch (CapiException e){
		print ("Exception parsing certificate: " + e.getMessage() + ";" + e.getErrorCode());
		Trace.print(e);
	    }
	}
	return certs;
    }

    /**
     * Retrieve node having name xml in enclosed in n
     * 
     * @param n
     *            root node
     * @param xml
     *            name of the child
     * @return first matching child node, null if none
     * @see Node
     */
    private static Node getChild(Node n, String xml) {
	NodeList l = n.getChildNodes();
	int max = l.getLength();
	if (max <= 0)
	    return null;
	for (int i = 0; i < max; i++) {
	    Node l1 = l.item(i);
	    if (l1.getNodeName().compareToIgnoreCase(xml) == 0)
		return l1;
	}
	return null;
    }

    private static Node getChildByLocalName(Node n, String name) {
	NodeList l = n.getChildNodes();
	for (int i = 0; i < l.getLength(); i++) {
	    Node l1 = l.item(i);
	    if (name.equalsIgnoreCase(l1.getLocalName()))
		return l1;
	}
	return null;
    }

    /**
     * Retrieve all nodes having name xml in enclosed in n
     * 
     * @param n
     *            root node
     * @param xml
     *            name of the children
     * @return Vector<Node> series of nodes matching 'xml', null if n has no children
     * @see Node
     */
    private Vector<Node> getChildren(Node n, String xml) {
	Vector retVal = new Vector();

	NodeList l = n.getChildNodes();
	int max = l.getLength();
	if (max <= 0)
	    return null;
	for (int i = 0; i < max; i++) {
	    Node l1 = l.item(i);
	    if (l1.getNodeName().compareToIgnoreCase(xml) == 0)
		retVal.add(l1);
	}
	return retVal;
    }

    /**
     * Verify that the number of children of node n is between min and max
     * 
     * @param n
     *            node
     * @param min
     *            minimum number of children
     * @param max
     *            maximum number of children
     * @return true if childNodes>=min && childNodes <=max,false otherwise
     * @see Node
     */
    private static boolean verifyChildNum(Node n, int min, int max) {
	int num = n.getChildNodes().getLength();
	if ((num >= min) && (num <= max))
	    return true;
	else
	    return false;
    }

    /**
     * Set the service typeIDs which have to be managed by this
     * TSL class. Default values are defined in {@link #serviceTypeIDs}.
     * 
     * @param ids typeIDs.
     */
    private void setServiceTypeIDs(String[] ids) {
	serviceTypeIDs = ids;
    }

    /**
     * Downloads, verifies and parses the TSL at the given location.
     * <p>
     * The default set of Service Type IDs {@link #serviceTypeIDs} is used and
     * server certificates are not trusted blindly.
     * 
     * @param location
     *            The URL from which the TSL is retrieved
     * @param cl
     *            HttpsClient used for the download; when null a URL connection is used
     * @throws CapiException
     *             When any error occurs downloading, verifying or parsing the TSL
     */
    public TSL (String location, HttpsClient cl) throws CapiException{
	this (location, cl, false, null);
    }
    
    /**
     * Downloads, verifies and parses the TSL at the given location.
     * <p>
     * The default set of Service Type IDs {@link #serviceTypeIDs} is used.
     * 
     * @param url
     *            The URL from which the TSL is retrieved
     * @param cl
     *            HttpsClient used for the download; when null a URL connection is used
     * @param trustAll
     *            When set to true all server certificates are trusted (used only when cl is null)
     * @throws CapiException
     *             When any error occurs downloading, verifying or parsing the TSL
     * @see #verifySignerCertificateDigest
     */
    public TSL(String url, HttpsClient cl, boolean trustAll)
	    throws CapiException {
	this(url, cl, trustAll, null);
    }

    /**
     * Downloads, verifies and parses the TSL at the given location.
     * 
     * @param url
     *            The URL from which the TSL is retrieved
     * @param cl
     *            HttpsClient used for the download; when null a URL connection is used
     * @param trustAll
     *            When set to true all server certificates are trusted (used only when cl is null)
     * @param serviceTypeIDs
     *            [optional], Set of Service Type IDs which should be parsed and
     *            recognized by this TSL class
     * @throws CapiException
     *             When any error occurs downloading, verifying or parsing the TSL
     * @see #verifySignerCertificateDigest
     */
    public TSL(String url, HttpsClient cl, boolean trustAll,
	    String[] serviceTypeIDs)
	    throws CapiException {
	this(url, cl, trustAll, serviceTypeIDs, null);
    }

    /**
     * Downloads, verifies and parses the TSL at the given location.
     * 
     * @param url
     *            The URL from which the TSL is retrieved
     * @param cl
     *            HttpsClient used for the download; when null a URL connection is used
     * @param trustAll
     *            When set to true all server certificates are trusted (used only when cl is null)
     * @param serviceTypeIDs
     *            [optional], Set of Service Type IDs which should be parsed and
     *            recognized by this TSL class
     * @param proxy
     *            [optional] Proxy object that has to be used
     * @throws CapiException
     *             When any error occurs downloading, verifying or parsing the TSL
     * @see #verifySignerCertificateDigest
     */
    public TSL(String url, HttpsClient cl, boolean trustAll,
	    String[] serviceTypeIDs, Proxy proxy)
	    throws CapiException {
	if ((url == null) || (url.trim().length() == 0))
	    throw new CapiException("Null URL", 1001);
	if (serviceTypeIDs != null)
	    setServiceTypeIDs(serviceTypeIDs);
	if (proxy != null)
	    this.proxy = proxy;

	boolean loaded = false;
	try {
	    print("loadingDocument " + url);
	    loadDocument(url,cl,trustAll);
	    loaded = true;
	} catch (CapiException ce) {
	    throw ce;
	} catch (ParserConfigurationException e) {
	    throw new CapiException(
		    "ParserConfigurationException " + e.getMessage()
			    + " loading " + url, 50022);
	} catch (IOException e) {
	    throw new CapiException("IOException " + e.getMessage()
		    + " loading " + url, 50025);
	} catch (SAXException e) {
	    throw new CapiException("SAXException " + e.getMessage()
		    + " loading " + url, 50025);
	} catch (Exception e) {
	    throw new CapiException("Exception " + e.getMessage() + " loading "
		    + url, 50040);
	} finally {
	    if (!loaded && tslTemporaryFileName != null)
		new File(tslTemporaryFileName).delete();
	}

	try {
	    parseTSL(verifyXMLSignature());
	    isParsed = true;
	} catch (CapiException ce) {
	    print("Excepiton in TSL: " + ce.getMessage());
	    Trace.print(ce);
	    throw ce;
	} catch (SAXException e) {
	    print ("SAXException: " + e.getMessage());
	    Exception ee = e;
	    if (e.getException() != null) ee =e.getException();
	    ee.printStackTrace();
	    throw new CapiException(e.getMessage(), 50040);
	} catch (ParserConfigurationException e) {
	    print("ParserConfigurationException: " + e.getMessage());
	    Trace.print(e);
	    throw new CapiException(e.getMessage(), 50040);
	} catch (Exception e) {
	    print("Exception: " + e.getMessage());
	    Trace.print(e);
	    throw new CapiException(e.getMessage(), 50040);
	} finally {
	    if (tslTemporaryFileName != null)
		new File(tslTemporaryFileName).delete();
	}
    }

    private InputStream getFile(String uri, boolean trustAll)
	    throws CapiException {
	InputStream in = null;
	URLConnection conn = null;
	try {
	    print("retrieving data from URL " + uri);
	    URL u = new URL(uri);
	    SSLSocketFactory ssf = null;
	    if ((u.getProtocol().compareToIgnoreCase("https")==0)&&(trustAll)){
		print("UNTRUST Https ...");
		// Create a trust manager that does not validate certificate
		// chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		    }

		    public void checkClientTrusted(
			    java.security.cert.X509Certificate[] certs,
			    String authType) {
		    }

		    public void checkServerTrusted(
			    java.security.cert.X509Certificate[] certs,
			    String authType) {
		    }
		} };
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts,
			new SecureRandom());
		ssf = sc.getSocketFactory();
	    }
	    else if (u.getProtocol().compareToIgnoreCase("https")==0)
		print ("TRUST Https ...");
	    print("opening connection to URL " + u);
	    if (proxy != null) {
		print("passing through proxy .." + proxy.toString());
		conn = u.openConnection(proxy);
	    } else
		conn = u.openConnection();
	    if (ssf!=null){
		HttpsURLConnection connHttps = (HttpsURLConnection)conn;
		connHttps.setSSLSocketFactory(ssf);
		
	    }

	    conn.setDoInput(true); // fare il get
	    conn.setUseCaches(false);
	    conn.setReadTimeout(readTO);
	    print("getting input stream ");
	    in = conn.getInputStream();
	} catch (Exception e) {
	    print("Exception: " + e.getMessage());
	    Trace.print(e);
	    throw new CapiException(e.getMessage(), 50040);
	}
	return in;

    }

    /**
     * Returns the Trusted Service Lists (TSL) locations found in European List of Trusted Lists (LOTL) 
     * @return the TSL locations, null if this is not a European List of Trusted Lists
     */
    public Vector<String> getTSLLocations (){
	if (isEuropeanTSL)
	    return TSLLocations;
	return null;
    }

    /**
     * Verify TSL signature and return the signed content
     * 
     * @return the signed TSL content, null if no signed reference is found
     * @throws CapiException
     *             in case of error verifying TSL signature or TSL not signed
     */
    protected Document verifyXMLSignature() throws CapiException {
	Document data = null;
	SignedXMLEnvelope sxe = null;
	isSigned = false;
	InputStream tslIs = null;
	String certToLoad =null;
	String []signers = null;
	try {
	    tslIs = new FileInputStream(tslTemporaryFileName);
	} catch (FileNotFoundException e) {
	    throw new CapiException("tslTemporaryFileName not found", 50040);
	}
	try {
	    sxe = new SignedXMLEnvelope(tslIs);
	    signers = sxe.listSigners();
	} catch (CapiException e) {
		throw e;
	} finally {
	    try{tslIs.close();}catch(Exception e){}
	}
	if ((signers==null)||(signers.length==0)){
	    print ("No signers found. TSL is not signed");
	    throw new CapiException("TSL is not signed",50001);
	}
	print("Checking first TSL signature");
	try {
	    certToLoad = sxe.verify(0);
	    tslSignerCertificate = (new Certificate(certToLoad.getBytes())).getInternalCert();
	    print ("TSL signature verified successfully.");
	    print ("Signed TSL. TSL signer: " + tslSignerCertificate.getSubjectX500Principal()); 
	    TimeStampToken tst = null;
	    signDate = null;
	    //Controllo di verificare marcatura temporale
	    try{
		if (sxe.getNumSignatureTimeStamp(0)>0){
		    tst = sxe.getSignatureTimeStamp(0, 0);
		    if (tst!=null) {
			signDate = Util.getDateFromTStamp (tst);
			print ("TSL TimeStamped signTime: " +  signDate.toString());
		    }
		}
	    }catch(Exception e){
		tst = null;
		signDate = null;
	    }
	    //Se non marcato migliore sforzo di recupero signingTime dall'xades 
	    if (signDate == null){
		String t = sxe.getSigningTime(0);
		if (t!=null){
		    try {
			print ("[verifyXMLSignature] parse TSL signTime: " +  t);
			signDate = parseXMLTime (t);
			print ("TSL signTime: " +  signDate.toString());
		    } catch (Exception e) {
			print ("Unable to parse SignTime: " +  e.getMessage());
		    }
		}
	    }

	    int refLen=sxe.getNumReference(0);
	    print ("TSL signature has " + refLen + " Reference items...");
	    isSigned = true;
	    for (int ii=0;ii<refLen;ii++) {
		boolean isValid= sxe.getReferenceIsVerified(0,ii);
		print (ii + " Reference verification is " + isValid);
		if (!isValid){
		    print ("reference item " + ii + " verification failed");
		    throw new CapiException("reference item " + ii + " verification failed ",3010);
		} else{
		    Reference refTest= sxe.getReferenceInfo(0,ii);
		    String type = refTest.getType();
		    print ("Reference Type is " + type);
		    String uri = refTest.getURI();
		    if (uri.startsWith("#") || uri.startsWith("'#xpointer(") || uri.compareTo("") == 0){
			if ((uri.compareTo("") != 0) && (uri.startsWith("#SignedProperties")|| 
				uri.startsWith("#xpointer(id('SignedProperties") ||
				type.endsWith("#SignedProperties")))
			    print ("reference item is referred to signedProperties ... ");
			else{
			    XMLSignatureInput xmlInput = refTest.getContentsAfterTransformation();
			    print ("Reference getContentsAfterTransformation is initialized: " + xmlInput.isInitialized());
			    data = null;
			    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			    dbFactory.setNamespaceAware(true);
			    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			    DocumentBuilder builder = dbFactory.newDocumentBuilder();
			    if(xmlInput.isOctetStream()){
				print ("Reference getContentsAfterTransformation is an octectstream..");
				data = builder.parse(xmlInput.getOctetStream());
			    }else {
				byte[] xmlInputBytes;
				if ((xmlInputBytes = xmlInput.getBytes()) != null){
				    print ("Reference getContentsAfterTransformation is a bytearray");
				    data = builder.parse(new ByteArrayInputStream(xmlInputBytes));
				}
			    }
			    if (data != null){
				print("Found signed data");
				break;
			    }
			}
		    }else
			print("reference item is an external resource!!");
		} 
	    }
	} catch (CapiException ce) {
	    Trace.print(ce);
	    throw ce;
	} catch (Exception ee) {
	    print ("TSL has an invalid signature");
	    Trace.print(ee);
	    throw new CapiException("Exception verifying TSL signature " + ee.getMessage() ,3010);
	}
	return data;
    }
    
    public static Date parseXMLTime(String time) throws Exception{ 

	SimpleDateFormat df = null;
	try {
	    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    df.setTimeZone(TimeZone.getTimeZone("Zulu"));
	    return df.parse(time);
	} catch(Exception e) {
	    SimpleDateFormat df_1 = null;
	    try {
		
		df_1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		df_1.setTimeZone(TimeZone.getTimeZone("Zulu"));
		//set normalized TimeStamp string from 2013-03-11T20:59:48+09:00 to  2013-03-11T20:59:48+0900
		String normalizedTime = time.replaceAll("([\\+\\-]\\d\\d):(\\d\\d)", "$1$2");
		return df_1.parse(normalizedTime);
		
	    } catch (Exception e1) {
		print ("Exception parsing TSL issue date: "  + e1.getMessage());
		return null;
	    }
	}
    }
    /**
     * Verify if TSL document is signed or not
     * @return true if TSL document is signed, false otherwise
     * @throws CapiException
     */
    public boolean isTslSigned() throws CapiException {
	if (!isSigned){
	    print("TSL is not signed");
	    return false;
	}
	print("TSL is signed");
	return true;
    }

    /**
     * Returns the certificate of the TSL signer
     * 
     * @return the TSL signer certificate
     * @throws CapiException if TSL is not parsed 
     *                       
     * @see #verifySignerCertificateDigest
     */
    public X509Certificate getTslSignerCertificate () throws CapiException{
	if (!isParsed){
	    print ("TSL not Parsed");
	    throw new CapiException("TSL not Parsed", 50022);
	}
	return tslSignerCertificate;
    }

    /**
     * Checks the digest of the TSL signer certificate against the supplied one
     * 
     * @param aLGO hash algorithm used to compute the digest
     * @param signerDigest expected digest of the signer certificate, hex encoded
     * @return true if the digest of the signer certificate matches, false otherwise
     * @throws CapiException if TSL is not parsed or there is no valid signer certificate
     *                       
     * @see #getTslSignerCertificate
     */
    public boolean verifySignerCertificateDigest (String aLGO, String signerDigest) throws CapiException{
	if (!isParsed){
	    print ("TSL not Parsed");
	    throw new CapiException("TSL not Parsed", 50022);
	}
	if (tslSignerCertificate==null)
	    throw new CapiException("No signer certificate", 30005);
	Crypto c = new Crypto();
	byte[] res;
	try {
	    res = c.hash(tslSignerCertificate.getEncoded(), aLGO);
	} catch (CertificateEncodingException e) {
	    e.printStackTrace();
	    throw new CapiException("Wrong signer certificate format", 30005);
	}
	if(signerDigest.compareToIgnoreCase(new String(Hex.encode(res)))==0){
	    print ( "AUTHENTICATED TSL signer: " + tslSignerCertificate.getSubjectDN().getName());
	    return true;
	}
	print ( "NOT AUTHENTICATED EUROPEAN TSL signer: " + tslSignerCertificate.getSubjectDN().getName());
	return false;
    }

    /**
     * This method sets the TO in milliseconds for destination line read
     * 
     * @param millis
     *            TimeOut in ms to be set for read operation
     */
    public static void setReadTO(int millis) {
	readTO = millis;
    }

    /**
     * Parses the XML document at the given location
     * 
     * @param url
     *            location of the XML document
     * @throws Exception
     *             Exception parsing the document
     */
    protected static Document loadDocument(String url)
	    throws ParserConfigurationException, SAXException, IOException {
	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	dbFactory.setNamespaceAware(true);
	dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	DocumentBuilder builder = dbFactory.newDocumentBuilder();
	return builder.parse(url);
    }
    protected void loadDocument(String url,HttpsClient cl, boolean tryToUnTrust) throws CapiException, ParserConfigurationException, SAXException, IOException {
	File f=null;
	try{
	    f = File.createTempFile("TSL", null);
	    f.deleteOnExit();
	    print ("Temporary saving TSL in: " + f.getAbsolutePath());
	    tslTemporaryFileName = f.getAbsolutePath();
	} catch (Exception e){
		throw new CapiException(e.getMessage(), 50040);
	}
	if (cl != null)
	{
	    print ("downloading TSL using HttpsClient");
	    try{
		cl.doGet(url, tslTemporaryFileName,false);
	    } catch (CapiException ce){
	    	throw ce;
	    } catch(Exception e){
			Trace.print(e);
	    	throw new CapiException(e.getMessage(), 50040);
	    }

	}else{

	    print ("downloading TSL using using javax.net.ssl.HttpsURLConnection");
	    InputStream  in = null;
	    FileOutputStream out = null;
	    try {	
	    	new URL (url); // validates the URL
	    } catch (MalformedURLException me){
	        throw new CapiException("MalformedURLException: " + url,50040);
	    }
	    try{
			in = getFile (url, tryToUnTrust);
			out = new FileOutputStream(tslTemporaryFileName);
			Streams.pipeAll(in, out);
	    }catch (CapiException ce){
	    	throw ce;
	    }catch (Exception e){
			throw new CapiException("Exception: " + e.getMessage(),50040);
	    }finally{
		try{in.close();}catch(Exception e){}
		try{out.close();}catch(Exception e){}
	    }
	}
	Document tslDocument = loadDocument(tslTemporaryFileName);
	if (tslDocument == null)
	    throw new CapiException("Null tslDocument",50040);

    }
    /**
     * Set the TSL name
     * 
     * @param schemeName
     *            name of the Trusted List of the current country
     */
    private void setSchemeName(String schemeName) {
	this.schemeName = schemeName;
    }

    /**
     * Get the TSL name
     * 
     * @return String name of the Trusted List of the current country
     */
    public String getSchemeName() {
	return schemeName;
    }

    /**
     * Set the TSL scheme operator
     * 
     * @param schemeOper
     *            operator Name of the Trusted List
     */
    private void setSchemeOper(String schemeOper) {
	this.schemeOper = schemeOper;
    }

    /**
     * Get the TSL Scheme Operator
     * 
     * @return String operator Name of the Trusted List
     */
    public String getSchemeOper() {
	return schemeOper;
    }

    /**
     * Set the TSL type
     * 
     * @param type
     *            Type of the Trusted List
     */
    private void setType(String type) {
	this.type = type;
    }

    /**
     * Get the TSL type
     * 
     * @return String type Type of the Trusted List
     */
    public String getType() {
	return type;
    }

    /**
     * Set the TSL sequence number
     * 
     * @param seqNumber
     *            Sequence Number of the Trusted List
     */
    private void setSequenceNumber(int seqNumber) {
	this.seqNumber = seqNumber;
    }

    /**
     * Get the TSL sequence number
     * 
     * @return int seqNumber SequenceNumber of the Trusted List
     */
    public int getSequenceNumber() {
	return seqNumber;
    }

    /**
     * Set the TSL issueDate
     * 
     * @param issDate
     *            IssueDate for the current TSL
     */
    private void setIssueDate(Date issDate) {
	this.issueDate = issDate;
    }

    /**
     * Get the TSL issue date
     * 
     * @return Date issueDate IssueDate for this TSL
     */
    public Date getIssueDate() {
	return issueDate;
    }

    /**
     * Get the TSL signTime
     * 
     * @return Date signing time of this TSL
     */
    public Date getSignTime() {
	return signDate;
    }

    /**
     * Get the TSL TrustServiceProviders if it is a National Trusted List
     * 
     * @return Vector trustServiceProviders
     */
    public Vector<TrustServiceProvider> getTrustServiceProvider() {
	return trustServiceProviders;
    }
    private static  void print (String s){
	if (debug){
	    Trace.print("[TSL] " + s);
	}
    }
    /**
     * Enable or disable debug output
     */
    public static void setDebug(boolean d) {
	debug = d;
    }
}
