package it.sellatec.ellips.capi;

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
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetStringParser;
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

/**
 * <div style="text-align:justify">
 * This class implements the TimeStampedData object.<br>
 * It comes with specific methods to parse, retrieve and create <code>TimeStampedData</code> objects.
 * </div>
 */
public class TimeStampedData {
	// Data members
    // Data fields of the TimeStampedData object
	private Object value;
	private DERInteger version = null;
	private ASN1Sequence metaData = null;
	private DERIA5String dataUri = null;
    private DERIA5String mediaType = null;
    private DERUTF8String fileName = null;
    Hashtable otherMetaData = null;
    private DERBoolean hashProtected = null;
    private ASN1OctetStringParser contentParser = null;
    private File contentFile = null;
    // Temporary file to collect the ASN.1 encoded object
    private File encodedFile = null;
    // Prefix for temporary files holding the encoded object
    private static String tempPrefix = decodeString(encodeString(""));
    // Prefix for temporary files to keep the content
    private static String contentTempPrefix = decodeString(encodeString(""));
    private int temporalEvidenceType = -1;
    TimeStampAndCRL[] tstEvidence = null;
    // Object identifier of TimeStampedData objects
    public static final String TimeStampedDataOID = decodeString(encodeString(""));
	public static final String DefaultMimeType = decodeString(encodeString(""));
	// Debug
	static boolean debug = false;
	// Content field of alternative TimeStampedData type
	InputStream contentStream = null;
	// State of the TimeStampedData object during instantiation
	private int state = -1;
    private static final int KIND_NONE = 0;
    private static final int KIND_CONTENT = 1;
    private static final int KIND_REFERENCE = 2;
  
    /**
	 * Default constructor.<br>
	 * Creates an empty <code>TimeStampedData</code> object.
	 */
	public TimeStampedData()
	// Creates an empty TimeStampedData object
	{
		version = new DERInteger(1L);
		state = 0;
	}   

    // Receives as input a stream containing ASN.1 encoded data and 
	// parses them as a TimeStampedData data type.
    /**
     * Constructor invoked when parsing a previously created <code>TimeStampedData</code> object
     * @param data the stream containing the ASN.1 encoded form of the <code>TimeStampedData</code>
     * @throws CapiException if any error occurs
     */
	public TimeStampedData(InputStream data) throws CapiException {
		ASN1SequenceParser sp = null;

		try {
			// Instantiates an ASN1InputStream on the encoded data
			new ASN1InputStream(data);
			// Instantiates a sequence parser enabling a sequential review of the input data
			sp = (ASN1SequenceParser) new ASN1StreamParser(data).readObject();
		} catch(Exception ex) {
			if(debug) Trace.print(ex);
			throw new CapiException(decodedStrings[15], 50040);
		}
		
		// Stores the parser content into the TimeStampedData object
		this.parseTimeStampedData(sp);
		
		//Updates the object state
		this.state = KIND_CONTENT;
	}
  
	/**
	 * Constructor invoked when parsing a previously created <code>TimeStampedData</code> object
	 * @param data byte array containing ASN.1 encoded form of the <code>TimeStampedData</code>
	 * @throws CapiException if any error occurs
	 */
	public TimeStampedData(byte[] data) throws CapiException {
		
		ASN1SequenceParser sp = null;
		new ASN1InputStream(data);
		
		try {
			// Instantiates a sequence parser enabling a sequential review of the input data
			sp = (ASN1SequenceParser) new ASN1StreamParser(data).readObject();
		} catch(Exception ex) {
			if(debug) Trace.print(ex);
			throw new CapiException(decodedStrings[15], 50040);
		}
		
		// Stores the parser content into the <code>TimeStampedData</code> object
		this.parseTimeStampedData(sp);
		
		//Updates the object state
		this.state = KIND_CONTENT;
	}
    
    // Finds the position in an array of Class objects representing a given class
    private int findTypeIndex(Object obj, Class []classArray) {
    	// Checks if the given object is an instance of any element in the classArray array
    	for(int i = 0 ; i < classArray.length ; i++) {
    		if(debug) logMessage(decodedStrings[8] + obj.getClass().getName());
    		if(classArray[i].isInstance(obj)) {
    			if(debug) logMessage(decodedStrings[10] + classArray[i].getName());
    			// Keeps trace of the position within the classArray array
    			return i;
    		}
    	}
    	
    	if(debug) logMessage(decodedStrings[9]);
    	
    	// The given obj was not found in the classArray array
    	// Lists all instances stored within the classArray array and returns -1
    	for(int i = 0 ; i < classArray.length ; i++) if(debug) logMessage(decodedStrings[7] + classArray[i].getName());
    	return -1;
    }
    
