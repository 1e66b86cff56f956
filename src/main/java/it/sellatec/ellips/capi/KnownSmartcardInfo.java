package it.sellatec.ellips.capi;

public class KnownSmartcardInfo {
    private String
        atr = null,
        id1 = null,
        id2 = null,
        descr = null;
    
    /**
     * Parameter order differs from field order: descr comes second, then the primary (id1) and
     * backup (id2) library IDs. ATR has no setter.
     */
    public KnownSmartcardInfo(String atr, String descr, String id1, String id2) {
        this.atr = atr;
        this.descr = descr;
        this.id1 = id1;
        this.id2 = id2;
    }
    
    public String getATR() { return atr; }
    public String getP11LibraryID() { return id1; }
    public String getBackupP11LibraryID() { return id2; }
    public String getDescription() { return descr; }
    
    public void setDescription(String descr) {
        this.descr = descr;
    }
    
    public void setP11LibraryID(String id) {
        this.id1 = id;
    }
    
    public void setBackupP11LibraryID(String id) {
        this.id2 = id;
    }
}
