/*
 * Supplies the byte range covered by a PDF signature to BouncyCastle CMS signing as plain data.
 * write() copies signatureAppearance.getRangeStream() into the given stream in chunks the size of
 * the buffer. getContent() returns the appearance object itself, not bytes.
 */
package it.sellatec.ellips.capi;

import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;

public class SignedPDF$CMSProcessableRange implements CMSTypedData
{
    private byte[] buffer;
    private PdfSignatureAppearance signatureAppearance;
    final SignedPDF pdf;
    
    public SignedPDF$CMSProcessableRange(SignedPDF pdf, PdfSignatureAppearance signatureAppearance)
    {
    	this.pdf=pdf;
        // One 8 KB buffer is reused by every write call, so one instance must not serve concurrent
        // writes.
        this.buffer = new byte[8 * 1024];
        this.signatureAppearance=signatureAppearance;
    }

    public ASN1ObjectIdentifier getContentType()
    {
        // Declares the content as the CMS data type.
        return new ASN1ObjectIdentifier(CMSSignedDataGenerator.DATA);
    }

    public void write(OutputStream zOut)
        throws IOException, CMSException
    {
        InputStream digContent = signatureAppearance.getRangeStream();
        int          len;
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // Stops at the first read that returns 0 or less, not only at end of stream.
        while ((len = digContent.read(buffer, 0, buffer.length)) > 0)
        {
            zOut.write(buffer, 0, len);

        }

    }
    
    public Object getContent()
    {
        return signatureAppearance;
    }
}