    // Parses a given ASN1SequenceParser object as a TimeStampedData object
    private void parseTimeStampedData(ASN1SequenceParser sp) throws CapiException {
    	ASN1Encodable obj = null;
    	
    	try {
        	// Retrieves the object identifier accommodated in the first element of the sequence
    		obj = sp.readObject();
    		if(obj == null || !(obj instanceof DERObjectIdentifier)) throw new CapiException(decodedStrings[38], 50040);
    		DERObjectIdentifier oid = (DERObjectIdentifier) obj;
    		// Checks if the extracted OID matches the expected OID
    		String oidString = oid.getId();
    		if(oidString.compareToIgnoreCase(TimeStampedData.TimeStampedDataOID) != 0) throw new CapiException(decodedStrings[62], 50040);
    		if(debug) logMessage(decodedStrings[49]);
    		
    		// Moves to the next object in the sequence
    		obj = sp.readObject ();
    		// Retrieves the nested sequence
    		if(obj == null) throw new CapiException(decodedStrings[57], 50040);
    		BERTaggedObjectParser top = (BERTaggedObjectParser) obj;
  			// Instantiates a sequence parser
    		ASN1SequenceParser nsp = (ASN1SequenceParser) top.getObjectParser(0, true);
    		
    		if(debug) logMessage(decodedStrings[54]);
    		 
    		// Extracts version
    		obj = nsp.readObject();
    		if(obj == null || !(obj instanceof DERInteger)) throw new CapiException(decodedStrings[41], 50040);
    		this.version = (DERInteger) obj;
    		if(debug) logMessage(decodedStrings[55] + this.version.getValue().intValue());
    		if(this.version.getValue().intValue() != 1) throw new CapiException(decodedStrings[56] + this.version.getValue().intValue() + decodedStrings[48], 50040);
    		// Retrieves next element (possibly the containing dataUri)
    		obj = nsp.readObject();
    		if(obj == null) throw new CapiException(decodedStrings[59], 50040);
    		// Resets metaData before parsing it
    		this.metaData = null;
    		
    		Class meta[] = {DERIA5String.class, BERSequenceParser.class, BEROctetStringParser.class, DERSequenceParser.class, DEROctetStringParser.class};
    		// Determines the type of the given metaData object
    		int type = findTypeIndex(obj, meta);
    		
    		switch(type) {
	    		case 0:
	    			this.dataUri = (DERIA5String) obj;
	    			obj = nsp.readObject();
	    			if(obj == null) throw new CapiException(decodedStrings[59], 50040);
	    			break;
	    			
	    		case 1:
	    		case 3:
	    			break;
	    			
	    		case 2:
	    		case 4:
	    			contentParser = (ASN1OctetStringParser) obj;
	    			break;
	    			
	    		default:
	    			throw new CapiException(decodedStrings[52], 50040);
    		}

    		// Parses the optional metaData and content following dataUri
    		if(type == 0) {
    			if(obj == null) throw new CapiException(decodedStrings[59], 50040);
    			Class content[] = {BERSequenceParser.class, BEROctetStringParser.class, DERSequenceParser.class, DEROctetStringParser.class};
        		// Determines the type of the given content object
        		int typeContent = findTypeIndex(obj, content);
        		
        		switch(typeContent) {
		    		case 0:
		    		case 2:
		    			// Represents the parsing object as an ASN1Sequence object (the decoded form of metaData)
		    			this.metaData = (ASN1Sequence) ((ASN1SequenceParser)obj).toASN1Primitive();
		    			// Moves to the parsing of the next obj in the nested sequence
		    			obj = nsp.readObject ();
		    			if(obj == null) throw new CapiException(decodedStrings[59], 50040);
		    			Class contentNext[] = {BEROctetStringParser.class, DEROctetStringParser.class};
		        		// Determines the type of the given object
		        		int typeNext = findTypeIndex(obj, contentNext);
		        		
		        		switch(typeNext) {
				    		case 0:
				    			// The parsed object contains the content
				    			this.contentParser = (ASN1OctetStringParser) obj;
				    			break;
				    			
				    		case 1:
				    			// The parsed object contains the content
				    			this.contentParser = (ASN1OctetStringParser) obj;
				    			break;
				    			
		        		}
		    			break;
		    			
		    		case 1:
		    		case 3:
		    			// The parsed object contains the content
		    			this.contentParser = (ASN1OctetStringParser) obj;
		    			break;
		    			
        		}
        		
    		} else if(type == 1 || type == 3) {
    			// The parsed object contains the metaData
    			this.metaData = (ASN1Sequence) ((ASN1SequenceParser)obj).toASN1Primitive();
    			// Moves to the parsing of the next obj in the nested sequence
    			obj = nsp.readObject ();
    			if(obj == null) throw new CapiException(decodedStrings[59], 50040);
    			Class contentNext[] = {BEROctetStringParser.class, DEROctetStringParser.class};
        		// Determines the type of the given object
        		int typeNext = findTypeIndex(obj, contentNext);
        		
        		switch(typeNext) {
		    		case 0:
		    			// The parsed object contains the content
		    			this.contentParser = (ASN1OctetStringParser) obj;
		    			break;
		    			
		    		case 1:
		    			// The parsed object contains the content
		    			this.contentParser = (ASN1OctetStringParser) obj;
		    			break;
		    			
		    		default:
		        		throw new CapiException(decodedStrings[35], 50040);
        		}
    			
    		}
    		
    		ASN1Set attributeSet = null;
    		
    		// Extracts otherMetaData
    		if(this.metaData != null) {
	    		// Gets an enumeration containing all the elements extracted from the metaData object
	    		Enumeration e = this.metaData.getObjects();
	    		if(!e.hasMoreElements()) throw new CapiException(decodedStrings[51], 50040);
	    		// The first element is the hashProtected flag
	    		Object firstElement = e.nextElement();
	    		if(firstElement == null) throw new CapiException(decodedStrings[51], 50040);
	    		Class firstClasses[] = {DERBoolean.class, ASN1Boolean.class};
	    		int flagType = findTypeIndex(firstElement, firstClasses);
	    		
	    		switch(flagType) {
		    		case 0 :
		    			// The instance of DERBoolean 
		    			this.hashProtected = (DERBoolean) firstElement;
		    			break;
		    			
		    		case 1 :
		    			// The instance of ASN1Boolean
		    			this.hashProtected = (DERBoolean) firstElement;
		    			break;
		    			
		    		default :
		    			throw new CapiException(decodedStrings[50], 50040);
	    		}
	    		
	    		// Stores the second element
	   			if(!e.hasMoreElements()) throw new CapiException(decodedStrings[51], 50040);
	   			firstElement = e.nextElement();
	   			if(firstElement == null) throw new CapiException(decodedStrings[51], 50040);
	   			
	   			Class secondClasses[] = {DERUTF8String.class, DERIA5String.class, ASN1Set.class};
	    		int secondObjectType = findTypeIndex(firstElement, secondClasses);
	    		
	    		switch(secondObjectType) {
	    			case 0:
	    				this.fileName = (DERUTF8String) firstElement;
	    				if(debug) logMessage(decodedStrings[58] + this.fileName.getString());
	    				break;

	    			case 1:
	    				this.mediaType = (DERIA5String) firstElement;
	    				if(debug) logMessage(decodedStrings[43] + this.mediaType.getString());
	    				break;
	    				
	    			case 2:
	    				attributeSet = (ASN1Set) firstElement;
	    				break;
	    				
	    			default:
	    				throw new CapiException(decodedStrings[68], 50040);
	    		}
	    		
	    		// Reads the next optional element, if any
	    		firstElement = e.hasMoreElements() ? e.nextElement() : null;
	    		
	   			// mediaType or otherMetaData may follow fileName
	   			if(secondObjectType == 0 && firstElement != null) {
		    		Class thirdClasses[] = {DERIA5String.class, ASN1Set.class};
		    		int thirdObjectType = findTypeIndex(firstElement, thirdClasses);
		    		
		    		switch(thirdObjectType) {
			    		case 0:
		    				this.mediaType = (DERIA5String) firstElement;
		    				if(debug) logMessage(decodedStrings[43] + this.mediaType.getString());
		    				firstElement = e.hasMoreElements() ? e.nextElement() : null;
		    				break;
		    				
			    		case 1:
		    				attributeSet = (ASN1Set) firstElement;
		    				firstElement = null;
		    				break;
		    				
		    			default:
		    				throw new CapiException(decodedStrings[53], 50040);
		    		}
	   			}
	   			
	   			// otherMetaData may follow mediaType
	   			if(firstElement != null) {
	    			Class lastClasses[] = {ASN1Set.class};
		    		int lastObjectType = findTypeIndex(firstElement, lastClasses);
		    		
		    		switch(lastObjectType) {
		    			case 0:
		    				attributeSet = (ASN1Set) firstElement;
		       				break;
		    				
		    			default:
		    				throw new CapiException(decodedStrings[45], 50040);
		    		}
	   			}
	    		
	   			// Checks if fileName, mediaType or otherMetaData is present
	   			if(this.fileName == null && this.mediaType == null && attributeSet == null) throw new CapiException(decodedStrings[63], 50040);
    		}

   			// Processes the attribute set holding otherMetaData
   			if(attributeSet != null) {
   				if(attributeSet.size() == 0) throw new CapiException(decodedStrings[66], 50040);
  				this.otherMetaData = new AttributeTable(attributeSet).toHashtable();
   			}
    		
    		// Extracts the content to the temporary local file
    		if(this.contentParser != null) {
	    		InputStream stream = null;
	    		OutputStream ostream = null;

	    		try {
	    			stream = this.contentParser.getOctetStream();
	    			if(debug) logMessage(decodedStrings[39]);
	    			// Creates a temporary file to store the content
					this.contentFile = this.createTempFile(this.contentFile, contentTempPrefix, null);
					ostream = new FileOutputStream(this.contentFile);
					int k = -1;
					byte[] q = new byte[2048];
					while ((k = stream.read(q)) != -1) {
						ostream.write(q, 0, k);
					}
					ostream.close();
					// Retrieves next object to the primitive temporal object
	    			obj = nsp.readObject ();

	    		} catch (Exception e1) {
	    			throw e1;
	    		} finally {
	    			try {
	    			    ostream.close();
	    			} catch (Exception ex){
	    			}
	    			try {
	    			    stream.close();
	    			} catch (Exception ex) {
	    			}
	    		}
    		}
    		if(obj == null) throw new CapiException(decodedStrings[59], 50040);
    		if(!(obj instanceof BERTaggedObjectParser)) throw new CapiException(decodedStrings[42], 50040);
    		
    		BERTaggedObjectParser tobj = (BERTaggedObjectParser) obj;
    		ASN1TaggedObject snto = (ASN1TaggedObject) tobj.toASN1Primitive();
  		
    		switch(snto.getTagNo()) {
    			case 0:
    				// Retrieves the implicitly tagged sequence of TimeStampAndCRL
    				ASN1Sequence seqNode = ASN1Sequence.getInstance(snto, false);
    				
    				if(seqNode.size() < 1) throw new CapiException(decodedStrings[60], 50040);
    				if(debug) logMessage(decodedStrings[36] + seqNode.size() + decodedStrings[34]);
    				this.tstEvidence = new TimeStampAndCRL[seqNode.size()];
    				
    				for(int i = 0 ; i < seqNode.size() ; i++) {
    					
    					ASN1Sequence seqObj = (ASN1Sequence) seqNode.getObjectAt(i).toASN1Primitive();
    					// Checks the quantity of elements composing the sequence
    					if(seqObj.size() < 1) throw new CapiException(decodedStrings[65], 50040);
    					// Checks if the sequence contains one timestamp token only
    					if(seqObj.size() == 1) {
    						if(debug) logMessage(decodedStrings[61]);
    						this.tstEvidence[i] = new TimeStampAndCRL();
    						this.tstEvidence[i].setTimeStampToken(seqObj.getObjectAt(0).toASN1Primitive().getEncoded(decodedStrings[13]));
    					} else if(seqObj.size() == 2) {
    						if(debug) logMessage(decodedStrings[67]);
    						this.tstEvidence[i] = new TimeStampAndCRL();
    						this.tstEvidence[i].setTimeStampToken(seqObj.getObjectAt(0).toASN1Primitive().getEncoded(decodedStrings[13]));
   							this.tstEvidence[i].setCRL(seqObj.getObjectAt(1).toASN1Primitive().getEncoded(decodedStrings[13]));
    					} else {
    						this.tstEvidence = null;
    						throw new CapiException(decodedStrings[40], 50040);
    					}
    				}
    				temporalEvidenceType = TimeStampedData.KIND_NONE;
    				break;
    				
    			case 1:
    				// Sets the type of the stored temporal Evidence
    				if(debug) logMessage(decodedStrings[47]);
    				temporalEvidenceType = TimeStampedData.KIND_CONTENT;
    				break;
    				
    			case 2:
    				// Sets the type of the stored temporal Evidence
    				if(debug) logMessage(decodedStrings[46]);
    				temporalEvidenceType = TimeStampedData.KIND_REFERENCE;
    				break;
    				
    			default:
    				throw new CapiException(decodedStrings[44] + snto.getTagNo() + decodedStrings[37], 50040);
    		}
    	} catch (CapiException ce) {
			throw ce;
		} catch (Exception ex) {
			Trace.print(ex);
			throw new CapiException(decodedStrings[64] + ex.getMessage(), 50040);
		}
	}
    
