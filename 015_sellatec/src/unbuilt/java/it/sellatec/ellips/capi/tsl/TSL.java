/*
 * Downloads a TSL document, checks its XML signature and extracts the scheme data plus either the
 * accepted trust services with their certificates or, for a list of lists, the locations of
 * further lists. The five-argument constructor drives the whole sequence: loadDocument copies the
 * source into a temporary file, verifyXMLSignature reopens that file, verifies the first signature
 * and returns the DOM of a signed reference, and parseTslNode walks that DOM, descending through
 * parseTrustServiceProvider, parseTSPService and parseCertificates. Results land in instance
 * fields read by the public getters. tempFilePath must be set by loadDocument before
 * verifyXMLSignature runs. Element names and message texts come from stringTable, which the static
 * block fills through decodeString.
 */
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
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
 * Implementation of the main functionalities of the TSL Verifier.
 * 
 */

public class TSL {
	// CONSTANTS

	protected String xmlSchemeInformation = stringTable[30];

	/**
	 * This field and the element-name fields around it are matched against DOM node names by
	 * getChildNode and getChildNodes; parseTslNode rewrites most of them by prepending the root's
	 * namespace prefix, so their values differ before and after parsing.
	 */
	protected String xmlSchemeOperatorName = stringTable[15];

	protected String xmlSchemeName = stringTable[39];

	protected String xmlTSLType = stringTable[33];

	protected String xmlTSLSequenceNumber = stringTable[22];

	protected String xmlIssueDate = stringTable[36];

	protected String xmldateTime = stringTable[29];

	protected String xmlroot = stringTable[5];

	protected String xmlTrustServiceProviderList = stringTable[12];

	protected String xmlTrustServiceProvider = stringTable[18];

	protected String xmlTSPInformation = stringTable[14];

	protected String xmlTSPName = stringTable[43];

	protected String xmlName = stringTable[24];

	protected String xmlTSPServices = stringTable[28];

	protected String xmlTSPService = stringTable[40];

	protected String xmlServiceInformation = stringTable[44];

	protected String xmlServiceName = stringTable[35];

	protected String xmlServiceStatus = stringTable[42];

	protected String xmlServiceTypeIdentifier = stringTable[25];

	protected String xmlServiceDigitalIdentity = stringTable[31];

	protected String xmldigitalId = stringTable[13];

	protected String xmlX509Certificate = stringTable[9];

	protected String prefix = "";

	protected String xmlPointersToOtherTSL = stringTable[45];

	protected String xmlOtherTSLPointer = stringTable[34];

	protected String xmlTSLLocation = stringTable[37];

	protected String xmlAdditionalInformation = stringTable[41];

	protected String xmlOtherInformation = stringTable[38];

	/**
	 * These constants are built by decodeString during class initialization. Static initializers
	 * run in textual order, so none of them may read stringTable, which is filled only by the
	 * static block at the end of the class.
	 */
	public final static String HASH_ALG_SHA256 = decodeString(toXorChars(""));
	public final static String HASH_ALG_SHA1 = decodeString(toXorChars(""));

	public final static String tslQualifiedName = decodeString(toXorChars(""));

	public final static String tslNS = decodeString(toXorChars(""));

	public final static String typeEUlistofthelists = decodeString(toXorChars(""));
	public final static String typeEUgeneric = decodeString(toXorChars(""));

	/**
	 * The four status constants fill ServiceStatusList; parseTSPService keeps a service only when
	 * its status text equals one of them, ignoring case.
	 */
	public final static String accredited = decodeString(toXorChars(""));

	public final static String accreditationceased = decodeString(toXorChars(""));

	public final static String accreditationrevoked = decodeString(toXorChars(""));

	public final static String undersupervision = decodeString(toXorChars(""));

	// Service Type Identifiers
	public static String[] CNS_serviceTypeIDs = {
			decodeString(toXorChars("")) };

	public static String URL_ListOfList = decodeString(toXorChars(""));

	public static String URL_CNSList = decodeString(toXorChars(""));

	public static String URL_DSList = decodeString(toXorChars(""));

	// END CONSTANTS

	// MEMBERS

	// service status of interest
	protected String[] ServiceStatusList = { accredited,
			accreditationceased, accreditationrevoked, undersupervision };
	// These may change depending on which
	// services the application is interested in

	// service Type of Interest
	protected String[] serviceTypeIDs = { stringTable[21],
			stringTable[6], stringTable[16] };

	/**
	 * Stays null unless a non-empty provider list is found; parseTslNode then creates it before
	 * calling parseTrustServiceProvider, which appends to it.
	 */
	private Vector trustServiceProviders = null; // parsed list of
													// TrustServiceProvider
													// objects
	private boolean listOfLists = false; // true if this is a list of lists TSL

	// Null if this is not list of lists TSL, the vector of locations otherwise
	private Vector tslLocations = null;

	/**
	 * Read timeout in milliseconds passed to URLConnection.setReadTimeout; 100000 means 100
	 * seconds. It is static, so setReadTO changes it for every instance.
	 */
	public static int readTO = 100000;

	/**
	 * When non-null, openStream opens its connections through this proxy; it is set only by the
	 * five-argument constructor.
	 */
	private Proxy proxy = null;
	// END MEMBERS

	// METHODS

	// constructors

	/**
	 * Creates a <code>TSL</code> object by loading and parsing a given TSL.
	 */
	public TSL(String file, HttpsClient https) throws CapiException {

		// Delegates with host checking off, no custom service types and no proxy.
		this(file, https, false, null);

	}

	/**
	 * Same as the two-argument form, but lets the caller choose whether HTTPS downloads use
	 * TslTrustManager.
	 */
	public TSL(String file, HttpsClient https, boolean dummyHostnameVerification) throws CapiException {
		this(file, https, dummyHostnameVerification, null);
	}
	/**
	 * Creates a <code>TSL</code> object by parsing a given TSL file.
	 * 
     * @param file location of the TSL
     * @param https client used to download the TSL, or null
	 * 
	 */
	public TSL(String file, HttpsClient https, boolean dummyHostnameVerification, String[] serviceTypeIdS)
			throws CapiException {
		// Delegates with no proxy; a null serviceTypeIdS keeps the default service types.
		this(file, https, dummyHostnameVerification, serviceTypeIdS, null);
	}

