package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.Trace;

import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;

/**
 * Groups the token objects that share one id. The certificate or data object is held in obj, keys
 * are appended to objs, and PRVKindex and PUBKindex point into objs, with -1 meaning none.
 */
class Sellatec_Object {
	private static Logger logger = Trace.getLogger("Sellatec_Object");

    private Object obj = null;
    private java.util.Vector objs = null;

	private String id = null;
	private String label = null;
	private int type = -1;
	private int PRVKindex = -1;
	private int PUBKindex = -1;
	private Vector DUPLICATED_PUBKindex = null;
	
	private java.math.BigInteger module = null; //bigInt for RSA
    private String b64cert = null;

	/**
	 * These are the type codes passed to addObj. The key branches never write the field type, so
	 * it only holds -1, WRONG or a non-key code.
	 */
	private static final int DATA = 0;
	private static final int CERT = 1;
	private static final int PRVK = 3;
	private static final int PUBK = 2;
	private static final int SECK = 4;
	private static final int WRONG = 9;

	Sellatec_Object(int type, Object e, String id, String label) {
		this.id = id;
		addObj(type, e, label);
	}

	void addObj(int type, Object e, String label) {
		logger.debug("***ADD type=" + type + " label=" + label + " id=" + this.id);
		if (this.type == WRONG) {
			//qualora si aggiunga un oggetto, ma risulta gi√† settato un tipo WRONG, 
			//l'oggetto va aggiunto ad un insieme
			// Only the set is made here; the switch below adds the object to it.
			if (objs == null) {
				objs = new Vector();
			}
		}
		switch (type) {
			case PUBK:
				if (this.label == null) {
					this.label = label;
				}
				if (objs == null) {
					objs = new Vector();
				}
				// The first public key for this id keeps PUBKindex. Later ones are only recorded
				// in DUPLICATED_PUBKindex, so a certificate can choose among them.
				if (PUBKindex >= 0) {
					//se pubKIndex != -1, ho gi√† una PubKey per questo ID: l'indice viene
					//salvato tra i duplicati
					if (DUPLICATED_PUBKindex == null) {
						DUPLICATED_PUBKindex = new Vector();
					}
					DUPLICATED_PUBKindex.addElement(new Integer(objs.size()));
					logger.debug("found multiple PubKey having same label/ID...");
				} else {
					// The index is taken before addElement, so it points at the element appended
					// below. With two objects already in objs it is 2.
					PUBKindex = objs.size();
					logger.debug("savePubKey index=" + PUBKindex);
				}
				objs.addElement(e);
				return;
			case PRVK:
				if (this.label == null) {
					this.label = label;
				}
				if (objs == null) {
					objs = new Vector();
				}
				// A second private key marks the whole group WRONG, and PRVKindex keeps pointing
				// at the first one.
				if (PRVKindex >= 0) {
					//se PRVKindex != -1, ho gi√† una PrivKey per questo ID. Imposto WRONG per riconoscimento pi√π alto livello
					this.type = WRONG;
				} else {
					PRVKindex = objs.size();
					logger.debug("savePrvKey index=" + PRVKindex);
				}
				objs.addElement(e);
				return;
			default:
				//sceglie il certificato
				if (obj != null) {
					//Se l'oggetto sul quale stiamo operando per l'aggiunta √® gia stato settato,
					//vuol dire che probabilmente e' un errore di configurazione ....
					this.type = WRONG;
					this.label = this.label + "__" + label;
					if (objs == null) {
						objs = new Vector();
					}
					objs.addElement(e);
				} else {
					// The public key is reselected only when the certificate arrives after both
					// keys and after at least one duplicate public key. In any other order the
					// first public key stays selected.
					if (type == CERT && PRVKindex >= 0 && PUBKindex >= 0 && DUPLICATED_PUBKindex != null) {
						//significa che longinKey Ë stato trovato, il certififcato ora da elaborare
						//e il numero di chiavi pubbliche trovate e' > 1
						//-> assegniamo la chiave pubblica univoca corretta
						logger.debug("setting the good Public Key ...");
						//si prende Moduli della chiave Privata
						Object privk = this.objs.elementAt(PRVKindex);
						// Both keys must be PKCS11Object instances here, or the cast throws.
						java.math.BigInteger modprivk = ((it.sellatec.pkcs11.PKCS11Object) privk).getBigIntegerAttributeValue(
								it.sellatec.pkcs11.PKCS11.CKA_MODULUS);
						//si prende modulo PubKey attualmente settata
						Object pubKey = this.objs.elementAt(PUBKindex);
						java.math.BigInteger modPubKey = ((it.sellatec.pkcs11.PKCS11Object) pubKey).getBigIntegerAttributeValue(
								it.sellatec.pkcs11.PKCS11.CKA_MODULUS);
						//confrontiamo:
						if (modprivk.compareTo(modPubKey) == 0) {
							logger.debug("Public Key is already good.");
						} else {
							// The first duplicate whose modulus equals the private key's is kept.
							// When none matches, PUBKindex stays on the first public key.
							for (int i = 0; i < DUPLICATED_PUBKindex.size(); i++) {
								Integer indice = (Integer) DUPLICATED_PUBKindex.elementAt(i);
								if (indice.intValue() < this.objs.size()) {
									it.sellatec.pkcs11.PKCS11Object p = (it.sellatec.pkcs11.PKCS11Object) this.objs.elementAt(indice);
									java.math.BigInteger modp = p.getBigIntegerAttributeValue(it.sellatec.pkcs11.PKCS11.CKA_MODULUS);
									if (modprivk.compareTo(modp) == 0) {
										PUBKindex = indice.intValue();
										logger.debug("Public Key correctly found and configured. Index "
												+ indice.intValue());
										break;
									}
								}
							}
						}
					}
					// The certificate label replaces any label taken from the keys.
					this.label = label;
					this.obj = e;
					this.type = type;
				}
		}
	}

