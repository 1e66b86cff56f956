package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/** 
 * This class represents a single row of the cert DB.
 * 
 */
public class CertDBItem implements Comparable {
  /** Unknown type of certificate. */
  public final static int UNKNOWN = 0;
  /**
   * End Entity certificate.
   * That is a non self-signed certificate without CA extensions.
   */
  public final static int END_ENTITY = 1;
  /**
   * Intermediate CA certificate.
   * That is a non self-signed CA Certificate in the chain.
   */
  public final static int INTERMEDIATE_CA = 2;
  /**
   * Root CA certificate.
   * That is a self-signed CA certificate, the TOP level certificate for the chain.
   */
  public final static int ROOT_CA = 4;
  /**
   * CA certificate with same subject and issuer whose
   * signature does not verify.
   */
  public final static int SUSPECT = 8;
  /** Only CA certificate. */
  public final static int ALL_CA = 6;
  /** All certificates types. */
  public final static int ALL = 7;
  /** This CA is trusted. */
  public final static int TRUSTED = 2;
  /**
   * Trust value of a cert is inherited from its upper CA in the chain.
   */
  public final static int INHERIT = 1;
  /**
   * This CA is not trusted.
   */
  public final static int UNTRUSTED = 0;
  /** End entity certificate used only for signing. */
  public final static int ONLY_SIGN = 0x01;
  /** End entity certificate used for any signing operation. */
  public final static int SIGN = 0x02;
  /** End entity certificate used only for (de)ciphering. */
  public final static int ONLY_CIPH = 0x04;
  /** End entity certificate used for any (de)ciphering operation. */
  public final static int CIPH = 0x08;
  /** End entity certificate with no specific usage. */
  public final static int GENERIC = 0x10;
  /** End entity certificate with private usage, not covered by other classes. */
  public final static int OTHER = 0x20;
  /** End entity certificate with private usage, not covered by other classes. */
  public final static int ONLY_OTHER = 0x40;
  /**
   * To be used as a filter when looking for a perticular Usage value 
   */
  public final static int ALL_USAGE_TYPE = 0x7f;
  
  /**
   * Every field lives here as a string under an LBL_ key. Type, trust and usage are decimal
   * strings parsed on each read, so a non-numeric value makes those getters throw
   * NumberFormatException.
   */
  Hashtable ht=null;
  static final String LBL_NAME_UTF = "name.utf";
  static final String LBL_NAME = "name";
  static final String LBL_CERT = "cert";
  static final String LBL_TYPE = "type";
  static final String LBL_TRUST = "trust";
  static final String LBL_CDP = "cdp";
  static final String LBL_SUBJ = "subj";
  static final String LBL_ISS = "iss";
  static final String LBL_REVOKED = "revoked";
  static final String LBL_USAGE = "usage";
  int ID=0;
  /** The store containing this CertDBItem */
  CertDB parent=null;
  
  private boolean updateUsage=false;
  
  /** General flag used to choose if debug messages should be printed. */
  static boolean debug = false;
  