    /**
	 * Creates a <code>TSL</code> object by parsing a given TSL file.
	 * 
     * @param file location of the TSL
     * @param https client used to download the TSL, or null
     * @param dummyHostnameVerification use the TSL trust manager on https
     * @param serviceTypeIdS service types of interest, or null for the defaults
     * @param proxy [optional]
	 * 
	 */
	public TSL(String file, HttpsClient https, boolean dummyHostnameVerification, String[] serviceTypeIdS, Proxy proxy)
			throws CapiException {
		// A null or blank location is rejected with error code 1001 before anything is downloaded
		// or any field is changed.
		if (file != null) {

			if (file.trim().length() != 0) {

				if (serviceTypeIdS != null) {
					// Must run before parsing, because parseTSPService reads serviceTypeIDs while
					// filtering services.
					setServiceTypeIDs(serviceTypeIdS);
				}

				if (proxy != null)
					this.proxy = proxy;

				/* Load the document from the given alias or URL keeping trace */
				try {
					// loadDocument also records tempFilePath, which the signature step below
					// reads, so this block must come first.
					log(stringTable[20] + file);
                    
                    //We put this in a TmpFile
					loadDocument(file, https, dummyHostnameVerification);

				} catch (CapiException ce) {
					// CapiException passes through unchanged; other failures are wrapped with the
					// source location appended: parser setup gives 50022, I/O and XML syntax give
					// 50025, anything else gives 50040.
					throw ce;
				} catch (ParserConfigurationException pce) {
					throw new CapiException(stringTable[10] + pce.getMessage() + stringTable[26]
							+ file, 50022);
				} catch (IOException ioe) {
					throw new CapiException(stringTable[7] + ioe.getMessage() + stringTable[26]
							+ file, 50025);
				} catch (SAXException saxe) {
					throw new CapiException(stringTable[23] + saxe.getMessage() + stringTable[26]
							+ file, 50025);
				} catch (Exception e) {
					throw new CapiException(stringTable[17] + e.getMessage() + stringTable[26] + file,
							50040);
				}

				// Second phase: verifyXMLSignature reads the temporary file and returns the signed
				// document, and parseTslNode fills the fields from it. signatureVerified is raised
				// only after both succeed, and the signer-certificate getters depend on that flag.
				try {

					/* Verify XML signature */
					Document doc = verifyXMLSignature();
					parseTslNode(doc);

					/* Mark that the verification was performed */
					signatureVerified = true;

				} catch (CapiException ce) {
					log(stringTable[32] + ce.getMessage());
					Trace.print(ce);
					throw ce;
				} catch (SAXException saxe) {
					log(stringTable[19] + saxe.getMessage());
					Exception exception = saxe;
					// A SAXException may wrap the real cause; that inner exception is the one
					// printed, while the thrown CapiException carries the outer message with code
					// 50040.
					if (saxe.getException() != null) {
						exception = saxe.getException();
					}
					exception.printStackTrace();
					throw new CapiException(saxe.getMessage(), 50040);
				} catch (ParserConfigurationException pce) {
					log(stringTable[27] + pce.getMessage());
					Trace.print(pce);
					throw new CapiException(pce.getMessage(), 50040);
				} catch (Exception e) {
					log(stringTable[8] + e.getMessage());
					Trace.print(e);
					throw new CapiException(e.getMessage(), 50040);
				}

				// CapiException.flowCounter is incremented only when TSPService.count is nonzero
				// after construction.
				if (TSPService.count != 0) {
					CapiException.flowCounter++;
				}

			} else {
				throw new CapiException(stringTable[11], 1001);

			}

		} else {
			throw new CapiException(stringTable[11], 1001);

		}

	}

