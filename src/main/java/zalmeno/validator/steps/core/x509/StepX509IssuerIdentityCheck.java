/*
 * Checks the identity attributes in the issuer DN of the issuer certificate, chosen by that
 * certificate's QC statement semantics identifier. The checks apply only when an issuer exists and
 * the signature is absent or has a non-null, non-timestamp format. Exactly two identifiers are
 * handled, each with its own required attribute set, and a failure returns ERROR EC0018. Any other
 * identifier, or none, returns null.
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

import java.util.LinkedList;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Check issuer certificate identity attributes according to its QC statement semantics identifier
 *
 */
public class StepX509IssuerIdentityCheck extends SingleValidationSubStepImpl
{

  /**
   * Constructor
   */
  public StepX509IssuerIdentityCheck()
  {
    super( ValidationType.CERTIFICATE );
  }

  @Override
  protected ValidatorMessage innerCheck( @SuppressWarnings("unused") final LinkedList< ValidatorMessage > subMessage, final ValidationContextParameters param )
  {
    if ( param != null && param.getSignerCertificate() != null )
    {

      // A missing signature counts as applicable, but a signature whose format is null skips the
      // check entirely.
      if ( param.getSignature() == null || ( param.getSignature().getFormat() != null && !param.getSignature().getFormat().equals( SignatureFormat.TST ) ) )
      {
        if ( param.getSignerCertificate().getIssuer() != null )
        {
          // A null identifier means no attribute requirements are applied.
          if ( param.getSignerCertificate().getIssuer().getCert().getQcStatementSemanticIdentifier() != null )
          {
            // This identifier requires country, organization, common name and
            // organizationIdentifier.
            if ( param.getSignerCertificate().getIssuer().getCert().getQcStatementSemanticIdentifier().equals( "0.4.0.194121.1.2" ) )
            {
              boolean valid = false;
              try
              {
                // Any CapiException from these lookups leaves valid false and produces the error.
                final String[] c = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( X509ObjectIdentifiers.countryName.getId() );

                final String[] o = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( X509ObjectIdentifiers.organization.getId() );

                final String[] cn = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( X509ObjectIdentifiers.commonName.getId() );

                final String[] organizationIdentifier = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( "2.5.4.97" );

                // Each attribute must occur exactly once, so both missing and repeated values
                // fail.
                if ( c != null && c.length == 1 && o != null && o.length == 1 && cn != null && cn.length == 1 && organizationIdentifier != null && organizationIdentifier.length == 1 )
                {
                  valid = true;
                }
              }
              catch ( final CapiException e )
              {
                valid = false;
              }

              if ( !valid )
              {
                return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0018_INVALID_CERT_ISSUER_SEMANTIC );
              }
            }
            else if ( param.getSignerCertificate().getIssuer().getCert().getQcStatementSemanticIdentifier().equals( "0.4.0.194121.1.1" ) )
            {
              // The other identifier requires country, serialNumber and common name, plus either
              // givenName with surname or a pseudonym.
              boolean valid = false;
              try
              {
                final String[] c = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( X509ObjectIdentifiers.countryName.getId() );

                final String[] serialNumber = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( "2.5.4.5" );

                final String[] cn = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( X509ObjectIdentifiers.commonName.getId() );

                // All lookups share one try here, so a CapiException while reading givenName fails
                // the whole check even if a pseudonym exists. This differs from the subject DN
                // step, which tolerates such failures.
                final String[] givenName = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( "2.5.4.42" );

                final String[] surname = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( "2.5.4.4" );

                final String[] pseudonym = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute( "2.5.4.65" );

                // Example: country, serialNumber and CN once each with only a pseudonym is valid;
                // givenName without surname and no pseudonym is not.
                if ( c != null && c.length == 1 && serialNumber != null && serialNumber.length == 1 && cn != null && cn.length == 1 && ( ( ( givenName != null && givenName.length == 1 ) && ( surname != null && surname.length == 1 ) ) || ( pseudonym != null && pseudonym.length == 1 ) ) )
                {
                  valid = true;
                }
              }
              catch ( final CapiException e )
              {
                valid = false;
              }
              if ( !valid )
              {
                return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0018_INVALID_CERT_ISSUER_SEMANTIC );
              }
            }
          }
        }
      }
    }
    // Null also covers every case skipped by the guards above.
    return null;
  }

}
