package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BEROctetStringParser;
import org.bouncycastle.asn1.BERSequenceParser;
import org.bouncycastle.asn1.BERTaggedObjectParser;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROctetStringParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.slf4j.Logger;

/**
 * This class implements the TimeStampedDataV1 structure: <br/>
 * 
 * <pre>
 *   TimeStampedDataV1 ::= SEQUENCE {
 *        version INTEGER { v1(1) },                                                        DEFAULT v1
 *        dataUri IA5String OPTIONAL,
 *        metaData MetaData OPTIONAL,
 *        content OCTET STRING OPTIONAL,
 *        temporalEvidence Evidence
 *   }
 * 
 *   MetaData ::= SEQUENCE {
 *        hashProtected BOOLEAN,
 *        fileName UTF8String OPTIONAL,
 *        mediaType IA5String OPTIONAL,
 *        otherMetaData Attributes OPTIONAL
 *   }
 * 
 *   Evidence ::= CHOICE {
 *        tstEvidence [0] TimeStampTokenEvidence,
 *        ersEvidence [1] EvidenceRecord,
 *        otherEvidence [2] OtherEvidence
 *   }
 * 
 *   TimeStampTokenEvidence ::= SEQUENCE OF TimeStampAndCRL
 * 
 *   EvidenceRecord ::= ...
 *   OtherEvidence ::= ...
 * 
 *   TimeStampAndCRL ::= SEQUENCE {
 *        timeStamp TimeStampToken,
 *        crl CertificateList OPTIONAL
 *   }
 * </pre>
 *
 */
public class TimeStampedData {

	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private ASN1Integer version = null;

	private ASN1Sequence metadata = null;

	private DERIA5String dataUri = null;

	private DERIA5String mediaType = null;

	private DERUTF8String fileName = null;

	Hashtable hashtableOtherMetaData = null;

	private org.bouncycastle.asn1.ASN1Boolean hashProtected = null;

	private org.bouncycastle.asn1.ASN1OctetStringParser content = null;
	/**
	 * fileContent holds the decoded content of a parsed object; fileEnvelope holds the latest
	 * output of getEncoded.
	 */
	private File fileContent = null;
	private File fileEnvelope = null;
	InputStream contentInputStream = null;
	private static String envPrefix = "TSDenv";
	private static String contentPrefix = "TSDcontent";

	/**
	 * This is -1 until evidence is parsed or set. Otherwise it is 0 for TimeStampTokenEvidence, 1
	 * for EvidenceRecord or 2 for OtherEvidence, matching the Evidence tag.
	 */
	private int evidenceType = -1;

	TimeStampAndCRL[] timeStampandCRLarray = null;

	public final static String TIME_STAMPED_DATA_OID = "1.2.840.113549.1.9.16.1.31";
	public final static String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * Internal object status: -1 undefined, 0 created empty, 1 parsed from an encoding, 2 parsed and then updated.
	 */
	private int status = -1;
	private final static int ST_CREATE = 0;
	private final static int ST_PARSED = 1;
	private final static int ST_UPDATED = 2;

	private boolean derEncoding = false;

	private String originalFileName = "";

	/**
	 * Default constructor, creating a new empty TimeStampedData object.
	 */
	public TimeStampedData() {
		// This defaults to BER encoding.
		this(false);
	}

	/**
	 * Initialize a TimeStampedData object from its encoding, passed as an InputStream.
	 * 
	 * @param encoded
	 * @param originalFileName
	 *            name of the encoded file, used to choose the suffix of the temporary content file
	 * @throws CapiException
	 */
	public TimeStampedData(InputStream encoded, String originalFileName) throws CapiException {
		// This name is used only for the temp file suffix, and only when the parsed metaData has
		// no fileName.
		this.originalFileName = originalFileName;

		ASN1SequenceParser asn1seq = null;
		try {
			ASN1InputStream ais = new ASN1InputStream(encoded);
			ASN1StreamParser in = new ASN1StreamParser(encoded);
			// The input must start with a SEQUENCE, the ContentInfo. Any other first object fails
			// the cast and maps to 50040.
			asn1seq = (ASN1SequenceParser) in.readObject();
		} catch (Exception e) {
			throw new CapiException("Exception reading TimeStampedData", 50040);
		}

		parse(asn1seq);
		status = ST_PARSED;
	}

	/**
	 * With derEncoding true, the content is written as a DEROctetString and the flag is passed to
	 * both sequence generators.
	 */
	public TimeStampedData(boolean derEncoding) {
		//
		// initialize fields
		//
		version = new ASN1Integer(1);

		status = ST_CREATE;
		this.derEncoding = derEncoding;

	}

	public TimeStampedData(InputStream encoded) throws CapiException {
		this(encoded, null);
	}

	/**
	 * Initialize a TimeStampedData object from its encoding, passed as an array of bytes.
	 * 
	 * @param encoded
	 * @throws CapiException
	 */
	public TimeStampedData(byte[] encoded) throws CapiException {

		// No originalFileName is available here, so the temp file suffix can come only from
		// fileName.
		ASN1SequenceParser asn1seq = null;
		try {
			ASN1StreamParser in = new ASN1StreamParser(encoded);
			asn1seq = (ASN1SequenceParser) in.readObject();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Exception reading TimeStampedData", 50040);
		}

		parse(asn1seq);
		status = ST_PARSED;
	}

