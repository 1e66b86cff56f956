/*
 * Combines the results of eight certificate sub-steps, which the constructor registers, into a
 * single summary message. innerCheck reads the messages passed in as subMessage and takes their
 * worst level. It then chooses the message code from that level and from where the signer
 * certificate's notBefore falls relative to the regulatory date constants.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

/**
 * Check the certificate compliance by running the ETSI related sub steps and summarizing their results.
 *
 */
public class StepX509ETSICompliance extends SingleValidationSubStepImpl
{
  /**
   * Constructor
   */
  public StepX509ETSICompliance()
  {
    super( ValidationType.CERTIFICATE );
    // Registered in the constructor, so every instance carries the same sub-steps in this order in
    // the inherited subSteps list.
    this.subSteps.add( new StepX509ETSIDigestAlgorithmCompliance() );
    this.subSteps.add( new StepX509TimestampKeyUsageCompliance() );
    this.subSteps.add( new StepX509ETSIKeyLengthCompliance() );
    this.subSteps.add( new StepX509VersionCompliance() );
    this.subSteps.add( new StepX509IssuerIdentityCheck() );
    this.subSteps.add( new StepX509SubjectDNCheck() );
    this.subSteps.add( new StepX509AIACheck() );
    this.subSteps.add( new StepX509ExtensionsCheck() );
  }

  @Override
  protected ValidatorMessage innerCheck( final LinkedList< ValidatorMessage > subMessage, final ValidationContextParameters param )
  {

    final MessageLevel level = StepsUtils.retrieveWorstLevel( subMessage );
    // param and its signer certificate are dereferenced without a guard here, so the caller must
    // supply both.
    final Date notBefore = param.getSignerCertificate().getCert().getInternalCert().getNotBefore();
    if ( level.equals( MessageLevel.ERROR ) )
    {
      // For an ERROR outcome, the code depends on the date window (both bounds strict). A
      // notBefore inside the window yields EC0010. A notBefore before the window, after it, or
      // exactly on a bound yields EC0027.
      if ( notBefore.after( Constants.DPCM_CNIPA_45_2009 ) && notBefore.before( Constants.DPCM_AGID_121_2019 ) )
      {
        return new ValidatorMessage( param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.EC0010_NOCNIPA45, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
      }
      else
      {
        return new ValidatorMessage( param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.EC0027_NOEIDAS_COMPLIANT, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
      }
    }
    else
    {
      // A non-error outcome is summarised only when at least one sub-message exists and the
      // certificate is after DPCM_AGID_121_2019. The summary keeps the worst level found, for
      // example WARNING.
      if ( subMessage.size() > 0 && notBefore.after( Constants.DPCM_AGID_121_2019 ) )
      {
        return new ValidatorMessage( param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.IS0017_ADDITIONAL_INFORMATION, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE );
      }
    }

    // Null means there is nothing to summarise: no sub-messages, or an older certificate without
    // errors.
    return null;
  }

}
