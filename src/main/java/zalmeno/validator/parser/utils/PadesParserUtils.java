/*
 * Recognises a PDF or FDF input by its first five bytes, read from a new stream that is closed on
 * every path; read errors report false.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;

public class PadesParserUtils {
    
    public static boolean isPDF(InputHandler source) {
        if (source==null) { return false;}
        boolean bRet=false;
        InputStream is = null;
        try {
            try {
                source.resetFilter();
                is = source.getInputAsNewStream();
                byte[] data = new byte[5];
                // One read may fill fewer than five bytes, leaving zeros, so a three-byte input
                // "%PD" fails both prefixes; an empty input reads -1 and stays false.
                if (is.read(data, 0, data.length) != -1) {
                    String content = new String(data);
                    bRet= content.startsWith("%FDF-") || content.startsWith("%PDF-");
                }
            } catch (IOException e) {
                bRet = false;
            }
        }
        finally
        {
            if (is != null) {
                try { is.close(); } catch (IOException e) { }
            }
        }
        return bRet;
    }
    
}