	/**
	 * Check if the object obj is one a given Classes. This function returns the position of the Class which obj
	 * belongs to. It allows to determine the type of obj.
	 * 
	 * @param obj
	 *            the object
	 * @param allowed
	 *            the list of Classes allowed for this object
	 * @return the position inside the allowed array if obj is one if the allowed classes, -1 otherwise.
	 */
	private int checkObj(Object obj, Class[] allowed) {
		for (int i = 0; i < allowed.length; i++) {
			Class cl = obj.getClass();
			logger.debug("[checkObj] obj class is:  " + cl.getName());

			// A subclass of an allowed class is recognised too, e.g. a DERSet as an ASN1Set. obj
			// must not be null; every caller checks this first.
			if (allowed[i].isInstance(obj)) {
				logger.debug("[checkObj] found  " + allowed[i].getName());
				return i;
			}
		}

		logger.debug("[checkObj] obj does not belog to the requested Classes: ");
		for (int i = 0; i < allowed.length; i++)
			logger.debug("[checkObj] " + allowed[i].getName());

		return -1;
	}

	/**
	 * This method parses the data in encoded object. Used from TimeStampedData constructor. It verifies the correctness
	 * of the encoded object and initializes the TimeStampedData object fields with the data in the encoded object.
	 * 
	 * @param sequence
	 * @throws CapiException
	 */
	private void parse(ASN1SequenceParser sequence) throws CapiException {

		try {

			Object obj = sequence.readObject();
			if (obj == null || !(obj instanceof ASN1ObjectIdentifier)) {
				throw new CapiException("Invalid ContentInfo", 50040);
			}

			ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) obj;
			// Any content type other than TIME_STAMPED_DATA_OID is rejected with 50040.
			if (contentType.getId().compareToIgnoreCase(TIME_STAMPED_DATA_OID) != 0)
				throw new CapiException(
						"Invalid Content Type. Supported OID: " + TIME_STAMPED_DATA_OID,
						50040);

			logger.debug("[parse] Found Content Type.");

			// get the next object. It should be an EXPLICIT tagged TimeStampedDataV1 object
			obj = sequence.readObject();

			if (obj == null)
				throw new CapiException("Missing content: TimeStampedData", 50040);

			// A failed cast here or in any cast below is a ClassCastException. The final catch
			// turns it into a CapiException with code 50040.
			BERTaggedObjectParser btop = (BERTaggedObjectParser) obj;
			ASN1SequenceParser TSDseq = (ASN1SequenceParser) btop.getObjectParser(0, true);

			logger.debug("[parse] parsing TimeStampedData ...");

			// obtain the version number. Only 1 is allowed.
			obj = TSDseq.readObject();
			// version must be present as an INTEGER even though the schema gives it a DEFAULT; an
			// encoding that omits it is rejected.
			if (obj == null || !(obj instanceof ASN1Integer))
				throw new CapiException("Invalid TimeStampedData SEQUENCE. Version not found", 50040);

			version = (ASN1Integer) obj;
			logger.debug("[parse] version = " + version.getValue().intValue());

			if (version.getValue().intValue() != 1)
				throw new CapiException("TimeStampedData Version: " + version.getValue().intValue() + ". V1 is supported.",
						50040);

			// Obtain the next object.
			// It should be one of: DERIA5String, BERSequenceParser, BEROctetStringParser,
			// DERSequenceParser, DEROctetStringParser, DLSequenceParser
			obj = TSDseq.readObject();
			if (obj == null) {
				throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
			}

			metadata = null;
			Class allowedClasses[] = {
					DERIA5String.class,
					BERSequenceParser.class, BEROctetStringParser.class,
					DERSequenceParser.class, DEROctetStringParser.class
					// DLSequenceParser (index 5) comes with BouncyCastle 1.63+; 1.62 parses a
					// definite-length SEQUENCE as DERSequenceParser (index 3)
			};

			int objIdx = checkObj(obj, allowedClasses);

			// These are indexes into allowedClasses: 0 is dataUri, 1, 3 and 5 are a MetaData
			// sequence, and 2 and 4 are an OCTET STRING content. A MetaData sequence with no
			// dataUri before it must be followed by content. After a dataUri, both metaData and
			// content stay optional.
			switch (objIdx) {

			case 0:
				dataUri = (DERIA5String) obj;

				// let's go for the metaData: obtain the next object.
				// It should be one of: BERSequenceParser, BEROctetStringParser, DERSequenceParser, DEROctetStringParser
				// Note that if the TSDV1 is actually broken, an exception will be raised by the cast
				obj = TSDseq.readObject();
				if (obj == null) {
					throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
				}

				allowedClasses = new Class[] {
						BERSequenceParser.class, BEROctetStringParser.class,
						DERSequenceParser.class,
						DEROctetStringParser.class
				};

				int idx = checkObj(obj, allowedClasses);
				// If the element after dataUri is neither metaData nor content, both stay null.
				// obj is then passed on unchanged to the evidence check below.
				switch (idx) {

				// metaData, optionally followed by the content
				case 0:
				case 2:
					ASN1SequenceParser mdParser = (ASN1SequenceParser) obj;
					metadata = (ASN1Sequence) mdParser.toASN1Primitive();

					// ok, now let's go for the content: obtain the next object.
					// It should be one of: BEROctetStringParser, DEROctetStringParser
					// Note that if the TSDV1 is actually broken, an exception will be raised by the cast
					obj = TSDseq.readObject();
					if (obj == null) {
						throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
					}
					allowedClasses = new Class[] {
							BEROctetStringParser.class,
							DEROctetStringParser.class
					};

					int i = checkObj(obj, allowedClasses);
					// If the element after metaData is neither octet string type, content stays
					// null. obj still holds that element, and it is checked below as the evidence.
					switch (i) {
					case 0:
					case 1:
						content = (ASN1OctetStringParser) obj;
					}

					break;

				case 1:
				case 3:
					content = (ASN1OctetStringParser) obj;
					break;
				}
				break;

			case 1:
			case 3:
			case 5:
				ASN1SequenceParser mdParser = (ASN1SequenceParser) obj;
				metadata = (ASN1Sequence) mdParser.toASN1Primitive();

				// ok, now let's go for the content: obtain the next object.
				// It should be one of: BEROctetStringParser, DEROctetStringParser
				// Note that if the TSDV1 is actually broken, an exception will be raised by the cast
				obj = TSDseq.readObject();
				if (obj == null) {
					throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
				}
				allowedClasses = new Class[] { BEROctetStringParser.class, DEROctetStringParser.class };

				int i = checkObj(obj, allowedClasses);
				switch (i) {
				case 0:
				case 1:
					content = (ASN1OctetStringParser) obj;
					break;
				default:
					throw new CapiException("Invalid TimeStampedData SEQUENCE. Missing both dataUri and content.",
							50040);
				}
				break;

			case 2:
			case 4:
				// main switch
				content = (ASN1OctetStringParser) obj;
				break;

			default:
				// main switch
				throw new CapiException("Invalid TimeStampedData SEQUENCE. Missing dataUri, metaData and content.",
						50040);
			}

			// if we have a metaData element we have to parse it...
			ASN1Set otherMetaData = null;
			// MetaData elements must come in schema order: hashProtected first, then fileName,
			// mediaType and otherMetaData. Each of the last three is optional, but at least one
			// must be present.
			if (metadata != null) {

				//
				// iterate over the elements inside metaData.
				//

				Enumeration elements = metadata.getObjects();

				//
				// The first element is mandatory and it is a boolean value
				//
				if (!elements.hasMoreElements()) {
					throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);
				}
				Object element = elements.nextElement();
				if (element == null)
					throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);

