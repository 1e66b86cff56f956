/*
 * A1Request holds the settings for one request: action, return type, circuit, optional credential
 * and data, compression and encoding for both data and return, a hash flag and an id. Each field
 * starts from a constant default and changes only through its setter. Setters for the enumerated
 * fields compare the argument against the class constants with case-sensitive equals. Any other
 * value throws CapiException with code 1004 and leaves the field unchanged, because the check runs
 * before the assignment.
 */
package it.sellatec.ellips.capi.A1;

import it.sellatec.ellips.capi.CapiException;

/**
 * Defaults are action TEST, return type RETURN_DETDOC, circuit CNIPA, CLR compression, B64
 * encoding, and hash on.
 */
public class A1Request
{
	/**
	 * setAction accepts only TEST, SIG_DOC and SIG_DTS. For example, "test" in lower case is
	 * refused with code 1004 because the comparison is case-sensitive.
	 */
	public static final String ACTION_TEST = "TEST";

	public static final String ACTION_SIGNATURE = "SIG_DOC";
	
	public static final String ACTION_DTS = "SIG_DTS";

	public static final String ACTION_GET_CERT_INFO = "GET_CERT_INFO";

	public static final String CIRCUIT_CNIPA = "CNIPA";

	public static final String CIRCUIT_IDENDRUS = "IDENDRUS";

	public static final String COMPRESSION_INFLATED = "INF";

	public static final String COMPRESSION_CLEAR = "CLR";

	public static final String ENCODING_BASE64 = "B64";

	public static final String DEFAULT_DATA_NAME = "hash_to_firm.txt";

	/**
	 * setReturnType accepts these three values and RETURN_TSTAMP, and no others.
	 */
	public static final String RETURN_DETDOC = "RETURN_DETDOC";
	public static final String RETURN_DETENV = "RETURN_DETENV";
	public static final String RETURN_ATTENV = "RETURN_ATTENV";

	public static final String RETURN_TSTAMP = "RETURN_TSTAMP";
	
	/**
	 * These defaults stay in place until a setter succeeds. A failed setter call never changes
	 * them.
	 */
	private String action=ACTION_TEST;
	
	private String returnType=RETURN_DETDOC;
	
	private String circuit=CIRCUIT_CNIPA;
	/**
	 * A null credential leaves the CREDENTIAL element out of the request.
	 */
	private  String credential = null;
	/**
	 * Null data produces a request with only the REQUEST element.
	 */
	private byte[] data; 
	/**
	 * Once set, each compression field holds exactly CLR or INF. isDataCompressed and
	 * isReturnCompressed read these fields.
	 */
	private String dataCompression= COMPRESSION_CLEAR;
	private String returnCompression= COMPRESSION_CLEAR;
	
	private String dataEncoding= ENCODING_BASE64;
	private String returnEncoding= ENCODING_BASE64;
	
	private boolean hash= true;
	/**
	 * id has no default and no validation, so it is null until setId is called.
	 */
	private String id;
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	
	public String getAction()
	{
		return action;
	}

	
	/**
	 * GET_CERT_INFO is rejected here and is sent only through
	 * A1Connection.get_Request_RETURN_CERTIF. A null action throws NullPointerException.
	 */
	public void setAction(final String action) throws CapiException
	{
		// action.equals is called on the argument, so a null action throws NullPointerException
		// before CapiException can be raised.
		if(!(action.equals(A1Request.ACTION_SIGNATURE) || action.equals(A1Request.ACTION_TEST) || action.equals(A1Request.ACTION_DTS)))
		{
			throw new CapiException(INVALID_ACTION_MESSAGE,1004);
		}
		
		this.action = action;
	}

	
	public String getCircuit()
	{
		return circuit;
	}

	
	public void setCircuit(final String circuit) throws CapiException
	{
		// A null circuit throws NullPointerException before the check.
		if(!(circuit.equals(A1Request.CIRCUIT_CNIPA)|| circuit.equals(A1Request.CIRCUIT_IDENDRUS)))
		{
			throw new CapiException(INVALID_CIRCUIT_MESSAGE,1004);
		}
		// The assignment is reached only for CNIPA or IDENDRUS. For example,
		// setCircuit("IDENDRUS") stores it, and "cnipa" throws 1004.
		this.circuit = circuit;
	}



    public byte[] getData()
    {
        return data;
    }

    
    public void setData(final byte[] data)
    {
        this.data = data;
    }

	
	public String getCredential()
	{
		return credential;
	}
	
	
	public void setCredential(final String credential)
	{
		this.credential = credential;
	}

