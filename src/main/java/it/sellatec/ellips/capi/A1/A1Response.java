/*
 * Holds the fields of one A1 call's result as plain properties, with two derived checks.
 * isDataCompressed compares dataCompression, ignoring case, with a marker built once in the static
 * block. isOK decides success from resultMessage and resultCode, using the shared A1Connection.j
 * setting to choose which of them count.
 */
package it.sellatec.ellips.capi.A1;

public class A1Response{
	
	private String id;
	private String resultCode;
	private String resultMessage;
	private String documentType;
	private String documentDatais;
	private String dataName;
	private String dataEncoding;
	private String dataCompression;
	private String dataSize;
	private byte[] data;
	/**
	 * Built once at class load, shared by every instance and read only by isDataCompressed.
	 */
	private static String compressionMarker;
	
	static {
		// decode the obfuscated compression marker
		char[] chars = "".toCharArray();
		// Each character is XORed with a key that cycles through five values by its position, and
		// the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 11;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		compressionMarker = new String(chars).intern();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultMessage() {
		return resultMessage;
	}
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public String getDocumentType() {
		return documentType;
	}
	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
	public String getDocumentDatais() {
		return documentDatais;
	}
	public void setDocumentDatais(String documentDatais) {
		this.documentDatais = documentDatais;
	}
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String name) {
		this.dataName = name;
	}
	public String getDataEncoding() {
		return dataEncoding;
	}
	public void setDataEncoding(String dataEncoding) {
		this.dataEncoding = dataEncoding;
	}
	public String getDataCompression() {
		return dataCompression;
	}
	
	public boolean isDataCompressed () {
		// A null dataCompression gives false, since equalsIgnoreCase returns false for a null
		// argument.
		return compressionMarker.equalsIgnoreCase(this.dataCompression);
	}
	
	public void setDataCompression(String dataCompression) {
		this.dataCompression = dataCompression;
	}
	public String getDataSize() {
		return dataSize;
	}
	public void setDataSize(String dataSize) {
		this.dataSize = dataSize;
	}
	
	/**
	 *Method to check if the result of the call is correctly executed
	 */
     public boolean isOK() {
     	// A null resultMessage does not equal "", so isOK then returns false.
     	boolean a = "".equals(resultMessage);
     	
        // When A1Connection.j is zero, success needs both an empty resultMessage and a resultCode
        // of "0". For any other j, only the empty message is checked and resultCode is ignored.
        if (A1Connection.j == 0) {
            if (!a)
            {                return false;            }
            a = "0".equals(resultCode);
        }
      
        if (A1Connection.j == 0){
            if (a)
            {            	      return true;            }            return false;        }
        return a;
    }
	
}