	/**
	 * Returns the version of the object
	 * @return the object version
	 * @throws CapiException if any error occurs
	 */
	public int getVersion() throws CapiException 
	{
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		return version.getValue().intValue();
	}

	/**
	 * Returns the name of the file containing the content.
	 * @return the file name, if metadata is present, else returns <code>null</code>
	 */
	public String getFileName() throws CapiException
	{
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		if(fileName == null) return null;
		return fileName.getString();
	}

	/**
	 * Sets the name of the file containing the content.
	 * @param fileName the file name
	 * @throws CapiException if the object is already frozen
	 */
	public void setFileName(String fileName) throws CapiException 
	{
		// Checks the TimeStampedData state
		if(this.state > 0) throw new CapiException(decodedStrings[1], 50000);
		// Checks fileName is not null
		if(fileName == null) throw new CapiException(decodedStrings[6], 1001);
		// Sets fileName
		this.fileName = new DERUTF8String(fileName);
	}
	
	/**<br>
	 * Returns media type.
	 * @return a String containing the media type, if metadata is present, else returns <code>null</code>
	 * @throws CapiException if any error occurs
	 */
	public String getMediaType() throws CapiException 
	{
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		if(mediaType == null) return null;
		return mediaType.getString();
	}

	/**
	 * Sets media type.
	 * @param mediaType a String representing the media type
	 * @throws CapiException if the object is already frozen
	 */
	public void setMediaType(String mediaType) throws CapiException 
	{
		// Checks the TimeStampedData state
		if(this.state > 0) throw new CapiException(decodedStrings[1], 50000);
		// Checks mediaType is not null
		if(mediaType == null) throw new CapiException(decodedStrings[6], 1001);
		// Sets mediaType
		try {
			this.mediaType = new DERIA5String(mediaType, true);
		} catch(Exception e) {
			throw new CapiException(decodedStrings[5], 1002);
		}
	}
  
