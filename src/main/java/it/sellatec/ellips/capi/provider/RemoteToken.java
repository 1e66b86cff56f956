package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * A token whose keys live on a remote signing service: the user and domain it signs for, whether
 * a public session is open, and the change of the user's password.
 */
public abstract class RemoteToken extends TokenSpi {

	protected static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	protected String user = null;
	protected String domain = null;
	protected boolean publicSessionOpen = false;

	/**
	 * @return args[index], or null when args is shorter
	 */
	protected String argsResolver(String[] args, int index) {
		return (args != null && args.length >= index + 1) ? args[index] : null;
	}

	/**
	 * The keys of a remote service are issued by the service, not requested from here.
	 */
	@Override
	public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo algo, int keyLength, String CN,
			GeneralNames[] subjectAlternativeNames, String challengePassword) throws CapiException {
		throw new CapiException("certificate request not supported by a remote token", CapiException.NOT_SUPPORTED);
	}

	/**
	 * Changes the password of userId on the service; a service that cannot do it refuses.
	 */
	public void changePassword(String oldPwd, String userId, String newPwd) throws CapiException {
		throw new CapiException("changePassword not supported", CapiException.NOT_SUPPORTED);
	}
}
