package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.vol.utils.Constants;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

/**
 ** Groups the objects sharing one label/id; what is stored depends on the object type.
 **/
final class KeyEntry 
{

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * The misc, first and public key object slots each hold one object, and a later add of the
     * same type replaces it. Private keys, type 2 public keys and unknown objects are all
     * collected in objects.
     */
    private Object miscObject = null;
	private Object firstObject = null;
	private Object publicKeyObject = null;
    private Object savedPubKey = null;
    private Object savedPrvKey = null;
	private Vector objects = null;

	private String entryId = null;
	private String label = null;
	private int type = -1; // -1: undefined, 9: multiple/unknown objects
	/**
	 * privKeyIndex and pubKeyIndex are positions in objects, which keeps types 2, 3 and unknown
	 * objects in arrival order. -1 means none has been seen yet.
	 */
	private int privKeyIndex = -1; 
	private int pubKeyIndex = -1;
	
	/**
	 * Positions in objects of type 2 public keys that arrived after the first one. They are read
	 * only when a type 1 object is added.
	 */
	private Vector matchingIndexes = null;

	private String b64Cert = null;

	/**
	 ** Creates a new keyentry with the initial object.
	 **/
	KeyEntry(int type, Object obj, String entryId, String label)
	{
        // The entry id is set before addObject because addObject logs it.
        this.b64Cert = null;
		this.entryId = entryId;
		this.addObject(type, obj, label);
	}

	/**
	 * Adds an object with its kind and label to this keyentry. This method has
	 * special handling for more than one public key with the same label (ie
	 * replaced by the 'good' key found in the list).
	 * 
	 * @param type
	 *            the type of the added object.
	 * @param obj
	 *            the object to add.
	 * @param label
	 *            the label of the object.
	 */
    final void addObject(int type, Object obj, String label) {
		logger
				.debug(new StringBuilder(128).append("***ADD type=").append(
						type).append(" label=").append(label).append(" id=")
						.append(entryId).toString());
		switch (type) {
		case 1: // public key object
			// The modulus re-match runs only when a private key and at least two type 2 public
			// keys were added before this type 1 object. In any other order, pubKeyIndex stays at
			// the first type 2 key.
			if (privKeyIndex >= 0 && pubKeyIndex >= 0
					&& matchingIndexes != null) {
				// Already have one for save keys: change it with the matching
				// one found
				logger.debug("setting the good Public Key ...");
				PKCS11Object privKey = (PKCS11Object) objects
						.elementAt(privKeyIndex);
				// 288 is the modulus attribute
				BigInteger mod = privKey
						.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
				PKCS11Object pubKey = (PKCS11Object) objects
						.elementAt(pubKeyIndex);
				if (mod.compareTo(pubKey
						.getBigIntegerAttributeValue(PKCS11Object.MODULUS)) != 0) {
					Integer matchIdx = null;
					for (int i = 0; i < matchingIndexes.size(); i++) {
						// Indexes at or past objects.size() are skipped. The first candidate whose
						// modulus equals the private key's wins, and if none does, pubKeyIndex is
						// left unchanged.
						if ((matchIdx = (Integer) matchingIndexes.elementAt(i))
								.intValue() < objects.size()) {
							PKCS11Object o = (PKCS11Object) objects
									.elementAt(matchIdx.intValue());
							if (mod
									.compareTo(o
											.getBigIntegerAttributeValue(PKCS11Object.MODULUS)) == 0) {
								pubKeyIndex = matchIdx.intValue();
								logger
										.debug(new StringBuilder(64).append(
												"Public Key correctly found and configured. Index ")
												.append(matchIdx.intValue())
												.toString());
								break;
							}
						}
					}
				} else {
					logger.debug("Public Key is already good.");
				}
			}
			this.label = label;
			this.publicKeyObject = obj;
			this.type = type;
			break;

		case 0: // first object
			this.label = label;
			this.firstObject = obj;
			this.type = type;
			break;

		case 3: // private key
			// Types 2 and 3 keep the first label seen, while types 0, 1 and 4 overwrite it.
			if (this.label == null)
				this.label = label;
			if (this.objects == null) {
				this.objects = new Vector();
			}

			// A second private key marks the entry as multiple (9) but is still stored.
			// privKeyIndex and savedPrvKey keep the first one.
			if (privKeyIndex >= 0) {
				this.type = 9;
			} else {
				privKeyIndex = objects.size();
				this.savedPrvKey = obj;
				logger.debug(new StringBuilder(64).append("savePrvKey index=")
						.append(privKeyIndex).toString());
			}
			this.objects.addElement(obj);
			break;
			
        case 2: // public key for a saved private key
            if (this.label == null)
                this.label = label;
            if (this.objects == null) {
                this.objects = new Vector();
            }
            
            // Extra public keys are kept only as candidates for the modulus match in case 1.
            // savedPubKey stays the first one.
            if (pubKeyIndex >= 0) {
                if (this.matchingIndexes == null) {
                    this.matchingIndexes = new Vector();
                }
                // Another public key for a save private key
            	this.matchingIndexes.addElement(new Integer(this.objects.size()));
                logger.debug ("found multiple PubKey having same label/ID...");
            } else {
                pubKeyIndex = objects.size();
            	this.savedPubKey = obj;
                logger.debug (new StringBuilder(64).append("savePubKey index=").append(pubKeyIndex).toString());
            }
        	this.objects.addElement(obj);
        	break;

		case 4: // misc object
			this.label = label;
			this.miscObject = obj;
			this.type = type;
			break;

		default:
			// Any other type turns the entry into multiple/unknown, even if it already held keys.
			this.type = 9;
			if (this.objects == null) {
				this.objects = new Vector();
			}
			this.objects.addElement(obj);
			break;
		}
	}