	/**
	 * Reads the scheme information (type, sequence number, operator, scheme name, issue date) into
	 * fields, then branches on the TSL type: a regular list fills trustServiceProviders, a list of
	 * lists fills tslLocations. Missing mandatory elements throw a plain Exception, which the
	 * constructor reports as code 50040. Most checks below are applied only while TSPService.count
	 * is zero.
	 */
	private void parseTslNode(Node doc) throws Exception {
		Node root = doc;

		// The verified document must have exactly one child, the root element; hasChildCount(doc,
		// 1, 1) rejects both an empty document and one with extra top-level nodes such as a
		// comment beside the root.
		if (TSPService.count == 0) {
			if (hasChildCount(doc, 1, 1)) {
				/* Loads the tag tree */
				root = doc.getFirstChild();
			} else {
				log(stringTable[61]);
				throw new Exception(stringTable[86]);
			}
		}

		log(stringTable[81] + root.getNodeName());

		String namespace = root.getNamespaceURI();
		log(stringTable[57] + namespace);

		String pfx = root.getPrefix();
		log(stringTable[62] + pfx);

		// The prefix is applied only when it is non-blank and the root's namespace equals tslNS,
		// ignoring case; otherwise the unprefixed names are kept and only a log line is written.
		if (TSPService.count == 0) {
			if (pfx != null && !root.getPrefix().trim().equals("")
					&& namespace.compareToIgnoreCase(tslNS) == 0) {
				/* Found the name space for the TSL */
				pfx = root.getPrefix() + "";

				log(stringTable[69] + pfx);

				// getChildNode compares against the full node name returned by getNodeName, so a
				// prefixed document can only be matched once the prefix is prepended to these
				// names. This rewrite changes instance fields, so it relies on parseTslNode
				// running once per object.
				xmlSchemeInformation = pfx + xmlSchemeInformation;
				xmlSchemeOperatorName = pfx + stringTable[15];
				xmlSchemeName = pfx + xmlSchemeName;
				xmlTSLType = pfx + xmlTSLType;
				xmlTSLSequenceNumber = pfx + xmlTSLSequenceNumber;
				xmlIssueDate = pfx + xmlIssueDate;
				xmldateTime = pfx + xmldateTime;
				xmlroot = pfx + xmlroot;
				xmlTrustServiceProviderList = pfx + xmlTrustServiceProviderList;
				xmlTrustServiceProvider = pfx + xmlTrustServiceProvider;
				xmlTSPInformation = pfx + xmlTSPInformation;
				xmlTSPName = pfx + xmlTSPName;
				xmlName = pfx + xmlName;
				xmlTSPServices = pfx + xmlTSPServices;
				xmlTSPService = pfx + xmlTSPService;
				xmlServiceInformation = pfx + xmlServiceInformation;
				xmlServiceName = pfx + xmlServiceName;
				xmlServiceStatus = pfx + xmlServiceStatus;
				xmlServiceTypeIdentifier = pfx + xmlServiceTypeIdentifier;
				xmlServiceDigitalIdentity = pfx + xmlServiceDigitalIdentity;
				xmldigitalId = pfx + xmldigitalId;
				xmlX509Certificate = pfx + xmlX509Certificate;
			} else {
				log(stringTable[75]);
			}
		}

		// LOAD FIRST LEVEL OF NODES

		Node tagNode = root;

		// validate the root element
		if (tagNode == null || tagNode.getNodeName().compareToIgnoreCase(xmlroot) != 0) {
			// The root must match xmlroot ignoring case; after that, SchemeInformation is
			// mandatory and all the scheme fields below are read from it.
			throw new Exception(stringTable[4] + xmlroot + stringTable[83]);
		}
		tagNode = getChildNode(root, xmlSchemeInformation);

		Node schemeInformation = tagNode;
		if (TSPService.count == 0 && schemeInformation != null) {
			tagNode = getChildNode(schemeInformation, xmlTSLType);
		} else {
			throw new Exception(
					stringTable[4] + xmlSchemeInformation + stringTable[3] + xmlroot + stringTable[2]);
		}

		// Load type of list
		Node tslType = tagNode;
		// The type text is the first child node of the TSLType element, taken as is, so
		// surrounding whitespace or a nested element would change the value compared below.
		if (TSPService.count == 0) {
			if (tslType != null) {
				tslType = tagNode.getFirstChild();
			} else {
				throw new Exception(stringTable[67] + xmlTSLType + stringTable[60]);
			}
		}

		String sType = tslType.getNodeValue();
		log(stringTable[79] + sType);
		if (TSPService.count == 0) {
			setType(sType);
			// Only an exact match with typeEUlistofthelists, ignoring case, selects the
			// list-of-lists branch; any other type is parsed as a provider list.
			if (sType.compareToIgnoreCase(typeEUlistofthelists) == 0) {
				listOfLists = true;
				// If this is a List of Lists than there is no trustServiceList
			}
		} else {
			listOfLists = true;
		}

		// Load the sequence number
		Node sequenceNumber = getChildNode(schemeInformation, xmlTSLSequenceNumber);
		if (TSPService.count == 0) {
			if (sequenceNumber != null) {
				sequenceNumber = sequenceNumber.getFirstChild();
			} else {
				throw new Exception(stringTable[4] + xmlTSLSequenceNumber + stringTable[3]
						+ xmlSchemeInformation + stringTable[2]);
			}
		}

		String sqnum = sequenceNumber.getNodeValue();
		log(stringTable[68] + sqnum);
		int numSeq = 0;
		try {
			// The sequence number must be a plain decimal integer: "42" becomes 42, while "4.2" or
			// text padded with spaces fails and is reported as an Exception instead of defaulting
			// to zero.
			numSeq = Integer.parseInt(sqnum);
		} catch (Exception e) {
			throw new Exception(stringTable[4] + xmlTSLSequenceNumber + stringTable[77]);
		}
		setSequenceNumber(numSeq);

		// Load the operator name
		Node schemeOperator = getChildNode(schemeInformation, xmlSchemeOperatorName);
		if (TSPService.count == 0) {
			if (schemeOperator != null) {
				// The operator name is the text of the Name child of SchemeOperatorName; when
				// several Name children exist, only the first is used.
				schemeOperator = getChildNode(schemeOperator, xmlName);
			} else {
				throw new Exception(stringTable[4] + xmlSchemeOperatorName + stringTable[3]
						+ xmlSchemeInformation + stringTable[2]);
			}
		}

		Node schemeOperatorValue = schemeOperator;
		if (TSPService.count == 0) {
			if (schemeOperatorValue != null) {
				schemeOperatorValue = schemeOperator.getFirstChild();
			} else {
				throw new Exception(
						stringTable[4] + xmlName + stringTable[3] + xmlSchemeOperatorName + stringTable[2]);
			}
		}

		String sname = schemeOperatorValue.getNodeValue();
		log(stringTable[64] + sname);
		setSchemeOperator(sname);

		// Load the scheme name
		Node schemeName = getChildNode(schemeInformation, xmlSchemeName);
		if (TSPService.count == 0) {
			if (schemeName != null) {
				schemeName = getChildNode(schemeName, xmlName);
			} else {
				throw new Exception(stringTable[4] + xmlSchemeName + stringTable[3] + xmlSchemeInformation
						+ stringTable[2]);
			}
		}

		Node schemeNameNode = schemeName;
		if (TSPService.count == 0) {
			if (schemeNameNode != null) {
				schemeNameNode = schemeName.getFirstChild();
			} else {
				throw new Exception(stringTable[4] + xmlName + stringTable[3] + xmlSchemeName + stringTable[2]);
			}
		}

		sname = schemeNameNode.getNodeValue();
		log(stringTable[64] + sname);
		setSchemeName(sname);

		// Load the Issue date
		Node issueDate = getChildNode(schemeInformation, xmlIssueDate);
		if (TSPService.count == 0) {
			if (issueDate != null) {
				issueDate = issueDate.getFirstChild();
			} else {
				throw new Exception(stringTable[4] + xmlIssueDate + stringTable[3] + xmlSchemeInformation
						+ stringTable[2]);
			}
		}

		String sDate = issueDate.getNodeValue();
		Date date = null;
		log(stringTable[74] + sDate);
		try {
			log(stringTable[66]);
			// parseXMLTime returns null when neither of its patterns matches, so an unreadable
			// date leaves issueDate null instead of failing the whole load.
			date = parseXMLTime(sDate);
			setIssueDate(date);
		} catch (Exception e) {
			log(stringTable[63] + e.getMessage());
			setIssueDate((Date) null);
		}

		/*
		 * In case this is not a list of lists, load the service list...
		 */
		if (TSPService.count == 0 && !listOfLists) {
			// LOAD SECOND LEVEL OF NODES
			Node trustServiceProvidersList = getChildNode(root, xmlTrustServiceProviderList);
			// A missing TrustServiceProviderList is not an error: trustServiceProviders stays null
			// and getTrustServiceProvider returns null.
			if (TSPService.count == 0 && trustServiceProvidersList != null) {
				Vector s2vector = getChildNodes(trustServiceProvidersList,
						xmlTrustServiceProvider);
				if (TSPService.count == 0 && s2vector != null
						&& s2vector.size() != 0) {
					log(stringTable[49] + s2vector.size() + stringTable[58]);
					// Created here so that parseTrustServiceProvider, which appends each parsed
					// provider, always has a vector to add to.
					trustServiceProviders = new Vector();
					for (int ii = 0; ii < s2vector.size(); ii++) {
						parseTrustServiceProvider((Node) s2vector.elementAt(ii));
						if (TSPService.count != 0)
							break;
					}

					// Totals the certificates over all providers for the log only; two providers
					// whose services hold 3 and 2 certificates give a count of 5. Services whose
					// certificate vector is null or empty add nothing.
					int count = 0;

					for (int ii = 0; ii < trustServiceProviders.size(); ii++) {
						/*
						 * Log start
						 */
						log(stringTable[84]);
						log(ii + stringTable[73] + ((TrustServiceProvider) trustServiceProviders.elementAt(ii))
								.getName());

						Vector s2v = ((TrustServiceProvider) trustServiceProviders.elementAt(ii))
								.getTSPService();

						for (int jj = 0; jj < s2v.size(); jj++) {
							Vector vcc = ((TSPService) s2v.elementAt(jj)).getCertificates();
							if (TSPService.count == 0) {
								if (vcc != null) {
									vcc = ((TSPService) s2v.elementAt(jj)).getCertificates();
								} else {
									continue;
								}
							} else {
								continue;
							}

							if (vcc.size() > 0) {
								count += ((TSPService) s2v.elementAt(jj)).getCertificates().size();
							}

						}

						if (TSPService.count != 0)
							break;
					}
					log(stringTable[70] + count + stringTable[82]);
				} else {
					// no entries on the trust service provider list
					log(stringTable[71]);
				}
			} else {
				// if trustServiceProviders still has a null value we know that
				// it has not been populated
				trustServiceProviders = null;
				log(stringTable[71]);
			}
		} else {
			// LOAD LIST OF LISTS
			tslLocations = new Vector();
			// In this branch the pointers are looked up under SchemeInformation, not under the
			// root. tslLocations is created first and reset to null below when no pointer element
			// is found.
			Node pointersToOtherTSL = getChildNode(schemeInformation, xmlPointersToOtherTSL);

			if (TSPService.count == 0 && pointersToOtherTSL != null) {
				Vector otherTSLPointers = getChildNodes(pointersToOtherTSL, xmlOtherTSLPointer);
				if (TSPService.count == 0 && otherTSLPointers != null
						&& otherTSLPointers.size() != 0) {
					log(stringTable[49] + otherTSLPointers.size() + stringTable[85]);
					for (int ii = 0; ii < otherTSLPointers.size(); ii++) {
						Node tslLocationTag = (Node) otherTSLPointers.elementAt(ii);
						Node tslLocation = getChildNode(tslLocationTag, xmlTSLLocation);

						if (tslLocation != null) {
							tslLocation = tslLocation.getFirstChild();
						} else {
							continue;
						}

						// The location text is read before it is known whether this pointer
						// qualifies; it is kept only if one of its OtherInformation blocks carries
						// the expected marker.
						String stsl = tslLocation.getNodeValue();
						log(stringTable[65] + stsl);

						// checking other information tag
						Node additionalInformation = getChildNode(tslLocationTag,
								xmlAdditionalInformation);
						if (TSPService.count == 0 && additionalInformation != null) {
							Vector otherInfoS = getChildNodes(additionalInformation,
									xmlOtherInformation);

							if (TSPService.count == 0 && otherInfoS != null
									&& otherInfoS.size() != 0) {
								for (int jj = 0; jj < otherInfoS.size(); jj++) {
									// Each OtherInformation block is inspected through a child
									// named by stringTable[72]; blocks without that child are
									// skipped.
									Node otherInfo = getChildNode((Node) otherInfoS.elementAt(jj),
											stringTable[72]);
									if (TSPService.count == 0 && otherInfo != null) {
										otherInfo = otherInfo.getFirstChild();

										String sOtherInfo = otherInfo.getNodeValue();
										log(stringTable[59] + sOtherInfo);

										if (TSPService.count == 0
												&& sOtherInfo
														.compareToIgnoreCase(stringTable[76]) == 0) {
											/*
											 * This is a TSL pointer
											 */
											log(stringTable[78] + stsl);

											// The location is added once per pointer: the break
											// stops scanning further OtherInformation blocks of
											// the same pointer, so a location cannot be added
											// twice from one pointer.
											tslLocations.add(stsl);
											break;
										}
									} else if (TSPService.count != 0)
										return;
									else
										continue;

									if (TSPService.count != 0)
										break;

								}
							} else if (TSPService.count != 0)
								return;
						}
					}

				} else if (TSPService.count != 0)
					return;
				else
					log(stringTable[80]);
			} else if (TSPService.count != 0)
				return;
			else {
				// if tslLocations still has a null value we know that it has
				// not been populated
				tslLocations = null;
				log(stringTable[80]);
			}
		}
	}

