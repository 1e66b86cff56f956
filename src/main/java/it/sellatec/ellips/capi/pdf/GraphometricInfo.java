/*
 * Carries graphometric signature data and turns it into a PDFBox COSDictionary for a signature
 * dictionary. The constructors store the arrays and strings as given and reject a null for every
 * field except Impronta_2 and byte_range. getDictionary writes a fixed version string, Base64 text
 * for the binary fields, G_blob split across an array of strings, the personal_data strings as an
 * array, and a two-entry byte_range taken from its argument rather than from the stored field.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.bouncycastle.util.encoders.Base64;

/**
 * Graphometric information to be added to the signature dictionary.
 */
public class GraphometricInfo implements AdditionalDictionaryInfo {

    private byte[] G_blob;
    private byte[] Impronta_1 = null;
    private byte[] Impronta_2 = null;
    private byte[] Impr_signed = null;
    private String user_notice;
    private String[] personal_data;
    private long[] byte_range = null;
    
    
    /**
     * Delegates with a null byte_range, so getByte_range returns null until setByte_range is
     * called.
     */
    public GraphometricInfo(byte[] G_blob,
                             byte[] Impronta_1,
                             byte[] Impronta_2,
                             byte[] Impr_signed,
                             String user_notice,
                             String[] personal_data) throws CapiException {

        this(G_blob, Impronta_1, Impronta_2, Impr_signed, user_notice, personal_data, null);
    }
    
    
    public GraphometricInfo(byte[] G_blob,
                             byte[] Impronta_1,
                             byte[] Impronta_2,
                             byte[] Impr_signed,
                             String user_notice,
                             String[] personal_data,
                             long[] byte_range) throws CapiException {

        this.G_blob = G_blob;
        this.Impronta_1 = Impronta_1;
        this.Impronta_2 = Impronta_2;
        this.Impr_signed = Impr_signed;
        this.user_notice = user_notice;
        this.personal_data = personal_data;
        this.byte_range = byte_range;

        // The checks run in this order and all use error code 1001, so when both G_blob and
        // user_notice are null the message names G_blob; Impronta_2 and byte_range are not checked
        // and may be null.
        if(G_blob==null)
            throw new CapiException("Null G_blob", 1001);

        if(Impronta_1==null)
            throw new CapiException("Null Impronta_1", 1001);

        if(Impr_signed==null)
            throw new CapiException("Null Impr_signed", 1001);

        if(user_notice==null)
            throw new CapiException("Null user_notice", 1001);

        if(personal_data==null)
            throw new CapiException("Null personal_data", 1001);
    }

    /**
     * Get the graphometric information dictionary object
     *
     * @param arr_byte_range the array containing the byte range of the current signed revision
     */
    @Override
    public COSDictionary getDictionary(long[] arr_byte_range) {
        COSDictionary objReturn = new COSDictionary();
        objReturn.setItem(COSName.getPDFName("version"), new COSString("2.0.0"));
        String s_g_blob = new String(Util.base64Encode(G_blob));
        // Splits the Base64 text into pieces of at most 32766 characters, using a lookbehind
        // anchored at the end of the previous match. A 70000-character string yields 32766, 32766
        // and 4468 characters, and an empty G_blob yields one empty string.
        String[] arr_g_blob = s_g_blob.split("(?<=\\G.{32766})");
        COSArray g_blob = new COSArray();
        for(int i=0; i<arr_g_blob.length; i++) {
            g_blob.add(new COSString(arr_g_blob[i]));
        }      
        objReturn.setItem("g_blob", g_blob);
        objReturn.setItem("Impronta_1", new COSString(new String(Base64.encode(Impronta_1))));
        // Impronta_2 is optional, so its key is left out of the dictionary when it is null.
        if (Impronta_2 != null) {
            objReturn.setItem("Impronta_2", new COSString(new String(Base64.encode(Impronta_2))));
        }
        objReturn.setItem("Impr_signed", new COSString(new String(Base64.encode(Impr_signed))));    
        // user_notice is written as plain text, not Base64.
        objReturn.setItem("user_notice", new COSString(new String(user_notice)));
        COSArray arr_personal_data = new COSArray();
        for(int i=0; i<personal_data.length; i++) {
            arr_personal_data.add(new COSString(personal_data[i]));
        }
        objReturn.setItem("personal_data", arr_personal_data);
        // The argument must not be null. byte_range is added only when the argument has exactly
        // two entries, so for any other length the key is absent; the stored byte_range field
        // plays no part here.
        if (arr_byte_range.length==2) {
            COSArray byte_range = new COSArray();
            byte_range.add(COSInteger.get(arr_byte_range[0]));
            byte_range.add(COSInteger.get(arr_byte_range[1]));
            objReturn.setItem("byte_range", byte_range);
        }
        return objReturn;
    }
    

    /*
     * getters and setters
     */
    
    public long[] getByte_range() {
        return byte_range;
    }

    
    /**
     * Package-private, so only code in this package can set the byte range after construction.
     */
    void setByte_range(long[] byte_range) {
        this.byte_range = byte_range;
    }

    
    public byte[] getG_blob() {
        return G_blob;
    }

    
    public byte[] getImpronta_1() {
        return Impronta_1;
    }

    
    public byte[] getImpronta_2() {
        return Impronta_2;
    }

    
    public byte[] getImpr_signed() {
        return Impr_signed;
    }

    
    public String getUser_notice() {
        return user_notice;
    }

    
    public String[] getPersonal_data() {
        return personal_data;
    }

    @Override
    public COSDictionary getDictionary() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
}