	public String getDataEncoding()
    {
        return dataEncoding;
    }

    
    public void setDataEncoding(final String dataEncoding) throws CapiException
    {
    	// Only B64 is accepted, so dataEncoding is always B64.
    	if(dataEncoding.equals(A1Request.ENCODING_BASE64))
    		this.dataEncoding = dataEncoding;
    	else
    	{
    		throw new CapiException(INVALID_ENCODING_MESSAGE,1004);
    	}
    	        
    }

    
    public String getReturnEncoding()
    {
        return returnEncoding;
    }

    
    public void setReturnEncoding(final String returnEncoding) throws CapiException
    {
    	// As with data encoding, only B64 passes, so returnEncoding never leaves its default. A
    	// null argument throws NullPointerException.
    	if(returnEncoding.equals(A1Request.ENCODING_BASE64))
    		this.returnEncoding = returnEncoding;
    	else
    	{
    		throw new CapiException(INVALID_ENCODING_MESSAGE,1004);
    	}
       
        
    }

    
	public String getReturnType()
	{
		return returnType;
	}

	
	public void setReturnType(final String returnType) throws CapiException
	{
		// The four accepted values are compared in turn. For example, RETURN_ATTENV passes the
		// last test and is stored, and any other string throws 1004 with INVALID_RETURN_TYPE.
		if(returnType.equals(A1Request.RETURN_DETDOC) || returnType.equals(A1Request.RETURN_TSTAMP) ||
			returnType.equals(A1Request.RETURN_DETENV) ||
			returnType.equals(A1Request.RETURN_ATTENV))
			this.returnType = returnType;
		else
		{
			throw new CapiException(INVALID_RETURN_TYPE,1004);
		}
	}

    public String getDataCompression()
    {
        return dataCompression;
    }

    /**
     * The test is case-insensitive, while the setter accepts only the exact constants.
     */
    public boolean isDataCompressed()
    {
    	return A1Request.COMPRESSION_INFLATED.equalsIgnoreCase(this.dataCompression);
    }
    /**
     * Always the default name, since no setter exists.
     */
    public String getDataName()
    {
    	return A1Request.DEFAULT_DATA_NAME;
    }

    public void setDataCompression(final String dataCompression) throws CapiException
    {
    	// Only the exact constants pass. For example, "inf" is refused here, so a stored value
    	// always matches INF or CLR exactly.
    	if(dataCompression.equals(A1Request.COMPRESSION_CLEAR) || dataCompression.equals(A1Request.COMPRESSION_INFLATED))
    		this.dataCompression = dataCompression;
    	else
    	{
    		throw new CapiException(INVALID_COMPRESSION_MESSAGE,1004);
    	}
       
        
    }

    
    public String getReturnCompression()
    {
        return returnCompression;
    }
    public boolean isReturnCompressed()
    {
    	return A1Request.COMPRESSION_INFLATED.equalsIgnoreCase(this.returnCompression);
    }
    
    public void setReturnCompression(final String returnCompression) throws CapiException
    {
    	// The return compression follows the same rule as the data compression, but the two fields
    	// are independent. Changing one does not affect the other.
    	if(returnCompression.equals(A1Request.COMPRESSION_CLEAR) || returnCompression.equals(A1Request.COMPRESSION_INFLATED))
    		this.returnCompression = returnCompression;
    	else
    	{
    		throw new CapiException(INVALID_COMPRESSION_MESSAGE,1004);
    	}
        
        
    }

    
    
    /**
     * Every setter failure uses the same code, 1004, so the message is the only thing that tells
     * which field was rejected.
     */
    private static final String INVALID_ACTION_MESSAGE = "Invalid action for the A1Request. Only A1Request.ACTION_SIGNATURE and A1Request.ACTION_TEST and A1Request.ACTION_DTS are allowed!";
	private static final String INVALID_CIRCUIT_MESSAGE = "Invalid circuit for the A1Request. Only A1Request.CIRCUIT_CNIPA and A1Request.CIRCUIT_IDENDRUS are allowed!";
	private static final String INVALID_ENCODING_MESSAGE = "Invalid encoding for the A1Request. Only A1Request.ENCODING_BASE64 is allowed!";
	private static final String INVALID_RETURN_TYPE = "Invalid return type for the A1Request";
	private static final String INVALID_COMPRESSION_MESSAGE = "Invalid compression for the A1Request. Only A1Request.COMPRESSION_INFLATED and A1Request.COMPRESSION_CLEAR are allowed!";

	
	/**
	 * When true, the DOCUMENT element carries datais="HASHTOENCRYPT".
	 */
	public boolean isHash()
	{
		return hash;
	}

	/**
	 * No check is made here, so hash can be set to true or false regardless of the action or the
	 * data.
	 */
	public void setHash(boolean hash)
	{
		this.hash = hash;
	}

	
}
