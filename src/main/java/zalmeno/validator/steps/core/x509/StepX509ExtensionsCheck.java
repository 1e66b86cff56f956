/*
 * Collects several independent findings about the signer certificate into one list. The first
 * section flags a key usage without nonRepudiation for non-timestamp signatures. The second
 * section applies only to certificates with notBefore after Constants.DPCM_AGID_189_2017_DEADLINE.
 * It warns about a missing authority key identifier or policies and about policyMappings,
 * nameConstraints or inhibitAnyPolicy extensions, and it flags an ERROR when neither OCSP nor CRL
 * locations exist. Messages are appended in a fixed order.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;

/**
 * Check the key usage, the extensions and the revocation information of the signer certificate.
 *
 */
public class StepX509ExtensionsCheck extends MultipleValidationSubStepImpl
{
  /**
   * Constructor
   */
  public StepX509ExtensionsCheck()
  {
    super( ValidationType.CERTIFICATE );
  }

  @Override
  protected List< ValidatorMessage > innerChecks( @SuppressWarnings("unused") final LinkedList< ValidatorMessage > subMessage, final ValidationContextParameters param )
  {
    // Always returned, so callers get an empty list rather than null when nothing is found.
    final List< ValidatorMessage > msgs = new LinkedList<>();

    /* KeyUsage Check */
    if ( param != null && param.getSignerCertificate() != null && ( param.getSignature() == null || ( param.getSignature().getFormat() != null && !param.getSignature().getFormat().equals( SignatureFormat.TST ) ) ) )
    {
      // A CapiException leaves the string empty, which then fails the nonRepudiation test and
      // yields the error.
      String keyUsage = "";
      try
      {
        keyUsage = param.getSignerCertificate().getCert().keyUsageToString( param.getSignerCertificate().getCert().getKeyUsage() );
      }
      catch ( final CapiException e )
      {
        keyUsage = "";
      }
      // The outer guard already ensures a non-null format whenever a signature exists, so this
      // equals call has a value to work on. With no signature at all, this section adds nothing.
      if ( param.getSignature() != null && !param.getSignature().getFormat().equals( SignatureFormat.TST ) )
      {
        // Plain substring test on the text produced by keyUsageToString.
        if ( !keyUsage.contains( "nonRepudiation" ) )
        {
          msgs.add( new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0011_NODIGITALSIGNATURE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE ) );
        }
      }
    }

    // before() makes this strict: a notBefore equal to the deadline skips the whole section.
    if ( param != null && param.getSignerCertificate() != null && Constants.DPCM_AGID_189_2017_DEADLINE.before( param.getSignerCertificate().getCert().getInternalCert().getNotBefore() ) )
    {
      // Each finding is held separately and appended below in a fixed order: AKI, policy mappings,
      // policies, name constraints, inhibit any policy.
      ValidatorMessage akiMsg = null;
      ValidatorMessage policyMappingsMsg = null;
      ValidatorMessage cpMsg = null;
      ValidatorMessage ncMsg = null;
      ValidatorMessage aapMsg = null;
      ValidatorMessage ocspMsg = null;
      try
      {
        if ( param.getSignerCertificate().getCert().getAuthorityKeyIdentifier() == null )
        {
          akiMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0008_AKI_NOT_PRESENT );

        }
      }
      catch ( final CapiException ex )
      {
        // Failing to read the AKI is treated the same as its absence.
        akiMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0008_AKI_NOT_PRESENT );
      }
      try
      {
        // Here a lookup failure yields no warning, unlike the AKI and policy checks.
        if ( param.getSignerCertificate().getCert().hasExtension( Extension.policyMappings.getId() ) )
        {
          policyMappingsMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0010_POLICY_MAPPINGS_NOT_ALLOWED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
      }
      catch ( final CapiException e )
      {
      }

      try
      {
        final String[] policies = param.getSignerCertificate().getCert().getPolicies( ',' );
        // A null or empty policy array both count as missing, and so does a read failure below.
        if ( policies == null || policies.length < 1 )
        {
          cpMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0011_CERTIFICATE_POLICIES_NOT_PRESENT, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
      }
      catch ( final CapiException ex )
      {
        cpMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0011_CERTIFICATE_POLICIES_NOT_PRESENT, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
      }

      try
      {
        // Mere presence of nameConstraints draws a warning.
        if ( param.getSignerCertificate().getCert().hasExtension( Extension.nameConstraints.getId() ) )
        {
          ncMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0012_NAME_CONSTRAINTS_NOT_ALLOWED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
      }
      catch ( final CapiException e )
      {
      }

      try
      {
        // Likewise, any inhibitAnyPolicy extension draws a warning.
        if ( param.getSignerCertificate().getCert().hasExtension( Extension.inhibitAnyPolicy.getId() ) )
        {
          aapMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0013_INHIBIT_ANY_POLICY_NOT_ALLOWED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
      }
      catch ( final CapiException e )
      {
      }

      if ( akiMsg != null )
        msgs.add( akiMsg );
      if ( policyMappingsMsg != null )
        msgs.add( policyMappingsMsg );
      if ( cpMsg != null )
        msgs.add( cpMsg );
      if ( ncMsg != null )
        msgs.add( ncMsg );
      if ( aapMsg != null )
        msgs.add( aapMsg );

      /* Revocation data section */
      String ocspUrl = null;
      String[] crlDistributionPoint = null;
      try
      {
        // Lookup failures leave the values null, so they count as absent revocation data.
        ocspUrl = param.getSignerCertificate().getCert().getOcspUrl();
      }
      catch ( final CapiException e )
      {
      }
      try
      {
        crlDistributionPoint = param.getSignerCertificate().getCert().getCdpURLs();
      }
      catch ( final CapiException e )
      {
      }

      // An ERROR only when both are missing, and only the first CDP entry is inspected. Example:
      // no OCSP URL and CDPs of an empty string followed by a real URL still raises EC0021.
      if ( ocspUrl == null )
      {
        if ( crlDistributionPoint == null || crlDistributionPoint.length == 0 || crlDistributionPoint[ 0 ] == null || crlDistributionPoint[ 0 ].isEmpty() )
        {
          ocspMsg = new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0021_OCSP_AND_CRL_INFORMATION_NOT_PRESENT, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
        }
      }
      if ( ocspMsg != null )
        msgs.add( ocspMsg );

    }

    return msgs;
  }

}
