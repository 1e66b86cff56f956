/*
 * Provides an XMLSignatureFactory subclass in which every object-building and unmarshalling
 * override returns null, isFeatureSupported returns false and getURIDereferencer returns null. No
 * state is held and no call order matters. Each method ignores its arguments, so a caller using
 * this factory gets no Reference, SignedInfo, XMLSignature or method object back and must handle
 * null itself.
 */
package it.sellatec.ellips.capi.xades;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * Implements every abstract method of XMLSignatureFactory so the class can be instantiated; no
 * override reads its parameters.
 */
public class ASignatureFactory extends XMLSignatureFactory {

	/**
	 * Both newXMLSignature overloads return null whatever SignedInfo, KeyInfo, object list or ids
	 * are passed.
	 */
	@Override
	public XMLSignature newXMLSignature(SignedInfo signedInfo, KeyInfo ki) {
		return null;
	}

	@Override
	public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki,
			List objects, String id, String signatureValueId) {
		return null;
	}

	/**
	 * All four newReference overloads return null, including the one taking a precomputed
	 * digestValue and the one taking applied transforms with a Data result.
	 */
	@Override
	public Reference newReference(String uri, DigestMethod dm) {
		return null;
	}

	@Override
	public Reference newReference(String uri, DigestMethod dm, List transforms,
			String type, String id) {
		return null;
	}

	@Override
	public Reference newReference(String uri, DigestMethod dm, List transforms,
			String type, String id, byte[] digestValue) {
		return null;
	}

	@Override
	public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
			List transforms, String type, String id) {
		return null;
	}

	/**
	 * newSignedInfo returns null with or without the id, as do newXMLObject, newManifest and the
	 * signature-property builders below.
	 */
	@Override
	public SignedInfo newSignedInfo(CanonicalizationMethod cm,
			SignatureMethod sm, List references) {
		return null;
	}

	@Override
	public SignedInfo newSignedInfo(CanonicalizationMethod cm,
			SignatureMethod sm, List references, String id) {
		return null;
	}

	@Override
	public XMLObject newXMLObject(List content, String id, String mimeType,
			String encoding) {
		return null;
	}

	@Override
	public Manifest newManifest(List references) {
		return null;
	}

	@Override
	public Manifest newManifest(List references, String id) {
		return null;
	}

	@Override
	public SignatureProperty newSignatureProperty(List content, String target,
			String id) {
		return null;
	}

	@Override
	public SignatureProperties newSignatureProperties(List properties, String id) {
		return null;
	}

	/**
	 * The algorithm-based builders declare NoSuchAlgorithmException and
	 * InvalidAlgorithmParameterException but contain no throw, so an unknown algorithm URI or a
	 * bad parameter spec still yields null.
	 */
	@Override
	public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return null;
	}

	@Override
	public SignatureMethod newSignatureMethod(String algorithm,
			SignatureMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return null;
	}

	@Override
	public Transform newTransform(String algorithm, TransformParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return null;
	}

	@Override
	public Transform newTransform(String algorithm, XMLStructure params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return null;
	}

	@Override
	public CanonicalizationMethod newCanonicalizationMethod(String algorithm,
			C14NMethodParameterSpec params) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		return null;
	}


	@Override
	public CanonicalizationMethod newCanonicalizationMethod(
			String canonicalizationMethod, XMLStructure params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return null;
	}

	/**
	 * Both unmarshalling overloads return null for a validate context or a raw XMLStructure
	 * without throwing MarshalException.
	 */
	@Override
	public XMLSignature unmarshalXMLSignature(XMLValidateContext context)
			throws MarshalException {
		return null;
	}

	@Override
	public XMLSignature unmarshalXMLSignature(XMLStructure xmlSignature)
			throws MarshalException {
		return null;
	}

	/**
	 * Returns false for any feature string passed in, null included, since the argument is never
	 * read.
	 */
	@Override
	public boolean isFeatureSupported(String feature) {
		return false;
	}

	/**
	 * Returns null, so this factory supplies no default URI dereferencer.
	 */
	@Override
	public URIDereferencer getURIDereferencer() {
		return null;
	}

}
