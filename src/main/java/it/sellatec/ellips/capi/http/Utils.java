/*
 * Turns a string into a usable filename by deleting characters from a fixed list: getValidFilename
 * checks each listed character and, when it occurs, calls removeAll to drop every occurrence.
 */
package it.sellatec.ellips.capi.http;

import java.util.StringTokenizer;

/**
 * Filename filtering utilities.
 */
public abstract class Utils {

    private static final String invalidChars = "\\/:*?\"<>|';,!%$&";
    
    public static String getValidFilename( String filename ) {
        for ( int i=0; i<invalidChars.length(); i++ ) {
            if ( filename.indexOf( invalidChars.charAt( i ) ) != -1 ) {
                filename = removeAll( filename, String.valueOf( invalidChars.charAt( i ) ) );
            }
        }
        return filename;
    }
    
    /**
     * StringTokenizer treats each character of delims as a separator and discards it, so joining
     * the tokens removes them all: "a:b" with ":" gives "ab".
     */
    public static String removeAll( String str, String delims ) {
        StringBuffer s = new StringBuffer();
        StringTokenizer st = new StringTokenizer( str, delims, false );
        while ( st.hasMoreElements() ) {
            s.append( st.nextElement() );
        }
        return s.toString();
    }
}
