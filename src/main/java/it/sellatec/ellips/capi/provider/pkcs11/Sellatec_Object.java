/*
 * Groups the token objects that share one id: at most one data object, certificate and secret key,
 * plus any number of public and private keys. Keys are kept in arrival order in one vector, with
 * indexes to the selected public and private key. When a certificate arrives after a key pair with
 * duplicate public keys, the public key whose modulus matches the private key is selected. The
 * type field and the key indexes drive the code that getType reports, and they also decide whether
 * the public-key info and Base64 certificate setters take effect.
 */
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
 * Puo contenere un certificato, oppure una chiave rsa, oppure un seck
 */
class Sellatec_Object {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private Object objSek = null;
	private Object objData = null;
	private Object objCert = null;
	private Object objPublic = null;
	private Object objPrivate = null;
	/**
	 * Created lazily and holds every public key, private key and unknown-type object in arrival
	 * order. PRVKindex and PUBKindex point into it and stay -1 until such a key exists.
	 */
	private Vector objs = null;

	private String id = null;
	private String label = null;
	/**
	 * Stays -1 while only keys have been added, because the key cases never set it. A second
	 * private key or an unknown type sets WRONG.
	 */
	private int type = -1;

	private int PRVKindex = -1;
	private int PUBKindex = -1;
	/**
	 * Integer positions in objs of the public keys added after the first one with this label and
	 * id.
	 */
	private Vector DUPLICATED_PUBKindex = null;


	private PublicKey publicKeyInfo = null;
	private String b64cert = null;

	private static final int DATA = 0;
	private static final int CERT = 1;
	private static final int PRVK = 3;
	private static final int PUBK = 2;
	private static final int SECK = 4;
	private static final int WRONG = 9;

	/**
	 * The id is fixed here, while the label may be filled in later by a key or replaced by a data,
	 * certificate or secret object.
	 */
	Sellatec_Object(int type, Object obj, String id, String label) {
		this.publicKeyInfo=null;
		this.b64cert=null;
		this.id = id;
		addObj(type, obj, label);
	}

	void addObj(int type, Object obj, String label) {
		logger.debug("***ADD type="+type+" label="+label+" id="+id);
		int i;
		switch (type) {
		case DATA:
			this.label = label;
			objData = obj;
			this.type = type;
			break;
		case CERT:
			// Example: public key at 0, private key at 1, another public key at 2 gives duplicates
			// [2]. If the moduli at 1 and 0 differ, index 2 is checked and becomes PUBKindex on a
			// match. Without duplicates, or if the certificate comes first, the first public key
			// stays selected.
			if((PRVKindex>=0)&&(PUBKindex>=0)&&(DUPLICATED_PUBKindex!=null)) {
				logger.debug("setting the good Public Key ...");
				// 288 = CKA_MODULUS
				PKCS11Object privk=(PKCS11Object) objs.elementAt(PRVKindex);
				BigInteger modprivk=privk.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
				PKCS11Object p1=(PKCS11Object) objs.elementAt(PUBKindex);
				BigInteger modp1=p1.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
				if(modprivk.compareTo(modp1)==0) {
					logger.debug("Public Key is already good.");
				} else {
					for(i=0 ; i<DUPLICATED_PUBKindex.size() ; i++) {
						Integer indice=(Integer)DUPLICATED_PUBKindex.elementAt(i);
						if(indice.intValue()<objs.size()) {
							PKCS11Object p=(PKCS11Object)objs.elementAt(indice);
							BigInteger modp=p.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
							// The first matching duplicate wins. If none matches, the first public
							// key stays selected.
							if(modprivk.compareTo(modp)==0) {
								PUBKindex=indice.intValue();
								objPublic = p;
								logger.debug("Public Key correctly found and configured. Index "+indice.intValue());
								break;
							}
						}
					}
				}
			}
			this.label = label;
			objCert = obj;
			this.type = type;
			break;
		case PUBK:
			// Keys only fill a missing label, while data, certificate and secret objects overwrite
			// it.
			if(label!=null) {   // se e' indicato un label aggiorna
				if(this.label==null) this.label = label;
			}
			if(objs==null) objs = new Vector();
			// se ho 2 chiavi verranno valutate
			if(PUBKindex>=0) {
				if(DUPLICATED_PUBKindex==null) DUPLICATED_PUBKindex=new Vector();
				DUPLICATED_PUBKindex.addElement(new Integer(objs.size()));
				logger.debug("found multiple PubKey having same label/ID...");
			} else {
				PUBKindex=objs.size();
				objPublic = obj;
				logger.debug("savePubKey index="+PUBKindex);
			}
			objs.addElement(obj);
			break;
		case PRVK:
			if(label!=null) {   // se e' indicato un label aggiorna
				if(this.label==null) this.label = label;
			}
			if(objs==null) objs = new Vector();
			// se ho 2 chiavi mi va in errore
			if(PRVKindex>=0) {
				// The extra private key is still stored in objs, but objPrivate and PRVKindex keep
				// the first one.
				this.type = WRONG;
			} else {
				PRVKindex=objs.size();
				objPrivate = obj;
				logger.debug("savePrvKey index="+PRVKindex);
			}
			objs.addElement(obj);
			break;
		case SECK:
			this.label = label;
			objSek = obj;
			this.type = type;
			break;
		default:
			this.type = WRONG;
			if(objs==null) objs = new Vector();
			objs.addElement(obj);
			break;
		}
	}

