/*
 * Wraps calls to a TokenSpi behind static guards that turn a null token, null arguments or a
 * closed session into CapiException codes. Both initToken variants walk the TokenManager
 * implementations found by ServiceLoader, take the first one that returns a token for the type,
 * and then hand that token its arguments through initializeLib. The usual order of calls is
 * initToken, then login or openPublicSession, then listing, reading or signing, then logout and
 * finally destroy. listObjects, getObjectID and getCertificate refuse to run unless isLogged
 * reports an open session.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.slf4j.Logger;

public class TokenHelper {
	private static Logger				logger			= EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static TokenSpi initToken(String tokenType, String[] args) throws CapiException {
		TokenSpi objReturn = null;
		// Each call builds a new ServiceLoader, so the manager classes are instantiated again on
		// every initialization, looked up through the class loader of TokenManager.
		ServiceLoader<TokenManager> managerLoader = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
		Iterator<TokenManager> managers = managerLoader.iterator();
		try {
			while (managers.hasNext()) {
				TokenManager manager = managers.next();
				// Managers are tried in the order the loader finds them, and the first non-null
				// token stops the search, so two managers that both claim the same type resolve to
				// whichever is found first.
				objReturn = manager.initToken(tokenType);
				if (objReturn != null) {
					break;
				}
			}
		} catch (Throwable ex) {
			// Any Throwable, whether a manager failure or a loader configuration error, becomes
			// TK_NOT_INITIALIZED carrying its message.
			throw new CapiException(ex.getMessage(), CapiException.TK_NOT_INITIALIZED);
		}
    
    // These checks only log; a null or short args array is still passed on to initializeLib below.
    if(args==null){
      logger.error("null arguments!") ;
    }else{
    
      // The length test comes before indexing, so an empty array logs both errors instead of
      // throwing ArrayIndexOutOfBoundsException.
      if(args.length < 1 || args[0]==null){
        logger.error("first argument null!") ;
      }else{
        logger.info("first argument = "+args[0]) ;
      }
      if(args.length < 2 || args[1]==null){
        logger.error("second argument null!") ;
      }else{
        logger.info("second argument = "+args[1]) ;
      }  
    }
    
  
		if (objReturn != null) {
			objReturn.initializeLib(args);
		} else {
			// This is reached when no manager returned a token, for example for an unknown type
			// "X", which gives "X not initialized!".
			throw new CapiException(tokenType + " not initialized!", CapiException.TK_NOT_INITIALIZED);
		}
		return objReturn;
	}

	public static TokenSpi initToken(String tokenType, TokenParameters param) throws CapiException {
		TokenSpi objReturn = null;
		ServiceLoader<TokenManager> managerLoader = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
		Iterator<TokenManager> managers = managerLoader.iterator();
		try {
			while (managers.hasNext()) {
				TokenManager manager = managers.next();
				objReturn = manager.initToken(tokenType);
				if (objReturn != null) {
					break;
				}
			}
		} catch (Throwable ex) {
			throw new CapiException(ex.getMessage(), CapiException.TK_NOT_INITIALIZED);
		}
    
    // As in the array variant, a null param is only logged and is still passed on to
    // initializeLib.
    if(param==null){
      logger.error("null arguments!") ;
    }
    
  
		if (objReturn != null) {
			objReturn.initializeLib(param);
		} else {
			throw new CapiException(tokenType + " not initialized!", CapiException.TK_NOT_INITIALIZED);
		}
		return objReturn;
	}
  
	public static void destroy(TokenSpi tk) {
		long TlastDestroyTM = 0;

		if (tk == null) {
			return;
		}
		// Locking on the token makes concurrent destroy calls for the same token run finalizeLib
		// one after another, not at the same time.
		synchronized (tk) {
			logger.debug("destroy");
			if (tk != null) {
				TlastDestroyTM = System.currentTimeMillis();
				logger.debug("finalize starting at TlastDestroyTM: " + TlastDestroyTM + " ms");
				tk.finalizeLib();
				// This clears only the local parameter; the caller's reference is unchanged and
				// must be dropped by the caller.
				tk = null;
				TlastDestroyTM = System.currentTimeMillis();

				logger.debug("finalize ok at TlastDestroyTM: " + TlastDestroyTM + " ms");
			}
		}
	}

	public static void openPublicSession(TokenSpi tk) throws CapiException {
		logger.debug("openPublicSession");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		tk.openPublicSession();
		logger.debug("openPublicSession OK");
	}

	public static void logout(TokenSpi tk) throws CapiException {
		logger.debug("logout");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		tk.closeSession();
	}

	public static String[] listObjects(TokenSpi tk, String aliasFilter, byte typeFilter) throws CapiException {
		logger.debug("listObjects");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		// isLogged would repeat the null check, but the token was checked just above, so only the
		// session state decides here.
		if (!isLogged(tk))
			throw new CapiException("Session not opened", CapiException.TK_NOT_LOGGED);
		return tk.listObjects(aliasFilter, typeFilter);
	}

	public static String getObjectID(TokenSpi tk, String alias) throws CapiException {
		logger.debug("getObjectType (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		if (alias == null)
			throw new CapiException("Null parameters", CapiException.NULL_ARGS);
		if (!isLogged(tk))
			throw new CapiException("Session not opened", CapiException.TK_NOT_LOGGED);
		return tk.getObjectID(alias);
	}

	public static String getCertificate(TokenSpi tk, String alias) throws CapiException {
		logger.debug("getCertificate (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		if (alias == null)
			throw new CapiException("Null parameters", CapiException.NULL_ARGS);
		if (!isLogged(tk))
			throw new CapiException("Session not opened", CapiException.TK_NOT_LOGGED);
		return tk.getCert(alias);
	}

	public static boolean isLogged(TokenSpi tk) throws CapiException {
		logger.debug("isLogged");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		return tk.isSessionOpen();
	}

	/**
	 * This variant takes no PIN and opens the session through openSessionAuthPath with false.
	 */
	public static void login(TokenSpi tk) throws CapiException {
		logger.debug("login");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		tk.openSessionAuthPath(false);
		logger.debug("login OK");
	}

	public static void login(TokenSpi tk, String PIN) throws CapiException {
		logger.debug("login");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		if (PIN == null)
			throw new CapiException("Null parameters", CapiException.NULL_ARGS);
		// The session is opened with the PIN as given; only null is refused here, and checking its
		// value is left to the token.
		tk.openSession(false, PIN);
		logger.debug("login OK");
	}

	public static byte[] doSign(TokenSpi tk, byte[] digest, String alias, int mode) throws CapiException {
		logger.debug("login");
		if (tk == null) {
			throw new CapiException("Token not initialized", CapiException.TK_NOT_INITED);
		}
		// An empty digest is refused with the same NULL_ARGS code as a null one, and unlike the
		// listing helpers this method does not check for an open session.
		if ((digest == null) || (digest.length == 0))
			throw new CapiException("Null parameters", CapiException.NULL_ARGS);
		if (alias == null)
			throw new CapiException("Null parameters", CapiException.NULL_ARGS);
		return tk.doSign(digest, alias, mode);
	}

  public static byte[] doVerifiedSignature(Sellatec_PrivateKey key, byte[] signer_info, int mode) throws CapiException {
    byte[] ret = null;

    logger.debug("login");
    if (key == null) {
      throw new CapiException("invalid not initialized", CapiException.TK_NOT_INITED);
    }
    if ((signer_info == null) || (signer_info.length == 0))
      throw new CapiException("Null parameters", CapiException.NULL_ARGS);

    // The token comes from the key, so no separate token argument is needed.
    TokenSpi tk = key.getCryptoDev();

    if(tk instanceof VerifiedSignatureToken) {
      // Mode 0 selects verifiedSignature and mode 1 selects xmlVerifiedSignature; any other mode,
      // such as 2, fails with the same NOT_SUPPORTED message as a token that lacks the interface.
      if (mode == 0) {
        ret = ((VerifiedSignatureToken)tk).verifiedSignature(signer_info, key.getAlias());
      } else if (mode == 1) {
        ret = ((VerifiedSignatureToken)tk).xmlVerifiedSignature(signer_info, key.getAlias());
      } else {
        throw new CapiException(
            "Token non support verified signature interface", CapiException.NOT_SUPPORTED);
      }
    } else {
      throw new CapiException(
          "Token non support verified signature interface", CapiException.NOT_SUPPORTED);
    }

    return ret;
  }

  public static PrivateKey getPrivateKeyByAlias(TokenSpi tk, String alias) throws CapiException {
    // Unlike the other helpers there is no guard here, so a null tk raises NullPointerException
    // rather than a CapiException.
    return tk.getPrivateKey(alias);
  }
}
