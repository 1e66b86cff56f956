package it.sellatec.dts.draft15_rfc.api.pki;

/**
    Raised when some error occurs in the protocol comminication.
 */


public class DTMPException extends Exception
{

    public DTMPException( String _reason )
    {
        super( _reason );
    }

}
