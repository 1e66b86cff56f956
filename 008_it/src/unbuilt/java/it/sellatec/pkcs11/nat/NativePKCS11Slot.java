package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Notifyable;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;

/**
 * This class represents a PKCS#11 slot.
 * Not for direct use.
 */
public class NativePKCS11Slot extends PKCS11Slot {

    /** The internal PKCS#11 reference. */
    protected NativePKCS11 pkcs11;

    /** The internal PKCS#11 internal slot ID. */
    protected int slotID;

    /**
     * Constructor
     * @param pkcs11 The value to assign to the pkcs11 property.
     * @param slotID The value to assign to the slotID property.
     */
    protected NativePKCS11Slot(NativePKCS11 pkcs11, int slotID) {
        // The slot keeps a reference to its owning library instance, and several slots may share
        // the same one. It is stored as given, with no null check.
        this.pkcs11 = pkcs11;
        // The slot ID is kept as a plain int and is not validated here.
        this.slotID = slotID;
    }

    /**
     * get the PKCS#11 instance this slot belongs to.
     * @return The PKCS#11 instance.
     */
    @Override
    public PKCS11 getPKCS11() {
        // Returns the concrete native instance through its PKCS11 supertype.
        return pkcs11;
    }

    /**
     * returns information about this slot.
     * @return The slot information struct.
     */
    @Override
    public native PKCS11SlotInfo getInfo() throws PKCS11Exception;

    /**
     * returns information about this slot's token.
     * @return The token information struct.
     */
    @Override
    public native PKCS11TokenInfo getTokenInfo() throws PKCS11Exception;

    /**
     * Returns just the slot's token serial number.
     */
    @Override
    public native String getTokenSN() throws PKCS11Exception;

    /**
     * Returns a list of mechanisms supported by this slot.
     * @return The list of supported mechanisms.
     */
    @Override
    public native int[] getMechanismList() throws PKCS11Exception;

    /**
     * Returns information about a specific mechanism supported by this slot.
     * @param mechanism The mechanism ID.
     * @return The mechanism information struct.
     */
    @Override
    public native PKCS11MechanismInfo getMechanismInfo(int mechanism) throws PKCS11Exception;

    /**
     * Initializes the slot's token.
     * @param pin The new security officer's PIN code.
     * @param label The new token label.
     */
    @Override
    public native void initToken(String pin, String label) throws PKCS11Exception;

    /**
     * Opens a session to this slot.
     * @param flags Open flags.
     * @param notify Notifyable object.
     * @param attachment Object to pass to notify callback.
     * @return The object related to the new session.
     */
    @Override
    public native PKCS11Session openSession(int flags, PKCS11Notifyable notify, Object attachment) throws PKCS11Exception;

    /**
     * Closes all the opened session to this slot.
     */
    @Override
    public native void closeAllSessions() throws PKCS11Exception;

    public int getNativeID() {
        // Returns the int slot ID stored at construction, unchanged, for callers that need the raw
        // native value.
        return slotID;
    }
}
