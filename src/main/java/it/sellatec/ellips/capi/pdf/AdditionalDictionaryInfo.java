package it.sellatec.ellips.capi.pdf;

import org.apache.pdfbox.cos.COSDictionary;

/**
 * Extra information written into the signature dictionary of a PDF signature.
 */
public interface AdditionalDictionaryInfo {

    /**
     * The dictionary bound to the given byte range of the signed revision.
     */
    COSDictionary getDictionary(long[] arr_byte_range);

    /**
     * The dictionary on its own.
     */
    COSDictionary getDictionary();
}