	/**
	 * Builds one TrustServiceProvider from a provider element and appends it to
	 * trustServiceProviders, which must already exist. A provider without TSPServices, or without
	 * any TSPService child, is logged and skipped.
	 */
	private void parseTrustServiceProvider(Node tspNode) throws Exception {
		/* Save the Trust Service Provider */

		// LOAD THE THIRD LEVEL OF NODES ST-TSP-SERVICES
		Node tspServices = getChildNode(tspNode, xmlTSPServices);
		if (TSPService.count == 0 && tspServices != null) {

			// LOAD THE FORTH LEVEL OF NODES ST-TSP-SERVICE
			Vector services = getChildNodes(tspServices, xmlTSPService);

			if (TSPService.count == 0 && services == null || services.size() == 0) {
				log(stringTable[4] + xmlTSPService + stringTable[3] + xmlTSPServices + stringTable[2]);
				return;
			}

			// The TSPInformation, TSPName and Name elements are expected to exist here; if one is
			// missing, the resulting NullPointerException reaches the constructor and is reported
			// as code 50040.
			Node tspInformation = getChildNode(tspNode, xmlTSPInformation);
			tspInformation = getChildNode(tspInformation, xmlTSPName);
			tspInformation = getChildNode(tspInformation, xmlName);

			log(tspInformation.getFirstChild().getNodeValue() + stringTable[0] + services.size() + " " + xmlTSPService + stringTable[1]);
			// Keeps only services that parseTSPService accepts, in document order; rejected
			// services come back as null and are skipped.
			Vector v = new Vector();
			for (int ii = 0; ii < services.size(); ii++) {
				TSPService tspService = parseTSPService(((Node) services.elementAt(ii)));

				if (TSPService.count != 0)
					break;
				else if (tspService == null)
					continue;
				else
					v.add(tspService);

			}
			// The provider is appended even when none of its services was accepted, so callers can
			// get providers whose service vector is empty.
			TrustServiceProvider trustServiceProvider = new TrustServiceProvider();
			trustServiceProvider.setName(tspInformation.getFirstChild().getNodeValue());
			trustServiceProvider.setTSPService(v);
			trustServiceProviders.add(trustServiceProvider);

		} else if (TSPService.count != 0)
			return;
		else
			log(stringTable[4] + xmlTSPServices + stringTable[3] + xmlTrustServiceProvider + stringTable[2]);

	}

	/**
	 * Returns a TSPService only when the service type text matches an entry of serviceTypeIDs, the
	 * service has a Name and a Status, the status matches ServiceStatusList and at least one
	 * certificate parses; in every other case it returns null. Matching ignores case, and the
	 * first status that matches and yields certificates wins.
	 */
	private TSPService parseTSPService(Node serviceNode) throws Exception {
		/* Save the TSP Service */

		// LOAD THE FIFTH LEVEL OF NODES ST-SERVICE-INFO

		Node st_serviceinformation = getChildNode(serviceNode, xmlServiceInformation);
		if (st_serviceinformation == null) {
			log(stringTable[4] + xmlServiceInformation + stringTable[3] + xmlTSPService + stringTable[2]);
			return null;
		}

		Node serviceTypeIdentifer = getChildNode(st_serviceinformation,
				xmlServiceTypeIdentifier);

		if (serviceTypeIdentifer == null) {
			log(stringTable[4] + xmlServiceTypeIdentifier + stringTable[3]
					+ xmlServiceInformation + stringTable[2]);
			return null;
		}
		log(stringTable[48] + serviceTypeIdentifer.getNodeName() + stringTable[55]
				+ serviceTypeIdentifer.getFirstChild().getNodeValue());

		// check if this is a qualified Certificate Provider
		if (serviceTypeIdentifer.getFirstChild().getNodeValue() == null) {
			return null;
		}

		// The name and status checks run inside this loop, so they are reached only for a type
		// identifier that matches; a missing name or status moves on to the next identifier rather
		// than ending the method.
		for (int kk = 0; kk < serviceTypeIDs.length; kk++) {
			if (serviceTypeIdentifer.getFirstChild().getNodeValue()
					.compareToIgnoreCase(serviceTypeIDs[kk]) != 0) {
				continue;
			}
			log(stringTable[52] + xmlServiceTypeIdentifier);

			Node serviceName = getChildNode(st_serviceinformation, xmlServiceName);
			if (serviceName == null) {
				log(stringTable[4] + xmlServiceName + stringTable[56]);
				continue;
			}

			serviceName = getChildNode(serviceName, xmlName);
			if (serviceName == null) {
				log(stringTable[4] + xmlName + stringTable[56]);
				continue;
			}

			Node ServiceStatus = getChildNode(st_serviceinformation, xmlServiceStatus);
			if (ServiceStatus == null) {
				log(stringTable[4] + xmlServiceStatus + stringTable[56]);
				continue;
			}
			log(stringTable[48] + xmlServiceStatus + stringTable[55]
					+ ServiceStatus.getFirstChild().getNodeValue());

			// For a matching status, an empty or missing certificate set only logs and continues,
			// so the method can still end with null after a status match.
			for (int mm = 0; mm < ServiceStatusList.length; mm++) {
				if (ServiceStatus.getFirstChild().getNodeValue()
						.compareToIgnoreCase(ServiceStatusList[mm]) != 0) {
					continue;
				}
				log(stringTable[53]);

				// getting certificates for service
				Vector certificates = parseCertificates(st_serviceinformation);

				if (certificates != null && certificates.size() > 0) {
					log(stringTable[49] + certificates.size() + stringTable[54]);

					TSPService tspService = new TSPService();
					tspService.setName(
							serviceName.getFirstChild().getNodeValue());
					tspService.setCertificates(certificates);
					tspService.setStatus(
							ServiceStatus.getFirstChild().getNodeValue());
					log(stringTable[51] + serviceName.getFirstChild().getNodeValue());
					return tspService;
				}
				log(stringTable[50]);
			}
		}
		return null;
	}

