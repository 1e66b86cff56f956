/*
 * Rebuilds an elliptic-curve public key from a curve identifier and point data by wrapping them in
 * an X.509 SubjectPublicKeyInfo and passing that to a JCA KeyFactory.
 */
package it.sellatec.ellips.capi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.DLSequence;

import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

public class ECUtils {

	public static PublicKey rebuildPublicKeyFromRawCard(byte[] params, byte[] points) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		// params must hold a DER-encoded OBJECT IDENTIFIER naming the curve.
		ASN1ObjectIdentifier curveId = (ASN1ObjectIdentifier)ASN1ObjectIdentifier.fromByteArray(params);
		
		// A ora mi riduco alle sole curve prime.
		if (curveId.getId().equals("1.2.840.10045.3.1.7") || curveId.getId().equals("1.3.132.0.34") ||  
				curveId.getId().equals("1.3.132.0.35") ) {
			
			DEROctetString ocs = (DEROctetString)DEROctetString.fromByteArray(points);
			// points is a DER OCTET STRING, and its contents, the encoded curve point, become the
			// key's BIT STRING.
			DERBitString bitString = new DERBitString(ocs.getOctets());
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DERSequenceGenerator genSeq = new DERSequenceGenerator(os);
			// The AlgorithmIdentifier pairs id-ecPublicKey with the curve OID as its parameters.
			genSeq.addObject(new ASN1ObjectIdentifier("1.2.840.10045.2.1"));
			genSeq.addObject(curveId);
			genSeq.close();
			DLSequence seq = (DLSequence)DERSequence.fromByteArray(os.toByteArray()); 

			ByteArrayOutputStream os2 = new ByteArrayOutputStream();
			DERSequenceGenerator seq2 = new DERSequenceGenerator(os2);			
			seq2.addObject(seq);
			seq2.addObject(bitString);
			seq2.close();
			// AlgorithmId is parsed only to get the algorithm name that the KeyFactory below is
			// requested with.
			AlgorithmId id = AlgorithmId.parse(new DerValue(seq.getEncoded()));
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(os2.toByteArray());

			KeyFactory factory = KeyFactory.getInstance(id.getName());
			return factory.generatePublic(pubKeySpec);
		
		} else {
			throw new IOException("Invalid Curve Params");
		}
	}

}
