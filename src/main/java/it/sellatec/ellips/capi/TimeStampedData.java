/*
 * Reads and writes a ContentInfo whose content type is TimeStampedDataOID. That content holds an
 * optional data URI, optional metadata (a hashProtected flag plus fileName, mediaType and
 * attribute-based other metadata), optional embedded content and a temporal evidence block.
 * Parsing uses Bouncy Castle stream parsers, and the embedded content is copied to a temporary
 * file so the evidence after it can be read; getContent later reopens that file. The status field
 * sets the call order: the no-argument constructor starts in the create state where only setters
 * work, and the parsing constructors start in the parsed state where getters work. setTstEvidence
 * moves a parsed object to the updated state so it can be written again; writeTo and getEncoded
 * stream a BER encoding, the latter through another temporary file, and free removes both
 * temporary files.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BEROctetStringParser;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSequenceParser;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.BERTaggedObjectParser;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetStringParser;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;

public class TimeStampedData {


	private Object ASN1TaggedObject;
	/**
	 * parse accepts only version 1, and toASN1Object writes 1 if this is still null.
	 */
	private DERInteger version = null;
	/**
	 * Raw metadata sequence as decoded by parse; when non-null it is written back unchanged
	 * instead of being rebuilt from the individual fields.
	 */
	private ASN1Sequence metadata = null;
	private DERIA5String dataUri = null;
	private DERIA5String mediaType = null;
	private DERUTF8String fileName = null;
	Hashtable hashtableOtherMetaData = null;	
	private DERBoolean hashProtected = null;
	/**
	 * Parser over the embedded content octet string; its bytes are consumed during parse, and
	 * afterwards a non-null value only records that content was present.
	 */
	private ASN1OctetStringParser content = null;
	/**
	 * Temporary copy of the parsed content, read by getContent and used as the content source when
	 * writing; deleted by free and at the end of toASN1Object.
	 */
	private File fileContent = null;
	/**
	 * Temporary file holding the encoding made by the latest getEncoded call; replaced on each
	 * call.
	 */
	private File fileEnvelope = null;
	/**
	 * Temporary file name prefixes; File.createTempFile needs at least three characters, which
	 * getOutputStream enforces.
	 */
	private static String envPrefix = "TSDenv";
	private static String contentPrefix = "TSDcontent";
	/**
	 * Tag number of the evidence choice, one of the EVIDENCETYPE constants, or -1 until parse or
	 * setTstEvidence sets it.
	 */
	private int evidenceType = -1;
	/**
	 * One entry per TimeStampAndCRL element; filled by parse only for tag-0 evidence, and must be
	 * non-empty before writing.
	 */
	TimeStampAndCRL[] timeStampandCRLarray = null;
	public static final String TimeStampedDataOID = "1.2.840.113549.1.9.16.1.31";
	public static final String DefaultMimeType = "application/octet-stream";
	/**
	 * Static, so setDebug changes it for every instance; every call to print is made only when it
	 * is true.
	 */
	static boolean debug = false;

	/**
	 * Tag numbers of the evidence choice; only tag 0 has its contents decoded.
	 */
	private static final int EVIDENCETYPE_TIMESTAMPTOKEN = 0;
	private static final int EVIDENCETYPE_EVIDENCERECORD = 1;
	private static final int EVIDENCETYPE_OTHEREVIDENCE = 2;

	/**
	 * Content source for writing: set by setContent, or opened on fileContent inside toASN1Object,
	 * and closed there after use.
	 */
	InputStream contentInputStream = null;

	/**
	 * The values are ordered so getters test status < ST_PARSED and setters test status >
	 * ST_CREATE; writing is refused only in exactly ST_PARSED.
	 */
	private int status = -1;
	private static final int ST_CREATE = 0;
	private static final int ST_PARSED = 1;
	private static final int ST_UPDATED = 2;

	/**
	 * Starts in ST_CREATE with version 1; the setters and setTstEvidence must be called before
	 * writeTo or getEncoded.
	 */
	public TimeStampedData() {
		version = new DERInteger(1);
		status = ST_CREATE;
	}

	public TimeStampedData(InputStream is) throws CapiException {
		ASN1SequenceParser sp = null;
		try {
			new ASN1InputStream(is);
			// A first object that is not a sequence fails the cast, which is caught here and
			// reported as a read error before parse runs.
			sp = (ASN1SequenceParser) new ASN1StreamParser(is).readObject();
		} catch (Exception e) {
			if (debug) {
				Trace.print(e);
			}
			throw new CapiException("Exception reading TimeStampedData", 50040);
		}
		// parse pulls the rest of the encoding lazily through sp, so the caller's stream must stay
		// open until the constructor returns; on failure parse has already called free.
		parse(sp);
		status = ST_PARSED;
	}

		/**
		 * Same as the stream constructor, but reads an in-memory encoding.
		 */
		public TimeStampedData(byte[] bArray) throws CapiException {
		ASN1InputStream asn1In = new ASN1InputStream(bArray);
		ASN1SequenceParser sp = null;
		try {
			sp = (ASN1SequenceParser) new ASN1StreamParser(bArray).readObject();
		} catch (Exception e) {
			if (debug) {
				Trace.print(e);
			}
			throw new CapiException("Exception reading TimeStampedData", 50040);
		}
		parse(sp);
		status = ST_PARSED;
	}

	// Returns the index of the first class in tClasses that obj is an instance of, or -1 if none matches.
	private int checkObj(Object obj, Class[] tClasses) {
		Class classTemp;
		int rc = -1;

		// The result depends on array order: an object that is an instance of two listed classes
		// gets the lower index.
		for (int i = 0; i < tClasses.length; i++) {
			classTemp = obj.getClass();
			if (debug) {
				print("[checkObj] obj class is:  " + classTemp.getName());
			}
			if (tClasses[i].isInstance(obj)) {
				if (debug) {
					print("[checkObj] found  " + tClasses[i].getName());
				}
				rc = i;
				break;
			}
		}
		if (rc == -1) {
			if (debug) {
				print("[checkObj] obj does not belog to the requested Classes: ");
			}
			for (int i = 0; i < tClasses.length; i++) {
				if (debug) {
					print("[checkObj] " + tClasses[i].getName());
				}
			}
		}
		return (rc);
	}

	/**
	 * Each element of the explicit [0] TimeStampedData sequence is read in turn with readObject,
	 * and each must be fully consumed before the next read. For that reason metadata is turned
	 * into a primitive and content is copied to a file before the evidence is read. Any failure
	 * calls free to remove temporary files, and errors that are not CapiException are wrapped in
	 * one.
	 */
	private void parse(ASN1SequenceParser sp) throws CapiException {
		String oid = null;

		try {
			ASN1Encodable dObj = sp.readObject();
			if (dObj != null && dObj instanceof DERObjectIdentifier) {
				oid = ((DERObjectIdentifier) dObj).getId();
			} else {
				throw new CapiException("Invalid ContentInfo", 50040);
			}

			if (oid.compareToIgnoreCase(TimeStampedDataOID) != 0) {
				throw new CapiException("Invalid Content Type. Supported OID: " + TimeStampedDataOID, 50040);
			}

			if (debug) {
				print("[parse] Found Content Type.");
			}

			dObj = sp.readObject();
			if (dObj != null) {
				// The TimeStampedData sequence sits inside an explicit [0] tag; any other object
				// type throws ClassCastException, which the final catch wraps.
				ASN1SequenceParser sp1 = (ASN1SequenceParser) ((BERTaggedObjectParser) dObj).getObjectParser(0, true);
				if (debug) {
					print("[parse] parsing TimeStampedData ...");
				}
				dObj = sp1.readObject();
				if (dObj != null && dObj instanceof DERInteger) {
					version = (DERInteger) dObj;
					if (debug) {
						print("[parse] version = " + version.getValue().intValue());
					}
					if (version.getValue().intValue() != 1) {
						throw new CapiException("TimeStampedData Version: " + version.getValue().intValue() + ". V1 is supported.", 50040);
					}
				} else {
					throw new CapiException("Invalid TimeStampedData SEQUENCE. Version not found", 50040);
				}
				dObj = sp1.readObject();
				if (dObj == null) {
					throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
				}
				metadata = null;
				// The second element sets the shape: an IA5String is dataUri, a sequence parser is
				// metadata, and an octet string parser is content; indices 1 and 3, and 2 and 4,
				// are the BER and DER forms of the same thing.
				switch (checkObj(dObj, new Class[]{DERIA5String.class, BERSequenceParser.class, BEROctetStringParser.class, DERSequenceParser.class, DEROctetStringParser.class})) {

					case 0:
						dataUri = (DERIA5String) dObj;
						dObj = sp1.readObject();
						if (dObj != null) {
							// After dataUri, a sequence parser (index 0 or 2) is metadata and an
							// octet string parser (1 or 3) is content; any other element, such as
							// the evidence tag, leaves both null and stays in dObj to be checked
							// as the evidence.
							switch (checkObj(dObj, new Class[]{BERSequenceParser.class, BEROctetStringParser.class, DERSequenceParser.class, DEROctetStringParser.class})) {
								case 0:
								case 2:
									// toASN1Primitive drains the sequence parser into memory,
									// which keeps the metadata for later and moves the stream on,
									// so the next readObject returns the following element.
									metadata = (ASN1Sequence) ((ASN1SequenceParser) dObj).toASN1Primitive();
									dObj = sp1.readObject();
									if (dObj == null) {
										throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
									}
									// After metadata, an octet string is content; any other
									// element stays in dObj to be checked as the evidence.
									switch (checkObj(dObj, new Class[]{BEROctetStringParser.class, DEROctetStringParser.class})) {
										case 0:
										case 1:
											content = (ASN1OctetStringParser) dObj;
											break;
									}
									break;
								case 1:
								case 3:
									content = (ASN1OctetStringParser) dObj;
									break;
							}
						} else {
							throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
						}
						break;
					case 1:
					case 3:
						// Without dataUri, content must follow the metadata, so any other element
						// here is an error.
						metadata = (ASN1Sequence) ((ASN1SequenceParser) dObj).toASN1Primitive();
						dObj = sp1.readObject();
						if (dObj == null) {
							throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
						}
						switch (checkObj(dObj, new Class[]{BEROctetStringParser.class, DEROctetStringParser.class})) {
							case 0:
							case 1:
								content = (ASN1OctetStringParser) dObj;
								break;
							default:
								throw new CapiException("Invalid TimeStampedData SEQUENCE. Missing both dataUri and content.", 50040);
						}
						break;
					case 2:
					case 4:
						// Content alone, with neither dataUri nor metadata.
						content = (ASN1OctetStringParser) dObj;
						break;
					default:
						throw new CapiException("Invalid TimeStampedData SEQUENCE. Missing dataUri, metaData and content.", 50040);
				}
				// Holds the otherMetaData SET when one is found; converted into
				// hashtableOtherMetaData after the metadata checks.
				ASN1Set a = null;
				if (metadata != null) {
					// Metadata is fully in memory here, so its elements are walked in order:
					// hashProtected first, then optional fileName (UTF8String), mediaType
					// (IA5String) and an attribute SET, each allowed only after those before it.
					Enumeration objects = metadata.getObjects();
					Object metaObj;
					if (objects.hasMoreElements()) {
						metaObj = objects.nextElement();
						if (metaObj == null) {
							throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);
						}
					} else {
						throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);
					}
					switch (checkObj(metaObj, new Class[]{DERBoolean.class, ASN1Boolean.class})) {
						case 0:
						case 1:
							hashProtected = (DERBoolean) metaObj;
							break;
						default:
							throw new CapiException("Invalid MetaData SEQUENCE. Missing hashProtected.", 50040);
					}
					if (objects.hasMoreElements()) {
						metaObj = objects.nextElement();
						if (metaObj == null) {
							throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);
						}
					} else {
						throw new CapiException("Invalid MetaData SEQUENCE. Not enough data.", 50040);
					}
					// Example: {TRUE, UTF8 "a.pdf", IA5 "application/pdf"} takes case 0, then case
					// 0 of the inner switch, and leaves a null; {FALSE, SET} goes straight to case
					// 2.
					switch (checkObj(metaObj, new Class[]{DERUTF8String.class, DERIA5String.class, ASN1Set.class})) {
						case 0:
							fileName = (DERUTF8String) metaObj;
							if (debug) {
								print("[parse] filename = " + fileName.getString());
							}
							if (objects.hasMoreElements()) {
								metaObj = objects.nextElement();
								if (metaObj != null) {
									switch (checkObj(metaObj, new Class[]{DERIA5String.class, ASN1Set.class})) {
										case 0:
											mediaType = (DERIA5String) metaObj;
											if (debug) {
												print("[parse] mediaType = " + mediaType.getString());
											}
											if (objects.hasMoreElements()) {
												metaObj = objects.nextElement();
												if (metaObj != null) {
													switch (checkObj(metaObj, new Class[]{ASN1Set.class})) {
														case 0:
															a = (ASN1Set) metaObj;
															break;
														default:
															throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after mediaType.", 50040);
													}
												}
											}
											break;
										case 1:
											a = (ASN1Set) metaObj;
											break;
										default:
											throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after fileName", 50040);
									}
								}
							}
							break;
						case 1:
							mediaType = (DERIA5String) metaObj;
							if (debug) {
								print("[parse] mediaType = " + mediaType.getString());
							}
							if (objects.hasMoreElements()) {
								metaObj = objects.nextElement();
								if (metaObj != null) {
									switch (checkObj(metaObj, new Class[]{ASN1Set.class})) {
										case 0:
											a = (ASN1Set) metaObj;
											break;
										default:
											throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after mediaType.", 50040);
									}
								}
							}
							break;
						case 2:
							a = (ASN1Set) metaObj;
							break;
						default:
							throw new CapiException("Invalid MetaData SEQUENCE. Found an invalid element after HashProtected", 50040);
					}
					if (fileName == null && mediaType == null && a == null) {
						throw new CapiException("Invalid MetaData SEQUENCE. Missing fileName, mediaType and otherMetaData", 50040);
					}
				}
				if (a != null) {
					// An empty SET is rejected, so a parsed table is either absent or holds at
					// least one attribute.
					if (a.size() == 0) {
						throw new CapiException("Invalid othetMetaData. No Attribute found", 50040);
					}
					AttributeTable attrTable = new AttributeTable(a);
					// The map holds what AttributeTable.toHashtable produces; metadataASN1Object
					// turns it back into a SET through AttributeTable, so setOtherMetaData needs
					// entries of the same shape.
					hashtableOtherMetaData = attrTable.toHashtable();
				}
				// Content must be copied out before the next readObject, because the stream parser
				// cannot skip an unread octet string; when content is null, dObj already holds the
				// element read after dataUri or metadata.
				if (content != null) {
					FileOutputStream fos = null;
					InputStream is = null;
					try {
						is = content.getOctetStream();
						if (debug) {
							print("reading content octect stream...");
						}
						// Any earlier copy is deleted and replaced by a fresh temporary file.
						fileContent = getOutputStream(fileContent, contentPrefix, null);
						fos = new FileOutputStream(fileContent);
						int fillChar = -1;
						// Copies in 2048-byte chunks, so content of any size never sits whole in
						// memory.
						byte buffer[] = new byte[0x800];
						int i;
						while ((i = is.read(buffer)) != -1) {
							fos.write(buffer, 0, i);
						}
						fos.close();
						// Read only after the octet stream is exhausted, so this returns the
						// element after the content, which must be the evidence.
						dObj = sp1.readObject();
					} catch (Exception e) {
						throw e;
					} finally {
						try {
							fos.close();
						} catch (Exception e) {
						}
						try {
							is.close();
						} catch (Exception e) {
						}
					}
				}
				if (dObj == null) {
					throw new CapiException("Invalid TimeStampedData SEQUENCE. Not enough data.", 50040);
				}

				if ((dObj instanceof BERTaggedObjectParser) == false) {
					throw new CapiException("Invalid TimeStampedData SEQUENCE. Evidence not found", 50040);
				}
				BERTaggedObjectParser evidence = (BERTaggedObjectParser) dObj;
				
				TimeStampAndCRL timeStampAndCRL;
				
				ASN1Primitive Evidence = evidence.toASN1Primitive();
				// The evidence choice is told apart by tag number; only tag 0 is decoded, while
				// tags 1 and 2 only set evidenceType and leave timeStampandCRLarray null.
				switch(((ASN1TaggedObject)Evidence).getTagNo()){
				
					case EVIDENCETYPE_TIMESTAMPTOKEN:
						// false reads the tag as implicit, which matches how toASN1Object writes
						// the evidence.
						ASN1Sequence tstEvidence = ASN1Sequence.getInstance((ASN1TaggedObject)Evidence, false);
						int size = tstEvidence.size();
						if(size < 1){
							throw new CapiException("No TimeStampAndCRL found in TimeStampTokenEvidence", 50040);
						}
						if(debug){
							print("[parse] Found " + size + " TimeStampAndCRL.");
						}
						timeStampandCRLarray = new TimeStampAndCRL[size];
						for(int i = 0; i< size; i++){
							ASN1Encodable tstAndcrlEncodable = tstEvidence.getObjectAt(i);
							// Each element is a SEQUENCE of one or two items: a timestamp token,
							// then optionally a CRL. Each item is re-encoded as DER bytes and
							// handed to TimeStampAndCRL; for example, a size of 2 sets both token
							// and CRL.
							ASN1Sequence tstAndcrl = (ASN1Sequence) tstAndcrlEncodable.toASN1Primitive();
							if(tstAndcrl.size() < 1){
								throw new CapiException("Empty TimeStampAndCRL SEQUENCE.", 50040);
							}
							if(tstAndcrl.size() == 1){
								if(debug){
									print("[parse] TimeStampAndCRL contains only TimeStampToken.");
								}
								timeStampAndCRL = new TimeStampAndCRL();
								byte[] tstBytes = tstAndcrl.getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
								timeStampAndCRL.setTimeStampToken(tstBytes);
								timeStampandCRLarray[i] = timeStampAndCRL;
							}else if(tstAndcrl.size() == 2){
								if(debug){
									print("[parse] TimeStampAndCRL contains both TimeStampToken and CRL");
								}
								timeStampAndCRL = new TimeStampAndCRL();
								byte[] tstBytes = tstAndcrl.getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
								timeStampAndCRL.setTimeStampToken(tstBytes);
								byte[] crlBytes = tstAndcrl.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER);
								timeStampAndCRL.setCRL(crlBytes);
								timeStampandCRLarray[i] = timeStampAndCRL;
							}else{
								timeStampandCRLarray = null;
								throw new CapiException("Invalid TimeStampAndCRL SEQUENCE. Too many fields in the SEQUENCE", 50040);
							}
						}					
						evidenceType = EVIDENCETYPE_TIMESTAMPTOKEN;
						break;
					case EVIDENCETYPE_EVIDENCERECORD:
						if(debug){
							print("[parse] EvidenceRecord is not supported. Only TimeStampTokenEvidence is supported");
						}
						evidenceType = EVIDENCETYPE_EVIDENCERECORD;
						break;
					case EVIDENCETYPE_OTHEREVIDENCE:
						if(debug){
							print("[parse] OtherEvidence is not supported. Only TimeStampTokenEvidence is supported");
						}
						evidenceType = EVIDENCETYPE_OTHEREVIDENCE;
						break;
					default:
						throw new CapiException("Invalid Tag for Evidence. Tag = " + ((ASN1TaggedObject)Evidence).getTagNo() + ". Allowed values are 0, 1 and 2.", 50040);
				}
			} else {
				throw new CapiException("Missing content: TimeStampedData", 50040);
			}
		} catch (CapiException ce) {
			// free removes any content copy already written before the error.
			free();
			throw ce;
		}
		catch (Exception e) {
			Trace.print(e);
			free();
			throw new CapiException("TimeStampedData parsing exception: " + e.getMessage(), 50040);
		}
	}


	public int getVersion() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		return version.getValue().intValue();
	}

	public String getFileName() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		if (fileName != null) {
			return fileName.getString();
		} else {
			return null;
		}
	}

	/**
	 * Allowed only in ST_CREATE; the name is stored as a UTF8String and placed after hashProtected
	 * when metadataASN1Object builds the metadata.
	 */
	public void setFileName(String fileName) throws CapiException {

		if (status > ST_CREATE) {
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);
		}
		if (fileName != null) {
			this.fileName = new DERUTF8String(fileName);
		} else {
			throw new CapiException("Null parameter", 1001);
		}
	}

	public String getMediaType() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		if (mediaType != null) {
			return mediaType.getString();
		} else {
			return null;
		}
	}

	/**
	 * Returns the stored table itself rather than a copy, or null when no otherMetaData was
	 * parsed.
	 */
	public Map getOtherMetaData() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		return hashtableOtherMetaData;
	}

	/**
	 * Throws when the evidence had tag 1 or 2; returns null rather than an empty array.
	 */
	public TimeStampAndCRL[] getTstEvidence() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		if (evidenceType != EVIDENCETYPE_TIMESTAMPTOKEN) {
			throw new CapiException("Temporal Evidence is not a TimeStampTokenEvidence.", 50000);
		}
		if (timeStampandCRLarray != null && timeStampandCRLarray.length > 0) {
			return timeStampandCRLarray;
		} else {
			return null;
		}
	}

	/**
	 * Allowed in any state and replaces any parsed evidence. Moving ST_PARSED to ST_UPDATED is
	 * what lets a parsed object be written again with its original metadata and content. The array
	 * is kept by reference, so later changes the caller makes to it show in the output.
	 */
	public void setTstEvidence(TimeStampAndCRL[] trustedTimeStamp) throws CapiException {

		if (trustedTimeStamp == null || trustedTimeStamp.length < 1) {
			throw new CapiException("Null parameter", 1001);

		}
		timeStampandCRLarray = trustedTimeStamp;
		evidenceType = EVIDENCETYPE_TIMESTAMPTOKEN;
		if (status == ST_PARSED) {
			status = ST_UPDATED;
		}
	}

	/**
	 * Entries must be in the form AttributeTable accepts, since metadataASN1Object builds the
	 * attribute SET from this table.
	 */
	public void setOtherMetaData(Map otherMetaData) throws CapiException {

		if (status > ST_CREATE) {
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);
		}

		if (otherMetaData != null) {
			// Any Map is copied into a new Hashtable.
			hashtableOtherMetaData = new Hashtable(otherMetaData);
		} else {
			throw new CapiException("Null parameter", 1001);
		}
	}

	public int getTemporalEvidenceType() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		return evidenceType;
	}

	/**
	 * Allowed only in ST_CREATE; the text is checked as IA5 by the string constructor, and a
	 * failed check is reported as an invalid parameter.
	 */
	public void setMediaType(String mediaType) throws CapiException {
		if (status > ST_CREATE) {
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);
		}

		if (mediaType != null) {
			try {
				this.mediaType = new DERIA5String(mediaType, true);
			} catch (Exception e) {
				throw new CapiException("Invalid parameter", 1002);
			}
		} else {
			throw new CapiException("Null parameter", 1001);
		}
	}

	/**
	 * Opens a new stream on the temporary copy on each call; returns null when there was no
	 * embedded content or the copy is gone, as after free or a write.
	 */
	public InputStream getContent() throws CapiException {

		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		if (content != null && fileContent != null && fileContent.exists()) {
			try {
				return new FileInputStream(fileContent);
			} catch (FileNotFoundException fnfe) {
				throw new CapiException("FileNotFoundException", 50000);
			}
		}
		return null;
	}

	public String getDataURI() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		if (dataUri != null) {
			return dataUri.getString();
		} else {
			return null;
		}
	}

	/**
	 * Allowed only in ST_CREATE; the URI must be valid IA5 text, and a rejected value is reported
	 * as an invalid parameter.
	 */
	public void setDataURI(String dataURI) throws CapiException {
		if (status > ST_CREATE) {
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);
		}

		if (dataURI != null) {
			try {
				this.dataUri = new DERIA5String(dataURI, true);
			} catch (IllegalArgumentException e) {
				throw new CapiException("Invalid parameter", 1002);
			}
		} else {
			throw new CapiException("Null parameter", 1001);
		}
	}


	/**
	 * ByteArrayInputStream wraps the array without copying it, so changes to the array before
	 * writing show in the output.
	 */
	public void setContent(byte[] content) throws CapiException {

		if (status > ST_CREATE) {
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);
		}

		if (content != null) {
			contentInputStream = new ByteArrayInputStream(content);
		} else {
			throw new CapiException("Null parameter", 1001);
		}
	}


	/**
	 * The stream is not read here; toASN1Object reads it to its end and closes it.
	 */
	public void setContent(InputStream ois) throws CapiException {

		if (status > ST_CREATE) {
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);
		}

		if (ois != null) {
			try {
				contentInputStream = ois;
			} catch (Exception e) {
				Trace.print(e);
				throw new CapiException("Exception", 50040);
			}
		} else {
			throw new CapiException("Null parameter", 1001);
		}
	}


	/**
	 * Must be set before metadataASN1Object or getMetaData will build metadata.
	 */
	public void setHashProtected(boolean hashProtectedFlag) throws CapiException {

		if (status > ST_CREATE) {
			throw new CapiException("TimeStampedData parsed. Cannot set this field.", 50000);
		}
		hashProtected = DERBoolean.getInstance(hashProtectedFlag);
	}

	/**
	 * Throws rather than returning false when there is no metadata, which for a parsed object
	 * means none was encoded.
	 */
	public boolean getHashProtected() throws CapiException {
		if (status < ST_PARSED) {
			throw new CapiException("TimeStampedData not parsed", 50000);
		}
		if ((metadata != null) && (hashProtected != null)) {
			return hashProtected.isTrue();
		} else {
			throw new CapiException("No MetaData found", 50000);
		}
	}

	/**
	 * Builds the metadata SEQUENCE from the current fields in the fixed order hashProtected,
	 * fileName, mediaType, attribute SET, and skips unset optional fields. Example: hashProtected
	 * TRUE with only mediaType set gives {TRUE, mediaType}.
	 */
	private BERSequence metadataASN1Object() throws CapiException {

		if (hashProtected == null) {
			throw new CapiException("Undefined hashProtected field", 50000);
		}
		if (fileName == null && mediaType == null && hashtableOtherMetaData == null) {
			throw new CapiException("At least one of fileName, mediaType and otherMetaData has to be defined", 50000);
		}
		AttributeTable attrTable;
		ASN1EncodableVector avec1 = new ASN1EncodableVector();
		avec1.add(hashProtected);
		if (fileName != null) {
			avec1.add(fileName);
		}
		if (mediaType != null) {
			avec1.add(mediaType);
		}
		if (hashtableOtherMetaData != null) {
			attrTable = new AttributeTable(hashtableOtherMetaData);
			avec1.add(new BERSet(attrTable.toASN1EncodableVector()));
		}
		return new BERSequence(avec1);
	}

	/**
	 * Writes the whole ContentInfo straight to os through nested BER indefinite-length generators,
	 * so the content is streamed rather than buffered.
	 */
	private void toASN1Object(OutputStream os) throws CapiException {

		if (status == ST_PARSED) {
			throw new CapiException("TimeStampedData parsed and not changed", 50000);
		}
		// Content may come from setContent or from a parsed copy still on disk; without either,
		// dataUri is required.
		if (dataUri == null && contentInputStream == null && (fileContent == null || (fileContent != null && fileContent.exists() == false))) {
			throw new CapiException("Undefined both dataUri and content", 50000);
		}
		if (timeStampandCRLarray == null || timeStampandCRLarray.length < 1) {
			throw new CapiException("No Temporal Evidencehas has been defined", 50000);
		}

		BERSequenceGenerator ci = null;
		BERSequenceGenerator tsd = null;

		try {
			ci = new BERSequenceGenerator(os);
			if (debug) {
				print("new BERSequenceGenerator done");
			}
			ci.addObject(new DERObjectIdentifier(TimeStampedDataOID));

			if (debug) {
				print("ci.addObject done");
			}
			// The TimeStampedData sequence goes inside an explicit [0] tag on the outer
			// generator's raw stream, which matches what parse reads.
			tsd = new BERSequenceGenerator(ci.getRawOutputStream(), 0, true);
			if (debug) {
				print("new BERSequenceGenerator(ci.getRawOutputStream(), 0, true) done");
			}

			if (version == null) {
				version = new DERInteger(1);
			}

			tsd.addObject(version);

			if (debug) {
				print("envGen.addObject(version) done");
			}

			if (dataUri != null) {
				tsd.addObject(dataUri);
			}

			// Parsed metaData is written back as decoded; only a created object builds it from the
			// individual fields, and one with none of them set is written without metaData.
			if (metadata != null) {
				tsd.addObject(metadata);
			} else if (hashProtected != null || fileName != null || mediaType != null || hashtableOtherMetaData != null) {
				metadata = metadataASN1Object();
				tsd.addObject(metadata);
			}
			OutputStream dcOs;

			if (contentInputStream == null) {
				if (debug) {
					print("this.contentInputStream is null");
				}
			} else {
				if (debug) {
					print("this.contentInputStream is not null");
				}
			}

			// A parsed object being written again uses its temporary content copy as the source.
			if (contentInputStream == null && fileContent != null && fileContent.exists()) {
				contentInputStream = new FileInputStream(fileContent);
			}

			if (contentInputStream != null) {
				// The content is written as a BER constructed octet string; closing dcOs writes
				// its end marker before the evidence is added.
				dcOs = new BEROctetStringGenerator(tsd.getRawOutputStream()).getOctetOutputStream();
				int fillChar = -1;
				byte buffer[] = new byte[0x800];
				int i;
				while ((i = contentInputStream.read(buffer)) != -1) {
					dcOs.write(buffer, 0, i);
					if (debug) {
						print("contentInputStream.read(buffer) loop");
					}
				}
				dcOs.close();
			}
			ASN1EncodableVector tstEvidence = new ASN1EncodableVector();
			int i = 0;
			try {
				// Each entry adds its own DER sequence through getDERSequence; any failure,
				// including a null entry, becomes a CapiException.
				while(timeStampandCRLarray != null && i < timeStampandCRLarray.length){
					tstEvidence.add(timeStampandCRLarray[i].getDERSequence());
					i++;
				}
			} catch (Exception e) {
				Trace.print(e);
				throw new CapiException("Exception adding timeStampandCRL sequence", 50040);
			}
			// Only tag-0 evidence is written, as an implicit tag over the sequence of entries.
			BERTaggedObject evidence = new BERTaggedObject(false, 0, new BERSequence(tstEvidence));
			if (debug) {
				print("new BERTaggedObject(false, 0, new BERSequence(tstEvidence)) done");
			}
			tsd.addObject(evidence);
			if (debug) {
				print("envGen.addObject(evidence) done");
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new CapiException("IOException generating envelope", 50040);
		} catch (Exception e) {
			Trace.print(e);
			throw new CapiException("Exception generating envelope", 50040);
		} finally {
			// Closes the content source first, then the inner generator before the outer one so
			// their end-of-contents octets nest in order, then os. The content copy is then
			// deleted, so getContent returns null after a write.
			try {
				contentInputStream.close();
			} catch (Exception e) {
			}
			try {
				tsd.close();
			} catch (Exception e) {
			}
			try {
				ci.close();
			} catch (Exception e) {
			}
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				if (fileContent.exists()) {
					fileContent.delete();
				}
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Built from the fields rather than from the parsed metadata sequence, then DER-encoded;
	 * returns null when hashProtected is unset, which for a parsed object means no metadata was
	 * present.
	 */
	public byte[] getMetaData() throws CapiException {
		byte[] metadataEncoded = null;

		if (hashProtected == null) {
			return null;
		}
		try {
			BERSequence metadataBerSeq = metadataASN1Object();
			metadataEncoded = metadataBerSeq.getEncoded(ASN1Encoding.DER);
			return metadataEncoded;
		} catch (CapiException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CapiException("Exception in MetaData " + e.getMessage(), 50040);
		}
	}

	/**
	 * Has the same state rules as toASN1Object and closes os when done, whether or not the write
	 * succeeded.
	 */
	public void writeTo(OutputStream os) throws CapiException {
		toASN1Object(os);
	}

	/**
	 * Deletes f if it exists, then creates a new temporary file; a null suffix makes
	 * createTempFile use its default. Example: "TSDenv" has six characters and is used as is,
	 * while a two-character prefix "ab" would become "ab___".
	 */
	private File getOutputStream(File f, String prefix, String suffix) throws CapiException {
		if (f != null) {
			try {
				if (f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
			}
		}
		File tfos = null;
		try {
			if (prefix.length() < 3) {
				prefix = prefix + "___";
			}
			tfos = File.createTempFile(prefix, suffix);
			if (debug) {
				print("Created file: " + tfos.getAbsolutePath());
			}
		} catch (IOException ioe) {
			throw new CapiException("IOException in createTempFile", 50040);
		}
		// Deletion at JVM exit also covers files that free never reaches.
		tfos.deleteOnExit();
		return tfos;
	}

	/**
	 * Encodes into a temporary file and returns a stream on it, so the caller can read the result
	 * without holding it all in memory. The file stays until the next call, free, or JVM exit.
	 */
	public InputStream getEncoded() throws CapiException {
		FileOutputStream fos;

		try {
			fileEnvelope = getOutputStream(fileEnvelope, envPrefix, null);
		} catch (CapiException ce) {
			throw ce;
		}
		try {
			fos = new FileOutputStream(fileEnvelope);
		} catch (FileNotFoundException fnfe) {
			throw new CapiException("FileNotFoundException opening FileOutputStream", 50040);
		}
		toASN1Object(fos);
		try {
			return (InputStream) new FileInputStream(fileEnvelope);
		} catch (FileNotFoundException e1) {
			throw new CapiException("FileNotFoundException opening TimeStampedData", 50040);
		}
	}

	/**
	 * Can be called more than once; files that are missing are skipped, and afterwards getContent
	 * returns null.
	 */
	public void free() {
		try {
			if (fileContent != null && fileContent.exists()) {
				fileContent.delete();
			}
		} catch (Exception e) {
		}
		try {
			if (fileEnvelope != null && fileEnvelope.exists()) {
				fileEnvelope.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the static flag, so it affects every instance.
	 */
	public void setDebug(boolean dbg) {
		TimeStampedData.debug = dbg;
	}

	private void print(String s) {
		Trace.print("[TimeStampedData]" + s);
	}
	
}
