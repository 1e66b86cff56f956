/*
 * Represents one PKCS#11 slot of a NativePKCS11 module and exposes the PKCS11Slot operations
 * through private native methods. Each public method passes a handle taken from the owning module
 * to its native twin: the regular handle for standard operations and the control handle for
 * setPinRules, control and control2. Slot information is read once in the constructor and cached,
 * while token info, serial number, mechanisms and sessions are queried on every call.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Notifyable;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;

public class NativePKCS11Slot extends PKCS11Slot {

	protected NativePKCS11 pkcs11;
	protected int slotID;

	private PKCS11SlotInfo slotInfo;

	protected NativePKCS11Slot(NativePKCS11 pkcs11, int slotID) {
		this.pkcs11 = pkcs11;
		this.slotID = slotID;
		// Runs the native query during construction, so building a slot already requires a valid
		// module handle.
		slotInfo = getInfo(pkcs11.getHandle());
	}

	final NativePKCS11 getPkcs11() {
		return pkcs11;
	}

	private native PKCS11SlotInfo getInfo(long phPkcs11) throws PKCS11Exception;

	private native PKCS11TokenInfo getTokenInfo(long phPkcs11) throws PKCS11Exception;

	private native String getTokenSN(long phPkcs11) throws PKCS11Exception;

	private native int[] getMechanismList(long phPkcs11) throws PKCS11Exception;

	private native PKCS11MechanismInfo getMechanismInfo(long phPkcs11, int type) throws PKCS11Exception;

	private native void initToken(long phPkcs11, String pin, String label) throws PKCS11Exception;

	private native PKCS11Session openSession(long phPkcs11, int flags, PKCS11Notifyable notifier, Object applicationData) throws PKCS11Exception;

	private native void closeAllSessions(long phPkcs11) throws PKCS11Exception;

	/**
	 * The slot number used when this object was created.
	 */
	public int getNativeID() {
		return slotID;
	}

	final long getPkcs11Handle() {
		return pkcs11.getHandle();
	}

	/**
	 * Returns the snapshot taken at construction; later changes in the slot are not reflected.
	 */
	@Override
	public PKCS11SlotInfo getInfo() throws PKCS11Exception {
		return slotInfo;
	}

	@Override
	public PKCS11TokenInfo getTokenInfo() throws PKCS11Exception {
		return getTokenInfo(pkcs11.getHandle());
	}

	@Override
	public String getTokenSN() throws PKCS11Exception {
		return getTokenSN(pkcs11.getHandle());
	}

	@Override
	public int[] getMechanismList() throws PKCS11Exception {
		return getMechanismList(pkcs11.getHandle());
	}

	@Override
	public PKCS11MechanismInfo getMechanismInfo(int type) throws PKCS11Exception {
		return getMechanismInfo(pkcs11.getHandle(), type);
	}

	@Override
	public void initToken(String pin, String label) throws PKCS11Exception {
		initToken(pkcs11.getHandle(), pin, label);
	}

	@Override
	public PKCS11Session openSession(int flags, PKCS11Notifyable notifier, Object applicationData) throws PKCS11Exception {
		return openSession(pkcs11.getHandle(), flags, notifier, applicationData);
	}

	@Override
	public void closeAllSessions() throws PKCS11Exception {
		closeAllSessions(pkcs11.getHandle());
	}

    /**
     * These natives receive the module's control handle rather than the regular handle used by the
     * methods above.
     */
    private native long setPinRules(long pkcs11);
    private native long control(long p, int code, byte[] buffer, long slotId) throws PKCS11Exception;
    private native long control2(long p, String terminalName, int code, byte[] buffer, long slotId) throws PKCS11Exception;

    public long setPinRules()
    {
        return this.setPinRules(pkcs11.getControlHandle());
    }

    public long control(int code, byte[] buffer, long slotId)
    {
        return this.control(pkcs11.getControlHandle(), code, buffer, slotId);
    }
    
    /**
     * Like control, but also passes the terminal name to the native layer; the long result is
     * returned unchanged.
     */
    public long control2(String terminalName,int code, byte[] buffer, long slotId)
    {
        return this.control2(pkcs11.getControlHandle(), terminalName, code, buffer, slotId);
    }
    
}
