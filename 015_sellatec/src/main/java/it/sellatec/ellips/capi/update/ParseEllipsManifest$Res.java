package it.sellatec.ellips.capi.update;

import it.sellatec.ellips.capi.CapiException;

/* Subclass representing the resources */
public class ParseEllipsManifest$Res {
    private String fileName;
    private long size;
    private boolean unzip;
    private byte sha1Digest[];
    private String targetFolder;
    private String url;
    private boolean optional;
    private String replaceFile;
    final ParseEllipsManifest manifest;
    public static boolean altBranch;

    public ParseEllipsManifest$Res(ParseEllipsManifest outer) {
	this.manifest = outer;
	fileName = null;
	size = ((long)0);
	unzip = false;
	optional = false;
	sha1Digest = null;
	targetFolder = null;
	replaceFile = null;
	url = null;
	// the shared flag flips on each construction while the switch is set
	if (CapiException.branchSwitch != 0) {
	    altBranch = !altBranch;
	}
    }

    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    public void setSize(long size) {
	this.size = size;
    }

    public void setUnzip(boolean unzip) {
	this.unzip = unzip;
    }

    public void setSHA1Digest(byte[] sha1Digest) {
	this.sha1Digest = sha1Digest;
    }

    public void setTargetFolder(String targetFolder) {
	this.targetFolder = targetFolder;
    }

    public void setReplaceFile(String name) {
	this.replaceFile = name;
    }

    public void setOptional(boolean optional) {
	this.optional = optional;
    }

    public void setURL(String url) {
	this.url = url;
    }

    public String getFileName() {return fileName;};
    public long getSize() {return size;};
    public boolean getUnzip() {return unzip;};
    public byte[] getSHA1Digest() {return sha1Digest;};
    public String getTargetFolder() {return targetFolder;};
    public String getURL() {return url;};
    public String getReplaceFile() {return replaceFile;};
    public boolean getOptional() {return optional;};
}
