/*
 * Holds the settings for one PKCS#11 library entry as plain strings: an ID, a description, the
 * library, slot, flags and timeout. The ID has no setter, so it stays as given at construction,
 * while the other fields can be replaced later.
 */
package it.sellatec.ellips.capi;

public class KnownP11LibraryInfo {
    private String
        ID = null,
        descr = null,
        p11lib = null,
        slot = null,
        flags = null,
        timeout = null;
    
    /**
     * Leaves the library, slot, flags and timeout null until they are set, so callers of those
     * getters must allow for null.
     */
    protected KnownP11LibraryInfo(String ID, String descr) {
        this.ID = ID;
        this.descr = descr;
    }
    
    public KnownP11LibraryInfo(String ID, String descr, 
    						String p11lib, String slot, 
    						String flags, String timeout) {
    	this.ID = ID;
        this.descr = descr;
        this.p11lib = p11lib;
        this.slot = slot;
        this.flags = flags;
        this.timeout = timeout;
    }
        
    public String getID() { return ID; }
    public String getDescription() { return descr; }
    public String getp11lib() { return p11lib; }
    public String getslot() { return slot; }
    public String getflags() { return flags; }
    public String gettimeout() { return timeout; }
    
    public void settimeout(String s) {
        timeout = s;
    }
    
    public void setflags(String s) {
        flags = s;
    }
    
    public void setslot(String s) {
        slot = s;
    }
    
    public void setp11lib(String s) {
        p11lib = s;
    }
    
    public void setDescription(String s) {
        descr = s;
    }
}