	/**
	 * Retrieves the content of the <code>TimeStampedData</code> object.
	 * @return an InputStream to read the content
	 * @throws CapiException if any error occurs
	 */
	public InputStream getContent() throws CapiException {
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		if(this.contentParser == null) return null;
		if(this.contentFile == null) return null;
		if(this.contentFile.exists()) {
			try {
				return new FileInputStream(this.contentFile);
			} catch(FileNotFoundException e) {
				throw new CapiException(decodedStrings[71], 50000);
			}
		}
		return null;
	}

	/**<br>
	 * Retrieves dataUri.
	 * @return a String containing a reference identifying a secure location where the content is stored. If dataUri is not present, returns <code>null</code>
	 * @throws CapiException if any error occurs
	 */
	public String getDataURI() throws CapiException {	
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		if(dataUri == null) return null;
		return dataUri.getString();
	}

	/**
	 * Sets dataUri.
	 * @param dataUri a reference to a secure location where the content will be stored
	 * @throws CapiException if the object is already frozen
	 */
	public void setDataURI(String dataUri) throws CapiException
	{
		// Checks the TimeStampedData state
		if(this.state > 0) throw new CapiException(decodedStrings[1], 50000);
		// Checks dataUri is not null
		if(dataUri == null) throw new CapiException(decodedStrings[6], 1001);
		// Sets dataUri
		try {
			this.dataUri = new DERIA5String(dataUri, true);
		} catch(IllegalArgumentException e) {
			throw new CapiException(decodedStrings[5], 1002);
		}
	}
	
