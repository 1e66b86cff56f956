/*
 * Holds what is recorded about one known smart card: its ATR, a description, and a primary and a
 * backup PKCS#11 library ID, all read back through getters; all but the ATR can be replaced later.
 */
package it.sellatec.ellips.capi;

public class KnownSmartcardInfo {
    /**
     * The constructor assigns every field, so these null defaults are always overwritten; a null
     * argument is stored and returned as is.
     */
    private String
        atr = null,
        p11LibraryId = null,
        backupP11LibraryId = null,
        descr = null;
    
    /**
     * Parameter order differs from field order: descr comes second, then the primary and
     * backup library IDs. ATR has no setter.
     */
    public KnownSmartcardInfo(String atr, String descr, String p11LibraryId, String backupP11LibraryId) {
        this.atr = atr;
        this.descr = descr;
        this.p11LibraryId = p11LibraryId;
        this.backupP11LibraryId = backupP11LibraryId;
    }
    
    public String getATR() { return atr; }
    public String getP11LibraryID() { return p11LibraryId; }
    public String getBackupP11LibraryID() { return backupP11LibraryId; }
    public String getDescription() { return descr; }
    
    public void setDescription(String descr) {
        this.descr = descr;
    }
    
    public void setP11LibraryID(String id) {
        this.p11LibraryId = id;
    }
    
    public void setBackupP11LibraryID(String id) {
        this.backupP11LibraryId = id;
    }
}
