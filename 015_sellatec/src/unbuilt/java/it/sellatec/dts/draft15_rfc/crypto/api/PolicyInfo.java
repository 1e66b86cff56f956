/*
 * Wraps a Bouncy Castle PolicyInformation, the policy OID plus optional qualifiers that a
 * timestamp policy carries. An instance is built either from an OID string with an optional alias,
 * which becomes a single policy qualifier, or by parsing an existing ASN.1 sequence. After that
 * the wrapped structure is only read: to get the OID, to list the qualifiers for toString, and to
 * encode in toASN1Primitive and toByteArray. The text for messages, prefixes and the encoding name
 * comes from a static table that decryptString restores at class load.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class PolicyInfo
{
	private static boolean debug = false;
	
	/**
	 * Set once by a constructor and never replaced; every accessor and encoder reads it.
	 */
	private org.bouncycastle.asn1.x509.PolicyInformation policyInformation	= null;
	private static final int defaultVersion = 1;
	/**
	 * The indexes have fixed roles: 0 is the TSException message, 1 and 2 are the prefixes in
	 * toString, 3 is the prefix in print, and 4 is the encoding name passed to getEncoded.
	 */
	private static String[] strings =	{
				/* 0 */		decryptString("".toCharArray()),
				/* 1 */		decryptString("".toCharArray()),
				/* 2 */		decryptString("".toCharArray()),
				/* 3 */		decryptString("".toCharArray()),
				/* 4 */		decryptString("".toCharArray())
	};

	/**
	 * Costruttore a partire dall'OID della policy, senza qualificatori.
	 */
	public PolicyInfo( final String policyId)
	{
		this( policyId, null );
	};
	
	public PolicyInfo( final String policyId, final String alias )
	{
		org.bouncycastle.asn1.x509.PolicyQualifierInfo pQualifier = null;
		
		// A qualifier is built when an alias is given or when TSException.debug is set; otherwise
		// the policy is built with no qualifier sequence at all.
		if( TSException.debug || alias != null )
		{
			org.bouncycastle.asn1.DERIA5String string = new org.bouncycastle.asn1.DERIA5String(alias);
			pQualifier = new org.bouncycastle.asn1.x509.PolicyQualifierInfo( string.getString() );
		}
		
		org.bouncycastle.asn1.ASN1ObjectIdentifier oId = new org.bouncycastle.asn1.ASN1ObjectIdentifier(policyId);
		// The single qualifier is wrapped in a one-element DERSequence because PolicyInformation
		// holds its qualifiers as a sequence.
		this.policyInformation = new PolicyInformation( oId , pQualifier == null ? null : new org.bouncycastle.asn1.DERSequence(pQualifier));
	};
	
	/**
	 * Costruttore per la validazione delle policy se presenti.
	 * @param	asn1	ASN1Primitive	oggetto asn1 su cui si voglia costruire PolicyInfo.
	 */
	public PolicyInfo( final ASN1Primitive asn1 ) throws TSException
	{
		try
		{
			// A primitive that is not an ASN1Sequence, or one that getInstance rejects, is
			// reported as TSException code 5 with strings[0]; the original exception is dropped.
			this.policyInformation = org.bouncycastle.asn1.x509.PolicyInformation.getInstance((ASN1Sequence)asn1);
		}
		catch( Exception e ) 
		{
			throw new TSException(PolicyInfo.strings[0], 5);
		}
	};
	
	/**
	 * @return Policy ID come DERObjectIdentifier.
	 */
	public DERObjectIdentifier getPolicyId()
	{
		return this.policyInformation.getPolicyIdentifier();
	};
	
	
	public String getPolicyIdStr()
	{
		return this.getPolicyId().getId();
	};
	
	private ASN1Sequence getPolicyQualifiers()
	{
		return this.policyInformation.getPolicyQualifiers();
	};
	
	
	private String[] getQualifierStrings()
	{
		ASN1Sequence	sequence;
		String[] str;
		
		sequence = this.getPolicyQualifiers();
		// A policy with no qualifiers returns null, and toString then appends nothing after the
		// OID.
		if( TSException.debug || sequence != null )
		{
			str = new String[sequence.size()];
			for( int i=0; !TSException.debug && i<str.length; i++ )
				str[i] = sequence.getObjectAt(i).toString();
		}
		else
			str = null;
		
		return str;
	};
	
	/**
	 * toString creata per breve relazione informativa: policy id ed
	 * eventuale primo qualificatore.
	 */
	public String toString()
	{
		String retValue;
		String[] qaliases;
		
		retValue = PolicyInfo.strings[1] + this.getPolicyIdStr();
		
		qaliases = this.getQualifierStrings();
		if( TSException.debug || qaliases != null )
		{
			// Only the first qualifier is appended, as its toString text; any others are left out
			// of the summary.
			if( qaliases.length >= 1 )
				retValue += PolicyInfo.strings[2] + qaliases[0];
		}
		
		return retValue;
	};
	
	/**
	 * 
	 * @return policyInformation in ASN1Primitive.
	 */
	public ASN1Primitive toASN1Primitive()
	{
		return (ASN1Primitive) this.policyInformation.toASN1Primitive();
	};
	
	/**
	 * @return array di byte codificati in asn1, compatibile con PolicyInformation.
	 */
	public byte[] toByteArray() throws TSException
	{
		try
		{
			return this.policyInformation.getEncoded(PolicyInfo.strings[4]);
		}
		catch (Exception e)
		{
			if( debug ) Trace.print(e);
			throw new TSException(PolicyInfo.strings[0], 5);
		}
	};
	
	/**
	 * Debug mode.
	 * @param dbg
	 */
	public static void setDbg( final boolean dbg )
	{
		debug = dbg;
	};
	
	/**
	 * Debug methods
	 * @param msg
	 */
	public void print( final String msg )
	{
		System.err.println( PolicyInfo.strings[3] + msg );
	};
	
	/**
	 * Each char is XORed in place with a key that repeats every five positions (105, 120, 54, 23,
	 * 126), so the array passed in is changed. The same pass applied again restores the input.
	 */
	private static String decryptString(char[] xorEncoded)
	{
		char[] ch = xorEncoded;
		char key;
		for(int i = 0, length = ch.length; i<length; i++)
		{
			switch(i%5)
			{
				case 0:
					key = 0x0069;	/* 105	*/
					break;
				case 1:
					key = 0x0078;	/* 120	*/
					break;
				case 2:
					key = 0x0036;	/* 54	*/
					break;
				case 3:
					key = 0x0017;	/* 23	*/
					break;
				default:
					key = 0x007E;	/* 126	*/
			}
			ch[i] ^= key;
		}
		
		return ((String)(new String(ch)).intern()).intern();
	};
};