    // Configures the object so that a byte array is used as the content
	/**
	 * Sets a byte array containing the content to be bound to the <code>TimeStampedData</code> 
	 * @param content a byte array containing the content for the <code>TimeStampedData</code>
	 * @throws CapiException if the object is frozen
	 */
	public void setContent(byte[] content) throws CapiException 
	{
		// Checks the TimeStampedData state
		if(this.state > 0) throw new CapiException(decodedStrings[1], 50000);
		// Checks content is not null
		if(content == null) throw new CapiException(decodedStrings[6], 1001);
		// Sets contentStream with the byte array content
		this.contentStream = new ByteArrayInputStream(content);
	}
	
	/**
	 * Set the InputStream to use to bind the content to the <code>TimeStampedData</code>.
	 * @param content the content to bind to the <code>TimeStampedData</code>
	 * @throws CapiException
	 */
	public void setContent(InputStream content) throws CapiException 
	{
		if(this.state > 0) throw new CapiException(decodedStrings[1], 50000);
		if(content == null) throw new CapiException(decodedStrings[6], 1001);
		try {
			this.contentStream = content;
		} catch(Exception e) {
			Trace.print(e);
			throw new CapiException(decodedStrings[69], 50040);
		}
	}
	  
	/**
	 * Sets the value for hashProtected
	 * @param flag the value to assign to hashProtected
	 * @throws CapiException
	 */
	public void setHashProtected(boolean flag) throws CapiException 
	{
		// Checks the TimeStampedData state
		if(this.state > 0) throw new CapiException(decodedStrings[1], 50000);
		// Sets hashProtected
		hashProtected = DERBoolean.getInstance(flag);
	}