    /**
     ** Get entry kind.
     **/
    final byte getKind() {
		// Types 2 and 3 never set this.type. An entry holding only keys therefore stays at -1 and
		// reports 8 when a private key is present, or 16 otherwise.
		byte ret_val = 16;
		switch (this.type) {
		case -1:
			if (this.privKeyIndex >= 0) {
				ret_val = 8;
			} else {
				ret_val = 16;
			}
			break;

		case 0:
			ret_val = 1;
			break;

		case 1:
			// A type 1 object reports 4 when a private key is also present, 16 when it is paired
			// only with type 2 keys, and 2 when it stands alone.
			if (this.privKeyIndex >= 0) {
				ret_val = 4;
			} else if (this.pubKeyIndex >= 0) {
				ret_val = 16;
			} else {
				ret_val = 2;
			}
			break;
		default:
			ret_val = 16;
			break;
		}
		return ret_val;
    }

    /**
     ** Get entry label.
     **/
    final String getLabel()
    {
        return(this.label);
    }

	/**
	 ** Get entry id.
	 **/
	final String getEntryId()
    {
        return(this.entryId);
    }

    /**
     ** Get first object in entry.
     **/
    final Object getFirstObject()
	{
        return(this.firstObject);
    }

	/**
	 * Get public key object in entry.
	 **/
    final Object getPublicKeyObject() {
        return (this.publicKeyObject);
    }

    final Object getMiscObject() {
        return (this.miscObject);
    }
    
    
	/**
	 ** Get saved public key object in entry.
	 **/
    final Object getPubKey() {
        try {
        	logger.debug(new StringBuilder(64).append("getPubKey index=").append(pubKeyIndex).toString());
        	// Returns the type 2 key at pubKeyIndex, which the modulus re-match in addObject may
        	// have moved away from the first one.
        	return (pubKeyIndex >= 0) ? this.objects.elementAt(pubKeyIndex) : this.savedPubKey;
        } catch (Exception ex) {
        	logger.debug(ex.getMessage(), ex);
            return (null);
        }
    }

    /**
     ** Get Private key object in entry.
     **/
    final Object getPrivKey() {
        try {
        	logger.debug(new StringBuilder(64).append("getPrivKey index=").append(privKeyIndex).toString());
        	return this.savedPrvKey;
        } catch (Exception ex) {
        	logger.debug(ex.getMessage(), ex);
            return (null);
        }
    }

    /**
     ** Get all the objects array.
     **/
    final Object[] getAllObjects() {
        // The order is publicKeyObject, misc, first, then objects in arrival order. An empty entry
        // yields an empty array.
        List ret_val = new ArrayList();
        if (this.publicKeyObject != null) {
            ret_val.add(this.publicKeyObject);
        }
        if (this.miscObject != null) {
        	ret_val.add(this.miscObject);
        }
        if (this.firstObject != null) {
            ret_val.add(this.firstObject);
        }
        if (this.objects != null) {
        	ret_val.addAll(this.objects);
        }
        return ret_val.toArray(new Object[ret_val.size()]);
    }

    /**
     ** Takes the public key object out of the entry and clears its cert.
     **/
    final Object takePublicKeyObject()
	{
	    // Resetting type to -1 makes getKind fall back to 8 or 16, depending on whether a private
	    // key is present. setB64Cert then accepts a cert again.
	    this.type = -1;
		Object rv = this.publicKeyObject;
	    this.publicKeyObject = null;
		this.b64Cert = null;
	    return(rv);
	}

    /**
     ** Set entry label.
     **/
    final void setLabel(String s) { this.label = s; }

    /**
     ** Logs whether the RSA modulus would be set for this entry; nothing is stored.
     **/
    final void setModule(PublicKey pk) {
        logger
				.debug(new StringBuilder(128)
						.append("***setting module ? PrvKey index=").append(
								privKeyIndex).append(" PubKey index=").append(
								pubKeyIndex).toString());
        switch (this.type) {
		case -1:
		case 1:
		case 2:
		case 3:
			logger.debug("***set module ");
			break;
		default:
			logger.debug(new StringBuilder(64).append("***skip set module for type ").append(type).toString());
			break;
		}
    }

	final String getB64Cert() {
        logger.debug("***getting b64cert");
		return this.b64Cert;
	}
	
    /**
     ** Set entry base64 cert.
     **/
	final void setB64Cert(String b64Cert)
	{
        logger.debug(new StringBuilder(64)
				.append("***setting b64cert ? PrvKey index=").append(
						privKeyIndex).append(" PubKey index=").append(
						pubKeyIndex).toString());
		// Of the types addObject assigns, only -1 and 1 reach the assignment. Entries of type 0, 4
		// or 9 drop the cert silently.
		switch (this.type) {
		case -1:
		case 1:
		case 2:
		case 3:
			logger.debug("***set b64cert ");
			this.b64Cert = b64Cert;
			break;
		default:
			logger.debug(new StringBuilder(64)
					.append("***skip set b64cert for type ").append(type)
					.toString());
			break;
		}
	}

}