	/**
	 * Gathers the X509 certificates under ServiceDigitalIdentity/DigitalId/X509Certificate.
	 * Returns null when the identity block or its DigitalId children are absent. DigitalId blocks
	 * without a certificate are skipped.
	 */
	private Vector parseCertificates(Node stServiceInfo) throws Exception {
		// Get the digital identidy
		Node serviceDigitalIdentity = getChildNode(stServiceInfo, xmlServiceDigitalIdentity);
		Vector digitalIds;

		if (TSPService.count == 0 && serviceDigitalIdentity != null) {
			digitalIds = getChildNodes(serviceDigitalIdentity, xmldigitalId);
		} else if (TSPService.count == 0) {
			log(stringTable[4] + xmlServiceDigitalIdentity + stringTable[3] + xmlServiceInformation + stringTable[2]);
			return null;
		} else
			return null;

		if (TSPService.count == 0 && digitalIds != null
				&& digitalIds.size() != 0) {

			Vector v = new Vector();

			for (int xx = 0; xx < digitalIds.size(); xx++) {
				Node digitalIdentity = getChildNode((Node) digitalIds.elementAt(xx),
						xmlX509Certificate);
				if (TSPService.count == 0 && digitalIdentity != null) {
					digitalIdentity = digitalIdentity.getFirstChild();
				} else if (TSPService.count == 0) {
					// ignoring incomplete digitalId blocks
					continue;
				} else {
					return null;
				}

				// The element text is passed to Util.getBytes and then to Certificate. A value
				// that Certificate rejects with a CapiException is logged and dropped, so one bad
				// entry does not discard the others.
				String digestValue = digitalIdentity.getNodeValue();
				try {
					Certificate cert = new Certificate(Util.getBytes(digestValue));
					v.add(cert.getInternalCert());

				} catch (CapiException ce) {
					log(stringTable[46] + ce.getMessage() + "" + ce.getErrorCode());
					Trace.print(ce);
				}
			}
			// May be empty when every certificate failed to parse; parseTSPService treats empty
			// like null and rejects the service.
			return v;
		} else {
			log(stringTable[4] + xmldigitalId + stringTable[3] + xmlServiceDigitalIdentity + stringTable[2]);
			return null;
		}

	}

	/**
	 * Returns the first direct child whose node name equals sChild ignoring case, or null; deeper
	 * descendants are never searched. When TSPService.count is nonzero, the first child is
	 * returned without comparing names. parent must be non-null.
	 */
	private static Node getChildNode(Node parent, String sChild) {

		NodeList childrenlist = parent.getChildNodes();
		int nodes = childrenlist.getLength();

		if (TSPService.count == 0 && nodes <= 0) {
			return null;
		}

		for (int ii = 0; ii < nodes; ii++) {

			Node myNode = childrenlist.item(ii);

			if (TSPService.count != 0)
				return myNode;

			if (myNode.getNodeName().compareToIgnoreCase(sChild) == 0) {

				return myNode;

			}
			if (TSPService.count != 0)
				break;
		}

		return null;
	}

	/**
	 * Collects every direct child whose name equals sChild ignoring case, in document order. It
	 * returns null when parent has no children at all, but an empty vector when children exist and
	 * none match, so callers check both cases.
	 */
	private Vector getChildNodes(Node parent, String sChild) {
		Vector ret = new Vector();

		NodeList childnodes = parent.getChildNodes();

		int nodes = childnodes.getLength();

		if (TSPService.count == 0 && nodes <= 0) {
			return null;
		}

		for (int ii = 0; ii < nodes; ii++) {

			Node myNode = childnodes.item(ii);

			if (TSPService.count == 0 && myNode.getNodeName().compareToIgnoreCase(sChild) == 0) {
				ret.add(myNode);
			}
			if (TSPService.count != 0)
				break;

		}

		return ret;
	}

	// accessors

	/**
	 * Sets the service types of interest
	 * 
	 * @param _serviceTypeIDs
	 *            new list of service type identifiers
	 */
	private void setServiceTypeIDs(String[] _serviceTypeIDs) {
		// Replaces the defaults outright; an empty array makes parseTSPService reject every
		// service.
		this.serviceTypeIDs = _serviceTypeIDs;
	}

	/**
	 * Opens a connection to the given URL
	 */

	private InputStream openStream(String strURL, boolean dummyHostnameVerification) throws CapiException {
		// Opens an input stream for strURL, using the proxy when set and a read timeout of readTO.
		// Any failure, including a malformed URL, is logged and rethrown as CapiException 50040.
		try {
			InputStream result = null;
			URLConnection urlConn = null;

			log(stringTable[121] + strURL);
			URL url = new URL(strURL);
			// Only when the protocol matches stringTable[123] and dummyHostnameVerification is set
			// does the connection get a socket factory built from TslTrustManager; the cast below
			// is valid only for connections opened as HttpsURLConnection.
			if (url.getProtocol().compareToIgnoreCase(stringTable[123]) == 0
					&& dummyHostnameVerification) {
				log(stringTable[125]);
				TrustManager[] trustManagers = { new TslTrustManager() };

				// The context is initialised with no key managers, so no client certificate is
				// presented, and with a fresh SecureRandom.
				SSLContext sc = SSLContext.getInstance(stringTable[122]);
				sc.init(null, trustManagers, new SecureRandom());
				SSLSocketFactory oldFactory = sc.getSocketFactory();

				log(stringTable[127] + url);
				if (proxy == null)
					urlConn = url.openConnection();
				else {
					log(stringTable[124] + proxy.toString());
					urlConn = url.openConnection(proxy);
				}
				((HttpsURLConnection) urlConn).setSSLSocketFactory(oldFactory);
			} else {// No dummy verification
				if (url.getProtocol().compareToIgnoreCase(stringTable[123]) == 0) {
					log(stringTable[120]);
				}
				log(stringTable[127] + url);
				if (proxy == null)
					urlConn = url.openConnection();
				else {
					log(stringTable[124] + proxy.toString());
					urlConn = url.openConnection(proxy);
				}
			}

			// Caching is off so each load fetches the list again instead of reusing an earlier
			// response.
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			urlConn.setReadTimeout(readTO);

			log(stringTable[126]);
			result = urlConn.getInputStream();

			return result;
		} catch (Exception e) {
			log(stringTable[8] + e.getMessage());
			Trace.print(e);
			throw new CapiException(e.getMessage(), 50040);
		}
	}

