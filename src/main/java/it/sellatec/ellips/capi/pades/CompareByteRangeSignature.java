/*
 * Orders PAdES signature information by the second entry of each signature dictionary's ByteRange,
 * in ascending order. Under the PDF ByteRange layout of offset, length, offset, length, that entry
 * is the length of the first signed segment. Each compare call builds PDSignature wrappers around
 * both dictionaries and reads their ByteRange arrays. The shared logger is used only for debug
 * traces.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.vol.utils.Constants;

import java.util.Comparator;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.slf4j.Logger;

public class CompareByteRangeSignature implements Comparator<PadesSignatureInformation>
{
	private static final Logger logger=EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Compare two pdfSignature
     */

    public int compare(PadesSignatureInformation s1,
            PadesSignatureInformation s2)
    {
        COSDictionary cert = s1.getSignatureDictionary();
        // The ByteRange is read through a PDSignature built on the raw dictionary rather than from
        // the dictionary directly.
        PDSignature p1 = new PDSignature(cert);
        int[] byteRange1 = p1.getByteRange();
        // A missing ByteRange, or one shorter than 2, sorts first; two such signatures compare
        // equal.
        if (byteRange1 == null || byteRange1.length < 2)
        {
            logger.debug("byteRange1==null || byteRange1.size()<2 ");
            int[] other = new PDSignature(s2.getSignatureDictionary()).getByteRange();
            // The second signature is inspected here too, so that two signatures lacking a usable
            // range return 0 rather than -1 both ways round.
            return (other == null || other.length < 2) ? 0 : -1;
        }
                
        cert = s2.getSignatureDictionary();
        PDSignature p2 = new PDSignature(cert);
        int[] byteRange2 = p2.getByteRange();
        // This mirrors the check above: only s2 lacks a usable range, so s1 sorts after it.
        if (byteRange2 == null || byteRange2.length < 2)
        {
            if (logger.isDebugEnabled()) logger.debug("byteRange2==null || byteRange2.size()<2 ");
            return 1;
        }
                
        // For example, ranges [0, 1000, 9000, 500] and [0, 4000, 12000, 300] give 1000 < 4000, so
        // the first sorts before the second.
        if (byteRange1[1] < byteRange2[1])
        {
            if (logger.isDebugEnabled()) logger.debug("byteRange1[1] " + byteRange1[1] + " less than byteRange2[1] " + byteRange2[1]);
            return - 1;
        }    
        else if (byteRange1[1] == byteRange2[1])
        {
            if (logger.isDebugEnabled()) logger.debug("byteRange1[1] " + byteRange1[1] + " equal to byteRange2[1] " + byteRange2[1]);
            // Only index 1 is compared, so ranges that differ elsewhere but share that entry still
            // compare equal.
            return 0;
        }
        if (logger.isDebugEnabled()) logger.debug("byteRange1[1] " + byteRange1[1] + " more than byteRange2[1] " + byteRange2[1]);
        return 1;
    }
}
