package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.qc.PdsLocation;
import it.sellatec.ellips.capi.core.qc.PkixQCSyntaxv1;
import it.sellatec.ellips.capi.core.qc.PkixQCSyntaxv2;
import it.sellatec.ellips.capi.core.qc.QcKnown;
import it.sellatec.ellips.capi.core.qc.QcPDS;
import it.sellatec.ellips.capi.core.qc.QcStatement;
import it.sellatec.ellips.capi.core.qc.QcStatements;
import it.sellatec.ellips.capi.core.qc.QcType;

import org.slf4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

/** Container object that represents a Certificate */
public class Certificate {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** Constant value that identify exactly bit 0 (LSB) of the KeyUsage extension: 2^0 */
	public final static int digitalSignature = 1;
	/** Constant value that identify exactly bit 1 of the KeyUsage extension: 2^1 */
	public final static int nonRepudiation = 2;
	/** Constant value that identify exactly bit 2 of the KeyUsage extension: 2^2 */
	public final static int keyEncipherment = 4;
	/** Constant value that identify exactly bit 3 of the KeyUsage extension: 2^3 */
	public final static int dataEncipherment = 8;
	/** Constant value that identify exactly bit 4 of the KeyUsage extension: 2^4 */
	public final static int keyAgreement = 16;
	/** Constant value that identify exactly bit 5 of the KeyUsage extension: 2^5 */
	public final static int keyCertSign = 32;
	/** Constant value that identify exactly bit 6 of the KeyUsage extension: 2^6 */
	public final static int cRLSign = 64;
	/** Constant value that identify exactly bit 7 of the KeyUsage extension: 2^7 */
	public final static int encipherOnly = 128;
	/** Constant value that identify exactly bit 8 of the KeyUsage extension: 2^8 */
	public final static int decipherOnly = 256;
	/** Constant value that identify the AuthorityKeyIdentifier extension */
	public final static int EXT_AuthorityKeyIdentifier = 1;
	/** Constant value that identify the BasicConstraints extension */
	public final static int EXT_BasicConstraints = 2;
	/** Constant value that identify the CertificatePolicies extension */
	public final static int EXT_CertificatePolicies = 3;
	/** Constant value that identify the CRLDistributionPoints extension */
	public final static int EXT_CRLDistributionPoints = 4;
	/** Constant value that identify the IssuerAlternativeName (IssuerAltName) extension */
	public final static int EXT_IssuerAltName = 5;
	/** Constant value that identify the KeyUsage extension */
	public final static int EXT_KeyUsage = 6;
	/** Constant value that identify the SubjectAlternativeName (SubjectAltName) extension */
	public final static int EXT_SubjectAltName = 11;
	/** Constant value that identify the SubjectKeyIdentifier extension */
	public final static int EXT_SubjectKeyIdentifier = 12;
	/** Constant value that identify the SubjectDirectoryAttributes extension */
	public final static int EXT_SubjectDirectoryAttributes = 13;
	/** Constant value that identify the AuthorityInformationAccess (AuthorityInfoAccess) extension */
	public final static int EXT_AuthorityInfoAccess = 14;
	/** Constant value that identify the ExtendedKeyUsage extension */
	public final static int EXT_ExtendedKeyUsage = 30;
	/** Constant value that identify the QCStatements extension */
	public final static int EXT_QCStatements = 40;
	/** Constant value for committed value QcEuCompliance */
	public final static String QcEuCompliance = "QcEuCompliance";
	/** Constant value for committed value QcEuLimitValue */
	public final static String QcEuLimitValue = "QcEuLimitValue";
	/** Constant value for committed value QcEuRetentionPeriod */
	public final static String QcEuRetentionPeriod = "QcEuRetentionPeriod";
	/** Constant value for committed value QcSSCD */
	public final static String QcSSCD = "QcSSCD";
	/** Constant value for committed value pkixQCSyntax-v2 */
	public final static String pkixQCSyntaxv2 = "pkixQCSyntax-v2";

	/**
	 * This is the wrapped certificate that every getter reads. It can be null if the Base64 retry
	 * in the constructor yields null, or if the package constructor is given null. Only getEncoded
	 * and getFingerprint test for null.
	 */
	X509Certificate internalCert = null;
	/**
	 * Tri-state cache for isCNSAuthentication. Null means not yet computed; once set, the stored
	 * value is returned on every later call.
	 */
	private Boolean isCNSAuthentication = null;// tells if cert is cns auth, cached to save time
	private CertDBItem[] validatedChain = null;
	/**
	 * This flag is static, so switching it on turns on tracing for every instance at once.
	 */
	static boolean debug = false;
	/**
	 * These lookup tables belong to each instance and are filled by fillHT in both constructors.
	 * With nameToOid empty, every attribute lookup by name would throw 1002.
	 */
	private Hashtable<String, String> oidToNameHT = new Hashtable<String, String>();
	private Hashtable<Integer, String> generalNameHT = new Hashtable<Integer, String>();
	private Hashtable<String, ASN1ObjectIdentifier> nameToOid = new Hashtable<String, ASN1ObjectIdentifier>();
	private Hashtable<String, String> extKeyUsageHT = new Hashtable<String, String>();
	private Hashtable<String, String> qcStatHT = new Hashtable<String, String>();