	/**
	 * Without a certificate or data object (type -1, also after removeCert) the result depends
	 * only on whether a private key is present. A WRONG group falls to the default.
	 */
	byte getType() {
		switch (type) {
			case -1:
				if (PRVKindex >= 0) {
					return 8; // solo prvKey
				}
				return 16;
			case DATA:
				return 1;
			case CERT:
				if (PRVKindex >= 0) {
					return 4;
				}
				if (PUBKindex >= 0) {
					return 16;
				}
				return 2;
			default:
				return 16;
		}
	}

	String getLabel() {
		return label;
	}

	String getID() {
		return this.id;
	}

	Object getData() {
		return obj;
	}

	Object getCert() {
		return obj;
	}

	/**
	 * Returns null when no public key was added, since elementAt(-1) or a null objs throws and the
	 * exception is caught.
	 */
	Object getPublicKey() {
		try {
			logger.debug("getPubKey index=" + PUBKindex);
			return this.objs.elementAt(PUBKindex);
		} catch (Exception e) {
		    logger.debug(null,e);
			return null;
		}
	}

	Object getPrivateKey() {
		try {
			logger.debug("getPrivKey index=" + PRVKindex);
			return this.objs.elementAt(PRVKindex);
		} catch (Exception e) {
		    logger.debug(null,e);
			return null;
		}
	}

	/**
	 * The certificate or data object comes first, then objs in insertion order. With objs null the
	 * array has one entry, which may be null.
	 */
	Object[] getAllObjects() {
		if (this.objs == null) {
			Object res[] = {obj};
			return res;
		} else {
			int i = (obj == null) ? 0 : 1;
			Object[] res = new Object[objs.size() + i];
			if (i == 1) {
				res[0] = obj;
			}
			Enumeration e = objs.elements();
			while (e.hasMoreElements()) {
				res[i++] = e.nextElement();
			}
			return res;
		}
	}

	/**
	 * Resetting type to -1 makes getType and the setters treat the group as keys only. objs and
	 * both indexes are left untouched.
	 */
	Object removeCert() {
		type = -1;
		Object temp = obj;
		obj = null;
		this.b64cert = null;
		return temp;
	}

	void rename(String label) {
		this.label = label;
	}

    java.math.BigInteger getModule() {
        logger.debug("***getting module");
    	return module;
    }

    /**
     * The call is ignored for DATA, SECK and WRONG groups, so the stored value stays as it was.
     */
    void setModule(java.math.BigInteger mod) {
        logger.debug("***setting module ? PrvKey index="+PRVKindex+" PubKey index="+PUBKindex);
	    switch (type) {
		case -1:
		case CERT:
		case PUBK:
		case PRVK:
            logger.debug("***set module ");
    		this.module = mod;
		break;
		default:
	        logger.debug("***skip set module for type "+type);
			break;
		}	    
    }

    String getB64Cert() {
        logger.debug("***getting b64cert");
    	return b64cert;
    }

    /**
     * This applies the same type filter as setModule.
     */
    void setB64Cert(String cert) {
        logger.debug("***setting b64cert ? PrvKey index="+PRVKindex+" PubKey index="+PUBKindex);
	    switch (type) {
		case -1:
		case CERT:
		case PUBK:
		case PRVK:
            logger.debug("***set b64cert ");
    		this.b64cert = cert;
		break;
		default:
	        logger.debug("***skip set b64cert for type "+type);
			break;
		}	    
    }

}
