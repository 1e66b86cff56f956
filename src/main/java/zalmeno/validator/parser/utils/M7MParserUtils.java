/*
 * Detects the M7M container by reading the input first as one MIME body part and then as a
 * multipart, looking for time-stamp response parts and other content parts. Any failure while
 * parsing yields false instead of an exception, so non-MIME input simply reports as not M7M.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.InputStream;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

public class M7MParserUtils {

    public static boolean isM7M(InputHandler source) {
        if (source == null) {
            return false;
        }
        boolean bRet = false;
        MimeBodyPart mbp = null;
        // è un mime multipart?
        try (InputStream inputStream = source.getInputAsNewStream()) {
            mbp = new MimeBodyPart(inputStream);
            // un messaggio di posta non è un m7m
            if ((mbp.getHeader("To") != null && mbp.getHeader("From") != null
                    && mbp.getHeader("Received") != null)) {
                // A part with To, From and Received headers all present is taken as a mail message
                // and rejected before its body is read as a multipart.
                return false;
            }
            MimePartDataSource mpds = new MimePartDataSource(mbp);
            MimeMultipart multipart = new MimeMultipart(mpds);
            if (multipart != null && multipart.isComplete()) {
                // cerca la parte tst e la parte pkcs7
                int pkcs7index = -1;
                int timestampIndex = -1;
                for (int i = 0; i < multipart.getCount(); i++) {
                    if (multipart.getBodyPart(i).getContentType().startsWith("time-stamp response")) {
                        timestampIndex = i;
                    } else if (multipart.getBodyPart(i).getContentType().startsWith("application/timestamp")) {
                        timestampIndex = i;
                    } else {
                        pkcs7index = i;
                    }
                }
                // Every part sets one of the two indexes, so any multipart with at least one part
                // returns true; only an empty complete multipart returns false.
                if( pkcs7index == -1 && timestampIndex == -1) {
                    return false;
                } else {
                    return true;
                }
        	}
        } catch (Throwable e) {
            // Catching Throwable means parse errors of any kind, runtime ones included, report the
            // input as not M7M.
            return false;
        }
        return bRet;
    }
}