	/**
	 * Example: with only keys, it returns 8 if there is a private key, else 16. A certificate
	 * gives 4 with a private key, 16 with only a public key, or 2 alone. Data gives 1, and every
	 * other type gives 16.
	 */
	byte getType() {

		switch (type) {
		case -1: 	// solo chiavi
			if(PRVKindex>=0) return 8;
			return 16;
		case DATA: 	// data obj
			return 1;
		case CERT:	// certificati
			if(PRVKindex>=0) return 4;
			if(PUBKindex>=0) return 16;
			return 2;
		default:	// seck, err
			return 16;
		}
	}

	String getLabel() {
		return this.label;
	}

	String getID() {
		return id;
	}

	Object getData() {
		return objData;
	}

	Object getCert() {
		return objCert;
	}

	Object getSek() {
		return objSek;
	}

	Object getPublicKey() {
		try {
			logger.debug("getPubKey index="+PUBKindex);
			return objPublic;
		} catch (Exception e) {logger.debug(e.getMessage(), e); }
		return null;
	}

	Object getPrivateKey() {
		try {
			logger.debug("getPrivKey index="+PRVKindex);
			return objPrivate;
		} catch (Exception e) {logger.debug(e.getMessage(), e); }
		return null;
	}

	Object[] getAllObjects() {
		// Order is certificate, secret key, data, then objs in arrival order, so duplicate keys
		// are included too.
		List<Object> lstReturn = new ArrayList<Object>();
		if (this.objCert!=null) lstReturn.add(this.objCert);
		if (this.objSek!=null) lstReturn.add(this.objSek);
		if (this.objData!=null) lstReturn.add(this.objData);
		if (this.objs!=null) lstReturn.addAll(this.objs);

		return lstReturn.toArray(new Object[lstReturn.size()]);
	}

	Object removeCert() {
		// Resetting type to -1 makes getType report as keys-only and keeps the setters below
		// enabled. The publicKeyInfo value is not cleared.
		type = -1;
		Object temp = objCert;
		objCert = null;
		b64cert = null;
		return temp;
	}

	void rename(String label) {
		this.label = label;
	}

	PublicKey getPublicKeyInfo() {
		logger.debug( "***getting module");
		return publicKeyInfo;
	}

	void setPublicKeyInfo(PublicKey pubKey) {
		logger.debug( "***setting module ? PrvKey index="+PRVKindex+" PubKey index="+PUBKindex);
		// The value is dropped for data, secret and WRONG types, so callers can't assume it was
		// stored.
		switch (type) {
		case -1: 	// solo chiavi
		case PUBK:  // 2 Public Key
		case PRVK:  // 3 Private Key
		case CERT:	// 1 certificati
			logger.debug( "***set module ");
			publicKeyInfo = pubKey;
			break;
		default:	// data, seck, err
			logger.debug( "***skip set module for type "+type);
		}
	}

	String getB64Cert() {
		logger.debug( "***getting b64cert");
		return b64cert;
	}

	void setB64Cert(String cert) {
		logger.debug( "***setting b64cert ? PrvKey index="+PRVKindex+" PubKey index="+PUBKindex);
		// The same type rule as setPublicKeyInfo applies. For data, secret or WRONG types the
		// certificate string is not kept.
		switch (type) {
		case -1: 	// solo chiavi
		case PUBK:  // 2 Public Key
		case PRVK:  // 3 Private Key
		case CERT:	// 1 certificati
			logger.debug( "***set b64cert ");
			b64cert = cert;
			break;
		default:	// data, seck, err
			logger.debug( "***skip set b64cert for type "+type);
		}
	}
}
