/*
 * Warns when a signer certificate lacks the subject DN attributes required for certificates whose
 * notBefore lies strictly between Constants.DPCM_CNIPA_45_2009 and
 * Constants.DPCM_AGID_189_2017_STARTDATE. innerCheck reads the attributes from the signer
 * certificate and returns either one WARNING message or null. Certificates with no issuer, and
 * timestamp signatures, are skipped without a message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Check for subject Distinguished Name for CNIPA DPCM 45 method
 *
 */
public class StepX509DPCM45SubjectDN extends SingleValidationSubStepImpl
{

  /**
   * Constructor
   */
  public StepX509DPCM45SubjectDN()
  {
    super( ValidationType.CERTIFICATE );
  }

  @SuppressWarnings("unused")
  @Override
  protected ValidatorMessage innerCheck( final LinkedList< ValidatorMessage > subMessage, final ValidationContextParameters param )
  {
    ValidatorMessage msg = null;
    // Both date bounds are exclusive because Date.after and Date.before are strict, so a notBefore
    // equal to either constant is not checked. A null param also falls through to return null.
    if ( param != null && param.getSignerCertificate() != null && param.getSignerCertificate().getCert().getInternalCert().getNotBefore().after( Constants.DPCM_CNIPA_45_2009 ) && param.getSignerCertificate().getCert().getInternalCert().getNotBefore().before( Constants.DPCM_AGID_189_2017_STARTDATE ) )
    {
      // Without an issuer certificate the step gives no opinion, even if the subject DN is
      // incomplete.
      if ( param.getSignerCertificate().getIssuer() == null )
      {
        return null;
      }

      if ( param.getSignature() != null && param.getSignature().getFormat() != null && param.getSignature().getFormat().equals( SignatureFormat.TST ) )
      {
        return null;
      }

      boolean valid = false;
      try
      {
        // The four mandatory lookups share the outer try, so a CapiException from any of them goes
        // to the outer catch, leaves valid false and produces the warning.
        final String[] countryName = param.getSignerCertificate().getCert().getSubjectDNAttribute( X509ObjectIdentifiers.countryName.getId() );

        final String[] serialNumbers = param.getSignerCertificate().getCert().getSubjectDNAttribute( "2.5.4.5" );

        final String[] organizationName = param.getSignerCertificate().getCert().getSubjectDNAttribute( X509ObjectIdentifiers.organization.getId() );

        final String[] dnq = param.getSignerCertificate().getCert().getSubjectDNQ();

        // The name lookups each swallow their own CapiException and leave the array null, so a
        // failure only rules out that naming alternative.
        String[] givenName = null;
        try
        {
          givenName = param.getSignerCertificate().getCert().getSubjectDNAttribute( "2.5.4.42" );
        }
        catch ( final CapiException e )
        {
        }
        String[] surname = null;
        try
        {
          surname = param.getSignerCertificate().getCert().getSubjectDNAttribute( "2.5.4.4" );
        }
        catch ( final CapiException e )
        {
        }

        String[] pseudonym = null;
        try
        {
          pseudonym = param.getSignerCertificate().getCert().getSubjectDNAttribute( "2.5.4.65" );
        }
        catch ( final CapiException e )
        {
        }

        // Each attribute must appear exactly once, so a duplicate (length 2) fails just like a
        // missing one. For the names, either both givenName and surname are present once, or
        // pseudonym is. Example: country, serialNumber, organization and the dnq value each once
        // plus only a pseudonym is valid; givenName without surname and no pseudonym is invalid.
        if ( countryName != null && countryName.length == 1 && serialNumbers != null && serialNumbers.length == 1 && organizationName != null && organizationName.length == 1 && dnq != null && dnq.length == 1 && ( ( ( givenName != null && givenName.length == 1 ) && ( surname != null && surname.length == 1 ) ) || ( pseudonym != null && pseudonym.length == 1 ) ) )
        {
          valid = true;
        }
      }
      catch ( final CapiException ex )
      {
        valid = false;
      }
      if ( !valid )
      {
        // Reported as WARNING, not ERROR.
        msg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0017_INVALID_SUBJECT_DPCM45 );

      }
    }
    return msg;
  }

}