	/**
	 * Retrieves the status of the hashProtected flag.
	 * @return <code>true</code> if the current <code>TimeStampedData</code>
	 * object is hash protected, <code>false</code> otherwise.
	 */
	public boolean getHashProtected() throws CapiException {
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		if(this.metaData == null) throw new CapiException(decodedStrings[18], 50000);
		if(hashProtected != null) return hashProtected.isTrue();
		throw new CapiException(decodedStrings[18], 50000);
	}
	
	/**
	 * Encodes as ASN1Sequence the Metadata stored on the current object
	 * @return the object metadata encoded as list of {@link ASN1Encodable}
	 * @throws CapiException
	 */
	private BERSequence encodeMetaData() throws CapiException {
		// Checks if there is any entry to encode
		if(this.hashProtected == null) throw new CapiException(decodedStrings[11], 50000);
		if(this.fileName == null && this.mediaType == null && this.otherMetaData == null) throw new CapiException(decodedStrings[12], 50000);
			
		// Generates a vector containing the metadata components
		ASN1EncodableVector metaDataV = new ASN1EncodableVector();
			
		// Adds hashProtected flag
		metaDataV.add(this.hashProtected);
		// Adds filename
		if(this.fileName != null) metaDataV.add(this.fileName);
		// Adds mediaType
		if(this.mediaType != null) metaDataV.add(this.mediaType);
			
		// Adds other metadata
		if(this.otherMetaData != null) {
			AttributeTable otherMetaDataAT = new AttributeTable(this.otherMetaData);
			metaDataV.add(new BERSet(otherMetaDataAT.toASN1EncodableVector()));
		}
		
		return new BERSequence(metaDataV);
	}
	
	/**
	 * Write the encoded form of the timeStampedData object to the given OutputStream 
	 * @param out the output stream where to write the encoded version of the object
	 * @throws CapiException
	 */
	private void writeData(OutputStream out) throws CapiException {
		// Checks if the current object is frozen
		if(this.state == 1) throw new CapiException(decodedStrings[32], 50000);
		// Checks if content or dataUri is present
		if(this.dataUri == null && this.contentStream == null && (this.contentFile == null || !this.contentFile.exists())) throw new CapiException(decodedStrings[31], 50000);
		
		// Checks on evidence presence
		if(this.tstEvidence == null || this.tstEvidence.length < 1) throw new CapiException(decodedStrings[27], 50000);
	
		BERSequenceGenerator topGen = null;
		BERSequenceGenerator containedGen = null;
		
		try {
			// Processing begins
			topGen = new BERSequenceGenerator(out);
			
			if(debug) logMessage(decodedStrings[22]);
			topGen.addObject(new DERObjectIdentifier(TimeStampedDataOID));
			if(debug) logMessage(decodedStrings[23]);
			containedGen = new BERSequenceGenerator(topGen.getRawOutputStream(),0,true);
			
			if(debug) logMessage(decodedStrings[30]);
			if(this.version == null) this.version = new DERInteger(1L);
			containedGen.addObject(this.version);
			
			if(debug) logMessage(decodedStrings[24]);
			if(this.dataUri != null) containedGen.addObject(this.dataUri);
			
			if(this.metaData != null) {
				containedGen.addObject(this.metaData);
			} else if(this.hashProtected != null || this.fileName != null || this.mediaType != null || this.otherMetaData != null) { 
				this.metaData = encodeMetaData();
				containedGen.addObject(this.metaData);
			}
			
			// Adds content
			if(this.contentStream == null) {
				if(debug) logMessage(decodedStrings[20]);
			} else {
				if(debug) logMessage(decodedStrings[26]);
			}
			
			// Falls back on the temporary content file when no content stream was set
			if(this.contentStream == null && this.contentFile != null && this.contentFile.exists()) {
				this.contentStream = new FileInputStream(this.contentFile);
			}
			
			// Streams content to output within an Octet String primitive temporal object
			if(this.contentStream != null) {
				OutputStream octetsOS = new BEROctetStringGenerator(containedGen.getRawOutputStream()).getOctetOutputStream();
				int n1 = -1;
				byte[] msg1 = new byte[2048];
				while ((n1 = this.contentStream.read(msg1)) != -1) {
					octetsOS.write(msg1, 0, n1);
					if(debug) logMessage(decodedStrings[25]);
				}
				octetsOS.close();
			}
			
			// Generates the vector containing the encoded timeStampAndCRLs
			ASN1EncodableVector timeStampAndCRLsV = new ASN1EncodableVector();
	
			// Serializes the collected TimeStampAndCRL into the timeStampAndCRLsV vector
			int i = 0;
			while(	this.tstEvidence!= null && i < this.tstEvidence.length) {
				try {
					timeStampAndCRLsV.add(this.tstEvidence[i].getDERSequence());
				} catch(Exception e) {
					Trace.print(e);
					throw new CapiException(decodedStrings[28], 50040);
				}
				i++;
			}
			
			// Generates a tagged object representing the sequence of encoded timeStampAndCRLs
			BERTaggedObject temporalEvidence = new BERTaggedObject(false,0,new BERSequence(timeStampAndCRLsV));
			if(debug) logMessage(decodedStrings[19]);
			containedGen.addObject(temporalEvidence);
			if(debug) logMessage(decodedStrings[21]);
		} catch(IOException e) {
			e.printStackTrace();
			throw new CapiException(decodedStrings[33], 50040);
		} catch(Exception e) {
			Trace.print(e);
			throw new CapiException(decodedStrings[29], 50040);
		} finally {
			
			try {
				this.contentStream.close();
			} catch (Exception egnore) {
				;
			}

			try {
				containedGen.close();
			} catch (Exception egnore) {
				;
			}
			
			try {
				topGen.close();
			} catch (Exception ex){
			}
			
			try {
				out.close();
			} catch (Exception ex1){
			}
			
			// Removes temporary content file
			try {
				if(this.contentFile.exists()) this.contentFile.delete();
			} catch(Exception swallow) {;}
		}
	}
	
