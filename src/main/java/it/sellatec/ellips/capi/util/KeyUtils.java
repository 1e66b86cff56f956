/*
 * Derives the public key that matches an RSA or elliptic-curve private key, using Bouncy Castle
 * key factories. A PureSWKey is first replaced by its inner key, and any other algorithm raises
 * InvalidKeyException.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.provider.PureSWKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.rsa.RSAPrivateCrtKeyImpl;

public class KeyUtils {

	public static PublicKey rebuildPublicKeyFromPrivate (PrivateKey priv) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		// The algorithm name is compared ignoring case; both EC and ECDSA go to the curve branch.
		if (priv.getAlgorithm().equalsIgnoreCase("RSA")) {
			PrivateKey priv2 = priv;
			if (priv instanceof PureSWKey) priv2 = ((PureSWKey)priv).getPrivateKeySpi();
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
			// Re-reading the PKCS#8 encoding through Bouncy Castle yields a CRT key, and its
			// modulus and public exponent form the public key.
			java.security.interfaces.RSAPrivateCrtKey rsa = (java.security.interfaces.RSAPrivateCrtKey)keyFactory.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(priv2.getEncoded()));
			RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent());
			java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) keyFactory.generatePublic(pubSpec);
			return pub;
		} else if (priv.getAlgorithm().equalsIgnoreCase("EC") || priv.getAlgorithm().equalsIgnoreCase("ECDSA")) {
			PrivateKey priv2 = priv;
			org.bouncycastle.math.ec.ECPoint Q = null;
			org.bouncycastle.jce.spec.ECParameterSpec ecSpec = null;
			KeyFactory keyFactory = KeyFactory.getInstance("ECDSA", new BouncyCastleProvider());
			
			if (priv instanceof PureSWKey) priv2 = ((PureSWKey)priv).getPrivateKeySpi();
			
			if (priv2 instanceof java.security.interfaces.ECPrivateKey) {
				// For a JDK-style key, the curve is found by name from the OID in the PKCS#8
				// AlgorithmIdentifier parameters, and the public point is the generator multiplied
				// by the private scalar s.
				PrivateKeyInfo info = PrivateKeyInfo.getInstance(org.bouncycastle.asn1.ASN1Primitive.fromByteArray(priv2.getEncoded()));
				String curveName = ECNamedCurveTable.getName((ASN1ObjectIdentifier)info.getPrivateKeyAlgorithm().getParameters().toASN1Primitive());
				ecSpec = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(curveName);
				Q = ecSpec.getG().multiply(((java.security.interfaces.ECPrivateKey)priv2).getS());
			}
			
			// Bouncy Castle keys carry their parameters directly; when a key implements both
			// interfaces, this block's values replace those of the one above.
			if (priv2 instanceof org.bouncycastle.jce.interfaces.ECPrivateKey) {
				ecSpec = ((org.bouncycastle.jce.interfaces.ECPrivateKey)priv2).getParameters();
				Q = ecSpec.getG().multiply(((org.bouncycastle.jce.interfaces.ECPrivateKey)priv2).getD());
			}			
			
			// Q is encoded uncompressed and decoded again on ecSpec's curve, so the public key
			// spec holds a point of that curve object.
			byte[] publicDerBytes = Q.getEncoded(false);
			org.bouncycastle.math.ec.ECPoint point = ecSpec.getCurve().decodePoint(publicDerBytes);
			org.bouncycastle.jce.spec.ECPublicKeySpec pubSpec = new org.bouncycastle.jce.spec.ECPublicKeySpec(point, ecSpec);
			java.security.interfaces.ECPublicKey pub = (java.security.interfaces.ECPublicKey) keyFactory.generatePublic(pubSpec);
			return pub;
		} else {
			throw new InvalidKeyException("Unsupported Key Type");
		}
	}
}
