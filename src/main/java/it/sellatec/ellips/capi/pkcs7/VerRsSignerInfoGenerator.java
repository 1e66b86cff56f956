package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.slf4j.Logger;

/**
 * Subclass of {@link SignerInfoGenerator} whose signer info takes the signed attributes
 * and the signature from a SignerInfo encoded inside the original encrypted digest.
 */
public class VerRsSignerInfoGenerator extends SignerInfoGenerator {
	
	Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME) ;
	
	/** {@link SignerInfoGenerator} original instance. */
	private SignerInfoGenerator original = null;

	/**
	 * Main Constructor.
	 *
	 * @param original
	 *            {@link SignerInfoGenerator} original instance.
	 */
	public VerRsSignerInfoGenerator(SignerInfoGenerator original) {
		
		super(original, null, null);
		this.original = original;
	}

	/** {@inheritDoc} */
	@Override
	public SignerInfo generate(ASN1ObjectIdentifier objectId) throws org.bouncycastle.cms.CMSException {
	
		ASN1InputStream asn = null;
		try {
			SignerInfo si = original.generate(objectId);
			si.getEncryptedDigest();

			// the encrypted digest holds an encoded SignerInfo
			asn = new ASN1InputStream(si.getEncryptedDigest().getOctets());
			
			SignerInfo objReturnInt = SignerInfo.getInstance(asn.readObject());
			
			SignerInfo objReturn = new SignerInfo(si.getSID(),
					si.getDigestAlgorithm(), objReturnInt.getAuthenticatedAttributes(),
					si.getDigestEncryptionAlgorithm(), objReturnInt.getEncryptedDigest(),
					si.getUnauthenticatedAttributes());
			
			return objReturn;
		}
		catch (IOException ex) {
			logger.error(ex.getMessage(),ex);
			throw new org.bouncycastle.cms.CMSException(ex.getMessage(),ex);
		}
		finally {
			Util.closeQuietly(asn);
		}
		
	}
}