	/**
	 * Returns the ASN.1 encoded form of the metaData associated to the TimeStampedData object.
	 * In case of any error, an Exception is thrown.
	 * @return null if hashProtected is not set, else the ASN1 encoded form of metaData   
	 * @throws CapiException if any error occurs
	 */
	public byte[] getMetaData() throws CapiException 	{
	
		// If hashProtected is set, returns the ASN.1 encoded form of the metaData. 
		try {
			return this.hashProtected != null ? encodeMetaData().getEncoded(decodedStrings[13]) : null;
		} catch (CapiException ce) {
			throw ce;
		} catch (Exception ex) {
			throw new CapiException(decodedStrings[14] + ex.getMessage(), 50040);
		}
	}

	/**
	 * Writes the encoded form of the timeStampedData object to the given OutputStream
	 * @param out the output stream where to write the encoded version of the object
	 * @throws CapiException
	 */
	public void writeTo(OutputStream out) throws CapiException 
	{
		this.writeData(out);
	}
	
	
	/**
	 * Creates a temporary file
	 * @param file the previous file to remove
	 * @param tempPrefix the prefix of the file to create
	 * @param tempSuffix the suffix of the file to create
	 * @return a new instance of a File object pointing to the temporary file
	 * @throws CapiException if any error occurs
	 */
	private File createTempFile(File file, String tempPrefix, String tempSuffix) throws CapiException 
	{
		// Cleans some storage up
  		try {
  			if(file != null && file.exists()) file.delete();
		} catch (Exception ex) {
			// Ignores exception resulting from an unavailable file
		}
		
		try {
			// The temporary file prefix has to be at least 3 chars long
			if(tempPrefix.length() < 3) tempPrefix = tempPrefix + decodedStrings[3];

            file = File.createTempFile(tempPrefix,tempSuffix);
			
			if(debug) logMessage(decodedStrings[4] + file.getAbsolutePath());
		} catch (IOException e) {
			throw new CapiException(decodedStrings[2], 50040);
		}
		file.deleteOnExit();
		return file;
	}
	
	/**
	 * Creates the ASN.1 encoded form of the <code>TimeStampedData</code> object and stores it to an 
	 * InputStream that can be accessed by the user.
	 * @return an InputStream containing an ASN.1 representation of the <code>TimeStampedData</code> object
	 * @throws CapiException if any error occurs
	 */
	public InputStream getEncoded() throws CapiException {
		FileInputStream result = null;

		// Creates a temporary file to collect the encoded data
		try {
			this.encodedFile = this.createTempFile(this.encodedFile, tempPrefix, null);
		} catch (CapiException e) {
			throw e;
		}
		// Opens a new OutputStream for the temporary file to be used to collect the encoded data
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(this.encodedFile);
		} catch (FileNotFoundException e) {
			throw new CapiException(decodedStrings[17], 50040);
		}
		
		writeData(fos);
		// Opens a new InputStream for the temporary file to be read out
		try {
			result = new FileInputStream(this.encodedFile);
		} catch (FileNotFoundException ex3) {
			throw new CapiException(decodedStrings[16], 50040);
		}
		
