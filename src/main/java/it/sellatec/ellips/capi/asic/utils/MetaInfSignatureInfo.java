package it.sellatec.ellips.capi.asic.utils;

import java.util.HashMap;

/**
 * This class contains all information about a signature as reported in the META-INF directory:
 * the meta-document that holds it, its content and the documents it covers.
 * 
 * @see {@link MetaInfDocInfo}.
 * 
 */
public class MetaInfSignatureInfo {

    /**
     * Every field stays null until its setter is called.
     */
    private String dataFilename = null;

    private String signatureFilename = null;

    private byte[] manifestContent = null;

    private byte[] signedContent = null;

    private HashMap<String, MetaInfDocInfo> docsInfo = null;

    /**
     * Gets the filename of the meta-document (manifest or signatures file).
     */
    public String getDataFilename() {
        return dataFilename;
    }

    public void setDataFilename(String dataFilename) {
        this.dataFilename = dataFilename;
    }

    /**
     * Sets the filename of the signature.
     */
    public void setSignatureFilename(String signatureFilename) {
        this.signatureFilename = signatureFilename;
    }

    /**
     * Gets the content of the meta-document.
     */
    public byte[] getManifestContent() {
        return manifestContent;
    }

    public void setManifestContent(byte[] manifestContent) {
        this.manifestContent = manifestContent;
    }

    /**
     * Gets the content of the signature.
     */
    public byte[] getSignedContent() {
        return signedContent;
    }

    public void setSignedContent(byte[] signedContent) {
        this.signedContent = signedContent;
    }

    /**
     * Gets the documents covered by the signature, by filename.
     */
    public HashMap<String, MetaInfDocInfo> getDocsInfo() {
        return docsInfo;
    }

    public void setDocsInfo(HashMap<String, MetaInfDocInfo> docsInfo) {
        this.docsInfo = docsInfo;
    }
}
