/*
 * For signer certificates with notBefore after Constants.DPCM_AGID_121_2019, works out the digest
 * algorithm behind the certificate's signature algorithm and grades it. The checks run in a fixed
 * order and return at the first hit. An unknown digest is an ERROR, a forbidden one is an ERROR,
 * and one that is not recommended is INFO. Otherwise, and for older certificates, the result is
 * null.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Check if the digest algorithm of the certificate signature is supported, not forbidden and recommended.
 *
 */
public class StepX509ETSIDigestAlgorithmCompliance extends SingleValidationSubStepImpl
{
  /**
   * Constructor
   */
  public StepX509ETSIDigestAlgorithmCompliance()
  {
    super( ValidationType.CERTIFICATE );
  }

  @Override
  protected ValidatorMessage innerCheck( @SuppressWarnings("unused") LinkedList< ValidatorMessage > subMessage, ValidationContextParameters param )
  {
    if ( param != null && param.getSignerCertificate() != null )
    {
      Date certificateDate = param.getSignerCertificate().getCert().getInternalCert().getNotBefore();
      // Certificates dated on or before the constant are not graded at all.
      if ( certificateDate.after( Constants.DPCM_AGID_121_2019 ) )
      {
        // The digest comes from the certificate's own signature algorithm OID; BouncyCastle's
        // finder returns its digest part, which is then looked up by OID (named by its OID when
        // unknown).
        AlgorithmIdentifier digestId = new DefaultDigestAlgorithmIdentifierFinder().find( new AlgorithmIdentifier( new ASN1ObjectIdentifier( param.getSignerCertificate().getCert().getInternalCert().getSigAlgOID() ) ) );
        // A null finder result or a null algorithm is treated like an unmatched OID, leaving
        // digAlg null.
        DigestAlgorithm digAlg = digestId == null || digestId.getAlgorithm() == null ? null : DigestAlgorithm.valueFromCadesId( digestId.getAlgorithm().getId() );
        // When no DigestAlgorithm matches, the message shows the certificate's full signature
        // algorithm OID, not the digest OID.
        String digestAlgorithmName = digAlg != null ? digAlg.toString() : param.getSignerCertificate().getCert().getInternalCert().getSigAlgOID();
        if ( digAlg == null )
        {
          return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0025_DIGEST_ALGORITHM_NOT_SUPPORTED, digestAlgorithmName );
        }

        // The forbidden check comes before the recommendation check, so a forbidden digest is
        // reported as ERROR rather than INFO.
        if ( digAlg.isForbidden() )
        {
          return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN, digestAlgorithmName );
        }

        if ( !digAlg.isRecommended() )
        {
          // Being not recommended is only informational.
          return new ValidatorMessage( param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0021_ETSI_DIGEST_ALGORITHM_NOT_RECOMMENDED, digestAlgorithmName );
        }
      }
    }
    return null;
  }

}
