/*
 * Reports INFO when the signer certificate's public key is shorter than a recommended minimum,
 * only for certificates with notBefore after Constants.DPCM_AGID_121_2019. The threshold is chosen
 * from the key's algorithm name. Otherwise the result is null.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

/**
 * Check if the public key length reaches the recommended minimum for its algorithm
 *
 */
public class StepX509ETSIKeyLengthCompliance extends SingleValidationSubStepImpl
{
  /**
   * Thresholds in bits, compared against getKeyLength.
   */
  private static final int RSA_RECOMMENDED_KEY_LENGTH = 2048;
  private static final int DSA_RECOMMENDED_KEY_LENGTH = 2048;
  private static final int EC_RECOMMENDED_KEY_LENGTH = 256;

  /**
   * Constructor
   */
  public StepX509ETSIKeyLengthCompliance()
  {
    super( ValidationType.CERTIFICATE );
  }

  @Override
  protected ValidatorMessage innerCheck( @SuppressWarnings("unused") LinkedList< ValidatorMessage > subMessage, ValidationContextParameters param )
  {

    if ( param != null && param.getSignerCertificate() != null )
    {
      Date notBefore = param.getSignerCertificate().getCert().getInternalCert().getNotBefore();
      if ( notBefore.after( Constants.DPCM_AGID_121_2019 ) )
      {
        String encAlg = param.getSignerCertificate().getCert().getPublicKey().getAlgorithm();
        // A null algorithm name produces no message.
        if ( encAlg != null )
        {
          // Any algorithm other than "EC" (case-insensitive) uses the RSA value. Example: a
          // 1024-bit DSA key is compared with 2048 and gets INFO, while a 256-bit EC key is
          // compared with 256 and passes.
          int recommendedKeyLength = RSA_RECOMMENDED_KEY_LENGTH;
          if ( encAlg.equalsIgnoreCase( "EC" ) )
          {
            recommendedKeyLength = EC_RECOMMENDED_KEY_LENGTH;
          }
          // The comparison is strict, so a key exactly at the threshold passes.
          if ( param.getSignerCertificate().getCert().getKeyLength() < recommendedKeyLength )
          {
            return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0023_ETSI_KEY_LENGTH_NOT_RECOMMENDED );
          }
        }
      }
    }

    return null;
  }

}
