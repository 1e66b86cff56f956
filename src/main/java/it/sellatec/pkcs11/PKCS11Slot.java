package it.sellatec.pkcs11;

/** 
 * A slot. In PKCS#11 a slot is a real existing hardware or software slot.
 */
public abstract class PKCS11Slot {

	/**
	 * Only subclasses construct slots; sessions are opened from a slot through openSession.
	 */
	protected PKCS11Slot () {
	}


	
	/** 
	 * Returns the slot info.
	 *  
	 * @return the slot info.
	 * @exception PKCS11Exception if the slot info cannot be accessed.
	 */
	public abstract PKCS11SlotInfo getInfo() throws PKCS11Exception;
	
	/** 
	 * Returns the info of the token in this slot.
	 *  
	 * @return the token info.
	 * @exception PKCS11Exception if the token info cannot be accessed.
	 */
	public abstract PKCS11TokenInfo getTokenInfo() throws PKCS11Exception;
	
	/**
	 * Returns the token's serial number.
	 *
	 * @return the serial number.
	 * @exception PKCS11Exception if the token serial number cannot be accessed.
	 */
    public abstract String getTokenSN() throws PKCS11Exception;
	
	/** 
	 * Returns the list of supported mechanisms for this slot.
	 *  
	 * @return the array of supported mechanisms.
	 * @exception PKCS11Exception if the mechanism list cannot be accessed.
	 */
	public abstract int[] getMechanismList() throws PKCS11Exception;
	
	/** 
	 * Returns the mechanism info for a given mechanism type.
	 *  
	 * @param type the mechanism type
	 * @return the mechanismInfo to the requested type.
	 * @exception PKCS11Exception if the info cannot be accessed.
	 */
	public abstract PKCS11MechanismInfo getMechanismInfo(int type) throws PKCS11Exception;
	
	/** 
	 * Initializes/resets a token.
	 *  
	 * @param soPIN SO's (adminstrator's) PIN.
	 * @param label the new label for the token.
	 * @exception PKCS11Exception if the token could not be initialized.
	 */
	public abstract void initToken(String soPIN, String label) throws PKCS11Exception;
	
	/** 
	 * Opens a session.
	 *  
	 * @param flags additional information for this session, see {@link PKCS11SessionInfo#SERIAL_SESSION} and
	 *              {@link PKCS11SessionInfo#RW_SESSION}.
	 * @param notifier a {@link PKCS11Notifyable} implementation to get notified on events arising during this
	 *                 session.
	 * @param application applicaton specific information to this session.
	 * @exception PKCS11Exception if the session could not be opened.
	 */
	public abstract PKCS11Session openSession(int flags, PKCS11Notifyable notifier,  Object application) 
	throws PKCS11Exception;

	/** 
	 * Closes all sessions within this slot.
	 *  
	 * @exception PKCS11Exception if the sessions could not be closed.
	 */
	public abstract void closeAllSessions() throws PKCS11Exception;

}