		return result;
	}
	
	/**
	 * Removes temporary files from the storage.
	 * Files are usually removed when the <code>JVM</code> exits, however removing files explicitly can 
	 * be useful to free the storage in case of large contents.
	 */
	public void free(){
		// Cleans some storage up
  		try {
			if(this.contentFile != null && this.contentFile.exists()) this.contentFile.delete();
		} catch (Exception ex) {
			// Ignores exception resulting from an unavailable file
		}

		// Cleans some storage up
  		try {
			if(this.encodedFile != null && this.encodedFile.exists()) this.encodedFile.delete();
		} catch (Exception ex) {
			// Ignores exception resulting from an unavailable file
		}
	}
	
	/**
	 * Activates/Deactivates the debug mode.
	 * @param debug if <code>true</code> the debug output is activated, if <code>false</code> it is deactivated.
	 */
	public void setDebug(boolean debug) {
		TimeStampedData.debug = debug;
	}
  
	/**
	 * Outputs the message passed as parameter.
	 * @param logString a String to print out
	 */
    private void logMessage(String logString) {
    	Trace.print(decodedStrings[72] + logString);
    }
    
    /**
     * Returns the tag number of the temporal evidence that completes the TimeStampedData object:
     * 0 if it is a sequence of timestamp tokens with their CRLs, otherwise 1 or 2.
     * @return the tag number of the temporal evidence.
     */
    public int getTemporalEvidenceType() throws CapiException {
    	if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
    	return this.temporalEvidenceType;
    }
    
    /**
     * Sets the collection of unsigned attributes stored as extra metadata.
     * @param otherMetaData a Map containing the unsigned attributes
     * @throws CapiException if the object is already frozen or the map is null
     */
    public void setOtherMetaData(Map otherMetaData) throws CapiException {
    	// Checks the TimeStampedData state
		if(this.state > 0) throw new CapiException(decodedStrings[1], 50000);
		// Checks otherMetaData is not null
		if(otherMetaData == null) throw new CapiException(decodedStrings[6], 1001);
		//Sets otherMetaData
		this.otherMetaData = new Hashtable(otherMetaData);
    }
	
	/**
	 * Retrieves the collections of unsigned attributes stored as extra metadata
	 * @return A Map containing all the unsigned attributes
	 * @throws CapiException if any error occurs
	 */
	public Map getOtherMetaData() throws CapiException
	{
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		return this.otherMetaData;
	}
	
	/**
	 * Retrieves the collections of timeStampTokens and relative CRLs.
	 * @return An array containing all the TimeStampAndCRLs
	 * @throws CapiException if any error occurs
	 */
	public TimeStampAndCRL[] getTstEvidence() throws CapiException
	{
		if(this.state < 1) throw new CapiException(decodedStrings[0], 50000);
		if(this.temporalEvidenceType != TimeStampedData.KIND_NONE) throw new CapiException(decodedStrings[70], 50000);
		if(this.tstEvidence == null) return null;
		if(this.tstEvidence.length <= 0) return null;
		return this.tstEvidence;
	}
	
	/**
	 * Sets the collections of timeStampTokens and relative CRLs.
	 * @param tstEvidences Set of timeStampTokens of type {@link TimeStampAndCRL} and relative CRLs.
	 * @throws CapiException if any error occurs
	 */
	public void setTstEvidence(TimeStampAndCRL[] tstEvidences) throws CapiException
	{
		if(tstEvidences == null || tstEvidences.length < 1) throw new CapiException(decodedStrings[6], 1001);
		this.tstEvidence = tstEvidences;
		this.temporalEvidenceType = TimeStampedData.KIND_NONE;
		if(state == KIND_CONTENT){
			this.state = TimeStampedData.KIND_REFERENCE;
	    }
	}
    	
	private static final String[] decodedStrings = new String[] {
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString("")),
			decodeString(encodeString(""))
	};

	// Converts a string to a char array, masking a single char
	private static char[] encodeString(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= 0x77;
		}
		return c;
	}

	private static String decodeString(char[] c) {
		for (int i = 0, i1 = c.length; i < i1; i++) {
			char c1 = c[i];
			switch (i % 5) {
			case 0:
				c1 = (char) (c1 ^ 0x30);
				break;
			case 1:
				c1 = (char) (c1 ^ 0x28);
				break;
			case 2:
				c1 = (char) (c1 ^ 0x65);
				break;
			case 3:
				c1 = (char) (c1 ^ 0x7b);
				break;
			default:
				c1 = (char) (c1 ^ 0x77);
				break;
			}
			c[i] = c1;
		}
		return new String(c).intern();
	}
  
}
