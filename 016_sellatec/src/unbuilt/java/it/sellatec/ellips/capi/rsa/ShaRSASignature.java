/*
 * Implements SHA-1 with RSA as a JCA Signature engine. It hashes the input with a Bouncy Castle
 * SHA1Digest, and on signing it encrypts the DER encoding of the OID and digest using an
 * RSA/ECB/PKCS1Padding Cipher. Verification decrypts that structure back and checks both the OID
 * and the digest. An init call must come first, because it picks the cipher mode and clears the
 * digest. The cipher and digest are per-instance state that engineUpdate, engineSign and
 * engineVerify all share.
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
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.Arrays;

public class ShaRSASignature extends Signature {

  /**
   * Created on each init, so an instance can switch between signing and verifying.
   */
  private Cipher cipher;
	protected String oid;
	/**
	 * Digest that accumulates updates until doFinal, which also resets it for the next use.
	 */
	protected GeneralDigest hash;
	public static boolean debug=false;

	public ShaRSASignature() throws NoSuchAlgorithmException {
		// Pairs the SHA-1 algorithm OID with its own SHA1Digest.
		this("1.3.14.3.2.26",new org.bouncycastle.crypto.digests.SHA1Digest());
		
		if (debug)
			print("called");
	}

	/**
	 * Returns true only when the decrypted digest equals the locally computed one byte for byte.
	 * Decryption errors, malformed ASN.1 and OID mismatches all raise SignatureException.
	 */
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
	
      	if (debug)
      		print("engineVerify called...");
      	
      	byte[] hasra1 = new byte[hash.getDigestSize()];
      	// Must run before decryption so the digest is finished and reset even if verification
      	// throws later.
      	hash.doFinal(hasra1, 0);

    	byte[] result=null;
		try {
			result = cipher.doFinal(sigBytes, 0, sigBytes.length);
		} catch (Exception e) {
			throw new SignatureException("Signature decryption error: " + e.toString());
		}
		    	
    	try {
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
	 * Builds SEQUENCE { AlgorithmIdentifier(oid), OCTET STRING digest } and encrypts it. With a
	 * 20-byte SHA-1 digest the identifier takes 9 bytes and the octet string 22, so 33 bytes are
	 * encoded.
	 */
	protected byte[] engineSign() throws SignatureException {

	      	if (debug)
	      		print("engineSign:");
	      	
	      	byte[] digest = new byte[hash.getDigestSize()];
	      	hash.doFinal(digest, 0);
			ASN1ObjectIdentifier sha1oid = new ASN1ObjectIdentifier(oid);
			// The identifier is written with no parameters field.
			AlgorithmIdentifier sha1aid = new AlgorithmIdentifier(sha1oid);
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
	 * Opens the default provider's cipher for decryption with the public key and clears pending
	 * digest data. Non-key failures are wrapped as InvalidKeyException.
	 */
	protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
		try {
			if (debug)
				  print("engineInitVerify called...");
			
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, pubKey);
		    hash.reset();
	    } catch (InvalidKeyException e) {
	        throw e;
	    } catch (Exception e) {
	    	throw new InvalidKeyException("InitVerify error: " + e.toString());
	    }

	}

	/**
	 * Takes the cipher from a named provider in encrypt mode, so signing fails if that provider is
	 * not registered.
	 */
	protected void engineInitSign(PrivateKey privKey) throws InvalidKeyException {
	    try {
	      	if (debug)
	      		print("engineInitSign ? with Sellatec provider");
	    	
	    	cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Sellatec");
			if (debug)
				  print("engineInitSign: RSA/ECB/PKCS1Padding: return instance: " + cipher.getClass().getName());
	    	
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

	/**
	 * The name passed to Signature is what getAlgorithm reports.
	 */
	protected ShaRSASignature(String oid, SHA1Digest shaHash) {
		super("SHA1withRSA");
		this.oid = oid;
		this.hash = shaHash;
		
		if (debug)
			print("messagedigest size = " + hash.getDigestSize());
	}
	
	private void print(String s) {
		Trace.print("[ShaRSASignature]" + s);
	}

}