	/**
	 * Default certificate constructor 
	 * 
	 * @param encoded byte array that represents the X.509 certificate in DER (binary) format 
	 * or Base64 format. If the DER parsing fails, the bytes are decoded as Base64 and parsed again.
	 * 
	 * @throws CapiException CAPI compliant exception that covers common
	 * certificate problems like a wrong format or an internal error
	 */
	public Certificate(byte[] encoded) throws CapiException {
		if (debug)
			print("Certificate constructor");
		fillHT();
		if (encoded == null)
			throw new CapiException("Null parameters", 1001);
		ProvUtils.initializeSecurityProvider();

		CertificateFactory cf = null;
		try {
			// IBM JRE: exception thrown in 1st generateCertificate
			// SUN JRE: if bytestream is base64, internalCert is null after the 1st generateCertificate
			// DO NOT REMOVE THE THROW STATEMENT after generateCertificate, so that the exception is caught here
			cf = CertificateFactory.getInstance("X.509");
			// The first attempt reads the bytes as a certificate. CertificateFactory reads only
			// one certificate from the stream, so only the first certificate of a
			// multi-certificate input is kept.
			internalCert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(encoded));
			if (null == internalCert) {
				if (debug)
					print("Probably this is an IMB JRE, internal cert is null, retry as base64");
				// A null result is turned into a CertificateException so that the Base64 retry in
				// the catch below handles both failure styles the same way.
				throw new CertificateException("IBM problem");
			}
		} catch (CertificateException e) {// retry assuming the byte array is base64 encoded
			// In the retry, the same factory parses the Base64-decoded bytes. A parse failure here
			// becomes CapiException 30002.
			byte[] b64decoded = Util.base64Decode(encoded);
			try {
				internalCert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(b64decoded));
				if (debug)
					print("TEMPDEBUG certificate factory is "
							+ cf.getClass().getName());
				// In the retry, a null result is only traced. The object is then built with
				// internalCert still null.
				if (internalCert == null)
					if (debug)
						print("TEMPDEBUG intenalcert is null");
			} catch (CertificateException e1) {
				if (debug)
					logger.debug(String.valueOf(e1));
				throw new CapiException(
						"Certificate format unknown or not implemented",
						30002);
			}
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException(
					"Certificate format unknown or not implemented",
					30002);
		}
	}

	/**
	 * As Certificate(byte[]); with verbose the parsed certificate is logged at debug level.
	 */
	public Certificate(byte[] encoded, boolean verbose) throws CapiException {
		this(encoded);
		if (verbose)
			logger.debug("Certificate: " + getName());
	}

	/** Returns the X509Certificate 
	 * 
	 * @return internal certificate representation (X509Certificate object)
	 */
	public X509Certificate getInternalCert() {
		return internalCert;
	}

	/**
	 * Wrapper for a certificate that is already parsed. It does no null check and no provider
	 * setup, and it does not parse the certificate again.
	 */
	public Certificate(X509Certificate icert) {
		fillHT();
		internalCert = icert;
	}

	/**
	 * Returns the encoded (binary) internal certificate representation in Base64.
	 * 
	 * @return the X.509 certificate in DER format, base64 encoded
	 * 
	 * @throws CapiException CAPI compliant exception that covers common 
	 * certificate problems like a wrong coding or an internal error
	 */
	public String getEncoded() throws CapiException {
		try {
			if (internalCert == null)
				throw new CapiException("Internal error", 30005);
			return Util.base64EncodeStr(internalCert.getEncoded());
		} catch (CertificateEncodingException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException(
					"Certificate format unknown or not implemented",
					30002);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException(
					"Certificate format unknown or not implemented",
					30002);
		}
	}

	/**
	 * Returns the Distinguished Name of the CA that signed the certificate object
	 * in a String format.
	 * 
	 * @return the issuer Distinguished Name in String format (examples: CN=MyCA,C=IT,O=MyCompany)
	 * 
	 * @throws CapiException CAPI compliant exception that covers
	 * Distinguished Name parsing problems.
	 */
	public String getIssuerDN() {
		try {
			String name = internalCert.getIssuerX500Principal().toString();
			// X500Principal.toString separates RDNs with ", ", and removing the space gives text
			// like "CN=MyCA,C=IT". A value that contains an escaped comma followed by a space
			// loses that space too.
			return name.replaceAll(", ", ",").replaceAll("\\+ ", "\\+")
					.replaceAll(" \\+", "\\+");
		} catch (Exception e) {
			// an issuer name that cannot be read gives null
			if (debug)
				logger.debug(String.valueOf(e));
			return null;
		}
	}

	/**
	 * Returns the value of the specified attribute of the Distinguished Name
	 * of the Certification Authority that signed the certificate. 
	 * Returns null if the attribute is not present.
	 *
	 * @param  attr         either the OID or the name of the attribute to get
	 *                      Supported names (case insensitive): country; commonName;
	 *                      countryOfResidence; dateOfBirth; description; domainComponent;
	 *                      dnQualifier; emailAddress; gender; generationQualifier;
	 *                      givenName; initials; locality; nameAtBirth; organization;
	 *                      organizationalUnit; placeOfBirth; pseudonym; surname;
	 *                      street; title; serialNumber; stateOrProvince
	 * 
	 * @return an array of values if the attribute is present one or more times.
	 * The array size vary from zero to N.
	 * The method returns a null object if the attribute is not present.
	 * 
	 * @throws CapiException Thrown for invalid OID.
	 */
	public String[] getIssuerDNAttribute(String attr) throws CapiException {
		if (attr == null)
			throw new CapiException("Null parameters", 1001);

		String id = null;
		// An argument containing a dot is taken as a dotted OID and used as given. Anything else
		// is a name, looked up in lower case in nameToOid; an unknown name throws 1002 before the
		// certificate is read.
		if (attr.indexOf(".") == -1) {
			// get OID using name
			ASN1ObjectIdentifier oid = nameToOid.get(attr.toLowerCase());
			id = oid != null ? oid.getId() : null;
			if (id == null) {
				throw new CapiException("Unsupported Attribute Name", 1002);
			}
		} else
			id = attr;
		try {
			X500Name xn = JcaX500NameUtil.getIssuer(internalCert);
			if (null == xn)
				return null;
			// A malformed OID makes the ASN1ObjectIdentifier constructor throw, which is reported
			// as 30002.
			RDN[] rdn = xn.getRDNs(new ASN1ObjectIdentifier(id));
			Vector<String> v = new Vector<String>();
			// Null means the attribute is absent. This is distinct from the empty array returned
			// further down.
			if (rdn == null || rdn.length == 0)
				return null;
			for (int i = 0; i < rdn.length; i++) {
				if (!rdn[i].isMultiValued())
					v.add(IETFUtils.valueToString(rdn[i].getFirst().getValue()));
				else {
					AttributeTypeAndValue ava[] = rdn[i].getTypesAndValues();
					if (ava != null && ava.length != 0) {
						for (int j = 0; j < ava.length; j++) {
							if (ava[j].getType().getId()
									.compareToIgnoreCase(id) == 0)
								v.add(IETFUtils.valueToString(ava[j].getValue()));
						}
					}
				}
			}
			if (v.size() == 0)
				return new String[] {};// the empty array to distinguish when there is no attribute or when isn't correct
			String[] out = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				out[i] = v.elementAt(i);
			}
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e.getMessage()));
			throw new CapiException("Issuer name format alert", 30002);
		}
	}

	/**
	 * Returns the Distinguished Name of the certificate owner
	 * in a String format.
	 * 
	 * @return the subject Distinguished Name in String format 
	 * (examples: CN=My Name,SN=My Surname,C=IT,O=MyCompany)
	 * 
	 * @throws CapiException CAPI compliant exception that covers
	 * Distinguished Name parsing problems.
	 */
	public String getSubjectDN() throws CapiException {
		try {
			String name = internalCert.getSubjectX500Principal().toString();
			if (debug)
				logger.debug(String.valueOf("Principal.toString: " + name));
			// the separators of the principal string representation are
			// normalized by removing the whitespace around ',' and '+'.
			// The new string is not perfectly conform to the origin name but it
			// is only a string representation
			String out = name.replaceAll(", ", ",").replaceAll("\\+ ", "\\+")
					.replaceAll(" \\+", "\\+");
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	/**
	 * Returns the value of the specified attribute of the Distinguished Name
	 * of the certificate owner. Returns null if the attribute is not present.
	 * Possible errors are:     
	 * CAPI_ERR_INVALID_ATTRIBUTE, CAPI_ERR_NULL_PARAMETERS,  CAPI_ERR_INVALID_CERT_FORMAT
	 *
	 * @param   attribute   either the OID or the name of the attribute to get
	 *                      Supported names (case insensitive): country; commonName;
	 *                      countryOfResidence; dateOfBirth; description; domainComponent;
	 *                      dnQualifier; emailAddress; gender; generationQualifier;
	 *                      givenName; initials; locality; nameAtBirth; organization;
	 *                      organizationalUnit; placeOfBirth; pseudonym; surname;
	 *                      street; title; serialNumber; stateOrProvince
	 * 
	 * @return an array of values if the attribute is present one or more times.
	 * The array size vary from zero to N.
	 * The method returns a null object if the attribute is not present.
	 * 
	 * @throws CapiException CAPI compliant exception that covers
	 * Distinguished Name parsing problems.
	 */
	public String[] getSubjectDNAttribute(String attribute) throws CapiException {
		if (attribute == null)
			throw new CapiException("Null parameters", 1001);

		String id = null;
		// The same name-or-OID rule as for the issuer applies here. Unknown names throw 1002
		// before the certificate is read.
		if (attribute.indexOf(".") == -1) {
			// get OID using name
			ASN1ObjectIdentifier oid = nameToOid.get(attribute.toLowerCase());
			id = oid != null ? oid.getId() : null;
			if (id == null) {
				throw new CapiException("Unsupported Attribute Name", 1002);
			}
		} else
			id = attribute;
		try {
			X500Name xn = JcaX500NameUtil.getSubject(internalCert);
			if (null == xn)
				return null;
			RDN[] rdn = xn.getRDNs(new ASN1ObjectIdentifier(id));
			Vector<String> v = new Vector<String>();
			if (rdn == null || rdn.length == 0)
				return null;
			for (int i = 0; i < rdn.length; i++) {
				// Every RDN returned by getRDNs carries the requested type, so a single-valued RDN
				// contributes its only value as is.
				if (!rdn[i].isMultiValued()) {
					if (debug)
						logger.debug(String.valueOf(attribute + " is not multivalue"));
					v.add(IETFUtils.valueToString(rdn[i].getFirst().getValue()));
				} else {
					if (debug)
						logger.debug(String.valueOf(attribute + " is multivalue"));
					AttributeTypeAndValue ava[] = rdn[i].getTypesAndValues();
					if (ava != null && ava.length != 0) {
						for (int j = 0; j < ava.length; j++) {
							// In a multi-valued RDN, only the values whose type equals the
							// requested OID are returned. For example, asking for SN on
							// "CN=A+SN=B" gives only "B".
							if (ava[j].getType().getId()
									.compareToIgnoreCase(id) == 0) {
								if (debug)
									logger.debug(String.valueOf("adding: " + IETFUtils
											.valueToString(ava[j].getValue())));
								v.add(IETFUtils.valueToString(ava[j].getValue()));
							}
						}
					}
				}
			}
			if (v.size() == 0)
				return new String[] {};// the empty array to distinguish when there is no attribute or when isn't correct
			String[] out = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				out[i] = v.elementAt(i);
			}
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e.getMessage()));
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	/**
	 * Returns the value of the CommonName of the Distinguished Name
	 * of the certificate Subject. If no CommonName is present null is returned.
	 * 
	 * @return the String value that represents the Common Name of the certificateHolder
	 * 
	 * @throws CapiException CAPI compliant exception from the
	 * Distinguished Name parsing method.
	 */
	public String getSubjectCommonName() throws CapiException {
		try {
			X500Name xn = JcaX500NameUtil.getSubject(internalCert);
			// search default common name OID
			RDN[] rdn = xn.getRDNs(BCStyle.CN);
			for (int i = 0; i != rdn.length; i++) {
				RDN rrdn = rdn[i];
				if (!rrdn.isMultiValued())
					return IETFUtils.valueToString(rrdn.getFirst().getValue());
				AttributeTypeAndValue[] atav = rrdn.getTypesAndValues();
				for (int j = 0; j != atav.length; j++) {
					// search common name OID in this RDN
					if (atav[j].getType().equals(BCStyle.CN)) {
						return IETFUtils.valueToString(atav[j].getValue());
					}
				}
				// if not found get the first RDN value
				if (atav != null && atav.length > 0) {
					return IETFUtils.valueToString(atav[0].getValue());
				}
			}
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e.getMessage()));
			throw new CapiException("Subject name format alert", 30002);
		}
		return null;
	}

	/**
	 * Returns the value of the CommonName (CN), OrganizationalUnit (OU) or Organization (O)
	 * of the Distinguished Name of the certificate Subject (in this order) and if they are not available 
	 * returns the SubjectDN; if an error occurs, returns null.
	 * 
	 * @return the String value that represents the Subject 
	 * Common Name (CN), Organizational Unit (OU) or Organization (O)
	 * of the certificateHolder, or the SubjectDN. If an error occurs
	 * returns null.
	 */
	public String getName() {
		String s = null;
		// try CN
		try {
			s = getSubjectCommonName();
			if (s != null)
				return s;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e.getMessage()));
		}

		// try OU
		try {
			X500Name xn = JcaX500NameUtil.getSubject(internalCert);
			RDN[] rdn = xn.getRDNs(BCStyle.OU);
			for (int i = 0; i != rdn.length; i++) {
				RDN rrdn = rdn[i];
				if (!rrdn.isMultiValued())
					return IETFUtils.valueToString(rrdn.getFirst().getValue());
				AttributeTypeAndValue[] atav = rrdn.getTypesAndValues();
				for (int j = 0; j != atav.length; j++) {
					// search organizationalUnit name OID in this RDN
					if (atav[j].getType().equals(BCStyle.OU)) {
						return IETFUtils.valueToString(atav[j].getValue());
					}
				}
				// if not found get the first RDN value
				if (atav != null && atav.length > 0) {
					return IETFUtils.valueToString(atav[0].getValue());
				}
			}
			// try O
			rdn = xn.getRDNs(BCStyle.O);
			for (int i = 0; i != rdn.length; i++) {
				RDN rrdn = rdn[i];
				if (!rrdn.isMultiValued())
					return IETFUtils.valueToString(rrdn.getFirst().getValue());
				AttributeTypeAndValue[] atav = rrdn.getTypesAndValues();
				for (int j = 0; j != atav.length; j++) {
					// search organization name OID in this RDN
					if (atav[j].getType().equals(BCStyle.O)) {
						return IETFUtils.valueToString(atav[j].getValue());
					}
				}
				// if not found get the first RDN value
				if (atav != null && atav.length > 0) {
					return IETFUtils.valueToString(atav[0].getValue());
				}
			}
			s = getSubjectDN();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e.getMessage()));
		}

		return s;
	}

	/**
	 * Returns all the attributes set with the SubjectAlternativeName (SAN) extension. 
	 * The attributes are decoded and containd in a String array.
	 * 
	 * This methos decode all the avaliable SAN attributes in String format:
	 * these are the possible attributes: otherName, rfc822Name, dNSName, and so on. 
	 * if the extension is not present returns an empty array.
	 * 
	 * @return a String array that countais all the avaliable SAN attributes
	 * 
	 * @throws CapiException CAPI compliant exception that covers
	 * SAN parsing problems.
	 */
	public String[] getSubjectAltName() throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.subjectAlternativeName.getId());
			if (value == null)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			ASN1Sequence s = ASN1Sequence
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (s == null || s.size() == 0)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			Vector<String> v = new Vector<String>();
			v.setSize(0);
			for (int i = 0; i < s.size(); i++) {
				GeneralName entry = GeneralName.getInstance(s.getObjectAt(i));
				// Each entry becomes "<type>: <value>", for example "dNSName: <name>".
				// generalNameHT covers tags 0 to 8, every GeneralName choice, so the type label is
				// always present.
				v.addElement(generalNameHT.get(new Integer(entry.getTagNo()))
						+ ": " + entry.getName().toString());

			}
			String[] out = new String[v.size()];
			for (int i = 0; i < out.length; i++)
				out[i] = v.elementAt(i);
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the certificate serial number as a BigInteger object.
	 * 
	 * @return the certificate serial number in BigInteger format.
	 * 
	 * @throws CapiException CAPI compliant exception thrown if
	 * the serial number format is invalid.
	 */
	public BigInteger getSerialNumber() throws CapiException {
		try {
			return internalCert.getSerialNumber();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Serial number format alert", 30002);
		}
	}

	/**
	 * Returns the ending validity date of the certificate in the specified date format:
	 * It uses the java.text.SimpleDateFormat.
	 * 
	 * @param pattern the java.text.SimpleDateFormat object String object that represents 
	 * the ending validity date in the desired format: 
	 * for example "yyMMdd" returns a "101230" date as December 30, 2010.
	 * 
	 * @return a String object that represents the ending validity date.
	 * The format of the returned date is the same specified in the pattern.
	 * 
	 * @throws CapiException CAPI compliant exception that covers date
	 * decoding problems.
	 */
	/** As getValidityNotAfter(pattern), in the time zone TZ (an ID of java.util.TimeZone). */
	public String getValidityNotAfter(String pattern, String TZ) throws CapiException {
		return Util.formatDate(internalCert.getNotAfter(), pattern, TZ);
	}

	public String getValidityNotAfter(String pattern) throws CapiException {
		try {
			Date notAfter = internalCert.getNotAfter();
			if (debug)
				print("getNotAfter date:" + notAfter);
			return Util.formatDate(notAfter, pattern);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Date format alert", 30002);
		}
	}

	/**
	 * Returns the starting validity date of the certificate in the specified date format:
	 * It uses the java.text.SimpleDateFormat.
	 * 
	 * @param pattern the java.text.SimpleDateFormat object String object that represents 
	 * the starting validity date in the desired format: 
	 * for example "yyMMdd" returns a "100101" date as January 1, 2010.
	 * 
	 * @return a String object that represents the starting validity date.
	 * The format of the returned date is the same specified in the pattern.
	 * 
	 * @throws CapiException CAPI compliant exception that covers date
	 * decoding problems.
	 */
	/** As getValidityNotBefore(pattern), in the time zone TZ (an ID of java.util.TimeZone). */
	public String getValidityNotBefore(String pattern, String TZ) throws CapiException {
		return Util.formatDate(internalCert.getNotBefore(), pattern, TZ);
	}

	public String getValidityNotBefore(String pattern) throws CapiException {
		try {
			Date notBefore = internalCert.getNotBefore();
			if (debug)
				print("getNotBefore date:" + notBefore);
			return Util.formatDate(notBefore, pattern);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Date format alert", 30002);
		}
	}

	/**
	 * Verifies that the certificate is currently valid today. It is if the current date 
	 * and time are within the validity period. 
	 * This method throws either a CertificateNotYetValidException
	 * or a CertificateExpiredException if the certificate is expired
	 * 
	 * @throws CertificateExpiredException 
	 * @throws CertificateNotYetValidException
	 * @throws CapiException
	 */
	public void isValid() throws CertificateExpiredException,
			CertificateNotYetValidException, CapiException {
		try {
			internalCert.checkValidity();
		} catch (java.security.cert.CertificateExpiredException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CertificateExpiredException();
		} catch (java.security.cert.CertificateNotYetValidException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CertificateNotYetValidException();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Verifies that the certificate is valid at the specified date. It is if
	 * the specified date and time are within the validity period. this method
	 * throws either a CertificateNotYetValidException or a
	 * CertificateExpiredException.
	 * 
	 * The specified date defines the date of the today to be checked.
	 * 
	 * @param date
	 *            the date to be checked.
	 * @param pattern
	 *            the pattern format
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 * @throws CapiException
	 */
	public void isValid(String date, String pattern)
			throws CertificateExpiredException,
			CertificateNotYetValidException, CapiException {
		if (date == null)
			throw new CapiException("Null parameters", 1001);
		try {
			Date parsedDate = Util.parseDate(date, pattern);
			if (debug)
				print("parsed date:" + parsedDate);
			// A date that Util.parseDate cannot read ends up as CapiException 30005, not as a
			// validity exception.
			internalCert.checkValidity(parsedDate);
		} catch (java.security.cert.CertificateExpiredException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CertificateExpiredException();
		} catch (java.security.cert.CertificateNotYetValidException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CertificateNotYetValidException();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the remaining validity period of this certificate, expressed in
	 * terms of days. Returns -1 if the certificate is invalid, and -2 if an
	 * error occurs
	 * 
	 * @return The remaining validity period of this certificate, expressed in
	 *         terms of days. Returns -1 if the certificate is invalid and -2 if
	 *         an error occurs
	 */
	public int getRemainingValidityDays() {
		try {
			// Any CapiException from the current-date validity check returns -1 before the day
			// count is computed.
			this.isValid();
		} catch (CapiException e1) {
			if (debug)
				logger.debug(String.valueOf(e1));
			return -1;
		}
		try {
			// This counts whole days by truncating division, plus one, using 86,400,000 ms per
			// day. With 36 hours left, 129,600,000 / 86,400,000 = 1, and 2 is returned. With 10
			// minutes left, 0 + 1 = 1 is returned.
			return (int) ((internalCert.getNotAfter().getTime() - new Date()
					.getTime()) / (1000 * 60 * 60 * 24) + 1);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			return -2;
		}
	}

	/**
	 * Verifies that this certificate was signed using the private key that
	 * corresponds to the specified issuer certificate.
	 * 
	 * @param rawCaChain the binary X.509 certificate DER encoded
	 * @throws CapiException
	 */
	public void verify(byte[] rawCaChain) throws CapiException {
		if (rawCaChain == null)
			throw new CapiException("Null parameters", 1001);
		boolean ok = false;
		// The issuer is parsed with the public constructor, so both DER and Base64 input are
		// accepted. CertificateFactory reads only one certificate, so only the first certificate
		// in rawCaChain is used as the issuer.
		Certificate caCert = new Certificate(rawCaChain);
		// first make a check on Issuer and Subject DNs of CA and cert.
		String caIssuerDN = getIssuerDN();
		String caSubjectDN = caCert.getSubjectDN();
		// The normalized DN strings are compared ignoring case, before any signature work is done.
		// A mismatch throws 30004.
		if (!caIssuerDN.equalsIgnoreCase(caSubjectDN))
			throw new CapiException("IssuerDN does not match", 30004);
		// then verify signature
		try {
			PublicKey pubIssuerKey = caCert.getPublicKey();
			// This requires a provider registered under the name "BC". Any failure, including a
			// signature made with a different key, falls through to the diagnosis below.
			internalCert.verify(pubIssuerKey, "BC");
			ok = true;
			// This is the only normal return. Reaching the code below means the signature did not
			// verify.
			return;
			// signature not valid, do more additional checks before throwing
			// error
		} catch (SignatureException e) {
			if (debug)
				logger.debug(String.valueOf(e));
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
		}

		// from here, signature is not valid
		byte[] authorityKeyIdentifier = null;
		// From here on the method only chooses the error code. It uses 30006 for a CA issuer
		// without a usable, non-critical SubjectKeyIdentifier, 30007 when the key identifiers
		// match anyway, and 30003 otherwise.
		try {
			authorityKeyIdentifier = getAuthorityKeyIdentifier();
			// An empty array means the extension is absent, so it is treated the same as null.
			if (authorityKeyIdentifier.length == 0)
				authorityKeyIdentifier = null;
		} catch (CapiException e) {
			if (debug)
				logger.debug(String.valueOf(e));
		}

		byte[] subjectKeyIdentifier = null;
		try {
			subjectKeyIdentifier = caCert.getSubjectKeyIdentifier();
			if (subjectKeyIdentifier.length == 0)
				subjectKeyIdentifier = null;
		} catch (CapiException e) {
			if (debug)
				logger.debug(String.valueOf(e));
		}
		// check if the issuer certificate contains the SubjectKeyIdentifier
		if (caCert.getBasicConstraints()) {
			if (subjectKeyIdentifier == null)
				throw new CapiException("SubjectKeyIdentifier not present", 30006);
			else if (caCert.isCritical(Certificate.EXT_SubjectKeyIdentifier))
				throw new CapiException("SubjectKeyIdentifier critical", 30006);
		}
		// if both are present, check if equals
		if (authorityKeyIdentifier != null && subjectKeyIdentifier != null)
			if (Util.equalsBlock(authorityKeyIdentifier, subjectKeyIdentifier))
				throw new CapiException(
						"The signature is not valid but the AuthKeyId and the issuer SubjectKeyId are the same",
						30007);

		// builds a different exception
		throw new CapiException("The signature is not valid", 30003);
	}

	/**
	 * Retrieves the fingerprint of this certificate, i.e. a hash value 
	 * that can be used to uniquely identifye the certificate. To obtain
	 * the fingerprint, the X.509 data encoding of the certificate 
	 * is hashed using the algorithm given in the 
	 * digestAlgorithm parameter.
	 * 
	 * @param  digestAlgorithm  is the specific hash algorithm used to obtain the fingeprint, 
	 * for example "MD5", "SHA-1", "SHA-256". Passing null the default value "SHA-1" is used.
	 *
	 * @return the fingerprint as colon separated uppercase hex bytes.
	 * @throws CapiException 
	 */
	public String getFingerprint(String digestAlgorithm) throws CapiException {
		if (digestAlgorithm == null)
			digestAlgorithm = "SHA-1";
		if (internalCert == null)
			throw new CapiException("Internal error", 30005);
		if (debug)
			print("getFingerprint: " + digestAlgorithm);
		MessageDigest md;
		try {
			// This requires a provider registered as "BC". An unknown algorithm name gives 1002,
			// and any other failure gives 30005.
			md = MessageDigest.getInstance(digestAlgorithm, "BC");
			md.update(internalCert.getEncoded());
			byte[] digest = md.digest();
			byte[] hex = Hex.encode(digest);
			String hexDigest = new String(Hex.encode(digest));
			String s = "";
			// Pairs of hex characters are joined with colons, with no trailing colon. SHA-1 gives
			// 20 bytes, which is 40 hex characters in 20 pairs with 19 colons. hex and hexDigest
			// hold the same characters.
			for (int i = 0; i < hex.length; i += 2) {
				s += hexDigest.substring(i, i + 2);
				if (i < hex.length - 2)
					s += ":";
			}
			return s.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong args", 1002);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the value of the int represented by the bits due to the keyUsage.  
	 * E.g. if only digitalSignature and keyEncipherment are set, 5 is  returned
	 * 
	 * If the KeyUsage extension is not critical or is not present returns 0.
	 * 
	 * @return int representation of the KeyUsage extension
	 * (e.g. If digitalSignature and keyEncipherment are set to 1, the retuen value is 5)
	 * 
	 * @throws CapiException CAPI compliant exception that covers
	 * some extension parsing problems.
	 */
	public int getKeyUsageBits() throws CapiException {
		if (debug)
			print("getKeyUsageBits");
		try {
			// A KeyUsage extension that is present but not critical yields 0, the same as an
			// absent one.
			if (!isCritical(EXT_KeyUsage))
				return 0;
			return getKeyUsage();
		} catch (CapiException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw e;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns a string representation of the KeyUsage extension. Returns
	 * "no KeyUsage" when the keyUsage is not present or empty.
	 * 
	 * @return String object with a textual representation of the certificate
	 *         KeyUsage extension. If the keyUsage is empty
	 *         the "no KeyUsage" string is returned.
	 * @throws CapiException
	 */
	public String keyUsageToString(int keyUsageToString) throws CapiException {
		try {
			boolean[] what = internalCert.getKeyUsage();
			if (what == null)
				return "no KeyUsage";
			String[] s = new String[] { "digitalSignature", // BIT 0
					"nonRepudiation", // BIT 1
					"keyEncipherment", // BIT 2
					"dataEncipherment", // BIT 3
					"keyAgreement", // BIT 4
					"keyCertSign", // BIT 5
					"cRLSign", // BIT 6
					"encipherOnly", // BIT 7
					"decipherOnly" // BIT 8
			};

			String out = "";
			boolean firstFound = true;
			// Indexes follow the KeyUsage bit order, and bits beyond index 8 are ignored. With
			// bits 0 and 2 set, the result is "digitalSignature | keyEncipherment".
			for (int i = 0; i < what.length && i < s.length; i++) {
				if (what[i]) {
					if (!firstFound)
						out += " | ";// other keyusage set
					out += s[i];
					firstFound = false;
				}
			}
			// An extension that is present but has no bit set also gives "no KeyUsage".
			if (out.compareTo("") == 0 || out.length() == 0)
				return "no KeyUsage";
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns true if the Basic Constraints extension is set with a
	 * path length constraint. This method returns false
	 * if the extension is not present or has no path length constraint.
	 * 
	 * @return boolean value that represent the status of presence of the BasicConstraints extension.
	 * @throws CapiException
	 */
	public boolean hasBasicConstraints() throws CapiException {
		try {
			// getBasicConstraints returns -1 for a non-CA or an absent extension,
			// Integer.MAX_VALUE for a CA without a path length, and otherwise the path length
			// itself.
			int bc = internalCert.getBasicConstraints();
			if (debug)
				print("basic constraints is " + bc);
			if (bc == -1) {
				return false;
			} else if (bc == Integer.MAX_VALUE) {
				// A CA without a path length counts as false here. Only an explicit path length
				// counts as true.
				return false;
			} else {
				// bc is the length of the mandatory subordinate certificate
				// chain that follows this one.
				if (debug)
					print("basic constraints is not null");
				return true;
			}
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns true if the Basic Constraints extension is set and CA=true.
	 * This method returns false if the extension is not present or
	 * if CA=false.
	 * 
	 * @return boolean value that represent the status of presence of the BasicConstraints extension.
	 * @throws CapiException
	 */
	public boolean getBasicConstraints() throws CapiException {
		try {
			int bc = internalCert.getBasicConstraints();
			if (debug)
				print("basic constraints is " + bc);
			if (bc == -1) {
				return false;
			} else if (bc == Integer.MAX_VALUE) {
				// A CA with no path length still counts as a CA here.
				return true;
			} else {
				// bc is the length of the mandatory subordinate certificate
				// chain that follows this one.
				if (debug)
					print("basic constraints is not null");
				return true;
			}
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the pathLenConstraint: -1 means that the constraint is not set. 
	 * 
	 * @return the pathLenConstraint
	 * @throws CapiException
	 */
	public int getBasicConstraintsPathLen() throws CapiException {
		try {
			int bc = internalCert.getBasicConstraints();
			if (debug)
				print("basic constraints is " + bc);
			if (bc == -1) {
				return -1;
			} else if (bc == Integer.MAX_VALUE) {
				return -1;
			} else {
				// bc is the length of the mandatory subordinate certificate
				// chain that follows this one.
				if (debug)
					print("basic constraints is not null");
				// A path length of 0 is returned as 0, which is distinct from -1 for no
				// constraint.
				return bc;
			}
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns an array of String objects that represent the Certificate Policies
	 * extension OIDs. If the extension is not present an empty array is returned.
	 * If an error occurs an exception is thrown. 
	 * 
	 * @param separator separates the oid from its userNotice,
	 * if there are more usernotices they are separated also by the separator.
	 * @return String array where each String is a policy OID + userNotice
	 */
	public String[] getPolicies(char separator) throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.certificatePolicies.getId());
			if (value == null)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			ASN1Sequence s = ASN1Sequence
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (s == null)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			String out[] = new String[s.size()];
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < s.size(); i++) {

				PolicyInformation pol = PolicyInformation
						.getInstance(s.getObjectAt(i));
				// The buffer is reset for each policy, so each output entry holds exactly one
				// policy.
				text.setLength(0);
				// The layout is "<oid><sep>", then each qualifier followed by the separator. With
				// ';', a policy with one CPS qualifier reads "<oid>;CPS URI: <uri>;".
				// isCNSAuthentication parses this exact layout, so changing it changes that check.
				text.append(pol.getPolicyIdentifier().getId());
				text.append(separator);
				ASN1Sequence pq = pol.getPolicyQualifiers();

				// if qualifiers are present
				if (pq != null)
					for (int j = 0; j < pq.size(); j++) {
						PolicyQualifierInfo pqi = PolicyQualifierInfo
								.getInstance(pq.getObjectAt(j));
						ASN1ObjectIdentifier oid = pqi.getPolicyQualifierId();
						if (oid.equals(PolicyQualifierId.id_qt_cps)) {
							text.append("CPS URI: "
									+ pqi.getQualifier().toString());
							text.append(separator);
						} else if (oid.equals(PolicyQualifierId.id_qt_unotice)) {
							UserNotice unotice = UserNotice
									.getInstance(pqi.getQualifier());
							NoticeReference nr = unotice.getNoticeRef();
							DisplayText txt = unotice.getExplicitText();
							// notice reference
							if (nr != null) {
								DisplayText org = nr.getOrganization();
								if (org != null)
									text.append("organization: "
											+ org.getString());
								// Notice numbers follow the organization, each preceded by a
								// space, and a single separator ends the group. For example:
								// "organization: X 1 2;".
								ASN1Integer[] nn = nr.getNoticeNumbers();
								if (nn != null) {
									for (int k = 0; k < nn.length; k++)
										text.append(" "
												+ nn[k].getValue());
								}
								text.append(separator);
							}
							// explicit text
							if (txt != null) {
								try {
									if(debug) logger.debug(String.valueOf("[getPolicies] displayText getString: " + txt.getString()));
									text.append("displayText: "
											+ txt.getString());
									text.append(separator);
								} catch (Exception e) {
									// If getString throws, the explicit text is read again as a
									// GeneralString. This fallback appends no separator. If the
									// fallback also fails, the explicit text is left out and the
									// rest of the policy is kept.
									try {
										DERGeneralString gs = DERGeneralString
												.getInstance(txt);
										if (gs != null) {
											text.append("displayText: "
													+ gs.getString());
										}
									} catch (Exception e1) {
										// ignore this exception, the error is
										// only in the explicitText that is
										// optional
									}

								}
							}
						}
					}// qualifier loop
				out[i] = text.toString();
			}
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns an array of String objects that represent the
	 * CRL Distribution Points URIs extracting the String value regardless of the
	 * General Name Type value. If the extension is not present an empty array
	 * is returned. If an error occurs an exception is thrown.
	 * 
	 * @return a String array that contains the CRL Distribution Points
	 *
	 * @throws CapiException
	 */
	public String[] getCdpURLs() throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.cRLDistributionPoints.getId());
			if (value == null)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			CRLDistPoint s = CRLDistPoint
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (s == null)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			Vector<String> v = new Vector<String>();
			v.setSize(0);
			DistributionPoint[] dp = s.getDistributionPoints();
			for (int i = 0; i != dp.length; i++) {
				dp[i].getDistributionPoint();
				// the distribution point name is read as GeneralNames
				GeneralNames gns = ((GeneralNames) dp[i]
						.getDistributionPoint().getName());
				GeneralName[] gn = gns.getNames();
				for (int j = 0; j < gn.length; j++) {
					// URI entries give the bare string, directory names give their X500Name text,
					// and all other types give GeneralName.toString.
					if (gn[j].getTagNo() == GeneralName.uniformResourceIdentifier)
						v.addElement(
								((ASN1String) gn[j].getName()).getString());
					else if (gn[j].getTagNo() == GeneralName.directoryName)
						v.addElement(((X500Name) gn[j].getName()).toString());
					else
						v.addElement(
								gn[j].toString());
				}
			}
			String[] out = new String[v.size()];
			for (int i = 0; i < out.length; i++)
				out[i] = v.elementAt(i);
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns a String object that represent the whole certificate
	 * in a textual human readable format.
	 */
	@Override
	public String toString() {
		try {
			// Any failure in any field, such as a fingerprint that cannot be computed, makes the
			// whole method return null.
			String separator = System.getProperty("line.separator");
			String output = "Version: " + getVersion() + separator;
			output += "Serial number: " + getSerialNumber() + separator;
			output += "Signature algorithm: " + getSigAlgName() + separator;
			output += "Issuer: " + getIssuerDN() + separator;
			output += "Valid not before: " + getValidityNotBefore(
					"EEE, d MMM yyyy HH:mm:ss Z") + separator;
			output += "Valid not after: " + getValidityNotAfter(
					"EEE, d MMM yyyy HH:mm:ss Z") + separator;
			output += "Subject: " + getSubjectDN() + separator;
			PublicKey pk = getPublicKey();
			output += pk.toString() + separator;
			output += "Certificate Fingerprint (SHA256) "
					+ getFingerprint("SHA-256") + separator;
			output += "Certificate Fingerprint (SHA-1) "
					+ getFingerprint("SHA-1") + separator;
			// The count is the number of critical extension OIDs plus the number of non-critical
			// ones.
			int extNumber = internalCert.getCriticalExtensionOIDs().size();
			extNumber += internalCert.getNonCriticalExtensionOIDs().size();
			output += "Extensions: " + extNumber + separator;
			return output;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			return null;
		}
	}//toString

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Certificate) {
			Certificate c = (Certificate) obj;
			return internalCert.equals(c.internalCert);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return internalCert != null ? internalCert.hashCode() : 0;
	}

	/**
	 * Returns a String object that represent the signature algorithm name of the signed certificate. 
	 * 
	 * @return a String object that represent the signature algorithm name of the certificate: 
	 * for example: SHA256withRSA, MD5withRSA, SHA1withRSA. 
	 * Some possible returned signature algorithms can be:
	 * <PRE>
	 *  SHA1withDSA
	 *   MD5withRSA
	 *   MD2withRSA
	 *   SHA1withRSA
	 *   SHA1withECDSA
	 * </PRE>
	 * 
	 * @throws CapiException CAPI compliant exception that covers some 
	 * signature algorithm parsing problems.
	 */
	public String getSigAlgName() throws CapiException {
		try {
			return internalCert.getSigAlgName();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("SigAlgName format alert", 30002);
		}
	}

	/**
	 * Returns the version number of the current certificate. 
	 * This method returns int version 1, 2, or 3 decoded from the certificate, 
	 * depending on the Version field present in the TBSCertificate.
	 * 
	 * @return an int that identifies the version of the certificate: 1, 2 or 3 
	 * for X.509 v1, v2 or v3 respectively. 
	 * 
	 * @throws CapiException CAPI compliant exception, thrown 
	 * if the version can't be decoded.
	 */
	public int getVersion() throws CapiException {
		try {
			return internalCert.getVersion();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Version format alert", 30002);
		}
	}

	/**
	 * Returns a String array containing the string representation of extended key usage
	 * extensions OIDs containd in the certificate, or return an empty array if the
	 * ExtendedKeyUsage extension is not present or it returns an empty set.
	 * Known OIDs are translated into long names like TLS Web client authentication.
	 * 
	 * @return A String array containing the string representation of extended key usages
	 * 
	 * @throws CapiException
	 */
	public String[] getExtendedKeyUsageAsString() throws CapiException {
		try {
			List<String> oids = internalCert.getExtendedKeyUsage();
			if (oids == null)
				return new String[] {};
			if (oids.size() == 0)
				return new String[] {};

			String out[] = new String[oids.size()];
			for (int i = 0; i < oids.size(); i++) {
				if (oids.get(i) != null) {
					// Known purposes are replaced by their label from extKeyUsageHT. Unknown OIDs
					// are kept as dotted text, and null entries stay null at the same index.
					String s = extKeyUsageHT.get(oids.get(i));
					if (s != null)
						out[i] = s;
					else
						out[i] = oids.get(i);
				}
			}
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns a String array containing OID of extended key usage
	 * extensions contained in the certificate, or return an empty array
	 * if the ExtendedKeyUsage extension is not present.
	 * 
	 * @return A String array containing the string representation of extended key usages
	 * 
	 * @throws CapiException
	 */
	public String[] getExtendedKeyUsage() throws CapiException {
		try {
			List<String> oids = internalCert.getExtendedKeyUsage();
			if (oids == null)
				return new String[] {};
			if (oids.size() == 0)
				return new String[] {};

			String out[] = new String[oids.size()];
			for (int i = 0; i < oids.size(); i++) {
				// This returns the raw dotted OIDs, in the order the certificate lists them.
				out[i] = oids.get(i);
			}
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * If the extension is present it returns every value regardless of the General Name
	 * Type. If not present or empty it returns an empty array.
	 * 
	 * @return A String array containing the values of the issuer alternative name 
	 * extension 
	 * 
	 * @throws CapiException
	 */
	public String[] getIssuerAltName() throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.issuerAlternativeName.getId());
			if (value == null)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			ASN1Sequence s = ASN1Sequence
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (s == null || s.size() == 0)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			Vector<String> v = new Vector<String>();
			v.setSize(0);
			for (int i = 0; i < s.size(); i++) {
				GeneralName entry = GeneralName.getInstance(s.getObjectAt(i));
				// Entries use the same "<type>: <value>" format as the SubjectAltName entries.
				v.addElement(generalNameHT.get(new Integer(entry.getTagNo()))
						+ ": " + entry.getName().toString());

			}
			String[] out = new String[v.size()];
			for (int i = 0; i < out.length; i++)
				out[i] = v.elementAt(i);
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the OCSP and caIssuers entries of the AuthorityInfoAccess extension,
	 * each prefixed by "ocsp;" or "caIssuers;". If the extension is not present
	 * or has no entries, returns an empty array.
	 * 
	 * @return a String array that contains OCSP URLs, CAIssuers URLs and so on.
	 * @throws CapiException
	 */
	public String[] getAuthorityInfoAccess() throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.authorityInfoAccess.getId());
			if (value == null)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			AuthorityInformationAccess aci = AuthorityInformationAccess
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			AccessDescription[] ads = aci.getAccessDescriptions();
			if (ads == null || ads.length == 0)
				return new String[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			Vector<String> v = new Vector<String>();
			v.setSize(0);
			for (int i = 0; i < ads.length; i++) {
				if (ads[i] == null)
					continue;
				// Only OCSP and caIssuers entries are kept, for example
				// "ocsp;uniformResourceIdentifier: <url>". Other access methods and null entries
				// are skipped.
				if (ads[i].getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
					v.addElement("ocsp;"
							+ generalNameHT.get(new Integer(
									ads[i].getAccessLocation().getTagNo()))
							+ ": "
							+ ads[i].getAccessLocation().getName().toString());
				} else if (ads[i].getAccessMethod().equals(AccessDescription.id_ad_caIssuers)) {
					v.addElement("caIssuers;"
							+ generalNameHT.get(new Integer(
									ads[i].getAccessLocation().getTagNo()))
							+ ": " + ads[i].getAccessLocation().getName().toString());
				} else {
					continue;
				}
			}// for
			String[] out = new String[v.size()];
			for (int i = 0; i < out.length; i++)
				out[i] = v.elementAt(i);
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * If the extension is not present or the value is null, returns an empty byte array.
	 * 
	 * @return array of bytes with the AuthorityKeyIdentifier
	 * @throws CapiException
	 */
	public byte[] getAuthorityKeyIdentifier() throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.authorityKeyIdentifier.getId());
			if (value == null)
				return new byte[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			AuthorityKeyIdentifier s = AuthorityKeyIdentifier.getInstance(
					new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (s == null)
				return new byte[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			return s.getKeyIdentifier();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * if the extension is not present or the value is null, returns an empty byte array.
	 * 
	 * @return array of bytes with the subjectKeyIdentifier
	 * @throws CapiException
	 */
	public byte[] getSubjectKeyIdentifier() throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.subjectKeyIdentifier.getId());
			if (value == null)
				return new byte[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			SubjectKeyIdentifier s = SubjectKeyIdentifier
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (s == null)
				return new byte[] {}; // returns an empty array to
			// distinguish this case from a
			// possible error
			return s.getKeyIdentifier();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * This method returns a boolean value that indicates if the given extension
	 * is a critical extension.
	 * 
	 * @param ext_type the id of the extension to query for criticality.   
	 * Values allowed are: EXT_AuthorityKeyIdentifier, EXT_BasicConstraints, EXT_CertificatePolicies, 
	 * EXT_CRLDistributionPoints, EXT_IssuerAltName, EXT_KeyUsage, EXT_SubjectAltName, EXT_SubjectKeyIdentifier, 
	 * EXT_SubjectDirectoryAttributes, EXT_AuthorityInfoAccess, EXT_ExtendedKeyUsage, EXT_QCStatements
	 * 
	 * @return boolean value that indentifies the criticality of the given extension
	 * @throws CapiException 
	 */
	public boolean isCritical(int ext_type) throws CapiException {
		String id = null;
		// The EXT_ numbers are local ids that mean something only to this switch. An unknown id
		// throws 30005 before the certificate is read.
		switch (ext_type) {
		case EXT_AuthorityKeyIdentifier:
			id = X509Extension.authorityKeyIdentifier.getId();
			break;
		case EXT_BasicConstraints:
			id = X509Extension.basicConstraints.getId();
			break;
		case EXT_CertificatePolicies:
			id = X509Extension.certificatePolicies.getId();
			break;
		case EXT_CRLDistributionPoints:
			id = X509Extension.cRLDistributionPoints.getId();
			break;
		case EXT_IssuerAltName:
			id = X509Extension.issuerAlternativeName.getId();
			break;
		case EXT_KeyUsage:
			id = X509Extension.keyUsage.getId();
			break;
		case EXT_SubjectAltName:
			id = X509Extension.subjectAlternativeName.getId();
			break;
		case EXT_SubjectKeyIdentifier:
			id = X509Extension.subjectKeyIdentifier.getId();
			break;
		case EXT_SubjectDirectoryAttributes:
			id = X509Extension.subjectDirectoryAttributes.getId();
			break;
		case EXT_AuthorityInfoAccess:
			id = X509Extension.authorityInfoAccess.getId();
			break;
		case EXT_ExtendedKeyUsage:
			id = X509Extension.extendedKeyUsage.getId();
			break;
		case EXT_QCStatements:
			id = X509Extension.qCStatements.getId();
			break;
		default:
			throw new CapiException("Unsupported extension " + ext_type, 30005);
		}

		try {
			Set critOids = internalCert.getCriticalExtensionOIDs();
			// getCriticalExtensionOIDs returns null when the certificate has no extensions at all,
			// and that case yields false.
			if ((critOids != null) && !critOids.isEmpty()) {
				Iterator it = critOids.iterator();
				while (it.hasNext()) {
					String s = (String) it.next();
					if (s.compareToIgnoreCase(id) == 0)
						return true;

				}
			}
			return false;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	// static methods
	/**
	 * Returns an array of X509Certificate
	 * from a CMS store of X509CertificateHolder objects
	 * 
	 * @param storeCertificates
	 *            CMS store of X509CertificateHolder objects
	 *
	 * @return array of X509Certificate from a CMS store of X509CertificateHolder objects
	 *
	 * @throws Exception
	 */
	public static X509Certificate[] getX509CertificatesFromStore(
			Store storeCertificates) throws Exception {
		// getMatches(null) returns every entry. The output order follows the collection's
		// iteration order.
		Collection c = storeCertificates.getMatches(null);
		if (c.isEmpty()) {
			if (debug)
				logger.debug(String.valueOf("storecertificate is empty"));
			return new X509Certificate[0];
		} else
			if (debug)
				logger.debug(String.valueOf("storecertificate size: " + c.size()));

		X509Certificate[] g = new X509Certificate[c.size()];
		X509CertificateHolder[] v = new X509CertificateHolder[c.size()];
		// copy collection to vector
		Vector<Object> vc = new Vector<Object>(c);
		// Every entry must be an X509CertificateHolder; anything else throws ClassCastException to
		// the caller.
		for (int i = 0; i < vc.size(); i++)
			v[i] = (X509CertificateHolder) vc.elementAt(i);

		for (int i = 0; i < v.length; i++)
			g[i] = new JcaX509CertificateConverter().setProvider("BC")
					.getCertificate(v[i]);
		return g;
	}

	/**
	 * Returns an array of ellips Certificate from a CMS store of
	 * X509CertificateHolder objects
	 * 
	 * @param storeCertificates
	 *            CMS store of X509CertificateHolder objects
	 *
	 * @return ellips array of Certificate from a CMS store of
	 *         X509CertificateHolder objects
	 *
	 * @throws Exception
	 */
	public static Certificate[] getCapiCertificatesFromStore(
			Store storeCertificates) throws Exception {
		Collection c = storeCertificates.getMatches(null);
		if (c.isEmpty()) {
			if (debug)
				logger.debug(String.valueOf("storecertificate is empty"));
			return new Certificate[0];
		} else
			if (debug)
				logger.debug(String.valueOf("storecertificate size: " + c.size()));

		Certificate[] g = new Certificate[c.size()];
		X509CertificateHolder[] v = new X509CertificateHolder[c.size()];
		// copy collection to vector
		Vector<Object> vc = new Vector<Object>(c);
		for (int i = 0; i < vc.size(); i++)
			v[i] = (X509CertificateHolder) vc.elementAt(i);

		// Each holder is encoded and parsed again by the public constructor, so a bad entry throws
		// CapiException 30002.
		for (int i = 0; i < v.length; i++)
			g[i] = new Certificate(
					v[i].getEncoded());
		return g;
	}

	/**
	 * Static method that returns an array of Certificate objects from the
	 * InputStream representing a PKCS#7 SignedData object. It is recommended 
	 * to check the validity of all the parsed certificates.
	 * 
	 * @param pkcs7SignedData InputStream of the PKCS#7 SignedData object as input
	 * @throws CapiException CAPI compliant exception thrown by
	 * lower level certificate parsing.
	 * 
	 * @return an array of Certificate objects
	 */
	public static Certificate[] parseP7C(InputStream pkcs7SignedData)
			throws CapiException {
		try {
			ProvUtils.initializeSecurityProvider();
			CMSSignedData chainP7C = new CMSSignedData(pkcs7SignedData);
			if (debug)
				logger.debug(String.valueOf("Chain toString:\n" + chainP7C.toString()));
			Store s = null;
			// extract certificates from the reply
			return Certificate.getCapiCertificatesFromStore(
					chainP7C.getCertificates());

		} catch (CapiException e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw e;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns of a String object that represent the certificate public key.
	 * this method is similar to the getPublicKey method.
	 * 
	 * @return a String object that contains a textual representation of the
	 * certificate public key: the algorithm name followed by the encoded
	 * public key in hexadecimal.
	 *
	 * @throws CapiException
	 */
	public String getSubjectPublicKeyInfo() throws CapiException {
		try {
			PublicKey pubKey = getPublicKey();
			String algkey = pubKey.getAlgorithm();
			byte[] subjectKeyInfo = pubKey.getEncoded();
			// The result is the algorithm name, then ": ", then lower-case hex of the encoded key.
			return (algkey + ": " + new String(Hex.encode(subjectKeyInfo)));
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns an int value that represents the key usage extension. Always
	 * returns 0 if the extension is not present.
	 * 
	 * To determine if a specific bit is set use the Certificate.XXX constants
	 * and the boolean operator "&", for instance to test if the DigitalSignature
	 * bit is set, use:
	 * <PRE>
	 * if ((cert.getKeyUsage() & Certificate.digitalSignature) != 0)
	 * // do something here
	 * </PRE>
	 *
	 * @throws CapiException
	 */
	public int getKeyUsage() throws CapiException {
		if (debug)
			print("getKeyUsage as int");
		try {
			boolean what[] = internalCert.getKeyUsage();
			if (what == null)
				return 0;
			String bit = "1";
			int out = 0;
			for (int i = 0; i < what.length; i++) {
				if (what[i]) {
					// The binary string is "1" followed by i zeros, so bit index i adds 2^i,
					// matching the public KeyUsage constants. For example, [true, false, true]
					// gives 1 + 4 = 5. A set bit at index 31 or later overflows int in parseInt;
					// that throws and surfaces as CapiException 30005.
					out += Integer.parseInt(bit, 2);
				}
				bit += "0";
			}
			if (debug)
				print("getKeyUsage");
			return out;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns true if the certificate has extensions that are marked critical
	 * and they are not recognized by the underlying security policy of the
	 * runtime environment, otherwise returns false.
	 * 
	 * @throws CapiException
	 */
	public boolean hasUnsupportedCriticalExtension() throws CapiException {
		if (debug)
			print("hasUnsupportedCriticalExtension");
		try {
			return internalCert.hasUnsupportedCriticalExtension();
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns an Hashtable of String objects that represent the
	 * SubjectDirectoryAttributes extension.
	 */
	public Hashtable<String, String> getSubjectDirectoryAttributes()
			throws CapiException {
		try {
			byte[] value = internalCert.getExtensionValue(
					Extension.subjectDirectoryAttributes.getId());
			// This returns null when the extension is absent, unlike the empty arrays returned by
			// the other getters.
			if (value == null)
				// returns an null object to
				// distinguish this case from a possible error
				return null;
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));

			SubjectDirectoryAttributes sda = SubjectDirectoryAttributes
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (sda == null)
				return null;
			Vector vAttr = sda.getAttributes();
			if (vAttr == null)
				return null;

			Hashtable<String, String> eht = new Hashtable<String, String>();
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < vAttr.size(); i++) {
				Attribute attr = (Attribute) vAttr.elementAt(i);
				String oidString = attr.getAttrType().toString();
				ASN1Set parr = attr.getAttrValues();
				// One attribute with no values makes the whole method return null, discarding the
				// entries already collected.
				if ((parr != null) && (parr.size() > 0)) {
					buffer.setLength(0);

					// The five known attribute types are stored under fixed names, with their
					// first value only. Any other type is stored under its OID string, with all
					// its values, each followed by ';'. A repeated attribute type overwrites the
					// earlier entry.
					if ((attr.getAttrType()
							.equals(BCStyle.DATE_OF_BIRTH))) {
						if (debug)
							print("dateOfBirth...");
						String encodedDateOfBirth = "dateOfBirth";
						String dateOfBirth = null;
						DERGeneralizedTime df = null;
						df = (DERGeneralizedTime) DERGeneralizedTime
								.getInstance(parr.getObjectAt(0));
						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd-MM-yyyy");
						Date d = df.getDate();
						dateOfBirth = sdf.format(d);
						buffer.append(dateOfBirth);
						eht.put(encodedDateOfBirth, buffer.toString());
					}

					else if ((attr.getAttrType()
							.equals(BCStyle.PLACE_OF_BIRTH))) {
						if (debug)
							print("dateOfBirth...");
						String encodedPlaceOfBirth = "placeOfBirth";
						buffer.append(parr.getObjectAt(0));
						eht.put(encodedPlaceOfBirth, buffer.toString());

					}

					else if ((attr.getAttrType().equals(BCStyle.GENDER))) {
						if (debug)
							print("gender...");
						String encodedGender = "gender";
						buffer.append(parr.getObjectAt(0));
						eht.put(encodedGender, buffer.toString());

					}

					else if ((attr.getAttrType()
							.equals(BCStyle.COUNTRY_OF_CITIZENSHIP))) {
						if (debug)
							print("countryOfCitizenship...");
						String encodedCountryOfCitizenship = "countryOfCitizenship";
						buffer.append(parr.getObjectAt(0));
						eht.put(encodedCountryOfCitizenship, buffer.toString());

					} else if ((attr.getAttrType()
							.equals(BCStyle.COUNTRY_OF_RESIDENCE))) {
						if (debug)
							print("countryOfResidence...");
						String encodedCountryOfResidence = "countryOfResidence";
						buffer.append(parr.getObjectAt(0));
						eht.put(encodedCountryOfResidence, buffer.toString());
					}

					else {

						for (int j = 0; j < parr.size(); j++) {
							buffer.append(parr.getObjectAt(j));
							buffer.append(';');
						}
						eht.put(oidString, buffer.toString());
					}

				} else {
					// error back to appl
					return null;
				}
			}
			return eht;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);

		}

	}

	/**
	 * Returns the statements of the QCStatements extension, in extension order: the known ones
	 * as their QcKnown classes, the others as QcSimple.
	 */
	public List<QcStatement> getQCStatements()
			throws CapiException {
		try {
			byte[] value = internalCert
					.getExtensionValue(Extension.qCStatements.getId());
			// This returns null when the extension is absent, not an empty list. isQualified
			// relies on that null.
			if (value == null)
				return null;
			ASN1OctetString derOctetString = ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(value));
			ASN1Sequence s = ASN1Sequence
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(
							derOctetString.getOctets())).readObject());
			if (s == null)
				return null;
			List<QcStatement> ret = new ArrayList<QcStatement>();
			for (int i = 0; i < s.size(); i++) {
				QCStatement qc = QCStatement.getInstance(s.getObjectAt(i));
				if (debug)
					print("putting statementID: " + qc.getStatementId().getId());
				ret.add(QcStatement.getInstance(qc.getStatementId().getId(), qc.getStatementInfo()));
			}
			return ret;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * The first QC statement of the given type, or null if there is none (or the extension cannot
	 * be read).
	 */
	private QcKnown getQcStatement(QcStatements type) {
		try {
			List<QcStatement> qcs = getQCStatements();
			if (qcs != null)
				for (QcStatement qc : qcs)
					if (qc instanceof QcKnown && ((QcKnown) qc).getType() == type)
						return (QcKnown) qc;
		} catch (CapiException e) {
			logger.debug(String.valueOf(e));
		}
		return null;
	}

	/** Whether the certificate declares itself an EU qualified certificate (QcEuCompliance). */
	public boolean isCompliant() {
		return getQcStatement(QcStatements.QcEuCompliance) != null;
	}

	/** Whether the key is declared to reside on a secure signature creation device (QcSSCD). */
	public boolean isSSCD() {
		return getQcStatement(QcStatements.QcSSCD) != null;
	}

	public String getQcStatementLimitValue() {
		QcKnown qc = getQcStatement(QcStatements.QcEuLimitValue);
		return qc != null ? qc.getValue() : null;
	}

	public String getQcStatementRetention() {
		QcKnown qc = getQcStatement(QcStatements.QcEuRetentionPeriod);
		return qc != null ? qc.getValue() : null;
	}

	public List<String> getQcStatementType() {
		QcKnown qc = getQcStatement(QcStatements.QcType);
		return qc != null ? ((QcType) qc).getTypes() : null;
	}

	public List<PdsLocation> getQcPdsLocation() {
		QcKnown qc = getQcStatement(QcStatements.QcPDS);
		return qc != null ? ((QcPDS) qc).getLocations() : null;
	}

	/** The semantics identifier of the pkixQCSyntax-v2 statement (or v1), or null. */
	public String getQcStatementSemanticIdentifier() {
		QcKnown qc = getQcStatement(QcStatements.PkixQCSyntaxv2);
		if (qc != null)
			return ((PkixQCSyntaxv2) qc).getSemanticsIdentifier();
		qc = getQcStatement(QcStatements.PkixQCSyntaxv1);
		return qc != null ? ((PkixQCSyntaxv1) qc).getSemanticsIdentifier() : null;
	}

	public List<String> getQcStatementNameRegistrationAuthorities() {
		QcKnown qc = getQcStatement(QcStatements.PkixQCSyntaxv2);
		if (qc != null)
			return ((PkixQCSyntaxv2) qc).getNameRegistrationAuthorities();
		qc = getQcStatement(QcStatements.PkixQCSyntaxv1);
		return qc != null ? ((PkixQCSyntaxv1) qc).getNameRegistrationAuthorities() : null;
	}

	public String[] getSubjectOrganization() throws CapiException {
		return getSubjectDNAttribute("organization");
	}

	public String[] getSubjectCountry() throws CapiException {
		return getSubjectDNAttribute("country");
	}

	public String[] getSubjectSerialNumber() throws CapiException {
		return getSubjectDNAttribute("serialnumber");
	}

	public String[] getSubjectDNQ() throws CapiException {
		return getSubjectDNAttribute("dnqualifier");
	}

	/**
	 * The URLs of the given access method in the AuthorityInfoAccess extension, from the
	 * "method;type: url" entries of getAuthorityInfoAccess.
	 */
	private List<String> getAiaUrls(String method) throws CapiException {
		List<String> ret = new ArrayList<String>();
		for (String aia : getAuthorityInfoAccess()) {
			if (aia.startsWith(method + ";") && aia.indexOf(": ") > 0)
				ret.add(aia.substring(aia.indexOf(": ") + 2));
		}
		return ret;
	}

	/** All the OCSP responder URLs of the certificate (an empty list when there is none). */
	public List<String> getAllOcspUrl() throws CapiException {
		return getAiaUrls("ocsp");
	}

	/** The first OCSP responder URL of the certificate, or null. */
	public String getOcspUrl() throws CapiException {
		List<String> urls = getAllOcspUrl();
		return urls.isEmpty() ? null : urls.get(0);
	}

	/** The first URL where the issuer certificate can be downloaded (caIssuers), or null. */
	public String getCaIssuer() throws CapiException {
		List<String> urls = getAiaUrls("caIssuers");
		return urls.isEmpty() ? null : urls.get(0);
	}

	public byte[] getDerEncoded() throws CapiException {
		try {
			return internalCert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CapiException("Internal error", 30005, e);
		}
	}

	public boolean hasExtension(String oid) throws CapiException {
		return internalCert.getExtensionValue(oid) != null;
	}

	/** Bit length of the public key: the RSA modulus or the EC field size (0 for other keys). */
	public int getKeyLength() {
		PublicKey pk = internalCert.getPublicKey();
		if (pk instanceof RSAPublicKey)
			return ((RSAPublicKey) pk).getModulus().bitLength();
		if (pk instanceof ECPublicKey)
			return ((ECPublicKey) pk).getParams().getCurve().getField().getFieldSize();
		return 0;
	}

	/** The chain (issuers up to the root) found for this certificate when it was verified. */
	public CertDBItem[] getValidatedChain() {
		return validatedChain;
	}

	public void setValidatedChain(CertDBItem[] validatedChain) {
		this.validatedChain = validatedChain;
	}

	/**
	 * Whether the key must sign through a verified-signature token (TokenHelper
	 * doVerifiedSignature). No certificate marks this, so it is false.
	 */
	public boolean isRsVerified() throws CapiException {
		return false;
	}

	public boolean isRsVerifyed() throws CapiException {
		return isRsVerified();
	}

	/**
	 * Whether the key usage includes nonRepudiation and the certificate also restricts its key
	 * with an ExtendedKeyUsage extension.
	 */
	public boolean isCertificateSignWithEKU() {
		try {
			String[] eku = getExtendedKeyUsage();
			return (getKeyUsage() & nonRepudiation) > 0 && eku != null && eku.length > 0;
		} catch (CapiException e) {
			logger.debug(String.valueOf(e));
			return false;
		}
	}

	/**
	 * Whether this is the authentication certificate of an Italian electronic identity card
	 * (CIE): issued by the Ministry of the Interior, digitalSignature without nonRepudiation, and
	 * client authentication among its extended key usages.
	 */
	public boolean isCIEAuthentication() throws CapiException {
		String[] org = getIssuerDNAttribute("organization");
		if (org == null || org.length == 0 || !org[0].toLowerCase().contains("ministero dell'interno"))
			return false;
		int ku = getKeyUsage();
		if ((ku & digitalSignature) == 0 || (ku & nonRepudiation) != 0)
			return false;
		String[] eku = getExtendedKeyUsage();
		return eku != null && java.util.Arrays.asList(eku).contains("1.3.6.1.5.5.7.3.2");
	}

	/**
	 * Returns a (int) representation of the RSA public key 
	 * length by rounding the value up to the next multiple of 256:
	 * 512, 768, 1024, 1280, 1536, 2048...
	 * 
	 * @return public key bit length
	 * @throws CapiException
	 */
	public int getRSAPublicKeyLen() throws CapiException {
		try {
			// A key that is not RSA fails this cast and is reported as CapiException 3000.
			RSAPublicKey pkey = (RSAPublicKey) internalCert.getPublicKey();
			int value = pkey.getModulus().bitLength();
			// This rounds up to a multiple of 256. A 2047-bit modulus gives (2047 + 255) / 256 *
			// 256 = 8 * 256 = 2048. A 2049-bit modulus gives 2304 / 256 = 9, so 2304. Exact
			// multiples such as 1024 stay unchanged.
			int r = (value + 255) / 256 * 256;
			if (debug)
				print("getRSAPublicKeyLen value=" + value + " ->" + r);
			return r;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException(
					"Exception getting RSA PublicKey Len " + e.getMessage(),
					3000);
		}
	}

	/**
	 * Returns true if the certificate is qualified, false otherwise. The
	 * certificate is qualified if has the QcStatements extension available
	 * and not null.
	 * 
	 * @return boolean value that represent the qualified status of the
	 *         certificate
	 *
	 * @throws CapiException
	 */
	public boolean isQualified() throws CapiException {
		Hashtable<String, String> subjectDir = null;
		List<QcStatement> qc = null;
		try {
			subjectDir = null;
			qc = null;
			// Presence of the QCStatements extension alone decides the result, even when the
			// extension holds no statements.
			if ((qc = getQCStatements()) == null)
				return false;
			// NB: SubjectDirectoryAttributes may or may not be available,
			// so its value does not affect the result
			subjectDir = getSubjectDirectoryAttributes();
			return true;
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Exception getting qualified extensions "
					+ e.getMessage(), 30005);
		}
	}

	/**
	 * Returns true if the signature algorithm is not SHA256withRSA and the
	 * certificate validity start date is checked as invalid against the
	 * 1st of September 2010.
	 * 
	 * @return true if the certificate is not acceptable
	 */
	public boolean isSha1InvalidCert() {
		String alg = null;
		try {
			alg = getSigAlgName();
		} catch (CapiException e) {
			logger.debug(String.valueOf(e));
			// If the algorithm name cannot be read, the certificate is judged not acceptable. This
			// trace runs even when debug is off.
			return true;// caso strano, sicuramente non va bene

		}
		// if certificate is sha2 withRSA accept
		if (alg.toLowerCase().indexOf("sha256withrsa") == -1) {
			return (Util.isDateInvalid("20100901", "yyyyMMdd",
					this.getInternalCert().getNotBefore()));
		}
		return false;

	}

	/**
	 * Returns true if the certificate is a CNSAuthentication, false otherwise.
	 * NB: both qualified and not qualified CNSAuthentication certificates
	 * are accepted
	 * @throws CapiException 
	 */
	public boolean isCNSAuthentication() throws CapiException {
		//get from internal variable if exists to save time
		if(isCNSAuthentication != null) {
			if(debug) print("isCNSAuthentication() returning: "+isCNSAuthentication.booleanValue());
			return isCNSAuthentication.booleanValue();
		}
		// The cache is set to false before any check runs. Every early return below leaves false
		// cached, and so does any CapiException thrown by the checks. Later calls then return
		// false at once, without repeating the checks or rethrowing.
		isCNSAuthentication = new Boolean(false);
		if(debug) print("isCNSAuthentication ?");
		//KEY USAGE
		if(!isCritical(EXT_KeyUsage)) {
			if(debug) print("Key Usage is not a critical extension");
			return false;
		}
		int ku = getKeyUsage();
		if(debug) print("Key Usage: "+ku);
		// digitalSignature(1<<0) was set to 1, ku must have bit 0 set to 1
		if( (ku & digitalSignature) <= 0){
			if(debug) print("Key Usage has not digitalSignature set");
			return false;
		}
		// nonRepudiation, keyCertSign and cRLSign must not be set
		if( (ku & (nonRepudiation | keyCertSign | cRLSign)) > 0) {
			if(debug) print("Key Usage has set cRLSign or keyCertSign or nonRepudiation");
			return false;
		}
		if (debug) print("Key Usage is ok.");

		// check extended key usage
		String[] extKeyUsage = getExtendedKeyUsage();
		if(extKeyUsage == null || extKeyUsage.length==0 ) {
			if(debug)print("Extended Key Usage not found");
			return false;
		}
		// Extended Key Usage must be present and must not be critical.
		if(isCritical(Certificate.EXT_ExtendedKeyUsage)){
			if(debug)print("Extended Key Usage is a critical extension");
			return false;
		}
		//get the certificate extended key usage
		for(int i=0; i < extKeyUsage.length; i++) print(i+":"+extKeyUsage[i]);

		//check in extended key usage tsl web client
		String tslwww="1.3.6.1.5.5.7.3.2";
		boolean tslwwwClientFound=false;
		if(debug)print("Searching tsl www client authentication "+tslwww);
		// The dotted OID in tslwww must match an entry of the raw EKU list exactly.
		for(int i=0; i < extKeyUsage.length; i++) {
			if(!tslwww.equals( extKeyUsage[i] )){
				continue;
			} 
			if(debug)print("found tsl www client authentication  ");
			tslwwwClientFound=true;
			break;
		}
		if(!tslwwwClientFound) {
			if(debug)print("tsl www client authentication not in Extended Key Usage");
			return false;
		}

		//CERTIFICATE POLICIES:
		//check CPSURL and OID inside Certificate Policies Extensions
		String cpsURI=null;

		String cnsOid="1.3.76.16.2.1";
		boolean cnsOidPresent=false;
		
		String cnsDisplayText="Identifies X.509 authentication certificates issued for the italian National Service Card (CNS) project in according to the italian regulation";
		boolean cnsDisplayTextOk=false;

		// This relies on the text layout built by getPolicies. Each entry starts with the policy
		// OID, and each qualifier appears as "CPS URI: ..." or "displayText: ..." followed by the
		// separator. The ';' passed here must therefore match the ';' used for the cuts below.
		String[] cp = this.getPolicies(';');
		// if cp not present, error
		// if cp present, check cpsURI and doid
		if(cp==null || cp.length <= 0) {
			if(debug) print("Missing Certificate Policies extension");
			return false;
		}
		for(int i = 0, y=-1; i < cp.length; i++){
			if((y=cp[i].indexOf("CPS URI: ")) >= 0){
				// The text after the prefix is cut at the next ';' only when that ';' sits at
				// index 4 or later. For example, "abcd;displayText: x;" becomes "abcd". Only the
				// last CPS URI seen is kept, and later code tests only that one was found.
				cpsURI= cp[i].substring(y+"CPS URI: ".length());
				if(cpsURI.indexOf(";") >= 4) {
					cpsURI = cpsURI.substring(0, cpsURI.indexOf(";"));
				}
				if(debug)print("found CPS URI: "+cpsURI);
			} 

			if((y=cp[i].indexOf("displayText: ")) >= 0) {
				String dispTxt= cp[i].substring(y+"displayText: ".length());
				// The text is cut at ';' when it sits at index 2 or later. The comparison below
				// trims the text and ignores case, and it is a prefix test, so extra text after
				// cnsDisplayText still matches.
				if(dispTxt.indexOf(";") >= 2) {
					dispTxt = dispTxt.substring(0, dispTxt.indexOf(";"));
				}
				if(debug)print("found displayText: "+dispTxt);
				if(dispTxt.trim().toLowerCase().startsWith(cnsDisplayText.toLowerCase())){
					cnsDisplayTextOk=true;
				}
			}

			// This is a prefix test on the whole entry. Any policy whose OID text begins with
			// cnsOid counts, including a longer OID that has more digits after these.
			if(cp[i].startsWith(cnsOid)) {
				if(debug)print("found "+cnsOid);
				cnsOidPresent=true;
			}

		}
		if(cpsURI==null) {
			if(debug) print("Missing CPS URI in Certificate Policies extension");
			return false;
		}
		if(!cnsDisplayTextOk) {
			if(debug) print("Missing CNS Usage in Display Text of Certificate Policies extension");
			return false;
		}
		if(!cnsOidPresent) {
			if(debug) print("Missing OID "+cnsOid+" in Certificate Policies extension");
			return false;
		}

		// check CRL DP
		String[] crl=getCdpURLs();
		if(crl==null || crl.length == 0) {
			if(debug) print("Missing CRL Distribution Point extension");
			return false;
		} 
		//check AKI, an empty array means the extension is missing
		byte[] aki=getAuthorityKeyIdentifier();
		if(aki == null || aki.length == 0) {
			if(debug) print("Missing Authority Key Identifier extension");
			return false;
		} 
		//check SKI, an empty array means the extension is missing
		byte[] ski=getSubjectKeyIdentifier();
		if(ski == null || ski.length == 0) {
			if(debug) print("Missing Subject Key Identifier extension");
			return false;
		} 

		if(debug) print("Certificate is CNSAuthentication.");
		// A positive result is cached for later calls.
		isCNSAuthentication = new Boolean(true);;
		return true;
	}
	
	public PublicKey getPublicKey(){
		return this.internalCert.getPublicKey();
	}
	
	private void fillHT() {
		// Hashtable for OID to String mapping
		oidToNameHT.put("2.5.4.13", "Description");
		oidToNameHT.put("2.5.4.46", "dnQualifier");
		oidToNameHT.put("2.5.4.12", "title");
		oidToNameHT.put("2.5.4.4", "surname");
		
		// Hashtable for Name to Oid mapping
		nameToOid.put("country", BCStyle.C);					// C
		// Keys are lower case because the attribute getters lower-case the name before the lookup.
		// A new name must be added in lower case.
		nameToOid.put("commonname", BCStyle.CN);				// CN
		nameToOid.put("countryofresidence", BCStyle.COUNTRY_OF_RESIDENCE);
		nameToOid.put("dateofbirth", BCStyle.DATE_OF_BIRTH);
		nameToOid.put("description", new ASN1ObjectIdentifier("2.5.4.13"));	// Description
		nameToOid.put("domaincomponent", BCStyle.DC);			//domaincomponent, for LDAP
		nameToOid.put("dnqualifier", BCStyle.DN_QUALIFIER);
		nameToOid.put("emailaddress", BCStyle.EmailAddress);
		nameToOid.put("gender", BCStyle.GENDER);				// gender
		nameToOid.put("generationqualifier", BCStyle.GENERATION);// generationqualifier
		nameToOid.put("givenname", BCStyle.GIVENNAME);			// G
		nameToOid.put("initials", BCStyle.INITIALS);			// initials
		nameToOid.put("locality", BCStyle.L);					// L
		nameToOid.put("nameatbirth", BCStyle.NAME_AT_BIRTH);
		nameToOid.put("organization", BCStyle.O);				// O
		nameToOid.put("organizationalunit", BCStyle.OU);		// OU
		nameToOid.put("placeofbirth", BCStyle.PLACE_OF_BIRTH);
		nameToOid.put("pseudonym", BCStyle.PSEUDONYM);
		nameToOid.put("surname", BCStyle.SURNAME);				// SN
		nameToOid.put("street", BCStyle.STREET);				// street
		nameToOid.put("title", BCStyle.T);						// title
		nameToOid.put("serialnumber", BCStyle.SERIALNUMBER);	// 2.5.4.5
		nameToOid.put("stateorprovince", BCStyle.ST);			// ST
		
		
		// Keys are the GeneralName tag numbers 0 to 8, mapped to their choice names. They label
		// the entries returned for SubjectAltName, IssuerAltName and AuthorityInfoAccess.
		generalNameHT.put(new Integer(4), "directoryName");
		generalNameHT.put(new Integer(2), "dNSName");
		generalNameHT.put(new Integer(5), "ediPartyName");
		generalNameHT.put(new Integer(7), "iPAddress");
		generalNameHT.put(new Integer(0), "otherName");
		generalNameHT.put(new Integer(8), "registeredID");
		generalNameHT.put(new Integer(1), "rfc822Name");
		generalNameHT.put(new Integer(6), "uniformResourceIdentifier");
		generalNameHT.put(new Integer(3), "x400Address");
		// These labels replace known purposes in getExtendedKeyUsageAsString. Purposes not listed
		// here are returned as dotted OIDs.
		extKeyUsageHT.put(KeyPurposeId.id_kp_serverAuth.getId(),
				"TLS Web server Server authentication");
		extKeyUsageHT.put(KeyPurposeId.id_kp_clientAuth.getId(),
				"TLS Web client authentication");
		extKeyUsageHT.put(KeyPurposeId.id_kp_codeSigning.getId(),
				"Code signing");
		extKeyUsageHT.put(KeyPurposeId.id_kp_emailProtection.getId(),
				"E-mail protection");
		extKeyUsageHT.put(KeyPurposeId.id_kp_timeStamping.getId(),
				"Timestamping");
		extKeyUsageHT.put(KeyPurposeId.id_kp_OCSPSigning.getId(),
				"OCSPsigning");
		extKeyUsageHT.put(KeyPurposeId.id_kp_smartcardlogon.getId(), "SmartCardLogon");

		// 0.4.0.1862.1.1
		qcStatHT.put("0.4.0.1862.1.1", QcEuCompliance);
		// 0.4.0.1862.1.2
		qcStatHT.put("0.4.0.1862.1.2", QcEuLimitValue);
		// 0.4.0.1862.1.3
		qcStatHT.put("0.4.0.1862.1.3", QcEuRetentionPeriod);
		// 0.4.0.1862.1.4
		qcStatHT.put("0.4.0.1862.1.4", QcSSCD);
		// 1.3.6.1.5.5.7.11.2
		qcStatHT.put("1.3.6.1.5.5.7.11.2", pkixQCSyntaxv2);
	}

	/**
	 * Callers test debug themselves; this method only adds the class tag before tracing.
	 */
	private void print(String s) {
		logger.debug(String.valueOf("[Certificate]" + s));
	}

	// return the default subject name as
	// X509Principal
	public X509Principal getSubjectName() throws CapiException {
		try {
			return PrincipalUtil.getSubjectX509Principal(internalCert);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	// return the subject as bouncycastle X500Name
	X500Name getX500SubjectName() throws CapiException {
		try {
			return JcaX500NameUtil.getSubject(internalCert);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	public X509Principal getIssuerName() throws CapiException {
		try {
			return PrincipalUtil.getIssuerX509Principal(internalCert);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	// return the issuer as bouncycastle X500Name
	public X500Name getX500IssuerName() throws CapiException {
		try {
			return JcaX500NameUtil.getIssuer(internalCert);
		} catch (Exception e) {
			if (debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Subject name format alert", 30002);
		}
	}

}