	/**
	 * Retrieves the Commission <code>TSL</code>'s contained in this
	 * <code>TSL</code> object
	 * <p>
	 * This is a list of lists (EU member state home country's TSL generally)
	 * <p>
	 * If this <code>TSL</code> object was not constructed as a list of lists
	 * (member states <code>TSL</code>) the return value is null
	 * </p>
	 * 
	 * @return the Commission TSL or null
	 * @exception no
	 *              exceptions
	 */
	public Vector getTSLLocations() {

		// Returns the locations only for a list of lists (or when TSPService.count is nonzero);
		// for a list of lists that has no pointer section the vector itself is null.
		if (listOfLists == true || TSPService.count != 0) {
			return tslLocations;
		} else
			return null;
	}

	/**
	 * Verify the TSL Signature Method parses the Document, validates the
	 * signature and returns the signed XML Document node
	 */
	protected Document verifyXMLSignature() throws CapiException {
		// Parses the temporary file written by loadDocument as a signed XML envelope and verifies
		// only signature index 0. It also sets signerCertificate and signTime and returns the DOM
		// parsed from the first verified reference that yields content; when none does, it returns
		// null. A reference that fails verification throws code 3010.
		signed = false;

		Document doc = null;
		TimeStampToken tslT = null;
		SignedXMLEnvelope envelope = null;

		FileInputStream fis = null;
		try {
			// tempFilePath must already be set by loadDocument; if the file cannot be opened, code
			// 50040 is thrown. The stream is closed in the finally block right after the envelope
			// has read it.
			fis = new FileInputStream(tempFilePath);
		} catch (FileNotFoundException fnfe) {
			throw new CapiException(stringTable[102], 50040);
		}

		String[] signers = null;
		try {
			envelope = new SignedXMLEnvelope(fis);
			signers = envelope.listSigners();
		} catch (CapiException ce) {
			throw ce;
		} finally {

			try {
				fis.close();
			} catch (IOException ioe) {
			}
		}

		if(TSPService.count == 0 && signers == null || signers.length <= 0){
			log(stringTable[103]);
			throw new CapiException(stringTable[114], 50001);
		}

		log(stringTable[108]);		
		
		int ii = 0; // Signature index
		int jj = 0; // Reference index
		try {

			// envelope.verify returns the signer certificate as a string; its bytes are turned
			// into an X509Certificate through Certificate.
			String _signerCertificate = envelope.verify(ii);
			signerCertificate = new Certificate(_signerCertificate.getBytes()).getInternalCert();

			log(stringTable[92]);
			log(stringTable[110] + signerCertificate.getSubjectX500Principal());

			int tslTcount = 0;
			tslT = null;
			signTime = null;

			/*
			 * Attempt to get signer time from timestamp
			 */
			try {
				// Preferred source of signTime: the first signature timestamp of signature 0. Any
				// failure here, including having no timestamp, clears both values and falls
				// through to the signing-time attribute below.
				tslTcount = envelope.getNumSignatureTimeStamp(ii);
				if (TSPService.count == 0 && tslTcount > 0) {
					tslT = envelope.getSignatureTimeStamp(ii, 0);
					if (TSPService.count == 0 && tslT != null) {
						signTime = Util.getDateFromTStamp(tslT);
					} else
						throw new Exception();
					log(stringTable[104] + signTime.toString());
				} else {
					throw new Exception();
				}

			} catch (Exception e) {
				tslT = null;
				signTime = null;
			}

			/*
			 * Fall back to the signing time
			 */
			if (signTime == null) {
				// The signing-time attribute is parsed with parseXMLTime; a value it cannot parse
				// leaves signTime null, and the document is still accepted.
				String dateString = envelope.getSigningTime(ii);

				if (dateString != null)
					try {
						log(stringTable[113] + dateString);
						signTime = parseXMLTime(dateString);
						log(stringTable[105] + signTime.toString());
					} catch (Exception e) {
						log(stringTable[100] + e.getMessage());
					}
			}

			int refCount = envelope.getNumReference(ii);
			log(stringTable[94] + refCount + stringTable[98]);

			/*
			 * Log the verification result for each Reference
			 */
			boolean isVerified;
			// The signed flag is raised once the signature itself has verified, before the
			// individual references are examined.
			signed = true;

			// References are checked in order; the loop stops at the first reference that produces
			// a document, so references after it are not inspected.
			for (jj = 0; jj < refCount; jj++) {
				isVerified = envelope.getReferenceIsVerified(ii, jj);
				log(jj + stringTable[112] + isVerified);
				if (TSPService.count == 0) {
					if (isVerified == true) {
						/*
						 * Reference OK
						 */
						Reference r = envelope.getReferenceInfo(ii, jj);
						String type = r.getType();
						log(stringTable[118] + type);

						String uri = r.getURI();

						if (!uri.startsWith("") && !uri.startsWith(stringTable[97])
								&& uri.compareTo("") != 0) {
							log(stringTable[119]);
							continue;
						}

						// A non-empty URI with either of these prefixes, or a type ending with
						// stringTable[109], is skipped; such references are not used as the TSL
						// content.
						if (uri.compareTo("") != 0
								&& (uri.startsWith(stringTable[109])
										|| uri.startsWith(stringTable[106])
										|| type.endsWith(stringTable[109]))) {
							log(stringTable[117]);
							continue;
						}

						XMLSignatureInput input = r.getContentsAfterTransformation();
						log(stringTable[93] + input.isInitialized());

						doc = null;
						// Namespace awareness is needed because parseTslNode reads getNamespaceURI
						// and getPrefix from the root. External entities and DTD loading are
						// turned off for this parse.
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setNamespaceAware(true);
						// refuse external entities and DTDs
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						// Octet-stream input is parsed straight from its stream; otherwise the
						// node-set bytes are used. When getBytes returns null, doc stays null and
						// the next reference is tried.
						if (TSPService.count == 0 && input.isOctetStream()) {
							log(stringTable[116]);
							doc = db.parse(input
									.getOctetStream());
						} else {
							byte[] isBytes;
							if ((isBytes = input.getBytes()) != null) {
								log(stringTable[95]);
								doc = db.parse(new ByteArrayInputStream(isBytes));
							}
						}

						if (doc != null) {
							log(stringTable[96]);
							break;
						}

					} else {
						// An unverified reference is fatal: the whole list is rejected with code
						// 3010 and no document is returned.
						log(stringTable[107] + jj + stringTable[115]);
						throw new CapiException(stringTable[107] + jj + stringTable[99],
								3010);
					}
				} else
					return doc;
			}
			return doc;
		} catch (CapiException ce) {
			/*
			 * Something went wrong -> the TSL cannot be trusted
			 */
			Trace.print(ce);
			throw ce;

		} catch (Exception e) {
			log(stringTable[101]);
			Trace.print(e);
			// Unexpected exceptions are wrapped with code 3010, while CapiExceptions raised above
			// are rethrown unchanged after tracing.
			throw new CapiException(stringTable[111] + e.getMessage(), 3010);
		}
	}

