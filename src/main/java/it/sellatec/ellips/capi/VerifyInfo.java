/*
 * Holds the outcome of a signature check: a validity flag, a reason code, and whether
 * signing-certificate attributes were present.
 */
package it.sellatec.ellips.capi;

/**
 * VerifyInfo: verify information
 */
public class VerifyInfo
{
   public static final int NotAvailable = -1 ;
   public static final int WrongSignature = 1 ;
   public static final int MissignSignerCert = 2 ;
   public static final int InvalidSigningCertificateAuthAttribute = 3 ;

   private boolean isValid = false ;
   private boolean hasSigningCertificate = false ;
   private boolean hasSigningCertificateV2 = false ;

   /**
    * The one-argument constructor sets this to NotAvailable.
    */
   private int reason = -1 ;

   protected VerifyInfo (boolean ok)
   {
      this(ok, NotAvailable) ;
   }

   protected VerifyInfo(boolean ok, int reas)
   {
      isValid = ok ;
      reason = reas ;
   }

   /**
    * Returns a new boxed copy of the flag on each call, never null.
    */
   Boolean isValid()
   {
      return new Boolean(isValid) ;
   }

   int getReason()
   {
      return reason ;
   }
   
   void setReason(int reas)
   {
      reason = reas ;
   }

   boolean hasSigningCertificate() 
   { return hasSigningCertificate ; }

   boolean hasSigningCertificateV2() 
   { return hasSigningCertificateV2 ; }

   void setSigningCertificate(boolean b)
   { 
      hasSigningCertificate = b ;
   }

   void setSigningCertificateV2(boolean b)
   {
      hasSigningCertificateV2 = b ;
   }
}
