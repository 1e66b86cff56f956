package it.sellatec.ellips.capi.asic.utils;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.io.InputStream;

/**
 * This class contains all information about a document as reported in the META-INF directory.
 * 
 * @see {@link MetaInfSignatureInfo}.
 * 
 */
public class MetaInfDocInfo {

    /**
     * Every field stays null until its setter is called.
     */
    private String dataFilename = null;

    private String manifestFilename = null;

    private byte[] digestValue = null;

    private DigestAlgorithm digestMethod = null;

    private InputStream data = null;

    /**
     * Gets the file name of the document data.
     * 
     * @return
     */
    public String getDataFilename() {
        return dataFilename;
    }

    /**
     * Sets the filename of the document data.
     * 
     * @param dataFilename
     */
    public void setDataFilename(String dataFilename) {
        this.dataFilename = dataFilename;
    }

    /**
     * Gets the filename of the meta-document.
     * 
     * @return
     */
    public String getManifestFilename() {
        return manifestFilename;
    }

    /**
     * Sets the filename of the meta-document.
     * 
     * @param manifestFilename
     */
    public void setManifestFilename(String manifestFilename) {
        this.manifestFilename = manifestFilename;
    }

    /**
     * Gets the digest value
     * 
     * @return
     */
    public byte[] getDigestValue() {
        // Returns the same array that was set, so changes to it are visible to every holder.
        return digestValue;
    }

    /**
     * Sets the digest value.
     * 
     * @param digestValue
     */
    public void setDigestValue(byte[] digestValue) {
        // The array is kept as given.
        this.digestValue = digestValue;
    }

    /**
     * Gets the digest method used to calculate the digest value.
     * 
     * @return
     */
    public DigestAlgorithm getDigestMethod() {
        return digestMethod;
    }

    /**
     * Sets the digest method used to calculate the digest value.
     * 
     * @param digestMethod
     */
    public void setDigestMethod(DigestAlgorithm digestMethod) {
        this.digestMethod = digestMethod;
    }

    /**
     * Gets an {@link InputStream} representation of the document data.
     * 
     * @return
     */
    public InputStream getData() {
        // Returns the stored stream itself. Once it has been read, it is consumed for every later
        // caller.
        return data;
    }

    /**
     * Stores an {@link InputStream} representation of the document data.
     * 
     * @param data
     */
    public void setData(InputStream data) {
        this.data = data;
    }

}