				allowedClasses = new Class[] { ASN1Boolean.class };
				int i = checkObj(element, allowedClasses);

				switch (i) {
				case 0:
				case 1:
					hashProtected = (ASN1Boolean) element;
					break;

				default:
					throw new CapiException("Invalid MetaData SEQUENCE. Missing hashProtected.",
							50040);
				}

				//
				// The second element is required: it is one of fileName, mediaType, otherMetaData
				//
				if (!elements.hasMoreElements()) {
					throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);
				}

				element = elements.nextElement();
				if (element == null)
					throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);

				// The type is: UTF8String, IA5String, Attributes
				allowedClasses = new Class[] { DERUTF8String.class, DERIA5String.class, ASN1Set.class };

				int idx = checkObj(element, allowedClasses);

				switch (idx) {
				case 0:
					fileName = (DERUTF8String) element;
					logger.debug("[parse] filename = " + fileName.getString());

					//
					// check if we have a third element
					//
					if (!elements.hasMoreElements()) {
						// DONE
						break;
					}

					element = elements.nextElement();
					if (element != null) {
						// The type is: IA5String, ASN1Set
						allowedClasses = new Class[] { DERIA5String.class, ASN1Set.class };

						idx = checkObj(element, allowedClasses);

						switch (idx) {
						case 0:
							mediaType = (DERIA5String) element;
							logger.debug("[parse] mediaType = " + mediaType.getString());

							//
							// check if we have a other metaData
							//
							if (!elements.hasMoreElements()) {
								// DONE
								break;
							}

							element = elements.nextElement();
							if (element != null) {
								// The type is: ASN1Set
								allowedClasses = new Class[] { ASN1Set.class };
								i = checkObj(element, allowedClasses);
								switch (i) {
								case 0:
									otherMetaData = (ASN1Set) element;
									break;

								default:
									throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after mediaType.",
											50040);
								}
							}
							break;

						case 1:
							otherMetaData = (ASN1Set) element;
							break;

						default:
							throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after fileName",
									50040);
						}
					}

					//
					// DONE
					//
					break;

				case 1:
					mediaType = (DERIA5String) element;
					logger.debug("[parse] mediaType = " + mediaType.getString());

					//
					// check if we have a other metaData
					//
					if (!elements.hasMoreElements()) {
						// DONE
						break;
					}

					element = elements.nextElement();
					if (element != null) {
						// The type is: ASN1Set
						allowedClasses = new Class[] { ASN1Set.class };
						i = checkObj(element, allowedClasses);
						switch (i) {
						case 0:
							otherMetaData = (ASN1Set) element;
							break;

						default:
							throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after mediaType.",
									50040);
						}
					}

					//
					// DONE
					//
					break;

				case 2:
					// if fileName and mediaType are absent, this is a otherMetaData Set
					otherMetaData = (ASN1Set) element;
					break;

				default:
					throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after HashProtected",
							50040);
				}

				//
				// If MetaData is present at least one element must be present
				//
				if (fileName == null && mediaType == null && otherMetaData == null) {
					throw new CapiException("Invalid MetaData SEQUENCE. Missing fileName, mediaType and otherMetaData", 50040);
				}
			}

			// An empty Attributes set is rejected. AttributeTable.toHashtable keys the attributes
			// by their type OID.
			if (otherMetaData != null) {

				// its size should be > 0
				if (otherMetaData.size() == 0) {
					throw new CapiException("Invalid othetMetaData. No Attribute found", 50040);
				}

				// Use the AttributeTable class in ordere to parse the otherMetaData structure
				AttributeTable attTable = new AttributeTable(otherMetaData);

				// It is not very clear from the object and method names, but this method
				// returns a Hashtable which can be used later to access the various Attribute
				// elements
				hashtableOtherMetaData = attTable.toHashtable();
			}

			if (content != null) {
				//
				// copy the content data into a temporary file
				//
				OutputStream fileOut = null;
				InputStream is = null;
				try {
					is = content.getOctetStream();
					logger.debug("reading content octect stream...");

					// The temp file suffix is the fileName extension including the dot, so
					// "report.pdf" gives ".pdf". With no dot, ext stays null.
					String ext = null;
					if (fileName != null && fileName.getString() != null) {
						int index = fileName.getString().lastIndexOf(".");
						if (index > -1) {
							ext = fileName.getString().substring(index);
						}
					} else if (originalFileName != null && !originalFileName.isEmpty()) {
						int index = originalFileName.lastIndexOf(".");
						if (index > -1) {
							ext = originalFileName.substring(index);
						}
					}

					fileContent = getTemporaryFile(fileContent, contentPrefix, ext);
					fileOut = new FileOutputStream(fileContent);

					int len = -1;
					byte[] buffer = new byte[8192];
					while ((len = is.read(buffer)) != -1) {
						fileOut.write(buffer, 0, len);
					}

					fileOut.close();

					// The decoded content stays in the temp file. This stream on it is what
					// getContent returns and what free closes.
					contentInputStream = new FileInputStream(fileContent);

					//
					// now, get the next object
					//
					obj = TSDseq.readObject();

				} catch (Exception e) {
					throw e;
				} finally {
					Util.closeQuietly(fileOut);
					Util.closeQuietly(is);
				}
			}

			if (obj == null) {
				throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
			}

			if (!(obj instanceof BERTaggedObjectParser)) {
				throw new CapiException("Invalid TimeStampedData SEQUENCE. Evidence not found",
						50040);
			}

			ASN1Primitive evidenceTagged = ((BERTaggedObjectParser) obj).toASN1Primitive();

			// Determine which type of object we have.
			// 0 -> TimeStampTokenEvidence, 1-> EvidenceRecord, 2-> OtherEvidence
			switch (((ASN1TaggedObject) evidenceTagged).getTagNo()) {
			case 0:
				// get the sequence
				ASN1Sequence timeStampAndCrlSeq = ASN1Sequence.getInstance((ASN1TaggedObject) evidenceTagged, false);
				// How many timeStampAndCRL objects are? There should be at least one
				int numTSandCRL = timeStampAndCrlSeq.size();
				if (numTSandCRL < 1)
					throw new CapiException("No TimeStampAndCRL found in TimeStampTokenEvidence",
							50040);

				logger.debug("[parse] Found " + numTSandCRL + " TimeStampAndCRL.");

				timeStampandCRLarray = new TimeStampAndCRL[numTSandCRL];
				for (int i = 0; i < numTSandCRL; i++) {
					// each object in the sequence is a TimeStampAndCRL sequence
					ASN1Sequence TSTseq = (ASN1Sequence) timeStampAndCrlSeq.getObjectAt(i).toASN1Primitive();

					// A TimeStampAndCRL holds the token and an optional CRL, so only sizes 1 and 2
					// are accepted. Both parts are kept as DER bytes.
					if (TSTseq.size() < 1)
						throw new CapiException("Empty TimeStampAndCRL SEQUENCE.",
								50040);
					else
						if (TSTseq.size() == 1) {
							logger.debug("[parse] TimeStampAndCRL contains only TimeStampToken.");

							timeStampandCRLarray[i] = new TimeStampAndCRL();
							// there is a TimeStampToken only
							timeStampandCRLarray[i].setTimeStampToken(TSTseq.getObjectAt(0).toASN1Primitive().getEncoded("DER"));

						} else
							if (TSTseq.size() == 2) {
								logger.debug("[parse] TimeStampAndCRL contains both TimeStampToken and CRL");

								// there is both a TimeStampToken and a CRL
								timeStampandCRLarray[i] = new TimeStampAndCRL();
								timeStampandCRLarray[i].setTimeStampToken(TSTseq.getObjectAt(0).toASN1Primitive().getEncoded("DER"));
								timeStampandCRLarray[i].setCRL(TSTseq.getObjectAt(1).toASN1Primitive().getEncoded("DER"));
							}

							else {
								// error !
								timeStampandCRLarray = null;
								throw new CapiException(
										"Invalid TimeStampAndCRL SEQUENCE. Too many fields in the SEQUENCE",
										50040);
							}

				}

				evidenceType = 0;
				break;
			case 1:
				logger.debug("[parse] EvidenceRecord is not supported. Only TimeStampTokenEvidence is supported");
				evidenceType = 1;
				break;

			case 2:
				logger.debug("[parse] OtherEvidence is not supported. Only TimeStampTokenEvidence is supported");
				evidenceType = 2;
				break;

			default:
				throw new CapiException("Invalid Tag for Evidence. Tag = " + ((ASN1TaggedObject) evidenceTagged).getTagNo() + ". Allowed values are 0, 1 and 2.",
						50040);
			}
		} catch (CapiException e) {
			Util.closeQuietly(contentInputStream);
			throw e;
		} catch (Exception e) {
			Util.closeQuietly(contentInputStream);
			logger.error(e.getMessage(), e);
			throw new CapiException("TimeStampedData parsing exception: " + e.getMessage(),
					50040);
		}
	}

	/**
	 * Get the version field of the TimeStampedData object.
	 * 
	 * @return
	 * @throws CapiException
	 */
	public int getVersion() throws CapiException {
		// Getters need a parsed object. An object built with the no-arg or boolean constructor
		// stays in ST_CREATE and cannot be read back through them.
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);
		return version.getValue().intValue();
	}

	/**
	 * Get the fileName field of the TimeStampedData object.
	 * 
	 * @return the value of the DERUTF8String object, or null if missing
	 * @throws CapiException
	 */
	public String getFileName() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		if (fileName != null) {
			return fileName.getString();
		}

		return null;
	}

	/**
	 * Set the fileName field.
	 * 
	 * @param fileName
	 *            a valid UTF8string
	 * @throws CapiException
	 */
	public void setFileName(String fileName) throws CapiException {
		// Setters work only in ST_CREATE. A parsed object can change only its evidence, through
		// setTstEvidence.
		if (status > ST_CREATE)
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);

		if (fileName == null)
			throw new CapiException("Null parameter", 1001);

		this.fileName = new DERUTF8String(fileName);
	}

	/**
	 * get the mediaType filed
	 * 
	 * @return the mediaType value as a string, e.g. "application/octet-stream" or null if missing
	 * @throws CapiException
	 */
	public String getMediaType() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		if (mediaType != null) {
			return mediaType.getString();
		}

		return null;
	}

	/**
	 * Get otherMetaData field.
	 * 
	 * @return a copy of the map built by BouncyCastle AttributeTable from the otherMetaData Attributes, or null if
	 *         missing
	 */
	public java.util.Map getOtherMetaData() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		if (hashtableOtherMetaData == null)
			return null;

		// The copy is shallow: a new Hashtable with the same keys and values.
		return new Hashtable(hashtableOtherMetaData);
	}

	/**
	 * Return the TimeStampAndCRL object(s) of the TimeStampTokenEvidence, as a TimeStampAndCRL array.
	 * 
	 * @return a copy of the TimeStampAndCRL array, or null if none is present.
	 * @throws CapiException
	 *             if the object has not been parsed or the temporal evidence is not a TimeStampTokenEvidence
	 */
	public TimeStampAndCRL[] getTstEvidence() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		if (evidenceType != 0)
			throw new CapiException("Temporal Evidence is not a TimeStampTokenEvidence.", 50000);

		if (timeStampandCRLarray != null && timeStampandCRLarray.length > 0) {
			java.util.ArrayList<TimeStampAndCRL> list;
			list = new java.util.ArrayList<TimeStampAndCRL>(timeStampandCRLarray.length);

			// The returned array is new but holds the same TimeStampAndCRL instances.
			Collections.addAll(list, timeStampandCRLarray);

			return list.toArray(new TimeStampAndCRL[0]);
		}

		return null;
	}

	/**
	 * Set the TimeStampAndCRL object(s) provided by the referenced list of elements in the TimeStampedData object. A
	 * parsed object becomes updated.
	 * 
	 * @param elements
	 *            a list of TimeStampAndCRL elements
	 * @throws CapiException
	 *             if the input list is null or empty.
	 */
	public void setTstEvidence(TimeStampAndCRL[] elements) throws CapiException {
		if (elements == null || elements.length < 1)
			throw new CapiException("Null parameter", 1001);

		List<TimeStampAndCRL> listElem = new java.util.ArrayList<TimeStampAndCRL>();

		Collections.addAll(listElem, elements);

		// The caller's array is copied, so later changes to it do not affect this object, but the
		// elements are shared. Moving a parsed object to ST_UPDATED is what allows writeTo on it.
		timeStampandCRLarray = listElem.toArray(new TimeStampAndCRL[0]);
		evidenceType = 0;

		if (status == ST_PARSED)
			status = ST_UPDATED;
	}

	/**
	 * Set the otherMetaData field
	 * 
	 * @param attribs
	 *            a map containing the Attribute objects, copied into the otherMetaData table.
	 * @throws CapiException
	 */
	public void setOtherMetaData(java.util.Map attribs) throws CapiException {
		if (status > ST_CREATE)
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);

		if (attribs == null)
			throw new CapiException("Null parameter", 1001);

		hashtableOtherMetaData = new Hashtable(attribs.size());
		for (Object key : attribs.keySet()) {
			hashtableOtherMetaData.put(key, attribs.get(key));
		}
	}

	/**
	 * Get the type of the TimeStampedData temporal evidence: 0 for TimeStampTokenEvidence, 1 for EvidenceRecord (not
	 * supported), 2 for OtherEvidence (not supported), -1 if undefined.
	 * 
	 * @return the TimeStampedData temporal evidence type
	 * @throws CapiException
	 */
	public int getTemporalEvidenceType() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		return evidenceType;
	}

	/**
	 * Set the mediaType field. The parameter mime is a MIME type, such as "text/html", "application/msword" and so on.
	 * 
	 * @param mime
	 *            an object MIME type
	 * @throws CapiException
	 */
	public void setMediaType(String mime) throws CapiException {
		if (status > ST_CREATE)
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);

		if (mime == null)
			throw new CapiException("Null parameter", 1001);

		try {
			// The second argument makes DERIA5String check every character. Text that is not IA5
			// raises IllegalArgumentException, which is reported as 1002.
			mediaType = new DERIA5String(mime, true);
		} catch (Exception e) {
			throw new CapiException("Invalid parameter", 1002);
		}
	}

	/**
	 * This function is used in order to get an InputStream containing the data encapsulated in the content field of a
	 * TimeStampedData object.
	 * 
	 * @return an InputStream with the content data.
	 * @throws CapiException
	 *             if the object has not been parsed or the content is missing
	 */
	public InputStream getContent() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		if (contentInputStream != null) {
			return contentInputStream;
		}

		throw new CapiException("FileNotFoundException", 50000);
	}

	/**
	 * Get the dataURI field as a string.
	 * 
	 * @return the dataURI string or null if the dataURI is not present.
	 * @throws CapiException
	 */
	public String getDataURI() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		if (dataUri != null) {
			return dataUri.getString();
		}

		return null;
	}

	/**
	 * Set the dataUri field, specifying the input string
	 * 
	 * @param uri
	 *            the URI as a string
	 * @throws CapiException
	 */
	public void setDataURI(String uri) throws CapiException {
		if (status > ST_CREATE)
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);

		if (uri == null)
			throw new CapiException("Null parameter", 1001);

		try {
			// Characters are checked as in setMediaType; text that is not IA5 gives code 1002.
			dataUri = new DERIA5String(uri, true);
		} catch (IllegalArgumentException ie) {
			throw new CapiException("Invalid parameter", 1002);
		}
	}

	/**
	 * Set the content field from the specified array of bytes
	 * 
	 * @param content
	 *            an array of bytes containing the data
	 * @throws CapiException
	 */
	public void setContent(byte[] content) throws CapiException {
		if (status > ST_CREATE)
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);

		if (content == null)
			throw new CapiException("Null parameter", 1001);

		contentInputStream = new ByteArrayInputStream(content);
	}

	/**
	 * Set the content field from the specified InputStream
	 * 
	 * @param content
	 *            an InputStream object with the data
	 * @throws CapiException
	 */
	public void setContent(InputStream content) throws CapiException {
		if (status > ST_CREATE)
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);

		if (content == null)
			throw new CapiException("Null parameter", 1001);

		try {

			// The caller's stream is kept, not copied. It is read only when encoding and closed by
			// free.
			contentInputStream = content;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Exception", 50040);
		}

	}

	/**
	 * Set the TimeStampedData hashProtected field.
	 * 
	 * @param flag
	 *            true if the metaData is hashProtected.
	 * @throws CapiException
	 */
	public void setHashProtected(boolean flag) throws CapiException {
		if (status > ST_CREATE)
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);

		hashProtected = ASN1Boolean.getInstance(flag);
	}

	/**
	 * Get the hashProtected field value. True if the metaData is hashProtected
	 * 
	 * @return the boolean value
	 * @throws CapiException
	 *             if the metaData field is missing.
	 */
	public boolean getHashProtected() throws CapiException {
		if (status < ST_PARSED)
			throw new CapiException("TimeStampedData not parsed", 50000);

		// hashProtected is set by parse only when metaData was present, so a parsed object without
		// MetaData throws here.
		if (metadata != null && hashProtected != null)
			return hashProtected.isTrue();

		throw new CapiException("No MetaData found", 50000);
	}

	/**
	 * This private method generates the ASN.1 object related to the metadata field. The main task is to correctly check
	 * the optional fields and generate the resulting MetaData SEQUENCE.
	 * 
	 * @return
	 * @throws CapiException
	 */
	private DERSequence metadataASN1Object() throws CapiException {
		// hashProtected is the mandatory first MetaData element. Without it metaData cannot be
		// built, and a new object with some other metaData field set cannot be encoded either.
		if (hashProtected == null) // hashProtected is missing!
		{
			throw new CapiException("Undefined hashProtected field", 50000);
		}

		//
		// check if we have at least one among: fileName, mediaType and otherMetaData
		//
		if (fileName == null && mediaType == null && hashtableOtherMetaData == null) {
			throw new CapiException("At least one of fileName, mediaType and otherMetaData has to be defined",
					50000);
		}

		// generate the Metadata object
		ASN1EncodableVector metaDataV = new ASN1EncodableVector();

		// repeat for each possible object, and check what is present
		metaDataV.add(hashProtected);
		// Elements are added in the schema order hashProtected, fileName, mediaType,
		// otherMetaData, which is the order parse expects.
		if (fileName != null) {
			metaDataV.add(fileName);
		}

		if (mediaType != null) {
			metaDataV.add(mediaType);
		}

		if (hashtableOtherMetaData != null) {
			// Use the AttributeTable class to generate Attributes
			AttributeTable attTable = new AttributeTable(hashtableOtherMetaData);

			// Get an ASN.1 Set from the attribute table
			metaDataV.add(new DERSet(attTable.toASN1EncodableVector()));
		}

		return new DERSequence(metaDataV);

	}

	/**
	 * Writes the TimeStampedData, wrapped in a ContentInfo, to the output stream. The output stream is closed at the
	 * end.
	 * 
	 * @param output
	 *            the OutputStream in which the object will be encoded
	 * @throws CapiException
	 *             if the object has been parsed and not changed, if both dataUri and content are missing, if no
	 *             temporal evidence is defined, or if the encoding fails.
	 */
	private void toASN1Object(java.io.OutputStream output) throws CapiException {
		//
		// a parsed object that has not been changed cannot be regenerated
		//
		if (status == ST_PARSED)
			throw new CapiException("TimeStampedData parsed and not changed", 50000);

		// check if we have the dataUri or the content; at least one has to be present!!!
		if (dataUri == null && contentInputStream == null && (fileContent == null || !fileContent.exists())) {
			throw new CapiException("Undefined both dataUri and content", 50000);
		}

		//
		// if we do not have them, quit (timeStampedData requires at least one).
		//
		if (timeStampandCRLarray == null || timeStampandCRLarray.length < 1) {
			throw new CapiException("No Temporal Evidencehas has been defined", 50000);
		}

		// This point is reached only by new objects and by parsed objects updated through
		// setTstEvidence, with at least a dataUri or content and at least one TimeStampAndCRL.
		it.sellatec.ellips.capi.util.ASN1SequenceGenerator ci = null;
		it.sellatec.ellips.capi.util.ASN1SequenceGenerator envGen = null;
		OutputStream octectOutStream = null;
		Exception closeError = null;

		try {
			ci = new it.sellatec.ellips.capi.util.ASN1SequenceGenerator(output, derEncoding);
			logger.debug("new ASN1SequenceGenerator done");
			ci.addObject(new ASN1ObjectIdentifier(TIME_STAMPED_DATA_OID));
			logger.debug("ci.addObject done");

			// The TimeStampedData sequence is written as the [0] EXPLICIT content of the
			// ContentInfo. This matches parse, which reads the OID and then a tagged object.
			envGen = new it.sellatec.ellips.capi.util.ASN1SequenceGenerator(ci.getRawOutputStream(), 0, true, derEncoding);
			logger.debug("new ASN1SequenceGenerator(ci.getRawOutputStream(), 0, true) done");

			// if version is missing, then let's set it...
			if (version == null)
				version = new ASN1Integer(1);

			envGen.addObject(version);
			logger.debug("envGen.addObject(version) done");

			if (dataUri != null) {
				envGen.addObject(dataUri);
			}

			// A parsed object writes its parsed metaData sequence as is, or none if it had none.
			// For a new object the sequence is built once and stored in metadata, so setters called
			// after the first encoding no longer change the metaData that is written; a new object
			// with no metaData field set is written without metaData.
			if (metadata != null) {
				envGen.addObject(metadata);
			} else if (status == ST_CREATE && (hashProtected != null || fileName != null || mediaType != null || hashtableOtherMetaData != null)) {
				// if metaData is missing, then let's generate it with the metadataASN1Object private function
				metadata = metadataASN1Object();
				envGen.addObject(metadata);
			}

			if (contentInputStream == null) {
				logger.debug("this.contentInputStream is null");
			} else {
				// The BER path writes the content as an indefinite-length octet string in
				// 8192-byte chunks, so its total length never has to be known.
				if (derEncoding == false) {
					// OUTPUT INTO A BEROctetStringGenerator
					BEROctetStringGenerator octGen = new BEROctetStringGenerator(envGen.getRawOutputStream());
					octectOutStream = octGen.getOctetOutputStream();

					int len = 0;
					byte[] buffer = new byte[8192];
					// contentInputStream is read to its end and not reset, so a second encoding of
					// the same object writes only what is left in it.
					while ((len = contentInputStream.read(buffer)) != -1) {
						octectOutStream.write(buffer, 0, len);
						logger.debug("contentInputStream.read(buffer) loop");
					}

					octectOutStream.close();
					octectOutStream = null;
				} else {
					// OUTPUT INTO A DEROctetString
					// The whole content is read into memory, since DEROctetString needs a byte array:
					// this may fail for very large contents.
					byte[] content = IOUtils.toByteArray(contentInputStream);
					DEROctetString der = new DEROctetString(content);

					envGen.getRawOutputStream().write(der.getEncoded());
				}
			}

			//
			// create the TimeStampTokenEvidence
			//
			ASN1EncodableVector tstEvidence = new ASN1EncodableVector();

			for (int i = 0; timeStampandCRLarray != null && i < timeStampandCRLarray.length; i++) {
				// add a new TimeStampAndCRLobject
				try {
					DERSequence derS = timeStampandCRLarray[i].getDERSequence();
					tstEvidence.add(derS);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					throw new CapiException("Exception adding timeStampandCRL sequence", 50040);
				}

			}

			//
			// now set timeStampedData
			//
			DERTaggedObject evidence = new DERTaggedObject(false, 0, new DERSequence(tstEvidence));
			logger.debug("new DERTaggedObject(false, 0, new DERSequence(tstEvidence)) done");

			envGen.addObject(evidence);
			logger.debug("envGen.addObject(evidence) done");
		} catch (IOException e1) {
			logger.error(e1.getMessage(), e1);
			throw new CapiException("IOException generating envelope", 50040);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Exception generating envelope", 50040);
		} finally {
			// Generators are closed inner first. envGen writes into ci's raw stream, so it must
			// finish its [0] element before ci ends the ContentInfo sequence, and both must finish
			// before output is closed.
			try {
				if (envGen != null)
					envGen.close();
			} catch (Exception e) {
				closeError = e;
			}

			try {
				if (ci != null)
					ci.close();
			} catch (Exception e) {
				closeError = e;
			}

			try {
				if (output != null)
					output.close();
			} catch (Exception e) {
			}
			try {
				if (octectOutStream != null)
					octectOutStream.close();
			} catch (Exception e) {
			}

		}
		if (closeError != null) {
			logger.error(closeError.getMessage(), closeError);
			throw new CapiException("Exception closing envelope", 50040);
		}
	}

	/**
	 * Returns the DER encoding of the metaData field built from hashProtected, fileName, mediaType and otherMetaData.
	 * If the hashProtected field is not defined, it simply returns a null object.
	 * 
	 * @return an array of bytes containing the metaData encoding or a null object if the hashProtected field is not
	 *         defined.
	 * @throws CapiException
	 */
	public byte[] getMetaData() throws CapiException {
		// Unlike toASN1Object with another metaData field set, an unset hashProtected gives null
		// here rather than an exception.
		// The bytes are rebuilt from the individual fields, not taken from the parsed metadata
		// sequence.
		if (hashProtected == null)
			return null;

		try {
			DERSequence metaD = metadataASN1Object();
			return metaD.getEncoded("DER");
		} catch (CapiException c) {
			throw c;
		} catch (Exception c) {
			throw new CapiException("Exception in MetaData " + c.getMessage(), 50040);
		}
	}

	public void writeTo(OutputStream output) throws CapiException {
		toASN1Object(output);

	}

	/**
	 * Deletes the file f, if it exists, and creates a new temporary file.
	 * 
	 * @param f
	 *            the previous File object, or null if the file has not been created yet
	 * @param prefix
	 *            the prefix for the temp file
	 * @param ext
	 *            the extension for the temp file
	 * @return the new temporary file
	 * @throws CapiException
	 */
	private File getTemporaryFile(File f, String prefix, String ext) throws CapiException {

		try {
			// The previous file is deleted before a new one is made, so each object keeps at most
			// one envelope file and one content temp file. A failed delete is ignored.
			if (f != null && f.exists())

			{
				f.delete();
			}
		} catch (Exception e) {
		}

		try {
			// This keeps the prefix at least three characters long; both prefixes used here
			// already are.
			if (prefix.length() < 3) {
				prefix += "___";
			}

			f = TmpFileUtils.createTempFile(prefix, ext);

			logger.debug("Created file: " + f.getAbsolutePath());
		} catch (IOException e) {
			throw new CapiException("IOException in createTempFile", 50040);
		}

		return f;

	}

	/**
	 * Encodes the TimeStampedData object into a temporary file and returns a stream on it.
	 * 
	 * @return an object of the class InputStream, representing the
	 *         ASN.1 encoding of the TimeStampedData object, optionally including
	 *         the input data, if available.
	 * @throws CapiException
	 *             if the encoding cannot be generated or the temporary file cannot be opened
	 */
	public InputStream getEncoded() throws CapiException {
		//
		// Create a new file in the system tmp directory for the encoding; it is reopened later from another stream
		//
		OutputStream out1 = null;

		try {
			// Each call replaces the envelope file made by the previous call.
			fileEnvelope = getTemporaryFile(fileEnvelope, envPrefix, null);
		} catch (CapiException e) {
			throw e;
		}

		FileInputStream fis = null;

		try {
			out1 = new FileOutputStream(fileEnvelope);

			//
			// Generate the envelope
			//
			this.toASN1Object(out1);

			//
			// reopen the file from another stream
			//
			fis = new FileInputStream(fileEnvelope);

		} catch (java.io.FileNotFoundException e) {
			if (out1 == null)
				throw new CapiException("FileNotFoundException opening FileOutputStream",
						50040);
			throw new CapiException("FileNotFoundException opening TimeStampedData",
					50040);
		} finally {
			if (out1 != null) {
				try {
					out1.close();
				} catch (IOException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}

		// The returned stream reads the envelope file, and the caller has to close it.
		return fis;

	}

	/**
	 * Release some resources used by this object, in particular the InputStream containing the timestampedData
	 * contents.
	 */
	public void free() {
		// Only the content stream is closed; the temp files are left on disk.
		Util.closeQuietly(contentInputStream);
	}

}