  /**
   * Constructs a copy of the given CertDBItem.
   * @param item the item to copy
   */
  public CertDBItem(CertDBItem item) {
    // Entries are copied by reference into a new table. ID and parent are not copied and stay 0
    // and null.
    ht = new Hashtable();
    copyEntry(item, LBL_SUBJ);
    copyEntry(item, LBL_ISS);
    copyEntry(item, LBL_CERT);
    // if something wrong, then name==null
    copyEntry(item, LBL_NAME);
    try {
      // A null name makes setNameUTF throw, caught below, so the copy then has no name.utf entry.
      setNameUTF((String)item.ht.get(LBL_NAME));
    } catch (Exception e) {
      if (debug) Trace.print(e);
    }
    try {
      // empty cdp if null
      String cdp = (String)item.ht.get(LBL_CDP);
      if (cdp==null || cdp.equals("")) cdp="";
      ht.put(LBL_CDP, cdp);
    } catch (Exception e) {
      if (debug) Trace.print(e);
    }
    copyEntry(item, LBL_TRUST);
    copyEntry(item, LBL_TYPE);
    try {
      // copy revoked only if equal to 1
      String revoked = (String)item.ht.get(LBL_REVOKED);
      // A missing entry makes equals throw, caught below, so the copy is not revoked. Any value
      // other than "1" is dropped as well.
      if (revoked.equals("1")) ht.put(LBL_REVOKED, revoked);
    } catch (Exception e) {
      if (debug) Trace.print(e);
    }
    try {
      // evaluate usage if missing
      String usage = (String)item.ht.get(LBL_USAGE);
      if (usage==null || usage.equals("")) {
        if (debug) print("evaluating usage value ...");
        // evalUsageType reads the certificate from this table, so the cert entry must already be
        // copied above.
        int usa = evalUsageType();
        if (debug) print("setting usage value to "+usa);
        usage = new Integer(usa).toString();
        // Marks the usage as computed rather than loaded, so the caller can tell through
        // updateKeyUsage that it should be saved.
        updateUsage=true;
      }
      ht.put(LBL_USAGE, usage);
    } catch (Exception e) {
      if (debug) Trace.print(e);
    }
  }
  /**
   * Constructs a CertDBItem using a cert.
   * @param name the label
   * @param cert the cert binary rapresentation
   * @throws CertDBException for UTF8 problems only
   * @throws CapiException   for getSubjectDN and getIssuerDN problems
   */
  public CertDBItem(String name, byte[] cert) throws CertDBException, CapiException {
    if (debug) print("Creating a new certDBItem:");
    ht = new Hashtable();
    Certificate crt = new Certificate(cert);
    // set subject and issuer (i.e. set keys)
    ht.put(LBL_SUBJ, crt.getSubjectDN());
    ht.put(LBL_ISS, crt.getIssuerDN());
    ht.put(LBL_CERT, crt.getEncoded());
    // if something wrong, then name==null
    if (name==null) name = crt.getName();
    // Must follow the cert entry. When no label is given, the name falls back to the certificate's
    // own name.
    setName(name);
    // evaluate type: only subj, issuer and cert must be set
    int type = guessType(crt);
    ht.put(LBL_TYPE, new Integer(type).toString());
    // Initial trust follows the type. Only a verified self-signed CA starts TRUSTED, UNKNOWN and
    // SUSPECT start UNTRUSTED, and everything else inherits.
    switch (type) {
    case UNKNOWN:
    case SUSPECT:
      ht.put(LBL_TRUST, new Integer(UNTRUSTED).toString());
      break;
    case ROOT_CA:
      ht.put(LBL_TRUST, new Integer(TRUSTED).toString());
      break;
    case END_ENTITY:
    case INTERMEDIATE_CA:
    default:
      // set inherit
      ht.put(LBL_TRUST, new Integer(INHERIT).toString());
      break;
    }
    // to retrive from crt and set CDP field
    String cdpStr = this.extractCDP(null);
    // Only an LDAP URL is stored. With none, the CDP entry stays absent and getCDP returns null,
    // whereas the copy constructor stores "".
    if (cdpStr!=null) setCDP(cdpStr);
    if (debug) print("evaluating usage value ...");
    // updateUsage stays false here, because the usage is computed at creation.
    int usa = evalUsageType();
    if (debug) print("setting usage value to "+usa);
    ht.put(LBL_USAGE, new Integer(usa).toString());
    if (debug) print("Created "+name+" with type="+getTypeAsString()+" trust="+getTrustAsString());
  }
  /**
   *  Get the certificate inside this wrapper.
   *  The certificate is described by its binary DER or Base64
   *  encoding rapresentations.
   *  @param encoded true for DER and false for BASE64
   *  @return byte array containing the cert
   *  @see #getCertificate()
   *  @see Certificate
   */
  public byte[] getCert(boolean encoded) throws CertDBException {
    String cert=(String)ht.get(LBL_CERT);
    if (cert==null) throw new CertDBException("Certificate is void", 80000);
    // The cert is kept as text. true Base64-decodes that text and false returns the text's own
    // bytes. A missing cert and either failure become CertDBException 80000.
    if (encoded) try {
      return Util.base64DecodeStr(cert);
    } catch (CapiException e) {
      if (debug) Trace.print(e);
      throw new CertDBException("Certificate is not base64", 80000);
    } else try {
      // must be ascii as java.lang.String is unicode
      return Util.getBytes(cert);
    } catch (CapiException e) {
      if (debug) Trace.print(e);
      throw new CertDBException(e.getMessage(), 80000);
    }
  }
  /**
   * Returns an internal representation of the cert.
   * Note this returned cert is a fresh copy of the original one.
   * @return cert representation in Certificate
   * @throws CapiException
   * @see #getCert(boolean)
   * @see Certificate
   */
  public Certificate getCertificate () throws CapiException {
    // A new Certificate is built from the stored text on every call.
    byte b[] = getCert(false);
    return new Certificate(b);
  }
  /**
   * Returns the name of the certificate.
   * @return certificate name
   */
  public String getName() {
    String name=(String)ht.get(LBL_NAME);
    String nameUtf=(String)ht.get(LBL_NAME_UTF);
    // A non-empty name.utf wins over the plain name. Only a Base64 failure falls back to the plain
    // name; fromUTF8 reports its own failures as an empty string.
    if (nameUtf!=null && nameUtf.length()>0) try {
      //name contains utf encoding
      name = fromUTF8(Util.base64DecodeStr(nameUtf));
    } catch (Exception e) {
      // keep the plain name
    }
    return name;
  }
  /**
   * Sets the name of the certificate.
   * @param name the new name
   */
  public void setName(String name) throws CertDBException {
    if (debug) print("setName to "+name);
    ht.put(LBL_NAME, name);
    // Keeps name.utf in step with the plain name, since a stale name.utf would override it in
    // getName.
    setNameUTF(name);
  }
  /**
   * Set the utf name for the certificate.
   * @param name supposely a UNICODE string.
   * @throws CertDBException
   */
  private void setNameUTF(String name) throws CertDBException {
    // writeUTF prepends a two-byte length, so the test below holds only when some character needs
    // more than one byte. "abc" gives 5 bytes, 5-2=3, not above 3, so "" is stored. "café" gives 7
    // bytes, 5 > 4, so the Base64 form is stored.
    byte[] nameBytes=toUTF8(name);
    // A null name throws NullPointerException here, because toUTF8 has already returned an empty
    // array. An encoding failure also gives an empty array, and then "" is stored.
    if (nameBytes.length-2 > name.length()) try {
      ht.put(LBL_NAME_UTF, Util.newString(Util.base64Encode(nameBytes)));
    } catch (Exception e) {
      // ignore, utf name left unchanged
    }
    else ht.put(LBL_NAME_UTF, "");
  }
  /**
   * Get the type of cert stored in this wrapper.
   * @return one of UNKNOWN, END_ENTITY, INTERMEDIATE_CA, ROOT_CA, SUSPECT
   * @throws CertDBException for error on reading from storage
   */
  public int getType() throws CertDBException {
    String type=(String)ht.get(LBL_TYPE);
    if (type==null) throw new CertDBException("Null type", 80000);
    return Integer.parseInt(type);
  }
  /**
   * Get the type in human readable format.
   * @return one of:
   * UNKNOWN
   * END_ENTITY
   * INTERMEDIATE_CA
   * ROOT_CA
   * SUSPECT
   * @see #getTrustAsString()
   */
  public String getTypeAsString() throws CertDBException {
    switch(getType()) {
    case END_ENTITY:
      return "END_ENTITY"; //$NON-NLS-1$
    case INTERMEDIATE_CA:
      return "INTERMEDIATE_CA"; //$NON-NLS-1$
    case ROOT_CA:
      return "ROOT_CA"; //$NON-NLS-1$
    case SUSPECT:
      return "SUSPECT"; //$NON-NLS-1$
    default:
    case UNKNOWN:
      return "UNKNOWN"; //$NON-NLS-1$
    }
  }
  /**
   * Change/set the type.
   * @param type one of
   * <ul>
   * <li>END_ENTITY</li>
   * <li>INTERMEDIATE_CA</li>
   * <li>ROOT_CA</li>
   * </ul>
   * @throws CertDBException for UNKNOWN, SUSPECT or invalid type
   * @see #getTypeAsString()
   */
  public void setType(int type) throws CertDBException {
    // Only the three real types can be set by hand. UNKNOWN and SUSPECT come only from guessType
    // and get their own codes; any other value gets 1002.
    switch(type) {
    case UNKNOWN :
      throw new CertDBException("Unknown type not allowed", 80012);
    case SUSPECT :
      throw new CertDBException("CA altered type not allowed", 80008);
    case END_ENTITY :
    case INTERMEDIATE_CA :
    case ROOT_CA  :
      if (debug) print("Change type to "+type);
      ht.put(LBL_TYPE, new Integer(type).toString());
      break;
    default :
      throw new CertDBException("Wrong type", 1002);
    }
  }
  /**
   * Evaluate the type of this certificate.
   * @return a certDBItem.type
   * @throws CertDBException for database problems
   * @see CertDBItem
   */
  public int guessType() throws CertDBException, CapiException {
    return guessType(new Certificate(getCert(false)));
  }
  /**
   * This method is used to guess the certDBItem type
   * @param crt the certificate to process
   * @return a certDBItem.type
   * @throws CertDBException for database problems
   * @throws CapiException for getSubjectDN and getIssuerDN problems
   */
  private int guessType(Certificate crt)
                        throws CertDBException, CapiException {	
    boolean BasicCA = false;
    boolean sameSubjectIssuer = false;
    boolean verified = false;
    // The signature check uses the stored cert, not the crt argument, so the cert entry must be
    // present even when crt is given.
    byte[]  cert = getCert(false);
    // basic constraints or keyCertSign bit (0x20)
    if (crt.getBasicConstraints() || (crt.getKeyUsageBits() & 0x20) > 0) {
      if (debug) print("guessType: CA extensions found ");
      BasicCA = true;
    }
    
    // A matching subject and issuer is not enough on its own. The cert must also verify against
    // itself to count as self-signed.
    if (crt.getSubjectDN().equals(crt.getIssuerDN())) {
      sameSubjectIssuer=true;
      try {
        crt.verify(cert);
        verified = true;
      } catch (Exception e) {
        verified = false;
      }
    }
    
    //for ca certs monitor that cert is selfsigned 
    if (BasicCA) {
      // A CA with the same subject and issuer is ROOT_CA if it verifies and SUSPECT if it does
      // not. A CA with a different issuer is INTERMEDIATE_CA.
      if(sameSubjectIssuer) { //if same subject & issuer then check signature 
        if (verified) {
          if (debug) print("guessType: cert with CA extensions and self signed, type=ROOT_CA");
          return ROOT_CA;
        } else {
          // anyway it's a problem.
          if (debug) print("guessType: cert with CA extensions and same subject&issuer NOT self signed, type=SUSPECT");
          return SUSPECT;
        }
      } else { //cert isn't selfsigned
        if (debug) print("guessType: cert with CA extensions and NOT self signed, type=INTERMEDIATE_CA");
        return INTERMEDIATE_CA;
      }
    } else { // entity certs should not be self signed
      if(sameSubjectIssuer){ //e end entities certificates should not be selfsigned
        // Without CA extensions, a same-name cert is UNKNOWN whether or not it verifies. Only a
        // different issuer gives END_ENTITY.
        if (verified) {
          if (debug) print("guessType: cert without CA extensions and self signed, type=UNKNOWN");
          return UNKNOWN;
        } else {
          if (debug) print("guessType: cert without CA extensions and same subject&issuer NOT self signed, type=UNKNOWN");
          return UNKNOWN;
        }
      } else { // cert is not selfsigned
        if (debug) print("guessType: cert without CA extensions and NOT self signed, type=END_ENTITY");
        return END_ENTITY;
      }
    }
  }
  /**
   * Get the trust of this certificate.
   * @return one of UNTRUSTED, INHERIT, TRUSTED
   * @throws CertDBException for error on reading from storage
   * @see #getTrustAsString()
   */
  public int getTrust() throws CertDBException {
    String trust=(String)ht.get(LBL_TRUST);
    if (trust==null) throw new CertDBException("Null trust", 80000);
    return Integer.parseInt(trust);
  }
  /**
   * Get the trust in human readable format.
   * @return one of:
   * UNTRUSTED
   * INHERIT
   * TRUSTED
   * UNKNOWN
   * @see #getTypeAsString()
   */
  public String getTrustAsString() throws CertDBException {
    switch(getTrust()) {
    case UNTRUSTED:
      return "UNTRUSTED"; //$NON-NLS-1$
    case INHERIT:
      return "INHERIT"; //$NON-NLS-1$
    case TRUSTED:
      return "TRUSTED"; //$NON-NLS-1$
    default:
      return "UNKNOWN"; //$NON-NLS-1$
    }
  }
  /**
   * Change/set the trust.
   * @param trust   one of c.UNTRUSTED, c.INHERIT or c.TRUSTED
   * @throws CertDBException for wrong trust value or INHERIT on a self-signed cert
   * @see #getTrustAsString()
   */
  public void setTrust(int trust) throws CertDBException {
    // Anything outside 0..2 is rejected with 1002.
    if (trust < UNTRUSTED || trust > TRUSTED) 
      throw new CertDBException("Wrong trust value", 1002);
    // we cannot set INHERIT for self sign CA
    if(trust == INHERIT) {
      // Self-signed means same subject and issuer plus a signature that verifies against its own
      // encoding. Any exception in this check counts as not self-signed, so INHERIT is then
      // accepted.
      boolean selfverified=false;
      try {
        Certificate cert=getCertificate();
        if(cert.getSubjectDN().equals(cert.getIssuerDN())) {
          cert.verify(Util.getBytes(cert.getEncoded()));
          // self signed
          selfverified=true;
        }
      } catch (Exception e) {
        // not self signed
        selfverified=false;
      }
      if (selfverified) throw new CertDBException("Cannot set INHERIT trust to self-signed certs", 80009);
    }
    if (debug) print("Change trust to "+trust);
    ht.put(LBL_TRUST, new Integer(trust).toString());
  }
  /**
   * Extracts the CDP URL of the specified type.
   * If no type is specified the default for it is LDAP
   * @param type the URL prefix to look for
   */
  public String extractCDP(String type) throws CertDBException, CapiException {
    // Matching is a case-insensitive prefix test, so the default "ldap" also matches "LDAPS..."
    // URLs. The first match is returned in its original case, or null when none matches.
    if (type==null) type="ldap";
    String type2=type.toUpperCase();
    Certificate cert = new Certificate(getCert(false));
    String[] values = cert.getCdpURLs();
    for (int i=0; i<values.length; i++) {
      String tmpValue=(String)values[i];
      tmpValue=tmpValue.toUpperCase();
      if(tmpValue.startsWith(type2)) {
        return values[i];
      }
    }
    return null;
  }
  /**
   * Gets the CDP URL
   * @return the CDP string or null
   */
  public String getCDP() throws CertDBException {
    return (String)ht.get(LBL_CDP);
  }
  /**
   * Sets the CDP URL
   * @param s the string
   */
  public void setCDP(String s) throws CertDBException {
    if (debug) print("Change CDP to "+s);
    // null is normalised to "", so a CDP set here is never null afterwards.
    if (s==null) s="";
    ht.put(LBL_CDP, s);
  }
  public void setRevoked (boolean revoked) {
    // Clearing removes the entry rather than storing "0". isRevoked accepts only "1".
    if(revoked) 
      ht.put(LBL_REVOKED, "1");
    else 
      ht.remove(LBL_REVOKED);
    }
  public boolean isRevoked() {
    try {
      String s=(String)ht.get(LBL_REVOKED);
      if (s.equals("1")) return true;
    } catch (Exception e) {
      if (debug) Trace.print(e);
    }
    return false;
  }
  /**
   * Returns the name of the certificate.
   * @return certificate name
   */
  public String toString() {
    return getName();
  }
  /**
   * Returns the usage value for this certificate
   */
  public int getUsage() throws CertDBException {
    String usage = (String)ht.get(LBL_USAGE);
    try {
      // Same lazy fill as in the copy constructor. If evaluation fails, a CertDBException is
      // thrown.
      if (usage==null || usage.equals("")) {
        if (debug) print("evaluating usage value ...");
        int usa = evalUsageType();
        if (debug) print("setting usage value to "+usa);
        usage = new Integer(usa).toString();
        updateUsage=true;
      }
      ht.put(LBL_USAGE, usage);
    } catch (Exception e) {
      if (debug) Trace.print(e);
      throw new CertDBException(e.getMessage(), 80000);
    }
    return Integer.parseInt(usage);
  }
  public String getUsageAsString() throws CertDBException {
    // Only single usage values have a name. Combined bits such as ALL_USAGE_TYPE give "USAGE
    // UNKNOWN".
    switch(getUsage()) {
    case ONLY_SIGN:
      return "ONLY_SIGN"; //$NON-NLS-1$
    case SIGN:
      return "SIGN"; //$NON-NLS-1$
    case GENERIC:
      return "GENERIC"; //$NON-NLS-1$
    case CIPH:
      return "CIPH"; //$NON-NLS-1$
    case ONLY_CIPH:
      return "ONLY_CIPH"; //$NON-NLS-1$
    case OTHER:
      return "OTHER"; //$NON-NLS-1$
    case ONLY_OTHER:
      return "ONLY_OTHER"; //$NON-NLS-1$
    default:
    return "USAGE UNKNOWN"; //$NON-NLS-1$
    }
  }
  /**
   * Tells whether the usage value was evaluated and should be saved.
   * @return the updateKeyUsage status
   */
  public boolean updateKeyUsage() {
    return updateUsage;
  }
  /**
   * Constructs a CertDBItem from already loaded data.
   * @param ht the data as read from ini
   * @param id the item id
   * @param p  the store containing this CertDBItem
   * @throws CertDBException 
   */
  CertDBItem(Hashtable ht, int id, CertDB p) throws CertDBException {
    // Adopts the given table without copying it, so later changes here also show in the caller's
    // table.
    this.ht = ht;
    ID = id;
    parent = p;
  }
  /**
   * Change the ID for this item.
   * @param id the ID to set
   */
  void setID(int id) {
      ID = id;
  }
  int getID() {
      return ID;
  }
  /**
   * Maps key usage, extended key usage and their critical flags to a single usage class.
   * Throughout, an extended key usage list without emailProtection yields OTHER, or ONLY_OTHER
   * when that extension is critical, whatever the key usage bits say.
   */
  private int evalUsageType ()
                              throws CertDBException, CapiException {
    //check cert
    Certificate crt = new Certificate(getCert(false));
    boolean keyUsageCritical = crt.isCritical(6);
    int keyUsage = crt.getKeyUsage();
    if (debug) print("evalUsageType: iscritical = "+keyUsageCritical+" KeyUsageBits= "+keyUsage);
    if (debug) print(" KeyUsageBits is "+crt.keyUsageToString(keyUsage));
    boolean extKeyUsageCritical = crt.isCritical(30);
    String[] tmp = crt.getExtendedKeyUsage();
    if (debug) {
      print("critical = "+extKeyUsageCritical + " ExtendedKeyUsage ");
      for (int counter=0; counter < tmp.length ; counter++)
        print(counter+":"+tmp[counter]);
    }
    String emailProtectionID = "1.3.6.1.5.5.7.3.4";
    boolean emailProtection = false;
    if (debug) print("searching emailProtectionID "+ emailProtectionID);
    for (int counter=0; counter < tmp.length ; counter++) {
      if (emailProtectionID.equals(tmp[counter])) {
        if (debug) print("found emailProtectionID " );
        emailProtection = true;
        break;
      }
    }
    // key usage bits: 1 digitalSignature, 2 nonRepudiation, 4 and 8 key/data encipherment
    if (keyUsage == 0) {
      // no key usage set
      if (tmp.length > 0) {
        //is email ext set?
        if (emailProtection) {
          return GENERIC;
        }
        else {
          // return setting depending on critical flag
          return extKeyUsageCritical?ONLY_OTHER:OTHER;          
        }
      }
      // With no key usage and no extended key usage the certificate counts as GENERIC.
      return GENERIC ;
    }
    // nonRepudiation is tested before the CNS authentication and digitalSignature cases, so it
    // decides the result whenever it is set.
    if ((2 & keyUsage) > 0) {
      if (debug) print("evalUsageType: nonRepudiation set");
      // nonRepudiation alone or with digitalSignature
      if (keyUsage == 2  ||
          keyUsage == (2  | 1 )) {
        if (tmp.length > 0) {
          //is email ext set?
          if (!emailProtection ) {
            // return setting depending on critical flag
            return extKeyUsageCritical?ONLY_OTHER:OTHER;
          }
          return SIGN;
        }
        // ONLY_SIGN needs nonRepudiation alone, critical key usage and no extended key usage. The
        // value 3 (with digitalSignature) always gives SIGN.
        if (keyUsage == 2)
          return keyUsageCritical?ONLY_SIGN:SIGN;
        return SIGN ;
      }
      else {
        if (debug) print("nonRepudiation SHOULD NOT be combined");
        // nonRepudiation combined with encipherment, such as 6 or 10, gives GENERIC. Combined with
        // other bits only, such as 0x12, it gives OTHER or ONLY_OTHER.
        if ((keyUsage & 0xc) > 0) {
          if (debug) print("nonRepudiation SHOULD NOT be combined with cipher");
          if (tmp.length > 0) {
            //is email ext set?
            if (!emailProtection ) {
              // return setting depending on critical flag
              return extKeyUsageCritical?ONLY_OTHER:OTHER;
            }
            return GENERIC;
          }
          return GENERIC ;
        }
        else {
          if (tmp.length > 0) {
            //is email ext set?
            if (!emailProtection ) {
              // return setting depending on critical flag
              return extKeyUsageCritical?ONLY_OTHER:OTHER;
            }
            return keyUsageCritical?ONLY_OTHER:OTHER;
          }
          //set only_other if nonrepudiation is set
          return keyUsageCritical?ONLY_OTHER:OTHER;
        }
      }
    } else if (crt.isCNSAuthentication()) {
      // Checked only when nonRepudiation is clear, and before the digitalSignature-only case.
      return GENERIC;
    }
    else if (keyUsage == 1 ) {
      // digital signature only
      return SIGN;
    }
    else if ((keyUsage & 0xd) > 0 ) {
      if (debug) print("evalUsageType: dataEncipherment|keyEncipherment "
                       +"|digitalSignature set");
      // Pure encipherment (4, 8 or 12), or 5, gives CIPH, or ONLY_CIPH when key usage is critical.
      if (keyUsage == 8 ||
          keyUsage == 4 ||
          keyUsage == 12 ||
          keyUsage == 5 ) {
        if (tmp.length > 0) {
          //is email ext set?
          if (!emailProtection ) {
            // return setting depending on critical flag
            return extKeyUsageCritical?ONLY_OTHER:OTHER;
          }
          return keyUsageCritical?ONLY_CIPH:CIPH;
        }
        return keyUsageCritical?ONLY_CIPH:CIPH;
      }
      else {
        if ((keyUsage & 2) > 0) {
          if (debug) print("nonRepudiation SHOULD NOT be combined");
          if (tmp.length > 0) {
            //is email ext set?
            if (!emailProtection ) {
              // return setting depending on critical flag
              return extKeyUsageCritical?ONLY_OTHER:OTHER;
            }
            return GENERIC;
          }
          return GENERIC ;
        }
        else {
          // Any other mix with digitalSignature or encipherment, such as 9 or 13, also gives CIPH
          // or ONLY_CIPH.
          if (tmp.length > 0) {
            //is email ext set?
            if (!emailProtection ) {
              // return setting depending on critical flag
              return extKeyUsageCritical?ONLY_OTHER:OTHER;
            }
            return keyUsageCritical?ONLY_CIPH : CIPH;
          }
          // because nonrepudiation not set we return cipher
          return keyUsageCritical?ONLY_CIPH : CIPH;
        }
      }
    }
    else if ((keyUsage & 0xe) == 0 ) {
      // Reached when the low four bits are all clear, such as for 0x10 alone. The result is OTHER
      // or ONLY_OTHER.
      if (debug) print("evalUsageType: no sign&cipher bits set");
      if (tmp.length > 0) {
        //is email ext set?
        if (!emailProtection ) {
          // return setting depending on critical flag
          return extKeyUsageCritical?ONLY_OTHER:OTHER;
        }
        return keyUsageCritical?ONLY_OTHER : OTHER;
      }
      return keyUsageCritical?ONLY_OTHER : OTHER;
    }
    else {
      if (debug) print("evalUsageType: generic");
      return GENERIC ;
    }
  }
  /**
   * writeUTF writes modified UTF-8 after a two-byte length. On failure, such as null input or more
   * than 65535 encoded bytes, an empty array comes back.
   */
  private byte[] toUTF8(String s) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(s);
      return baos.toByteArray();
    } catch (Exception e) {
      if (debug) Trace.print(e);
    }
    return new byte[0];
  }
  /**
   * Expects that length prefix. Any failure yields "" rather than an exception.
   */
  private String fromUTF8(byte[] b) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(b);
      DataInputStream dis = new DataInputStream(bais);
      return dis.readUTF();
    } catch (Exception e) {
      if (debug) Trace.print(e);
    }
    return "";
  }
  public int compareTo(Object o) {
    return this.compareTo((CertDBItem)o);
  }  
  public int compareTo(CertDBItem o) {
    // Orders by display name. An item whose name is null throws NullPointerException here.
    String tmp = o.getName();
    return this.getName().compareTo(tmp);
  }
  /**
   * Print a trace message.
   * @param s the message to print
   */
  private void print(String s) {
    Trace.print("[CertDBItem] " + s);  
  }
  /**
   * Copies one entry from the given item, skipping it when absent.
   */
  private void copyEntry(CertDBItem item, String key) {
    Object value = item.ht.get(key);
    if (value != null) ht.put(key, value);
  }
}