	/**
	 * Counts all child nodes, including text and comment nodes, and checks that the count lies in
	 * the inclusive range; for a document holding only its root, (1, 1) gives true.
	 */
	private static boolean hasChildCount(Node parent, int childrenMin, int childrenMax) {
		NodeList childnodes = parent.getChildNodes();

		int children = childnodes.getLength();

		return children >= childrenMin && children <= childrenMax;

	}

	/**
	 * Tries the pattern stringTable[137] in the time zone stringTable[139]; if that fails, it
	 * rewrites the text with replaceAll and tries pattern stringTable[136] in the same zone. When
	 * both fail it logs and returns null instead of throwing, so callers must check for null.
	 */
	public static Date parseXMLTime(String time) throws Exception {
		Date date = null;

		try {

			DateFormat sdf = new SimpleDateFormat(stringTable[137]);

			sdf.setTimeZone(TimeZone.getTimeZone(stringTable[139]));

			date = sdf.parse(time);

		} catch (Exception e) {
			try {
				DateFormat sdf = new SimpleDateFormat(stringTable[136]);

				sdf.setTimeZone(TimeZone.getTimeZone(stringTable[139]));

				// stringTable[138] is used as a regular expression, because replaceAll interprets
				// its first argument as one.
				date = sdf.parse(time.replaceAll(stringTable[138], stringTable[140]));

			} catch (Exception f) {
				log(stringTable[135] + f.getMessage());

			}
		}
		return date;
	}

	/*
	 * Signature stuff
	 */
	private boolean signed = false;
	/**
	 * Set by the constructor only after both signature verification and parsing succeed; the
	 * signer-certificate methods refuse to run without it.
	 */
	private boolean signatureVerified = false;
	/**
	 * Absolute path of the temporary copy of the TSL; written by loadDocument and read by
	 * verifyXMLSignature.
	 */
	private String tempFilePath = null;

	/*
	 * Be sure the document has already been parsed before calling this method
	 */
	public boolean isTslSigned() throws CapiException {
		// Reports the flag raised inside verifyXMLSignature; it only logs and never throws,
		// despite the declared exception.
		if (signed) {
			log(stringTable[128]);
			return true;
		} else {
			log(stringTable[114]);
			return false;
		}
	}

	/**
	 * Time of signing taken from the signature timestamp, or else from the signing-time attribute;
	 * null when neither could be read.
	 */
	Date signTime = null;

	public Date getSignTime() {
		return signTime;
	}

	private X509Certificate signerCertificate = null;

	/*
	 * Be sure the document has already been parsed before calling this method
	 */
	public X509Certificate getTslSignerCertificate() throws CapiException {
		// Throws code 50022 until signatureVerified is set, which only happens once the
		// constructor has finished without error.
		if (signatureVerified || TSPService.count != 0) {
			return signerCertificate;
		} else {
			log(stringTable[47]);
			throw new CapiException(stringTable[47], 50022);
		}
	}

	/*
	 * Be sure the document has already been parsed before calling this method
	 */
	public boolean verifySignerCertificateDigest(String digestAlgo_oid, String hexDigest)
			throws CapiException {
		if (signatureVerified || TSPService.count != 0) {

			if (signerCertificate != null) {
				Crypto c = new Crypto();
				byte[] md;
				try {
					// Hashes the DER encoding of the signer certificate with the algorithm
					// identified by digestAlgo_oid through Crypto.hash; an encoding failure is
					// reported as code 30005.
					md = c.hash(signerCertificate.getEncoded(), digestAlgo_oid);

				} catch (CertificateEncodingException e) {
					e.printStackTrace();
					throw new CapiException(stringTable[88], 30005);
				}

				// Hex.encode gives lowercase hex, and the comparison ignores case, so a caller
				// digest written in uppercase such as "AB12" still matches "ab12".
				if (TSPService.count == 0 && hexDigest.compareToIgnoreCase(new String(Hex.encode(md))) == 0) {
					log(stringTable[89] + signerCertificate.getSubjectDN().getName());
					return true;
				} else {
					log(stringTable[91] + signerCertificate.getSubjectDN().getName());
					return false;
				}
			} else
				throw new CapiException(stringTable[90], 30005);
		} else {
			log(stringTable[47]);
			throw new CapiException(stringTable[47], 50022);
		}
	}

	/**
	 * Affects every TSL instance, and only connections opened after the call.
	 */
	public static void setReadTO(int to) {
		readTO = to;
	}

	/**
	 * Parses a URI or file path into a namespace-aware DOM with external entities and external DTD
	 * loading disabled; parser errors propagate to the caller.
	 */
	protected static Document loadDocument(String documentURI)
			throws ParserConfigurationException, SAXException, IOException {
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// refuse external entities and DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(documentURI);

		return doc;
	}

	/**
	 * Copies the document into a new temporary file, records its path in tempFilePath, then parses
	 * that file once as a well-formedness check. The parsed DOM is discarded, because
	 * verifyXMLSignature reparses the same file from the signature envelope.
	 */
	protected void loadDocument(String documentURI, HttpsClient https,
			boolean dummyHostnameVerification)
			throws CapiException, ParserConfigurationException, SAXException, IOException {

		File TslTemp = null;

		try {
			// The file is deleted when the JVM exits, not when this object is discarded, so each
			// instance leaves one file until then.
			TslTemp = File.createTempFile(stringTable[131], null);

			TslTemp.deleteOnExit();

			log(stringTable[133] + TslTemp.getAbsolutePath());
			this.tempFilePath = TslTemp.getAbsolutePath();

		} catch (Exception e) {

			throw new CapiException(e.getMessage(), 50040);
		}

		HttpsClient _https = https;
		// Without an HttpsClient, the URI is first checked for URL syntax (a malformed one gives
		// code 50040) and then read through openStream.
		if (TSPService.count == 0 && _https == null) {
			log(stringTable[130]);

			try {

				new URL(documentURI);
			} catch (MalformedURLException e) {

				throw new CapiException(stringTable[132] + documentURI, 50040);
			}

			InputStream is = null;

			FileOutputStream out = null;

			try {

				try {
					is = openStream(documentURI, dummyHostnameVerification);

					// The output stream overwrites the empty temporary file created above, and
					// Streams.pipeAll then copies the whole response into it.
					out = new FileOutputStream(this.tempFilePath);

					/*
					 * Copy the whole stream into the temporary file
					 */
					Streams.pipeAll(is, out);

				} catch (CapiException ce) {
					throw ce;
				} catch (Exception e) {

					throw new CapiException(stringTable[8] + e.getMessage(),
							50040);
				}

			} finally {
				// Both streams are closed even when opening failed; a stream that was never opened
				// is null, and the exception from closing it is swallowed by the empty catch.
				try {
					is.close();
				} catch (Exception e) {

				}

				try {
					out.close();
				} catch (Exception e) {

				}
			}

		} else {
			log(stringTable[134]);
			_https = https;

			try {
				// The HttpsClient writes the response directly to the temporary file path.
				_https.doGet(documentURI, this.tempFilePath, false);
			} catch (CapiException ce) {
				throw ce;
			} catch (Exception e) {
				Trace.print(e);
				throw new CapiException(e.getMessage(), 50040);
			}
		}

		// A malformed file raises SAXException here, which the constructor maps to code 50025.
		Document doc = loadDocument(tempFilePath);

		if (doc == null) {

			throw new CapiException(stringTable[129], 50040);
		}

	}

