package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.core.Util;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

/**
 * Advanced electronic signature (FEA) data added to the signature dictionary as "fea_dictionary":
 * version 2.0.0, the data in Base64 pieces ("fea_blob") and the byte range it is bound to, the
 * layout that PadesSignatureInformation reads back.
 */
public class FeaInfo implements AdditionalDictionaryInfo {

    private final byte[] fea_blob;
    private long[] byte_range = null;

    public FeaInfo(byte[] fea_blob) {
        this.fea_blob = fea_blob;
    }

    @Override
    public COSDictionary getDictionary(long[] arr_byte_range) {
        COSDictionary objReturn = new COSDictionary();
        objReturn.setItem(COSName.getPDFName("version"), new COSString("2.0.0"));
        // Base64 text in pieces of at most 32766 characters, as for the graphometric blob.
        COSArray blob = new COSArray();
        for (String piece : new String(Util.base64Encode(fea_blob)).split("(?<=\\G.{32766})"))
            blob.add(new COSString(piece));
        objReturn.setItem("fea_blob", blob);
        if (arr_byte_range != null && arr_byte_range.length == 2) {
            COSArray range = new COSArray();
            range.add(COSInteger.get(arr_byte_range[0]));
            range.add(COSInteger.get(arr_byte_range[1]));
            objReturn.setItem("byte_range", range);
        }
        return objReturn;
    }

    @Override
    public COSDictionary getDictionary() {
        return getDictionary(byte_range);
    }

    void setByte_range(long[] byte_range) {
        this.byte_range = byte_range;
    }
}
