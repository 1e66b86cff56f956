/*
 * Holds the parameters of one request to the A1 service, with defaults preset in its fields, and
 * checks each string option in its setter against the constants declared here, throwing
 * CapiException with code 1004 for any other value. A1Connection builds the XML body from the
 * getters. Action, id and circuit go on the REQUEST line. Only when data is non-null does it add
 * the return element, the DOCUMENT and DATA elements carrying the encoded data, and the CREDENTIAL
 * line when credential is also non-null.
 */
package it.sellatec.ellips.capi.A1;

import it.sellatec.ellips.capi.core.CapiException;

/**
 *  Richiesta ad Api1.
 *
 */
public class A1Request {

    public static final String ACTION_SIGNATURE = "SIG_DOC";
    public static final String ACTION_DTS = "SIG_DTS";
    public static final String ACTION_TEST = "TEST";
    /**
     * setAction does not accept this value; it is written only by
     * A1Connection.get_Request_RETURN_CERTIF, which builds its body without an A1Request.
     */
    public static final String ACTION_GET_CERT_INFO = "GET_CERT_INFO";
    public static final String CIRCUIT_CNIPA = "CNIPA";
    public static final String CIRCUIT_IDENDRUS = "IDENDRUS";
    /**
     * A value of INF makes A1Connection deflate the data and then base64-encode it before it is
     * sent.
     */
    public static final String COMPRESSION_INFLATED = "INF";
    public static final String COMPRESSION_CLEAR = "CLR";
    public static final String ENCODING_BASE64 = "B64";
    /**
     * getDataName always returns this, so it is always the name attribute of the DATA element.
     */
    public static final String DEFAULT_DATA_NAME = "hash_to_firm.txt";
    public static final String RETURN_DETDOC = "RETURN_DETDOC";
    public static final String RETURN_DETENV = "RETURN_DETENV";
    public static final String RETURN_ATTENV = "RETURN_ATTENV";
    public static final String RETURN_TSTAMP = "RETURN_TSTAMP";

    /**
     * The message names three actions, matching the three that setAction accepts.
     */
    private static final String INVALID_ACTION_MESSAGE = "Invalid action for the A1Request. Only A1Request.ACTION_SIGNATURE and A1Request.ACTION_TEST and A1Request.ACTION_DTS are allowed!";
    private static final String INVALID_CIRCUIT_MESSAGE = "Invalid circuit for the A1Request. Only A1Request.CIRCUIT_CNIPA and A1Request.CIRCUIT_IDENDRUS are allowed!";
    private static final String INVALID_ENCODING_MESSAGE = "Invalid encoding for the A1Request. Only A1Request.ENCODING_BASE64 is allowed!";
    private static final String INVALID_RETURN_TYPE = "Invalid return type for the A1Request";
    private static final String INVALID_COMPRESSION_MESSAGE = "Invalid compression for the A1Request. Only A1Request.COMPRESSION_INFLATED and A1Request.COMPRESSION_CLEAR are allowed!";

	/**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * With these defaults, a new request is a TEST on CNIPA, with clear, base64-encoded data and a
     * hash flag set.
     */
    private String action = ACTION_TEST;
    private String returnType = RETURN_DETDOC;
    private String circuit = CIRCUIT_CNIPA;
    private String credential = null;
    /**
     * While this is null, the request body holds only the REQUEST start and end lines; return
     * type, data options, hash and credential are all left out.
     */
    private byte[] data;
    private String dataCompression = COMPRESSION_CLEAR;
    private String returnCompression = COMPRESSION_CLEAR;
    private String dataEncoding = ENCODING_BASE64;
    private String returnEncoding = ENCODING_BASE64;
    /**
     * When true, the DOCUMENT element gets datais="HASHTOENCRYPT"; when false, no datais attribute
     * is written.
     */
    private boolean hash = true;
    /**
     * Written into the id attribute by string concatenation, so a null id is sent as the text
     * null.
     */
    private String id;


	/**
	 * @return String
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action String
	 * @throws CapiException
	 */
	public void setAction(String action) throws CapiException {
		// action.equals is called on the argument, so a null action throws NullPointerException
		// rather than CapiException.
		if (!(action.equals(ACTION_SIGNATURE) || action.equals(ACTION_TEST) || action.equals(ACTION_DTS))) {
			throw new CapiException(INVALID_ACTION_MESSAGE, 1004);
		}
		this.action = action;
	}

	/**
	 * @return String
	 */
	public String getCircuit() {
		return circuit;
	}

