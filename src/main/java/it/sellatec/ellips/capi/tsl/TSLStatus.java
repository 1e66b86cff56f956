/*
 * Sorts trusted-list service-status URIs into four groups (trusted, warning, untrusted, removed)
 * and answers whether a given status belongs to a group. The group arrays are static, so
 * isStatusIn reads whatever arrays the setters last installed, for every caller in the JVM. In the
 * default setup each of the twelve URIs in serviceStatusList lies in exactly one group.
 */
package it.sellatec.ellips.capi.tsl;

public class TSLStatus {

	public static final String accredited = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited";
	public static final String accreditationceased = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased";
	public static final String accreditationrevoked = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked";
	public static final String undersupervision = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";
	public static final String granted = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted";
	public static final String deprecatedatnationallevel = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel";
	public static final String recognisedatnationallevel = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel";
	
	/**
	 * Default membership of the trusted group; setTrustedStates replaces this reference as a
	 * whole, as the other setters do for their groups.
	 */
	private static String []toTrustedState = {
    		accredited,
    		granted
    };

    private static String []toWarningState = {
    	recognisedatnationallevel,
    	deprecatedatnationallevel
    };
    
    public static final String supervisionceased = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased";
	public static final String supervisionincessation = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation";
	public static final String supervisionrevoked = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked";
	public static final String setbynationallaw = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw";
	
    private static String []toUntrustState = {
    	accreditationrevoked,
    	undersupervision,
    	supervisionceased, 
    	supervisionincessation,
    	supervisionrevoked,
    	setbynationallaw
    };

    public static final String withdrawn = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn";
	
	private static String []toRemoveState = {
		accreditationceased, withdrawn
	};
    
    /**
     * Lists all twelve status URIs in one array; isStatusIn never reads it, since group membership
     * lives only in the four private arrays.
     */
    public static final String []serviceStatusList = {
    		accredited,
    		accreditationceased,
    		accreditationrevoked,
    		undersupervision,
    		granted,
    		deprecatedatnationallevel,
    		recognisedatnationallevel,
    		supervisionceased,
    		supervisionincessation,
    		supervisionrevoked,
    		setbynationallaw,
    		withdrawn
    };
    
    public enum StatusGroup {TRUSTED, WARNING, UNTRUSTED, REMOVED};
    
    // TODO: verificare modalità di raggruppamento per successivi stati tipo withdrawn, supervisionrevoked ecc
    
    public static boolean isStatusIn(StatusGroup groupId, String status) {
    	
    	String []group = null;
    	
    	switch(groupId) {
    	
    	case TRUSTED: group = toTrustedState; break;
    	case WARNING: group = toWarningState; break;
    	case UNTRUSTED: group = toUntrustState; break;
    	case REMOVED: group = toRemoveState; break;
    	}
    	
    	for(int i = 0; i < group.length; i++) {
    		if( group[i].compareTo(status) == 0) return true;
    	}
    	
    	return false;
    }
    
    
    /**
     * Each setter stores the caller's array itself, not a copy, so later edits to that array
     * change the group, and the change holds for all callers of the class.
     */
    public static void setUntrustedStates(String [] untrustState) {
    	toUntrustState = untrustState;
    }
    
    public static void setTrustedStates(String [] trustedState) {
    	toTrustedState = trustedState;
    }
    
    public static void setWarningStates(String [] warningState) {
    	toWarningState = warningState;
    }
    
    public static void setRemoveStates(String [] removeState) {
    	toRemoveState = removeState;
    }
}