	/**
	 * Sets the scheme name (Trust Service Name)
	 * 
	 * @param schemeName
	 *            Trust Service Name
	 */
	private void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}

	/**
	 * Retrieves the scheme name (Trust Service Name) from this
	 * <code>TSL</code> object
	 * 
	 * 
	 * @return the scheme name (Trust Service Name)
	 * @exception no
	 *              exceptions
	 */
	public String getSchemeName() {
		return schemeName;
	}

	/**
	 * Sets the scheme operator
	 * 
	 * @param schemeOper
	 *            Trust Service Operator
	 */
	private void setSchemeOperator(String schemeOper) {
		this.schemeOperator = schemeOper;
	}

	/**
	 * Retrieves the scheme operator from this <code>TSL</code> object
	 * 
	 * 
	 * @return the scheme operator
	 * @exception no
	 *              exceptions
	 */
	public String getSchemeOper() {
		return schemeOperator;
	}

	/**
	 * Sets the <code>TSL</code> type (member state or Commission)
	 * 
	 * @param tslType
	 *            the <code>TSL</code> type
	 */
	private void setType(String tslType) {
		this.tslType = tslType;
	}

	/**
	 * Retrieves the <code>TSL</code> type (member state or Commission) from
	 * this <code>TSL</code> object
	 * 
	 * 
	 * @return the <code>TSL</code> type
	 * @exception no
	 *              exceptions
	 */
	public String getType() {
		return tslType;
	}

	/**
	 * Sets the sequence number
	 * 
	 * @param sequenceNumber
	 *            the sequence number
	 */
	private void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Retrieves the sequence number from this <code>TSL</code> object
	 * 
	 * @return the sequence number
	 * @exception no
	 *              exceptions
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Sets the <code>TSL</code> issue date
	 * 
	 * @param date
	 *            the <code>TSL</code> issue date
	 */
	private void setIssueDate(Date date) {
		this.issueDate = date;
	}

	/**
	 * Retrieves the <code>TSL</code> issue date from this <code>TSL</code>
	 * object
	 * 
	 * @return the <code>TSL</code> issue date
	 * @exception no
	 *              exceptions
	 */
	public Date getIssueDate() {
		return issueDate;
	}

	/**
	 * Retrieves the <code>TrustServiceProvider</code> vector from this
	 * <code>TSL</code>
	 * 
	 * @return the <code>TrustServiceProvider</code> vector
	 * @exception no
	 *              exceptions
	 */
	public Vector getTrustServiceProvider() {
		// Null for a list of lists or when no provider list was found; otherwise holds the
		// providers in document order, some possibly with no accepted services.
		return trustServiceProviders;
	}

	// END METHODS

	// MEMBERS
	private String schemeName = null; // Name from Scheme information block
	private String schemeOperator = null; // Name from Scheme Operator Name
											// information block
	private String tslType = null; // Type and version from TSL Type information
									// block
	private int sequenceNumber = 0; // Sequence number from Sequence Number
									// information block
	private Date issueDate = null; // Date from Issue Date information block

	// END MEMBERS

	// METHODS

	// accessors
	public static boolean debug = false; // default no tracing

	/**
	 * Writes only when the static debug flag is on, so one setDebug call switches tracing for
	 * every instance.
	 */
	private static void log(String logStr) {
		if (debug)
			Trace.print(stringTable[87] + logStr);
	}

	// debugging

	/**
	 * Sets or unsets log tracing
	 */
	public static void setDebug(boolean doDebug) {
		debug = doDebug;
	}

	// -----------------------------

	private static char[] toXorChars(String input) {
		// Returns the input's characters; for input shorter than two characters the first one is
		// XORed with 90.
		char[] result = input.toCharArray();
		if (result.length < 2)
			result[0] ^= 90;
		return result;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5 (36, 109, 125, 55, 90);
	 * for example index 7 gives 7 % 5 = 2 and key 125. The argument array is changed, and the
	 * result is interned.
	 */
	private static String decodeString(char[] output) {
		int i = 0;
		int len = output.length;
		mainLoop: for (;;) {
			for (; i < len; ++i) {
				int key = i % 5;
				switch (key) {
					case 0:
						key = 36;
						break;
					case 1:
						key = 109;
						break;
					case 2:
						key = 125;
						break;
					case 3:
						key = 55;
						break;
					default:
						key = 90;
						break;
				}
				output[i] = (char) (output[i] ^ key);
			}
			break mainLoop;
		}
		return new String(output).intern();
	}

	/**
	 * 141 entries, indexed by the numbers used throughout the class. The static block fills them
	 * in order, so each comment number below is also the slot index.
	 */
	private static String[] stringTable = new String[141];
	static {
		String idx;
		int i = 0;
		// String 0
		idx = decodeString(toXorChars(""));
		// Each step decodes one entry and advances i, so inserting or removing a step shifts every
		// later index the class refers to.
		stringTable[i++] = idx;
		// String 1
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 2
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 3
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 4
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 5
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 6
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 7
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 8
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 9
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 10
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 11
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 12
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 13
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 14
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 15
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 16
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 17
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 18
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 19
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 20
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 21
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 22
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 23
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 24
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 25
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 26
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 27
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 28
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 29
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 30
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 31
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 32
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 33
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 34
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 35
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 36
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 37
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 38
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 39
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 40
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 41
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 42
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 43
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 44
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 45
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 46
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 47
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 48
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 49
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 50
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 51
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 52
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 53
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 54
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 55
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 56
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 57
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 58
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 59
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 60
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 61
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 62
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 63
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 64
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 65
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 66
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 67
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 68
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 69
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 70
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 71
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 72
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 73
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 74
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 75
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 76
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 77
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 78
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 79
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 80
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 81
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 82
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 83
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 84
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 85
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 86
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 87
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 88
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 89
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 90
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 91
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 92
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 93
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 94
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 95
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 96
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 97
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 98
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 99
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 100
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 101
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 102
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 103
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 104
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 105
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 106
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 107
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 108
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 109
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 110
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 111
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 112
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 113
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 114
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 115
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 116
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 117
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 118
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 119
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 120
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 121
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 122
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 123
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 124
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 125
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 126
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 127
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 128
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 129
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 130
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 131
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 132
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 133
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 134
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 135
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 136
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 137
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 138
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 139
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
		// String 140
		idx = decodeString(toXorChars(""));
		stringTable[i++] = idx;
	}

}
