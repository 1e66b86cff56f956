/*
 * Describes a signed PDF revision as a PDF dictionary that holds the file name, a Base64 digest of
 * the file's bytes and a byte range over the whole file. The public constructor fills these fields
 * from a file on disk, while the package-private constructor and setters take ready values.
 * getDictionary then writes the stored fields one entry at a time.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class AutenticaBinding implements AdditionalDictionaryInfo
{

    private String SP_signed;
    private byte[] Imprt_SP;
    private String versione;
    private long[] byte_range = null;
    private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * The path must name an existing file, otherwise code 1002; a read failure gives code 4000.
     * For a 2048-byte file the range is {0, 2048} and the digest covers all 2048 bytes, while
     * versione stays null.
     */
    public AutenticaBinding(String pdf_revision) throws CapiException
    {
        File in_file = new File(pdf_revision);
        FileInputStream is = null;
        if (in_file.exists())
        {
            try
            {
                is = new FileInputStream(in_file);
                long dimenzione = in_file.length();
                byte_range = new long[2];
                byte_range[0] = 0;
                byte_range[1] = dimenzione;
                Imprt_SP = Util.digestStreams(Constants.SHA256, new InputStream[]{is});
                SP_signed = in_file.getName();
            }
            catch (IOException e)
            {
                throw new CapiException("Impossibile leggere il file", 4000);
            }
            finally
            {
                // The stream is closed after success and failure alike, and a close error is only
                // logged, so it never replaces the result or the 4000 exception.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException ex)
                    {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        }
        else
        {
            throw new CapiException("File not Found", 1002);
        }

    }

    AutenticaBinding(String SP_signed, byte[] Imprt_SP, String versione, long[] byte_range)
    {

        this.SP_signed = SP_signed;
        this.Imprt_SP = Imprt_SP;
        this.versione = versione;
        this.byte_range = byte_range;
    }

    public String getSP_signed()
    {
        return SP_signed;
    }

    void setSP_signed(String SP_signed)
    {
        this.SP_signed = SP_signed;

    }

    public byte[] getImprt_SP()
    {
        return Imprt_SP;
    }

    void setImprt_SP(byte[] Imprt_SP)
    {
        this.Imprt_SP = Imprt_SP;
    }

    public String getVersione()
    {
        return versione;
    }

    void setVersione(String versione)
    {
        this.versione = versione;
    }

    public long[] getByte_range()
    {
        return byte_range;
    }

    void setByte_range(long[] byte_range)
    {
        this.byte_range = byte_range;
    }

    @Override
    public COSDictionary getDictionary(long[] arr_byte_range)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public COSDictionary getDictionary()
    {

        COSDictionary objReturn = new COSDictionary();
        // The version entry is always the literal 1.0.0, whatever the versione field holds.
        objReturn.setItem(COSName.getPDFName("version"), new COSString(new String("1.0.0")));
        String s_SP_signed = this.SP_signed;
        objReturn.setString("SP_signed", s_SP_signed);
        // The raw digest bytes are Base64-encoded to ASCII text before being stored as a string.
        objReturn.setString("Imprt_SP", new String(Base64.encode(Imprt_SP)));

        // The range is written only when it has exactly two values; the public constructor gives
        // offset 0 and the file length, so {0, 2048} becomes the array [0 2048].
        if (byte_range.length == 2)
        {
            COSArray a_byte_range = new COSArray();
            a_byte_range.add(COSInteger.get(byte_range[0]));
            a_byte_range.add(COSInteger.get(byte_range[1]));
            objReturn.setItem("byte_range", a_byte_range);
        }
        return objReturn;
    }

}
