package it.ralvanex.ca.pkcs11.card.athena;

/**
 * Fields are static but not final, so any class in this package can overwrite them.
 */
public class AthenaConstants {
	
	/**
	 * Contstante PKCS11 defines
	 */
    static int CKF_RW_SESSION = 0x00000002;
    /**
     * Together with CKF_RW_SESSION this gives 0x2 | 0x4 = 6, the flags value passed to
     * openSession.
     */
    static int CKF_SERIAL_SESSION = 0x00000004;
    
    static int CKU_SO = 0x00000000;
    /**
     * The values 3 and 4 match the user-type bytes passed to initPIN4 for the signature PIN and
     * PUK.
     */
    static int CKU_DS_PIN = 0x00000003;
    static int CKU_DS_PUK = 0x00000004;
	
   
    /** This is the code to use to set the password complexity level. */
	static int CONTROL_SET_COMPLEXITY                = 0x0000;

	/** This is the code to use to get the card's challenge. */
	static int CONTROL_GET_CHALLENGE        		= 0x0005;

	/** This is the code to use to authenticate the DSAUTH key. */
	static int CONTROL_EXTERNAL_AUTHENTICATE_DFDS  = 0x0012;

	/** This is the code to use to access the DF-DS encrypted keys. */	
	static int CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS  = 0x0060;
	
	/** This is the code to use to set the DF-DS decrypted keys. */		
	static int CONTROL_SET_DFDS_SM_DECRYPTED_KEYS  = 0x0061;
	
	/** This is the code to use to access the DF2 encrypted keys. */	
	static int CONTROL_GET_DF2_SM_ENCRYPTED_KEYS   = 0x0062;
	
	/** This is the code to use to set the DF2 decrypted keys. */		
	static int CONTROL_SET_DF2_SM_DECRYPTED_KEYS   = 0x0063;
	
	/** This is the code to use to update DF2 available memory. */
	static int CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY  = 0x0064;	
	
	
	/** Size of the exchanged RSA keys. */
	static int RSA_KEY_SIZE  = 128;	 
	
	/** Size of the encrypted 4142 keys. */
	static int ENC_4142_SIZE = 128;
	
	/** Size of the encrypted 0405 keys. */
	static int ENC_0405_SIZE = 128;

	/** Size of the keys for SecureMessaging. */
	static int SM_KEY_SIZE   = 24;	
	
	
	
}
