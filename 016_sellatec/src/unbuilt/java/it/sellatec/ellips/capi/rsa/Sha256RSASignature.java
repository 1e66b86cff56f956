/*
 * Provides a JCA Signature engine for SHA-256 with RSA, built from a Bouncy Castle digest and an
 * RSA/ECB/PKCS1Padding Cipher. One of the init methods must run first: it creates the cipher in
 * encrypt or decrypt mode and resets the digest. engineUpdate feeds data into the digest.
 * engineSign or engineVerify then finishes the digest and either encrypts a DER structure holding
 * the OID and the digest, or decrypts a signature and compares. The cipher and digest are
 * per-instance state shared by every call.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.Trace;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.Arrays;

public class Sha256RSASignature extends Signature {

  /**
   * Set by engineInitSign or engineInitVerify; its mode decides whether doFinal signs or recovers
   * a signed structure.
   */
  private Cipher cipher;
	protected String oid;
	/**
	 * Running digest; each doFinal writes the result and resets it, so consecutive signatures do
	 * not mix data.
	 */
	protected GeneralDigest hash;
	/**
	 * Static, so one switch turns Trace output on or off for every instance.
	 */
	public static boolean debug=false;

	public Sha256RSASignature() throws NoSuchAlgorithmException {
		// Binds the SHA-256 algorithm OID to a fresh SHA256Digest, giving each instance its own
		// digest state.
		this("2.16.840.1.101.3.4.2.1",new org.bouncycastle.crypto.digests.SHA256Digest());
		
		if (debug)
			print("called");
	}

	protected Sha256RSASignature(String oid, SHA256Digest shaHash) throws NoSuchAlgorithmException {
		super("SHA256withRSA");
		this.oid = oid;
		this.hash = shaHash;
	}

	/**
	 * Finishes the local digest and decrypts sigBytes to get back the signed DER structure. It
	 * parses that structure as a MessageImprint, which has the same shape: an AlgorithmIdentifier
	 * then an OCTET STRING. A different OID throws, and a digest mismatch returns false rather
	 * than throwing.
	 */
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
	
      	if (debug)
      		print("engineVerify called...");
      	
      	byte[] hasra1 = new byte[hash.getDigestSize()];
      	hash.doFinal(hasra1, 0);

    	byte[] result=null;
		try {
			result = cipher.doFinal(sigBytes, 0, sigBytes.length);
		} catch (Exception e) {
			throw new SignatureException("Signature decryption error: " + e.toString());
		}
		    	
    	try {
			// A top-level object that is not a sequence makes the cast throw, which is reported
			// below as an ASN.1 format error.
			ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(result);
			MessageImprint mi = MessageImprint.getInstance(seq);
			AlgorithmIdentifier ai = mi.getHashAlgorithm();
			byte[] md = mi.getHashedMessage();
			
	      	if (debug)
	      		print("engineVerify comparing two digest ..");

			// check OID
			if (oid.compareTo(ai.getAlgorithm().getId()) != 0)
				throw new SignatureException("Signature AlgorithmID mismatch!");
			
			return Arrays.areEqual(hasra1, md);
		} catch (SignatureException e1) {
	      		throw e1;
	    } catch (Exception e) {
			throw new SignatureException("Signature ASN.1 format error: " + e.toString());
		}
	}

	protected void engineUpdate(byte[] b, int off, int len)  {
  		hash.update(b,off,len);
	}

	protected void engineUpdate(byte b)  {
  		hash.update(b);
 	}

	/**
	 * Encodes SEQUENCE { AlgorithmIdentifier(oid, NULL), OCTET STRING digest } and encrypts it
	 * with the private-key cipher. For a 32-byte digest the encoding is 51 bytes: 15 for the
	 * identifier, 34 for the octet string and 2 for the outer header. RSA output is the modulus
	 * size, e.g. 256 bytes for a 2048-bit key.
	 */
	protected byte[] engineSign() throws SignatureException {

	      	if (debug)
	      		print("engineSign:");
	      	
	      	byte[] digest = new byte[hash.getDigestSize()];
	      	hash.doFinal(digest, 0);
			ASN1ObjectIdentifier sha1oid = new ASN1ObjectIdentifier(oid);
			AlgorithmIdentifier sha1aid = new AlgorithmIdentifier(sha1oid, DERNull.INSTANCE);

			if (debug)
				print("engineSign: org.bouncycastle.asn1.DERNull added");
			
			ASN1Encodable[] a1a = { sha1aid, new DEROctetString(digest) };
			DERSequence ds = new DERSequence(a1a);

			byte[] result = null;
			try {
				if (debug)
					print("engineSign: dofinal ?");
				result = ds.getEncoded();
				return cipher.doFinal(result, 0, result.length);
			} catch (Exception e) {
				throw new SignatureException("Signing error: " + e.toString());
			} 
	}

	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new InvalidParameterException("Method not supported!");
	}

	/**
	 * Uses the default provider's cipher in decrypt mode. An InvalidKeyException passes through
	 * unchanged, and any other failure, such as an unknown transformation, is wrapped as
	 * InvalidKeyException.
	 */
	protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
		try {
			if (debug)
				  print("engineInitVerify called...");
			
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, pubKey);
		    // Discards any data fed before this init.
		    hash.reset();
	    } catch (InvalidKeyException e) {
	        throw e;
	    } catch (Exception e) {
	    	throw new InvalidKeyException("InitVerify error: " + e.toString());
	    }

	}

	/**
	 * Asks a specifically named provider for the cipher. If that provider is not installed, the
	 * getInstance failure surfaces as InvalidKeyException.
	 */
	protected void engineInitSign(PrivateKey privKey) throws InvalidKeyException {
	    try {
	      	if (debug)
	      		print("engineInitSign ?");
	    	
	    	cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Sellatec");
			if (debug)
				  print("engineInitSign: RSA/ECB/PKCS1Padding");
	    	
		    cipher.init(Cipher.ENCRYPT_MODE, privKey);
		    hash.reset();
			if (debug)
				print("engineInitSign: ok");
	    } catch (InvalidKeyException e) {
	        throw e;
	    } catch (Exception e) {
	    	throw new InvalidKeyException("InitSign error: " + e.toString());
	    }

	}

	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException("Method not supported!");
	}
	
	private void print(String s) {
		Trace.print("[Sha256RSASignature]" + s);
	}

}