	/**
	 * @param circuit String
	 * @throws CapiException
	 */
	public void setCircuit(String circuit) throws CapiException {
		if (!(circuit.equals(CIRCUIT_CNIPA) || circuit.equals(CIRCUIT_IDENDRUS))) {
			throw new CapiException(INVALID_CIRCUIT_MESSAGE, 1004);
		}
		this.circuit = circuit;
	}

	/**
	 * @return byte[]
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data byte[]
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @return String
	 */
	public String getCredential() {
		return credential;
	}

	/**
	 * @param credential String
	 */
	public void setCredential(String credential) {
		this.credential = credential;
	}
	
	/**
	 * 
	 * @return String
	 */
	public String getDataEncoding() {
		return dataEncoding;
	}
	
	
	/**
	 * 
	 * @param dataEncoding String
	 * @throws CapiException
	 */
	public void setDataEncoding(String dataEncoding) throws CapiException {
		// Only B64 is accepted, so the ENCODING_BASE64 check in A1Connection always succeeds and
		// data is always base64-encoded.
		if (dataEncoding.equals(ENCODING_BASE64)){
			this.dataEncoding = dataEncoding;
		}
		else { 
			throw new CapiException(INVALID_ENCODING_MESSAGE, 1004);
		}
	}

	/**
	 * 
	 * @return String
	 */
	public String getReturnEncoding() {
		return returnEncoding;
	}

	/**
	 * 
	 * @param returnEncoding String
	 * @throws CapiException
	 */
	public void setReturnEncoding(String returnEncoding) throws CapiException {
		// The comparison is called on the constant, so a null argument reaches the CapiException
		// branch instead of throwing NullPointerException.
		if (ENCODING_BASE64.equals(returnEncoding)){
			this.returnEncoding = returnEncoding;
		}
		else {
			throw new CapiException(INVALID_ENCODING_MESSAGE, 1004);
		}
	}

	/**
	 * 
	 * @return String
	 */
	public String getReturnType() {
		return returnType;
	}

	/**
	 * 
	 * @param returnType String
	 * @throws CapiException
	 */
	public void setReturnType(String returnType) throws CapiException {
		// Whichever value is accepted becomes the element name of the return line, e.g.
		// RETURN_TSTAMP gives <RETURN_TSTAMP encoding="B64" compression="CLR" />.
		if (returnType.equals(RETURN_DETDOC) || returnType.equals(RETURN_TSTAMP) || returnType.equals(RETURN_DETENV) || returnType.equals(RETURN_ATTENV)) {
			this.returnType = returnType;
		}
		else {
			throw new CapiException(INVALID_RETURN_TYPE, 1004);
		}
	}




	/**
	 * 
	 * @return String
	 */
	public String getDataCompression() {
		return dataCompression;
	}
	
	
	/**
	 * @return boolean 
	 */
	public boolean isDataCompressed() {
		// Since setDataCompression accepts only the exact values CLR and INF, this is true only
		// after setDataCompression(COMPRESSION_INFLATED).
		return COMPRESSION_INFLATED.equalsIgnoreCase(dataCompression);
	}
	
	
	/**
	 * @return String
	 */
	public String getDataName() {
		// There is no setter and no field, so every request sends the same data name.
		return DEFAULT_DATA_NAME;
	}
	
	/**
	 * @param dataCompression String
	 * @throws CapiException
	 */
	public void setDataCompression(String dataCompression) throws CapiException {
		if (dataCompression.equals(COMPRESSION_CLEAR)||dataCompression.equals(COMPRESSION_INFLATED)) {
			this.dataCompression = dataCompression;
		}
		else {
			throw new CapiException(INVALID_COMPRESSION_MESSAGE, 1004);	
		}
	}

	/**
	 * 
	 * @return the returnCompression
	 */
	public String getReturnCompression() {
		// A1Connection sends this value only as the compression attribute of the return element.
		return returnCompression;
	}	


	/**
	 * @return boolean 
	 */
	public boolean isReturnCompressed() {
		return COMPRESSION_INFLATED.equalsIgnoreCase(returnCompression);
	}

	/**
	 * 
	 * @param returnCompression String 
	 * @throws CapiException
	 */
	public void setReturnCompression(String returnCompression) throws CapiException {
		if (returnCompression.equals(COMPRESSION_CLEAR)||returnCompression.equals(COMPRESSION_INFLATED)) {
			this.returnCompression = returnCompression;
		}
		else {
			throw new CapiException(INVALID_COMPRESSION_MESSAGE, 1004);	
		}
	}

    /**
     * @return the hash
     */
    public boolean isHash() {
        return hash;
    }

    /**
     * @param hash the hash to set
     */
    public void setHash(boolean hash) {
        this.hash = hash;
    }
}
