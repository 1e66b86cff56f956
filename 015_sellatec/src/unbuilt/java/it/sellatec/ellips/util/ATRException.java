/*
 * Runtime exception that carries an integer code; the code constructor builds its message from
 * that code, while the message-only constructor stores a fixed default code.
 */
package it.sellatec.ellips.util;

public class ATRException extends RuntimeException
{
    int code;
    public static boolean verbose;

    public ATRException (int code)
    {
        super(describeCode(code));
        this.code = code;
    }

    public ATRException (String msg)
    {
        super (msg);
        code = 35654864;
    }

    public int getCode ()
    {
        return code;
    }
    
    private static String messagePrefix = "";
    /**
     * The code is rendered as lowercase hex after the prefix, so code 255 gives the prefix
     * followed by "ff".
     */
    static String describeCode (int code)
    {
        return messagePrefix + Integer.toHexString(code) + "";
    }
    
}
