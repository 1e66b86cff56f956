/*
 * Holds the values read from one XAdES signature, grouped as in its XML: the SignedInfo methods,
 * the references with their digests, flags for whether KeyInfo, signed properties, a signature
 * policy identifier and a signing time are present, two element ids, string lists of signed and
 * unsigned properties, the signature value and the signing certificates. It extends SignerInfoData
 * but rejects the accessors built around a single digest algorithm and a BouncyCastle SignerInfo,
 * which throw UnsupportedOperationException. Each list getter creates an empty list on its first
 * call if the field is null, so callers can add to the returned list directly.
 */
package zalmeno.validator.xades.bean;

import zalmeno.validator.bean.SignerInfoData;

import java.util.LinkedList;

import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * Represents the signer information contained in the signature.
 * 
 * The Xades Signature is made of the following elements :
 * 
 * <ul>
 * <li><ds:Signature></li>
 * <li><ds:SignedInfo></li>
 * <li><ds:CanonicalizationMethod></li>
 * <li><ds:SignatureMethod></li>
 * <li><ds:Reference> (one or more)</li>
 * <li><ds:DigestMethod></li>
 * <li><ds:DigestValue></li>
 * <li><ds:SignatureValue></li>
 * <li><ds:KeyInfo> (optional)</li>
 * <li><ds:Object></li>
 * <li><xades:QualifyingProperties></li>
 * <li><xades:SignedProperties></li>
 * <li><xades:SignedSignatureProperties></li>
 * </ul>
 * 
 * The structure of this bean reflects the structure of the subelements.
 * 
 */
public class XadesSignerInfoData extends SignerInfoData {
	/*
	 * ds:SignedInfo - ds:CanonicalizationMethod
	 */
	private String signatureMethod;
	/**
	 * Both method strings are stored exactly as set; nothing here checks their values.
	 */
	private String canonicalizationMethod;

	/*
	 * ds:Reference - ds:DigestMethod - ds:DigestValue
	 */
	private LinkedList<XadesSignatureReference> references;

	/* ds:KeyInfo */
	private boolean hasKeyInfo = false;

	/* xades:SignedProperties */
	private boolean hasSignedProperties = false;

	/* xades:SignedProperties - xades:SignedSignatureProperties */
	private boolean hasSignaturePolicyIdentifier = false;
	/**
	 * All presence flags start false, so a bean that was never filled in reports every optional
	 * element as absent.
	 */
	private boolean hasSigningTime = false;
	/**
	 * Stays null until getSignedProps or setSignedProps is called.
	 */
	private LinkedList<String> signedProps;

	/* xades:UnsignedProperties - xades:UnsignedSignatureProperties */
	private LinkedList<String> unsignedProps;

	/**
	 * Both ids are stored as given and stay null unless a setter is called.
	 */
	private String keyInfoId;
	private String signedPropsId;

	/* ds:SignatureValue */
	private String signatureValue;

	/* ds:KeyInfo - ds:X509Data */
	private LinkedList<XadesSigningCertificate> signingCertificates;

	public String getSignatureMethod() {
		return signatureMethod;
	}

	public void setSignatureMethod(String signatureMethod) {
		this.signatureMethod = signatureMethod;
	}

	public String getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	public void setCanonicalizationMethod(String canonicalizationMethod) {
		this.canonicalizationMethod = canonicalizationMethod;
	}

	/**
	 * Creates the list only when it is missing, so repeated calls return the same list and
	 * additions made through it are kept.
	 */
	public LinkedList<XadesSignatureReference> getReferences() {
		if (this.references == null)
			this.references = new LinkedList<XadesSignatureReference>();
		return references;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up here; passing null
	 * makes the next getReferences call create a fresh empty list.
	 */
	public void setReferences(LinkedList<XadesSignatureReference> references) {
		this.references = references;
	}

	public boolean hasKeyInfo() {
		return hasKeyInfo;
	}

	public void setHasKeyInfo(boolean hasKeyInfo) {
		this.hasKeyInfo = hasKeyInfo;
	}

	/**
	 * Same lazy creation as getReferences, so a caller always gets a list and never null.
	 */
	public LinkedList<String> getSignedProps() {
		if (this.signedProps == null)
			this.signedProps = new LinkedList<String>();
		return signedProps;
	}

	public void setSignedProps(LinkedList<String> signedProps) {
		this.signedProps = signedProps;
	}

	/**
	 * Same lazy creation as getReferences, so a caller always gets a list and never null.
	 */
	public LinkedList<String> getUnsignedProps() {
		if (this.unsignedProps == null)
			this.unsignedProps = new LinkedList<String>();
		return unsignedProps;
	}

	public void setUnsignedProps(LinkedList<String> unsignedProps) {
		this.unsignedProps = unsignedProps;
	}

	public boolean hasSignaturePolicyIdentifier() {
		return hasSignaturePolicyIdentifier;
	}

	public void setHasSignaturePolicyIdentifier(boolean hasSignaturePolicyIdentifier) {
		this.hasSignaturePolicyIdentifier = hasSignaturePolicyIdentifier;
	}

	public boolean hasSigningTime() {
		return hasSigningTime;
	}

	public void setHasSigningTime(boolean hasSigningTime) {
		this.hasSigningTime = hasSigningTime;
	}

	public boolean hasSignedProperties() {
		return hasSignedProperties;
	}

	public void setHasSignedProperties(boolean hasSignedProperties) {
		this.hasSignedProperties = hasSignedProperties;
	}

	public String getKeyInfoId() {
		return keyInfoId;
	}

	public void setKeyInfoId(String keyInfoId) {
		this.keyInfoId = keyInfoId;
	}

	public String getSignedPropsId() {
		return signedPropsId;
	}

	public void setSignedPropsId(String signedPropsId) {
		this.signedPropsId = signedPropsId;
	}

	/**
	 * Same lazy creation as getReferences; setSigningCertificates with null resets it to a new
	 * empty list on the next call.
	 */
	public LinkedList<XadesSigningCertificate> getSigningCertificates() {
		if (this.signingCertificates == null)
			this.signingCertificates = new LinkedList<XadesSigningCertificate>();
		return signingCertificates;
	}

	public void setSigningCertificates(LinkedList<XadesSigningCertificate> signingCertificates) {
		this.signingCertificates = signingCertificates;
	}

	/*
	 * Here starts the non-Xades specific section
	 */
	@Override
	public String getDigestAlgo() {
		// A XAdES signature carries a digest method for each reference in getReferences, so code
		// that uses SignerInfoData in general must not call these on this subclass.
		throw new UnsupportedOperationException("XadesSignerInfoData does not support single digestAlgo");
	}

	@Override
	public void setDigestAlgo(String digestAlgo) {
		throw new UnsupportedOperationException("XadesSignerInfoData does not support single digestAlgo");
	}

	@Override
	public SignerInfo getSignerInfo() {
		// Both SignerInfo accessors throw, because this bean is filled from XML and holds no
		// BouncyCastle CMS SignerInfo.
		throw new UnsupportedOperationException("XadesSignerInfoData does not support SignerInfo from BouncyCastle");
	}

	@Override
	public void setSignerInfo(SignerInfo signerInfo) {
		throw new UnsupportedOperationException("XadesSignerInfoData does not support SignerInfo from BouncyCastle");
	}

	public String getSignatureValue() {
		return signatureValue;
	}

	/**
	 * Kept as a string in the form the reader passes in; no decoding is done here.
	 */
	public void setSignatureValue(String signatureValue) {
		this.signatureValue = signatureValue;
	}
}
