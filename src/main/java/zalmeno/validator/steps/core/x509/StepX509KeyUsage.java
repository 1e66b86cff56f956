/*
 * Requires nonRepudiation in the signer certificate's key usage and returns ERROR EC0011 when it
 * is missing. Timestamp signatures are skipped. When there is no signature, a certificate whose
 * getBasicConstraints is true passes regardless of key usage.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Check that the signer certificate key usage allows non-repudiation signatures.
 *
 */
public class StepX509KeyUsage extends SingleValidationSubStepImpl
{
  /**
   * Constructor
   */
  public StepX509KeyUsage()
  {
    super( ValidationType.CERTIFICATE );
  }

  @SuppressWarnings("unused")
  @Override
  protected ValidatorMessage innerCheck( final LinkedList< ValidatorMessage > subMessage, final ValidationContextParameters param )
  {

    // A signature with a null format still passes this guard, unlike the guard in the issuer
    // identity step.
    if ( param != null && param.getSignerCertificate() != null && ( param.getSignature() == null || param.getSignature().getFormat() == null || !param.getSignature().getFormat().equals( SignatureFormat.TST ) ) )
    {
      String keyUsage = "";
      try
      {
        // A read failure leaves an empty string, which counts as lacking nonRepudiation.
        keyUsage = param.getSignerCertificate().getCert().keyUsageToString( param.getSignerCertificate().getCert().getKeyUsage() );
      }
      catch ( final CapiException e )
      {
        keyUsage = "";
      }
      // With no signature, either basic constraints or nonRepudiation is enough to pass.
      if ( param.getSignature() == null )
      {
        try
        {
          if ( param.getSignerCertificate().getCert().getBasicConstraints() || keyUsage.contains( "nonRepudiation" ) )
          {
            return null;
          }
          return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0011_NODIGITALSIGNATURE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
        catch ( final CapiException ex )
        {
          // Failing to read basic constraints is reported as the same error.
          return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0011_NODIGITALSIGNATURE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
      }
      else if ( !SignatureFormat.TST.equals( param.getSignature().getFormat() ) )
      {
        // Reached for any non-TST format, including null, since TST.equals(null) is false; basic
        // constraints give no exemption on this path.
        if ( !keyUsage.contains( "nonRepudiation" ) )
        {
          return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0011_NODIGITALSIGNATURE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
      }
    }
    return null;
  }

}
