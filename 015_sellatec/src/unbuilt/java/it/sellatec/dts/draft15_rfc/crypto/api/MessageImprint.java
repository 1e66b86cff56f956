/*
 * Builds and checks a timestamp-protocol message imprint (a hash algorithm identifier plus a
 * digest) by wrapping the Bouncy Castle MessageImprint. The imprint comes from a precomputed
 * digest, from a parsed ASN.1 sequence, or from a later update call that hashes bytes or a stream
 * through apiCrypto. buildImprint maps the upper-cased algorithm name to one of three object
 * identifiers, and checkDigestLength enforces the digest size for that identifier. The getters,
 * toString, encoding and verify all read the built imprint, so after the no-argument or name-only
 * constructor, update must run before them.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class MessageImprint {
	
	/**
	 * These OID and name constants are produced at class load by decryptString. They must be
	 * declared above the identifier fields, because static initializers run in textual order and
	 * those fields are built from them.
	 */
	public static String oid_SHA1 = (String) decryptString(toXorChars("")).intern();
	public static String oid_MD5 = (String) decryptString(toXorChars("")).intern();
	public static String oid_SHA256 = (String) decryptString(toXorChars("")).intern();
	
	public static String name_SHA1 = (String) decryptString(toXorChars("")).intern();
	public static String name_SHA256 = (String) decryptString(toXorChars("")).intern();
	public static String name_MD5 = (String) decryptString(toXorChars("")).intern();
	
	private static org.bouncycastle.asn1.ASN1ObjectIdentifier sha1Identifier = new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid_SHA1);
	private static org.bouncycastle.asn1.ASN1ObjectIdentifier md5Identifier = new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid_MD5);
	private static org.bouncycastle.asn1.ASN1ObjectIdentifier sha256Identifier = new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid_SHA256);
	
	/**
	 * Used only by the no-argument constructor, which does not pass it through checkAlgorithm.
	 */
	private final static String defaultName = name_SHA256;

	/**
	 * Class-wide flag set through setDbg. When true, caught exceptions are printed through Trace
	 * before they are rethrown or wrapped.
	 */
	private static boolean	debug	= false;
	
	private apiCrypto						crypto = new apiCrypto();
	/**
	 * Maps an OID string to a display name. It is filled by initAlgorithmNames and read by
	 * toString and getAlgorithmName.
	 */
	private Hashtable						algorithmNames = new Hashtable();
	/**
	 * Stays null until buildImprint or the ASN.1 constructor sets it, and the getters return null
	 * while it is unset.
	 */
	private org.bouncycastle.asn1.tsp.MessageImprint	imprint;
	private String		algorithmName;
	private byte[]		digest;
	
	/**
	 * Indexed message and name table. strings[3] also serves as a second accepted spelling of the
	 * SHA-1 name in checkAlgorithm, buildImprint and verify.
	 */
	private static String[] strings = { 
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars(""))
	};
	
	public MessageImprint()
	{
		this.algorithmName = defaultName;
		initAlgorithmNames();
	};
	
	/**
	 * 
	 * @param algoritm String
	 * @throws TSParamException
	 */
	public MessageImprint(String algoritm) throws TSParamException
	{
		this.initAlgorithmNames();
		// Upper-cased here because buildImprint compares names with case-sensitive equals. A null
		// argument throws NullPointerException.
		this.algorithmName = algoritm.toUpperCase();
		checkAlgorithm(this.algorithmName);
	};
	
	/**
	 * 
	 * @param algoritm String
	 * @throws TSParamException
	 */
	private void checkAlgorithm(String algoritm) throws TSParamException
	{
		// When TSException.debug is set, only the SHA-1 name passes. Otherwise the SHA-1 name, the
		// strings[3] spelling, MD5 and SHA-256 pass, and any other name throws TSParamException.
		boolean isValid = algoritm.equalsIgnoreCase(name_SHA1);
		isValid = isValid || (!TSException.debug && algoritm.equalsIgnoreCase(strings[3]));
		isValid = isValid || (!TSException.debug && algoritm.equalsIgnoreCase(name_MD5));
		isValid = isValid || (!TSException.debug && algoritm.equalsIgnoreCase(name_SHA256));
		
		if(!TSException.debug && isValid)
			return;
		if(!isValid)
			throw new TSParamException(strings[8],algoritm);
	};
	
	/**
	 * Costruttore per messageImprint a partire da un digest gia' calcolato.
	 * 
	 * @param algoritm String
	 * @param	digest		byte[] digest da convertire in messageImprint.
	 * @throws TSException
	 */
	public MessageImprint(String algoritm, byte[] digest) throws TSException
	{
		this.algorithmName = algoritm.toUpperCase();
		checkAlgorithm(this.algorithmName);
		// The digest must be stored before buildImprint wraps it, and checkDigestLength reads the
		// built imprint, so it runs last. For example, SHA256 with a 20-byte digest throws
		// TSException with code 2.
		this.digest = digest;
		initAlgorithmNames();
		buildImprint();
		checkDigestLength();
	};
	
	/**
	 * Costruttore utli in contesti di validazione marche.
	 * Il metodo update NON viene richiamato!
	 * 
	 * @param	asn1_messageImprint		ASN1Object	asn1 oggetto da convertire in messageImprint.
	 * @throws TSException
	 */
	public MessageImprint(ASN1Object asn1_messageImprint) throws TSException
	{
		initAlgorithmNames();
		try
		{
			// A non-sequence argument fails the cast and is reported as TSException code 5.
			// algorithmName stays unset on this path, so the getters answer from the parsed
			// imprint.
			imprint = org.bouncycastle.asn1.tsp.MessageImprint.getInstance((ASN1Sequence)asn1_messageImprint);
		}
		catch(Exception e)
		{
			if (debug) { Trace.print(e); }
			throw new TSException(strings[0], 5);
		}
		// An OID other than the three known ones is rejected here with code 0.
		checkDigestLength();
	};
	
	/**
	 * Update del message imprint. Necessario creare la messageImprint con
	 * new MessageImprint.
	 * 
	 * Può lanciare una eccezione TSParamException
	 * 
	 * @param message byte[]
	 * @throws TSParamException
	 */
	public void update(byte[] message) throws TSParamException
	{
		if (debug) { logDebug(strings[6]); }
		else if(TSException.debug) { logDebug(strings[6]); }
		
		if(message == null)
		{
			throw new TSParamException(strings[7],strings[10]);
		}
		
		try
		{
			// Each call replaces the digest and rebuilds the imprint, so a second update discards
			// the first result rather than accumulating it.
			this.digest = crypto.makeDigest(message, algorithmName);
			buildImprint();
		}
		catch(NoSuchAlgorithmException e)
		{
			if (debug) { Trace.print(e); }
			throw new TSParamException(strings[8],strings[9]);
		}
		catch(TSParamException e)
		{
			if (debug) { Trace.print(e); }
			throw e;
		}
		catch(Exception e)
		{
			if (debug) { Trace.print(e); }
			throw new TSParamException(strings[8],strings[5]);
		}
		
	};
	
	/**
	 * Update del message imprint. Necessario creare la messageImprint con
	 * new MessageImprint.
	 * 
	 * @param	message		InputStream oggetto di cui calcolare il digest
	 * @throws TSParamException
	 */
	public void update(InputStream message) throws TSParamException
	{
		if (debug) { logDebug(strings[14]); }
		else if(TSException.debug) { logDebug(strings[14]); }
		
		if(message == null)
		{
			throw new TSParamException(strings[7],strings[10]);
		}
		
		try
		{
			// Uses the same null check and error mapping as the byte-array update.
			this.digest = this.crypto.makeDigest(message, this.algorithmName, 512);
			buildImprint();
		}
		catch(NoSuchAlgorithmException e)
		{
			if (debug) { Trace.print(e); }
			throw new TSParamException(strings[8],strings[9]);
		}
		catch(TSParamException e)
		{
			if (debug) { Trace.print(e); }
			throw e;
		}
		catch(Exception e)
		{
			if (debug) { Trace.print(e); }
			throw new TSParamException(strings[8],strings[5]);
		}
	};
	
	/**
	 * @return nome dell'algoritmo seguito dall'hash del messaggio in base64.
	 */
	@Override
	public String toString()
	{
		String retValue;
		// Throws NullPointerException if the imprint has not been built yet.
		byte[] buffer = Util.base64Encode(this.imprint.getHashedMessage());
		
		// The name is looked up by OID. For SHA-1 this yields strings[3], because
		// initAlgorithmNames overwrites that key. The strings[1] separator and the base64 digest
		// follow.
		retValue = (String) this.algorithmNames.get(this.imprint.getHashAlgorithm().getAlgorithm().getId())+strings[1];
		retValue += new String(buffer);
		
		return retValue;
	};
	
	/**
	 * @return il nome dell'hash algorithm, o null se la messageImprint non e' costruita.
	 */
	public String getAlgorithmName() { return this.imprint != null ? (String) this.algorithmNames.get(this.imprint.getHashAlgorithm().getAlgorithm().getId()) : null; };
	
	/**
	 * @return AlgorithmIdentifier rappresetnate l'algoritmo di hash utilizzato.
	 */
	public AlgorithmIdentifier getDigestAlgorithm() { return this.imprint != null ? this.imprint.getHashAlgorithm() : null; };
	
	/**
	 * @return array di byte rappresentate l'hash del messaggio.
	 */
	public byte[] getDigest() { return this.imprint != null ? this.imprint.getHashedMessage() : null; };
	
	/**
	 * 
	 * @return messageImprint in ASN1Primitive.
	 */
	public ASN1Primitive toASN1Primitive() { return (ASN1Primitive)imprint.toASN1Primitive(); };
	
	/**
	 *
	 * @return messageImprint in formato byte.
	 */
	public byte[] toByteArray() throws TSException
	{
		try
		{
			// Any failure, including a null imprint, is caught and reported as TSException code 5.
			return this.toASN1Primitive().getEncoded();
		}
		catch (Exception e)
		{
			if (debug) { Trace.print(e); }
			throw new TSException(strings[2], 5);
		}
	};
	
	/**
	 * Verifica che l'algoritmo di hash della messageImprint corrisponda a quello indicato.
	 * 
	 * @param doc String nome dell'algoritmo di hash atteso.
	 * @return esito del confronto.
	 */
	public boolean verify(String doc)
	{
		if(this.imprint == null)
			return false;
		// The upper-cased name is compared with the name expected for the imprint's OID. SHA-1
		// accepts either spelling, and an unknown OID gives false. A null doc throws
		// NullPointerException.
		doc = doc.toUpperCase();
		
		if(debug) logDebug(strings[4]+this.imprint.getHashAlgorithm().getAlgorithm().getId());
		
		/* SHA1 */
		if(this.imprint.getHashAlgorithm().getAlgorithm().getId().equals(sha1Identifier.getId()))
			return doc.equals(strings[3])||doc.equals(name_SHA1);
		
		/* MD5 */
		if(this.imprint.getHashAlgorithm().getAlgorithm().getId().equals(md5Identifier.getId()))
			return doc.equals(name_MD5)?true:false;
		
		/* SHA-256 */
		if(this.imprint.getHashAlgorithm().getAlgorithm().getId().equals(sha256Identifier.getId()))
			return doc.equals(name_SHA256)?true:false;
		
		return false;
		
	};
	
	/*	Private method	*/
	private void buildImprint() throws TSParamException
	{
		// Matches names case-sensitively and relies on the constructors having upper-cased
		// algorithmName. An unmatched name throws TSParamException.
		if
		(
			this.algorithmName.equals(name_SHA1)
			||this.algorithmName.equals(strings[3])
		)
		{
			this.imprint = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(sha1Identifier), this.digest);
			return;
		}
		
		if(this.algorithmName.equals(name_SHA256))
		{
			this.imprint = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(sha256Identifier), this.digest);
			return;
		}
		
		if(this.algorithmName.equals(name_MD5))
		{
			this.imprint = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(md5Identifier), this.digest);
			return;
		}
		
		throw new TSParamException(strings[8],this.algorithmName);
	};
	
	/*	Private method	*/
	private void checkDigestLength() throws TSException
	{
		// Expected lengths are 20 bytes for SHA-1, 16 for MD5 and 32 for SHA-256.
		// compareToIgnoreCase returning 0 is used as the equality test.
		byte[] hash = this.imprint.getHashedMessage();
		
		if(this.imprint.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(sha1Identifier.getId()) == 0)
		{
			if(hash.length != 20)
				throw new TSException(strings[12], 2);
			return;
		}
		
		if(this.imprint.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(md5Identifier.getId()) == 0)
		{
			if(hash.length != 16)
				throw new TSException(strings[12], 2);
			return;
		}
		
		if(this.imprint.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(sha256Identifier.getId()) !=0 )
			throw new TSException(strings[13], 0);
		
		if(hash.length != 32)
			throw new TSException(strings[12], 2);
	};
	
	/**
	 * Affects every instance, since the flag is static.
	 */
	public static void setDbg(boolean dbg) { debug = dbg; };
	
	private void logDebug(String message) { Trace.print(strings[11]+message); };
	
	private void initAlgorithmNames()
	{
		this.algorithmNames.put(oid_SHA1, name_SHA1);
		// Uses the same key as the previous put and replaces it, so SHA-1 lookups return
		// strings[3].
		this.algorithmNames.put(oid_SHA1, strings[3]);
		this.algorithmNames.put(oid_MD5, name_MD5);
		this.algorithmNames.put(oid_SHA256, name_SHA256);
	};
	
	/*	a single-char string gets its char xored with 0x72	*/
	private static char[] toXorChars(String str)
	{
		// A one-character string has its character XORed with 0x72, and longer strings pass
		// through unchanged.
		char[] xorChars = str.toCharArray();
		if(xorChars.length < 2)
			xorChars[0]^=0x72;
		return xorChars;
	};
	
	/*	each char xored with a cyclic 5-value key		*/
	private static String decryptString(char[] xorEncoded)
	{
		char[] ch = xorEncoded;
		char key;
		// The key is chosen by position modulo 5. For example, index 7 gives 7%5=2, so key 0x78.
		// The array is changed in place and the result is interned.
		for(int i = 0, length = ch.length; i<length; i++)
		{
			switch(i%5)
			{
				case 0:
					key = 0x003B;	/* 59	*/
					break;
				case 1:
					key = 0x0039;	/* 57	*/
					break;
				case 2:
					key = 0x0078;	/* is 120	*/
					break;
				case 3:
					key = 0x0050;	/* 80	*/
					break;
				default:
					key = 0x0072;	/* 114	*/
			}
			ch[i] ^= key;
		}
		
		return ((String)(new String(ch)).intern()).intern();
	};

};
