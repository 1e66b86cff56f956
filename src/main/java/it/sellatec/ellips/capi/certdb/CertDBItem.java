/*
 * Represents one entry of a certificate database: the DER bytes plus a derived name, subject,
 * issuer, type, trust, key-usage class and a set of EllipsUsage tags. Construction goes through
 * init, which parses the certificate, classifies it with guessType, picks a default trust from
 * that type, computes the usage class with evalUsageType and may add FEA_SIGNATURE. Type, trust,
 * usage, status, revocation and CDP live as strings in the ht map. getAsStringHashMap turns that
 * map and the dedicated fields into an INI section, and initAsStringHashMap restores them.
 * isAdmittedByProfile maps the EllipsUsage tags onto validation profiles.
 */
package it.sellatec.ellips.capi.certdb;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ini.IniSerializableObject;
import it.sellatec.vol.utils.Constants;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class CertDBItem implements Comparable, IniSerializableObject {

    private static Logger logger = EllipsLoggerFactory.getLogger(
            Constants.CAPI_LOGGER_NAME);

    /**
     * Verbose debug logging is on unless the capi.certdb.verbose system property is set to
     * something other than exactly "true". The flag is also passed to every Certificate built here
     * except the one in extractCDP.
     */
    private static final boolean VERBOSE = "true".equals(System.getProperty("capi.certdb.verbose", "true"));

	/**
	 * Type codes are single bits so they can be used as masks: ALL_CA is INTERMEDIATE_CA|ROOT_CA
	 * (0x02|0x04 = 0x06) and ALL adds END_ENTITY to give 0x07. SUSPECT lies outside ALL.
	 */
	public static final int UNKNOWN = 0x00;
	public static final int END_ENTITY = 0x01;
	public static final int INTERMEDIATE_CA = 0x02;
	public static final int ROOT_CA = 0x04;
	public static final int ALL_CA = 0x06;
	public static final int ALL = 0x07;
	public static final int SUSPECT = 0x08;

	/**
	 * Trust levels form an ordered range from UNTRUSTED (0) to TRUSTED (2); setTrust rejects
	 * anything outside it.
	 */
	public static final int TRUSTED = 0x02;
	public static final int INHERIT = 0x01;
	public static final int UNTRUSTED = 0x00;

	/**
	 * Usage classes are single bits, and evalUsageType returns exactly one of them; ALL_USAGE_TYPE
	 * (0x7F) is the OR of all seven.
	 */
	public static final int ONLY_SIGN = 0x01;
	public static final int SIGN = 0x02;
	public static final int ONLY_CIPH = 0x04;
	public static final int CIPH = 0x08;
	public static final int GENERIC = 0x10;
	public static final int OTHER = 0x20;
        
        public static final int ONLY_OTHER = 0x40;
	
	public static final int ALL_USAGE_TYPE = 0x7F;


	/**
	 * Origin codes kept in the source field and written under LBL_SOURCE; getSourceAsString gives
	 * their labels.
	 */
	public static final int SOURCE_TYPE_SYSTEM = 0;
	public static final int SOURCE_TYPE_TSL = 1;
	public static final int SOURCE_TYPE_USER = 2;
	public static final int SOURCE_TYPE_UNKNOWN = 3;
	public static final int SOURCE_TYPE_CAISSUER = 4;
	public static final int SOURCE_TYPE_PRETSL_CAISSUER = 5;
	public static final int SOURCE_TYPE_SIGNER_CERTIFICATE = 6;


	/**
	 * Each tag's value is a distinct power of ten, so a set of tags is stored as the sum of their
	 * values. initAsStringHashMap reads it back by greedy subtraction, which relies on the
	 * constants being declared from largest to smallest.
	 */
	public enum EllipsUsage {
            SEAL_SIGNATURE(100000000),                  
            QUALIFIED_SIGNATURE_ONLY(10000000),         
            QUALIFIED_TIME_STAMP(1000000),
            QUALIFIED_SIGNATURE(100000),
            NOTAR_GRAPHOMETRIC_SIGNATURE(10000), 
            GRAPHOMETRIC_SIGNATURE(1000),      
            FEA_SIGNATURE(100), 
            CNS_AUTHENTICATION(10),             
            GENERIC_TRUSTED_ROOT(1);             
            private final int value;
            EllipsUsage(int value){
                this.value = value;
            }
            public int value(){
                return value;
            }
        }
	

	/**
	 * String-valued attributes keyed by the LBL_ constants (type, trust, usage, status, revoked,
	 * cdp and anything added through put). init replaces it with a new map, so entries stored
	 * before init are lost.
	 */
	private HashMap<String, Object> ht = new HashMap<String, Object>();
	private String sectionID = null;
	private CertDB parent = null;
	private byte[] cert = null;
	private String name = null;
	private String subject = null;
	private String issuer = null;
	/**
	 * When false, tslId is neither read from nor written to the INI map, and it is not compared in
	 * isEqualTo or printed by toString.
	 */
	private boolean storeTSLId = false;
	private String tslId = "";
	private int source = SOURCE_TYPE_UNKNOWN;
	private List<EllipsUsage> ellipsUsages = new ArrayList<EllipsUsage>(); 
	/**
	 * Set by getUsage when it had to compute a missing usage value, so updateKeyUsage reports that
	 * the usage was derived rather than loaded.
	 */
	private boolean updateUsage = false;

	/**
	 * Keys of the ht map and of the INI section. LBL_CERT, LBL_SOURCE and LBL_ELLIPS_USAGES are
	 * served from fields instead of ht, and LBL_TSLID is too when storeTSLId is set.
	 */
	public static final String LBL_CERT = "cert";
	public static final String LBL_TYPE = "type";
	public static final String LBL_NAME_UTF = "name.utf";
	public static final String LBL_NAME = "name";
	public static final String LBL_SUBJ = "subj";
	public static final String LBL_ISS = "iss";
	public static final String LBL_USAGE = "usage";
	public static final String LBL_STATUS = "status";
	public static final String LBL_SOURCE = "source";
	public static final String LBL_ELLIPS_USAGES = "ellipsUsages";
	public static final String LBL_TRUST = "trust";
	public static final String LBL_TSLID = "tsl";
        public static final String LBL_REVOKED = "revoked";
	public static final String LBL_CDP = "cdp";


	/**
	 * Creates an item with no certificate; its fields stay at their defaults until
	 * initAsStringHashMap fills them.
	 */
	public CertDBItem() {
		super();
		ht = new HashMap<String, Object>();
	}

	/**
	 * Builds a user-sourced item; init gives it FEA_SIGNATURE when the certificate's usage class
	 * is not a signing one.
	 */
	public CertDBItem(String id, byte[] cert) throws CertDBException,
			CapiException {
		this.init(id, cert, SOURCE_TYPE_USER, null);
	}

	/**
	 * A non-null list is kept as the same object rather than copied, and it suppresses the default
	 * FEA_SIGNATURE tag even when empty.
	 */
	public CertDBItem(String id, byte[] cert, List<EllipsUsage> ellipsUsages)
			throws CertDBException, CapiException {

		this.init(id, cert, SOURCE_TYPE_USER, ellipsUsages);
	}

	/**
	 * Order matters here: this.cert must be stored before evalUsageType runs, because that method
	 * rebuilds the Certificate from this.cert rather than from c. The bytes are re-encoded from
	 * the parsed certificate, so cert holds DER whichever form was passed in.
	 */
	private void init(String id, byte[] cert, int source,
			List<EllipsUsage> ellipsUsages) throws CapiException {

            if (VERBOSE)
                logger.debug  ("Creating a new certDBItem");

		this.sectionID = id;
		ht = new HashMap<String, Object>();

		this.source = source;
		this.ellipsUsages = new ArrayList<EllipsUsage>();

		Certificate c = new Certificate(cert, VERBOSE);
		try {
			this.cert = c.getInternalCert().getEncoded();
		} catch (CertificateEncodingException ex) {
			throw new CapiException("Certificate format unknown or not implemented",  30002, ex);
		}

		this.name = c.getName();

		this.subject = CertDBUtils.getSubjectFromCert(c,VERBOSE);
		this.issuer = CertDBUtils.getIssuerFromCert(c);

		// Default trust follows the type: end-entity and intermediate certificates inherit, roots
		// are trusted, and UNKNOWN or SUSPECT start untrusted.
		int type = this.guessType(c);
		ht.put(LBL_TYPE, new Integer(type).toString());
		switch (type) {
		case END_ENTITY:
		case INTERMEDIATE_CA:
			ht.put(LBL_TRUST, new Integer(INHERIT).toString());
			break;
		case ROOT_CA:
			ht.put(LBL_TRUST, new Integer(TRUSTED).toString());
			break;
		default:
			ht.put(LBL_TRUST, new Integer(UNTRUSTED).toString());
			break;
		}
                if (VERBOSE)
                    logger.debug("evaluating usage value ...");
                int use = evalUsageType();
                ht.put(LBL_USAGE, Integer.toString(use));

                if (VERBOSE)
                    logger.debug("setting usage value to {}", use);

		// A caller-supplied list wins. Otherwise FEA_SIGNATURE is added only when the usage class
		// has neither ONLY_SIGN (0x01) nor SIGN (0x02): for example, CIPH (0x08) gets it while
		// SIGN does not.
		if (ellipsUsages != null)
			this.ellipsUsages = ellipsUsages;
		else if ((use & 0x03) == 0)
			addEllipsUsage(EllipsUsage.FEA_SIGNATURE);

		// Status starts as an empty string, so getStatus returns non-null for items built this
		// way.
		ht.put(LBL_STATUS, "");
                if (VERBOSE)
                    logger.debug("Created {} with type={} trust={}", name, getTypeAsString(), getTrustAsString());

	}

	/**
	 * Returns DER when asDer is true, otherwise Base64 of the same bytes. The Base64 form is what
	 * Certificate is built from throughout this class and what is stored under LBL_CERT.
	 */
	public byte[] getCert(boolean asDer) {
		if (asDer)
			return cert;
		else
			return Base64.encode(cert);
	}

	/**
	 * Builds a new parsed Certificate from the Base64 form on each call.
	 */
	public Certificate getCertificate() throws CapiException {
		byte[] cert = getCert(false);
		return new Certificate(cert, VERBOSE);
	}

	public int compareTo(Object anotherObject) {
		return compareTo((CertDBItem)anotherObject);
	}

	public int compareTo(CertDBItem another) {
		String anotherName = another.getName();
		String thisName = this.getName();

		return thisName.compareTo(anotherName);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) throws CertDBException {
		this.name = name;
	}

	public String getSubject() {
		return this.subject;
	}

	/**
	 * Recomputes subject and issuer from the given certificate, which need not be the stored one.
	 */
	public void setSubjectAndIssuer(Certificate cert) throws CertDBException {
            this.subject = CertDBUtils.getSubjectFromCert(cert,VERBOSE);
            this.issuer = CertDBUtils.getIssuerFromCert(cert);
	}

	public String getIssuer() {
            return this.issuer;
		}

	/**
	 * The type is stored as a decimal string. A missing entry throws code 80000, and a non-numeric
	 * one throws NumberFormatException from parseInt.
	 */
	public int getType() throws CertDBException {
		String type = (String) ht.get(LBL_TYPE);
		if (type == null) {
			throw new CertDBException("Null type", 80000);
		}
		return Integer.parseInt(type);

	}
	/**
	 * Only the four single kinds have names; masks such as ALL_CA map to "UNKNOWN".
	 */
	public String getTypeAsString() throws CertDBException{
              int type = getType();
              String code = null;
              switch (type) {
                      case END_ENTITY:
                              code = "END_ENTITY";
                              break;
                      case INTERMEDIATE_CA:
                              code = "INTERMEDIATE_CA";
                              break;
                      case ROOT_CA:
                              code = "ROOT_CA";
                              break;
                      case SUSPECT:
                              code = "SUSPECT";
                              break;
                      default:
                              code = "UNKNOWN";
              }
              return code;
      }


	/**
	 * Only the three concrete kinds can be set. UNKNOWN (80012), SUSPECT (80008) and any other
	 * value (1002) are rejected with distinct codes and leave the stored type unchanged.
	 */
	public void setType(int type) throws CertDBException {
		switch (type) {
		case UNKNOWN:
			throw new CertDBException("Unknown type not allowed", 80012);
		case ROOT_CA:
		case END_ENTITY:
		case INTERMEDIATE_CA:

                        if (VERBOSE)
                            logger.debug("Change type to {}", type);

			ht.put(LBL_TYPE, new Integer(type).toString());
			break;
		case SUSPECT:
			throw new CertDBException("CA altered type not allowed", 80008);
		default:
			throw new CertDBException("Wrong type", 1002);
		}
	}
	/**
	 * Reclassifies the certificate from the stored bytes without changing the stored type.
	 */
	public int guessType() throws CertDBException, CapiException {
           
		Certificate c = new Certificate(getCert(false), VERBOSE);
		return guessType(c);
	}

	/**
	 * A certificate counts as a CA if basic constraints report true or the keyCertSign bit is set.
	 * It counts as self-signed only if subject equals issuer and its signature verifies with its
	 * own public key; a failed verification leaves selfsigned false. A CA with equal names is
	 * ROOT_CA if self-signed and SUSPECT otherwise, a CA with different names is INTERMEDIATE_CA,
	 * a non-CA with equal names is UNKNOWN, and any other certificate is END_ENTITY.
	 */
	private int guessType(Certificate c) throws CertDBException, CapiException {
		boolean ca = false;
		boolean same_subj_iss = false;
		boolean selfsigned = false;

		// 0x20: keyCertSign key usage bit
		if (c.getBasicConstraints() || (c.getKeyUsageBits() & 0x20) > 0) {
                        if (VERBOSE)
                            logger.debug("guessType: CA extensions found ");
			ca = true;
		}

		if (c.getSubjectDN().equals(c.getIssuerDN())) {
			same_subj_iss = true;
			try {
				c.getInternalCert().verify(c.getInternalCert().getPublicKey());
				selfsigned = true;
			} catch (Exception exc) {
			}
		}
		if (ca) {
			if (same_subj_iss) {
				if (selfsigned) {
                                    if (VERBOSE) 
                                        logger.debug("guessType: cert with CA extensions and self signed, type=ROOT_CA");
					return ROOT_CA;
				} else {
                                    if (VERBOSE) 
                                        logger.debug("guessType: cert with CA extensions and same subject&issuer NOT self signed, type=SUSPECT");

					return SUSPECT;
				}
			} else
                            if (VERBOSE) 
                                logger.debug("guessType: cert with CA extensions and NOT self signed, type=INTERMEDIATE_CA");

			// Reached only when subject and issuer differ, since the equal-names branch returns in
			// both of its cases.
			return INTERMEDIATE_CA;

		} else {
			if (same_subj_iss) {
				if (selfsigned){
                            if (VERBOSE)
                                logger.debug("guessType: cert without CA extensions and self signed, type=UNKNOWN");
					return UNKNOWN;
                }
				else{
                            if (VERBOSE)
                                logger.debug("guessType: cert without CA extensions and same subject&issuer NOT self signed, type=UNKNOWN");
					return UNKNOWN;
                }
			} else{
                            if (VERBOSE)
                                logger.debug("guessType: cert without CA extensions and NOT self signed, type=END_ENTITY");
				return END_ENTITY;
            }
		}
	}

	/**
	 * Trust uses the same decimal-string storage as the type; a missing entry gives code 80000.
	 */
	public int getTrust() throws CertDBException {
		String t = (String) ht.get(LBL_TRUST);
		if (t == null) {
			throw new CertDBException("Null trust", 80000);
		}
		return Integer.parseInt(t);
	}
	public String getTrustAsString() throws CertDBException {
            int t = getTrust();
            String code =null;
            switch (t) {
                    case TRUSTED:
                            code = "TRUSTED";
                            break;
                    case INHERIT:
                            code = "INHERIT";
                            break;
                    case UNTRUSTED:
                            code = "UNTRUSTED";
                            break;
                    default:
                            code = "UNKNOWN";
                            break;
            }
            return code;

    }


	/**
	 * INHERIT is refused for a certificate whose subject equals its issuer and whose verify call
	 * on its own encoding succeeds. If reading or verifying throws, the certificate is treated as
	 * not self-signed and the change goes through. Example: setTrust(1) on such a root throws
	 * 80009, while setTrust(2) succeeds.
	 */
	public void setTrust(int trust) throws CertDBException {
		if (trust < UNTRUSTED || trust > TRUSTED) {
			throw new CertDBException("Wrong trust value", 1002);
		}
		if (trust == INHERIT) {
			boolean root = false;
			try {
				Certificate c = getCertificate();
				if (c.getSubjectDN().equals(c.getIssuerDN())) {
					c.verify(Util.getBytes(c.getEncoded()));
					root = true;
				}
			} catch (Exception exc) {
			}
			if (root) {
				throw new CertDBException("Cannot set INHERIT trust to self-signed certs", 80009);
			}
		}
                if (VERBOSE)
                    logger.debug("Change trust to {}", trust);
		ht.put(LBL_TRUST, new Integer(trust).toString());
	}

        /**
         * Revocation is a flag that is either present as "1" or absent; false removes the key
         * rather than storing "0".
         */
        public void setRevoked(boolean value){
            if(value) {
                ht.put(LBL_REVOKED, "1");
            }
            else
            {
                ht.remove(LBL_REVOKED);
            }
        }
        
        /**
         * A missing key makes rev null, and the resulting exception is caught, so an absent entry
         * means not revoked.
         */
        public boolean isRevoked(){
            try{
                String rev=(String)ht.get(LBL_REVOKED);
                if (!rev.equals("1"))
                    return false;
                else
                    return true;
            }
            catch(Exception ex){
                if (VERBOSE)
                    logger.debug(ex.getMessage(), ex);
                return false;
            }
        }
        
	/**
	 * Usage is computed lazily: a missing or empty entry is derived with evalUsageType, stored
	 * back and flagged through updateUsage. Any failure in that step is reported as
	 * CertDBException 80000.
	 */
	public int getUsage() throws CertDBException {
            String usage = (String) ht.get(LBL_USAGE);
            try {
                if (usage == null || usage.equals("")) {

                    if (VERBOSE)
                        logger.debug("evaluating usage value ...");
                    
                    int use = evalUsageType();
                    
                    if (VERBOSE)
                        logger.debug("setting usage value to {}", use);

                    usage = new Integer(use).toString();
                    this.updateUsage = true;
                }

                ht.put(LBL_USAGE, usage);
            } catch (Exception ex) {
                if (VERBOSE)
                    logger.debug(ex.getMessage(), ex);
                throw new CertDBException("Null usage", 80000);
            }

            return Integer.parseInt(usage);

	}

	/**
	 * Only single flags have names; any other value prints as "USAGE UNKNOWN".
	 */
	public String getUsageAsString() throws CertDBException {
		
		int usage = getUsage();
		String code = null;
		switch (usage) {
		case ONLY_SIGN:
			code = "ONLY_SIGN";
			break; 
		case SIGN:
			code = "SIGN";
			break;
		case ONLY_CIPH:
			code = "ONLY_CIPH";
			break;
		case CIPH:
			code = "CIPH";
			break;
		case GENERIC:
			code = "GENERIC";
			break;
		case OTHER:
			code = "OTHER";
			break;
                case ONLY_OTHER:
                        code = "ONLY_OTHER";
                        break;
			
			
			
		default:
			code = "USAGE UNKNOWN";
		}
		return code;
	}
        

	/**
	 * Source codes outside the listed ones give an empty string.
	 */
	public String getSourceAsString() {
        String code = null;
        switch (source) {
                case SOURCE_TYPE_SYSTEM:
                        code = "system";
                        break;
                case SOURCE_TYPE_TSL:
                        code = "TSL";
                        break;
                case SOURCE_TYPE_UNKNOWN:
                        code = "unknown";
                        break;
                case SOURCE_TYPE_USER:
                        code = "user";
                        break;
                case SOURCE_TYPE_CAISSUER:
                        code = "caIssuer";
                        break;
                case SOURCE_TYPE_PRETSL_CAISSUER:
                        code = "preCAIssuer";
                        break;
                case SOURCE_TYPE_SIGNER_CERTIFICATE:
                        code = "signerCertificate";
                        break;
                default:
                    code = "";
                    break;
        }
        return code;
    }

	public boolean updateKeyUsage() {
		return this.updateUsage;
	}

	/**
	 * Package-private, so only classes in this package can re-key the item.
	 */
	void setID(String ID) {
		sectionID = ID;
	}

	public String getID() {
		return sectionID;
	}

	/**
	 * Maps key usage and extended key usage onto a single usage class. In several branches an EKU
	 * list counts as accepted only when every OID in it is one of the three listed below. A single
	 * OID outside them makes the result OTHER, or ONLY_OTHER when the EKU extension is critical.
	 * hasEmailProt, by contrast, is true if any OID is email protection.
	 */
	private int evalUsageType() throws CertDBException, CapiException {
		Certificate c = new Certificate(getCert(false), VERBOSE);

		// 6: key usage extension, 30: extended key usage extension
		boolean iscrit = c.isCritical(6);
		int kubits = c.getKeyUsage();

                if (VERBOSE){
                    logger.debug("evalUsageType: iscritical = {} KeyUsageBits= {}", iscrit, kubits);
                    logger.debug(" KeyUsageBits is {}", c.keyUsageToString(kubits));
                }
		boolean iscritExt = c.isCritical(30);
		String[] extku = c.getExtendedKeyUsage();

                if (logger.isDebugEnabled()) {
                    if (VERBOSE)
                        logger.debug("critical = {} ExtendedKeyUsage ", iscritExt);
                    for (int i = 0; i < extku.length; i++)
                        if (VERBOSE)
                            logger.debug("{}:{}", i, extku[i]);
                }

		boolean hasEmailProt = false;
		String emailProtID = "1.3.6.1.5.5.7.3.4";
		String sellatecOID = "1.3.159.5.1";
		String pdfSigning = "1.2.840.113583.1.1.5";

                if (VERBOSE)
                    logger.debug("searching emailProtectionID {}", emailProtID);
		// This any-match test is used only by the branches without nonRepudiation.
		for (int i = 0; i < extku.length; i++)
			if (emailProtID.equals(extku[i])) {
                            if (VERBOSE) 
                                logger.debug("found emailProtectionID ");
				hasEmailProt = true;
				break;
			}

		// With no key usage bits the result is GENERIC, unless an EKU list holds an OID outside
		// the accepted three. Example: a non-critical EKU list with email protection and one other
		// OID gives OTHER.
		if (kubits == 0x00) {
			if (extku.length > 0) {
				boolean found = false;
				// found ends true only if every entry matches; the first non-matching OID resets
				// it and stops the scan.
				for (int i = 0; i < extku.length; i++) {
					if (emailProtID.equals(extku[i]) || sellatecOID.equals(extku[i]) || pdfSigning.equals(extku[i])) {
						found = true;
					} else {
						found = false;
						break;
					}
				}

				return (!found ) ? (iscritExt ? ONLY_OTHER : OTHER) : GENERIC;
			} else
				return GENERIC;
		}

		// 0x02: nonRepudiation key usage bit
		if ((kubits & 0x02) > 0) {
                    if (VERBOSE)
                        logger.debug("evalUsageType: nonRepudiation set");
			// Covers nonRepudiation combined with bits other than 0x01. With any 0x0C bit, the
			// result is GENERIC unless the EKU list has a foreign OID. Without a 0x0C bit, the
			// class is OTHER, or ONLY_OTHER when key usage (or the EKU extension, if a foreign OID
			// is present) is critical.
			if(kubits!=0x02 && kubits!=0x03){
                            if (VERBOSE)
                                logger.debug("nonRepudiation SHOULD NOT be combined");
				if((kubits & 0x0C) > 0){
                                    if (VERBOSE) 
                                        logger.debug("nonRepudiation SHOULD NOT be combined with cipher");
					if (extku.length > 0) {
						boolean found = false;
						for (int i = 0; i < extku.length; i++) {
							if (emailProtID.equals(extku[i]) || sellatecOID.equals(extku[i]) || pdfSigning.equals(extku[i])) {
								found = true;
							} else {
								found = false;
								break;
							}
						}
						return (!found ) ? (iscritExt ? ONLY_OTHER : OTHER) : GENERIC;
					} else {
						return GENERIC;
					}
				}
				else{
					if (extku.length > 0) {
						boolean found = false;
						for (int i = 0; i < extku.length; i++) {
							if (emailProtID.equals(extku[i]) || sellatecOID.equals(extku[i]) || pdfSigning.equals(extku[i])) {
								found = true;
							} else {
								found = false;
								break;
							}
						}
						return (!found ) ? (iscritExt ? ONLY_OTHER : OTHER) : iscrit ? ONLY_OTHER : OTHER;
					}
					else {
						return (iscrit)?ONLY_OTHER:OTHER;
					}
				}
			}
			else{
				if (extku.length > 0) {
					boolean found = false;
					for (int i = 0; i < extku.length; i++) {
						if (emailProtID.equals(extku[i]) || sellatecOID.equals(extku[i]) || pdfSigning.equals(extku[i])) {
							found = true;
						} else {
							found = false;
							break;
						}
					}
					return (!found ) ? (iscritExt ? ONLY_OTHER : OTHER) : SIGN;
				} else {
					return (kubits == 0x02 && iscrit) ? ONLY_SIGN : SIGN;
				}
			}
		}
		else {
			// Without nonRepudiation, a certificate that Certificate reports as CNS authentication
			// is GENERIC whatever its bits.
			boolean isCNSKey = c.isCNSAuthentication();
			if (isCNSKey) {
				return GENERIC;
			}

			// Exactly 0x01 gives SIGN.
			if (kubits == 0x01) {
				return SIGN;
			}

			// Bits within 0x0D, for values other than 0x04, 0x05, 0x08 and 0x0C, give CIPH, or
			// ONLY_CIPH when key usage is critical. An EKU list without email protection instead
			// gives OTHER or ONLY_OTHER by EKU criticality. The four listed values follow the same
			// rule when an EKU list exists and otherwise fall through to GENERIC. Example: 0x09
			// non-critical with no EKU gives CIPH, while 0x0C with no EKU gives GENERIC.
			if ((kubits & 0x0D) > 0) {
                                            if (VERBOSE)
                                                logger.debug("evalUsageType: dataEncipherment|keyEncipherment |digitalSignature set");
						if(kubits!=0x08 && kubits!=0x04 && kubits!=0x0C && kubits!=0x05){
							if((kubits & 0x02) > 0){
                                                            if (VERBOSE)
                                                                logger.debug("nonRepudiation SHOULD NOT be combined");
								if (extku.length > 0) {
									return hasEmailProt ? GENERIC : (iscritExt ? ONLY_OTHER : OTHER) ;
								}
								else{
									return GENERIC;
								}
							}
							else{
								if (extku.length > 0) {
									return hasEmailProt ? (iscrit ? ONLY_CIPH : CIPH) : (iscritExt ? ONLY_OTHER : OTHER );
								}
								else{
									return (iscrit) ? ONLY_CIPH : CIPH;
								}
							}
						}


				
				if (extku.length > 0) {
					return hasEmailProt ? (iscrit ? ONLY_CIPH : CIPH) : (iscritExt ? ONLY_OTHER : OTHER);
				}
			} else if ((kubits & 0x0E) == 0x00) {
                                    if (VERBOSE)
                                        logger.debug("evalUsageType: no sign&cipher bits set");
					if (extku.length > 0) {
						return hasEmailProt ? (iscrit ? ONLY_OTHER : OTHER) : (iscritExt ? ONLY_OTHER : OTHER );
					}
					return iscrit ? ONLY_OTHER : OTHER;
				
			}
                            // Reached only for 0x04, 0x05, 0x08 or 0x0C with no EKU list, since
                            // every other path returns earlier.
                            if (VERBOSE)
                                logger.debug("evalUsageType: generic");
				return GENERIC;
		}
	}

	public void setStatus(String status) {
                ht.put(LBL_STATUS, status);
	}

	/**
	 * Extracts the CDP URL of the specified type.
	 * If no type is specified the default for it is LDAP
	 * @param type the URL prefix to look for
	 */
	public String extractCDP(String type) throws CertDBException, CapiException {
		// The first URL whose prefix matches case-insensitively is returned in its original case,
		// and null is returned if none matches. Example: type "http" matches a URL starting with
		// "HTTP:".
		if (type==null) type="ldap";
		String type2=type.toUpperCase();
		Certificate cert = new Certificate(getCert(false));
		String[] values = cert.getCdpURLs();
		for (int i=0; i<values.length; i++) {
			String tmpValue=values[i];
			tmpValue=tmpValue.toUpperCase();
			if(tmpValue.startsWith(type2)) {
				return values[i];
			}
		}
		return null;
	}

	/**
	 * The CRL distribution point URL kept for this certificate, or null if none was set.
	 */
	public String getCDP() throws CertDBException {
		return (String) ht.get(LBL_CDP);
	}

	/**
	 * Sets the CRL distribution point URL; null is stored as "".
	 */
	public void setCDP(String s) throws CertDBException {
		if (s == null)
			s = "";
		ht.put(LBL_CDP, s);
	}

	public String getStatus() {
		return (String)ht.get(LBL_STATUS);
	}

	/**
	 * Restores the item from one INI section. init must run after the usages and source are read,
	 * because it takes them as arguments, and before status and CDP are copied, because it
	 * replaces ht. Since a non-null list is always passed, no default FEA_SIGNATURE is added on
	 * load. If init throws CapiException, the error is logged and the item keeps whatever had been
	 * set before the failure.
	 */
	public void initAsStringHashMap(
			HashMap<String, IniSerializableObject> mainTable, String sectionID,
			HashMap<String, String> map) {
		String strEllipsUsage = map.get(LBL_ELLIPS_USAGES);
		ArrayList<EllipsUsage> objArray = new ArrayList<EllipsUsage>();
		// the stored value is the sum of the values of the single usages
	    if ((strEllipsUsage!=null) && !(strEllipsUsage.equals("")))
		{
			// The sum is decoded greedily from the largest value. Example: 110 matches
			// FEA_SIGNATURE (100), leaving 10, then CNS_AUTHENTICATION, leaving 0. A value that is
			// not a sum of distinct tags leaves a remainder, which is logged, but the tags already
			// matched are still kept.
			int ellipsUsage = Integer.parseInt(strEllipsUsage);
			for (int iUsage = 0;iUsage<EllipsUsage.values().length;iUsage++)
			{
				if ((ellipsUsage - EllipsUsage.values()[iUsage].value()) >= 0)
				{
					objArray.add(EllipsUsage.values()[iUsage]);
					ellipsUsage = ellipsUsage - EllipsUsage.values()[iUsage].value();
				}
				if (ellipsUsage == 0)
					break;
			}
			if (ellipsUsage != 0)
				logger.error("ellips usages not valid for entry "+sectionID);
		}
		try {
			// A missing or non-numeric source falls back to SOURCE_TYPE_UNKNOWN.
			source = Integer.parseInt(map.get(LBL_SOURCE));
		} catch (Exception exc) {
			source = SOURCE_TYPE_UNKNOWN;
		}
		if (storeTSLId) {
			try {
				tslId = map.get(LBL_TSLID);
			} catch (Exception exc) {
			}
		}
                
		try {
			// The stored certificate is the Base64 text written by getAsStringHashMap, passed on
			// as its bytes.
			init(sectionID, map.get(LBL_CERT).getBytes(), source, objArray);
		} catch (CapiException ex) {
			logger.error("Unable to initialize the entry "+sectionID+ " "+ex.getMessage()+" code: "+ex.getErrorCode());
		}

		// Status is copied as stored, which can be null when the section has no status entry; CDP
		// is copied only when present.
		ht.put(LBL_STATUS, map.get(LBL_STATUS));
		if (map.get(LBL_CDP) != null)
			ht.put(LBL_CDP, map.get(LBL_CDP));

                // numeric section ids are replaced by a key not yet used in the main table
                String key=sectionID;
                try{
                    // id is reset to 0 after parsing, so the parsed number only detects a numeric
                    // id. Keys are tried from 0 upward until one is free in mainTable. If key
                    // generation throws, the error is logged and key keeps its last value.
                    int id=Integer.parseInt(sectionID);
                    id=0;
                    key = CertDB.generateKeyByItem(this,id);
                    if(id==0)
                        while (mainTable.containsKey(key)) {
							id++;
							key = CertDB.generateKeyByItem(this,id);
                        }
                }
                catch(NumberFormatException ne){
                }
                catch(Exception e){
                    logger.error("Impossibile inizializzare l'entry: " + e.getMessage());
                }

                // Overwrites the id that init stored, so getID reports the possibly regenerated
                // key.
                this.sectionID=key;

	}

	/**
	 * Values are kept as strings because getType, getTrust, getUsage and getStatus cast what they
	 * read to String.
	 */
	public void put(String key, Object value) {
		ht.put(key, value.toString());
	}

	public Object remove(String key) {
		return ht.remove(key);
	}

	/**
	 * Null map values become empty strings. cert, source and ellipsUsages are then written from
	 * the fields, replacing any ht entry with the same key.
	 */
	public HashMap<String, String> getAsStringHashMap() {
		HashMap<String, String> objReturn = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : ht.entrySet()) {

			if (entry.getValue() != null) {
				objReturn.put(entry.getKey(), entry.getValue().toString());
			} else {
				objReturn.put(entry.getKey(), "");
			}
		}


		objReturn.put(LBL_CERT, new String(Base64.encode(this.cert)));
		objReturn.put(LBL_SOURCE, "" + this.source);
		objReturn.put(LBL_ELLIPS_USAGES, getIniPropertyStringValue(LBL_ELLIPS_USAGES));

		if (this.storeTSLId)
			objReturn.put(LBL_TSLID, this.tslId);
		return objReturn;
	}

        @Override
	public String getIniPropertyStringValue(String property) {
		
		// cert, source, name and the usage sum come from fields, and both name.utf and name return
		// name. With storeTSLId false, LBL_TSLID drops out of the switch into the ht lookup. Any
		// other property is read from ht, giving null when absent.
		switch (property) {
			case LBL_CERT: return new String(Base64.encode(this.cert));
			case LBL_SOURCE: return (this.source + "");
			case LBL_NAME:
			case LBL_NAME_UTF: return this.name;
			case LBL_ELLIPS_USAGES:
				// The result is the sum of the tag values: QUALIFIED_SIGNATURE plus FEA_SIGNATURE
				// gives "100100", and an empty list gives "0".
				int somma = 0;
				for (EllipsUsage usage : this.ellipsUsages) { 
					somma = somma + usage.value();
				}
				
				return (somma+"");
			case LBL_TSLID: if (this.storeTSLId) return this.tslId;
		}
		
		Object value = ht.get(property);
		if (value != null)
			return value.toString();
		
		return null;
	}

	public CertDB getParent() {
		return parent;
	}

	void setParent(CertDB parent) {
		this.parent = parent;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}


	/**
	 * Returns the live list, so changes made by the caller affect the item.
	 */
	public List<EllipsUsage> getEllipsUsages() {
		return ellipsUsages;
	}

	/**
	 * Keeps the list free of duplicates added through this method.
	 */
	public void addEllipsUsage(EllipsUsage usage)
	{
		if (!(ellipsUsages.contains(usage)))
			ellipsUsages.add(usage);
	}
	public void addEllipsUsages(List<EllipsUsage> usages)
	{
		for (int i = 0; i< usages.size(); i++)
			addEllipsUsage(usages.get(i));
	}
	public boolean hasEllipsUsage(EllipsUsage usage)
	{
		return	ellipsUsages.contains(usage);
	}
	
	/**
	 * Clears the list in place, so a list handed to the constructor is emptied too.
	 */
	public void resetEllipsUsage()
	{
			ellipsUsages.clear();
	}
	/**
	 * Usage tags are compared by size and containment, followed by the scalar attributes. Those
	 * getters may throw CertDBException, and getUsage may compute and flag a missing value on
	 * either item. The certificate bytes and the CDP are not compared.
	 */
	public boolean isEqualTo(CertDBItem item) throws CertDBException {
		if (item == null)
			return false;
		if (getEllipsUsages().size() != item.getEllipsUsages().size())
			return false;
		for (CertDBItem.EllipsUsage usage : this.getEllipsUsages()) { 
			if (!(item.getEllipsUsages().contains(usage)))
				return false;
		}
		boolean ret = true;
		ret &= getSource() == item.getSource();
		ret &= getTrust() == item.getTrust();
		ret &= getUsage() == item.getUsage();
		ret &= getType() == item.getType();
		ret &= this.getID().equals(item.getID());
		ret &= this.getIssuer().equals(item.getIssuer());
		ret &= this.getName().equals(item.getName());
		ret &= this.getStatus().equals(item.getStatus());
		ret &= this.getSubject().equals(item.getSubject());
		if(this.storeTSLId)
			ret &= this.getTslId().equals(item.getTslId());
		return ret;
	}

	/**
	 * Gives the same ordering as compareTo, but reads the name fields directly.
	 */
	public static Comparator<CertDBItem> getCompByName() {

		Comparator<CertDBItem> comp = new Comparator<CertDBItem>() {
			public int compare(CertDBItem s1, CertDBItem s2) {
				return s1.name.compareTo(s2.name);
			}
		};
		return comp;
	}

	public String getTslId() {
		return tslId;
	}

	public void setTslId(String tslId) {
		this.tslId = tslId;
	}

	@Override
	public String toString() {
		// The type, trust and usage lines are left out when their getters throw.
		String ret = "";

		ret += String.format("  Name: %s\n", getName());
		ret += String.format("  ID: %s\n", getID());
		ret += String.format("  Subject: %s\n", getSubject());
		ret += String.format("  Issuer: %s\n", getIssuer());
		ret += String.format("  Status: %s\n", getStatus());
		try {
			ret += String.format("  Type: %s\n", getTypeAsString());
		} catch (CertDBException exc) {

		}
		try {
			ret += String.format("  Trust: %s\n", getTrustAsString());
		} catch (CertDBException exc) {

		}
		try {
			ret += String.format("  Usage: %s\n", getUsageAsString());
		} catch (CertDBException exc) {

		}
		ret += String.format("  Source: %s\n", getSourceAsString());
		ret += String.format("  Ellips usage: %s\n", getEllipsUsages().toString());

		if (this.storeTSLId)
			ret += String.format("  TSL id: %s\n", getTslId());
		return ret;
	}
	
	/**
	 * A null or unlisted profile gives false. The qualified profile admits QUALIFIED_SIGNATURE,
	 * QUALIFIED_TIME_STAMP, QUALIFIED_SIGNATURE_ONLY or SEAL_SIGNATURE. The advanced profile adds
	 * FEA_SIGNATURE and CNS_AUTHENTICATION to those four. The graphometric profile adds
	 * GRAPHOMETRIC_SIGNATURE and NOTAR_GRAPHOMETRIC_SIGNATURE to them. The CNS profile admits only
	 * CNS_AUTHENTICATION, and GENERIC_TRUSTED_ROOT admits no profile.
	 */
	public boolean isAdmittedByProfile(ValidationProfile profile){
		if (profile == null)
			return false;
		boolean admitted = false;
		switch (profile) {
			case QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE:
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_TIME_STAMP)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE_ONLY)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.SEAL_SIGNATURE)){
					admitted = true;
					break;
				}
				break;

			case CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
				if(this.hasEllipsUsage(EllipsUsage.CNS_AUTHENTICATION)){
					admitted = true;
				}
				break;

			case ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_TIME_STAMP)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE_ONLY)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.SEAL_SIGNATURE)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.FEA_SIGNATURE)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.CNS_AUTHENTICATION)){
					admitted = true;
					break;
				}
				break;
			
			case GRAPHOMETRIC_SIGNATURE_PROFILE:
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_TIME_STAMP)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE_ONLY)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.SEAL_SIGNATURE)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.GRAPHOMETRIC_SIGNATURE)){
					admitted = true;
					break;
				}
				if(this.hasEllipsUsage(EllipsUsage.NOTAR_GRAPHOMETRIC_SIGNATURE)){
					admitted = true;
					break;
				}
				break;
			default:
				break;
		}
		return admitted;		
	}

}
