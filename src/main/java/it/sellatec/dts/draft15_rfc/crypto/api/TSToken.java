package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.slf4j.Logger;

/**
 * Encapsulates a TimeStampToken, a ContentInfo wrapping a TSTSignedData:
 * <br/><i>The content type of a TimeStampToken.</i>
 */
public class TSToken
{
	private static Logger logger = Trace.getLogger("Client");

	/** Minumu number of fields expected */
	private static final int MIN_FIELDS_EXPECTED = 2;

	/** Internal ASN1 object */
	private ContentInfo tstoken = null;

	/** OID */
	private ASN1ObjectIdentifier oid = null;

	/** signed data */
	private TSTSignedData signedData;

	/** Debug flag */
	private static boolean debugFlag = false;

	/** 
	 * Define a Constructor specifying the signed data
	 * @param signedData a TSTSignedData
	 */
	public TSToken(TSTSignedData signedData)
	{
		// tstoken and oid stay null until toASN1Primitive, toByteArray or toString runs create().
		// Until then getContentType returns null.
		this.signedData = signedData;
	}

	/** Constructor from raw ASN structure */
	public TSToken(InputStream in)
			throws IOException, TSException
	{

		try
		{
			// The stream is not closed here, so closing it stays with the caller. Only the first
			// ASN.1 object is read.
			ASN1InputStream aIn = new ASN1InputStream(in);
			tstoken = ContentInfo.getInstance(aIn.readObject());
		}
		catch (Exception e)
		{
			throw new TSException("TSToken parsing error", 2);
		}
		try
		{
			this.parse();
		}
		catch (TSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new TSException("TSToken parsing error", 2);
		}
	}

	/** Constructor from raw ASN structure */
	public TSToken(byte[] inarray)
			throws TSException
	{
		ASN1InputStream aIn = null;
		try
		{
			aIn = new ASN1InputStream(inarray);
			tstoken = ContentInfo.getInstance(aIn.readObject());
		}
		catch (Exception e)
		{
			throw new TSException("TSToken parsing error", 2);
		}
		finally
		{
			if (aIn != null)
			{
				try
				{
					aIn.close();
				}
				catch (IOException e)
				{ }
			}
		}
		try
		{
			this.parse();
		}
		catch (TSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new TSException("TSToken parsing error", 2);
		}
	}

	/** 
	 * Define a Constructor specifying from ASN structure
	 * @param tstoken an ASN1Sequence
	 */
	public TSToken(ASN1Object tstoken)
			throws TSException
	{
		// The cast is outside the try. A non-sequence argument raises a ClassCastException.
		this.tstoken = new ContentInfo((ASN1Sequence) tstoken);
		try
		{
			this.parse();
		}
		catch (TSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new TSException("TSToken parsing error", 5);
		}
	}

	/** create tstoken */
	private void create()
			throws Exception
	{
		// Wraps the signed data in a ContentInfo tagged with the id-signedData OID.
		oid = PKCSObjectIdentifiers.signedData;
		tstoken = new ContentInfo(oid, signedData.toASN1Primitive());
	}

	/** 
	 * Parse TSToken 
	 * Parse TSToken and extract information into local member variables
	 **/
	private void parse()
			throws TSException
	{
		if (tstoken == null)
			throw new TSException("TSToken is not a ASN1 valid object", 5);
		ASN1InputStream seq = null;
		try
		{

			// SignedData is decoded before the content type is checked. Content that is not a
			// SignedData fails as "TSTSignedData content not found" before the OID check runs.
			SignedData sd = SignedData.getInstance(tstoken.getContent());
			oid = tstoken.getContentType();
			if (!oid.equals(PKCSObjectIdentifiers.signedData)) throw new TSException(
					"not a valid TSToken object", 5);

			ASN1Encodable content = sd.getContentInfo().getContent();
			// The encapsulated content must be an octet string holding an encoded sequence. Any
			// other type fails the casts and maps to error code 5.
			seq = new ASN1InputStream(((ASN1OctetString) content).getOctets());
			ASN1Sequence readObject = (ASN1Sequence) seq.readObject();
			// checks that the encapsulated content is a valid TSTInfo
			org.bouncycastle.asn1.tsp.TSTInfo.getInstance(readObject);
			// The TSTSignedData is built only after the content has passed the TSTInfo check
			// above.
			signedData = new TSTSignedData(sd.toASN1Primitive());
		}
		catch (TSException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (IOException e)
		{
			logger.debug(null, e);
			throw new TSException("IOException", 5);
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new TSException("TSTSignedData content not found", 5);
		}
		finally
		{
			if (seq != null)
			{
				try
				{
					seq.close();
				}
				catch (IOException ex)
				{
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}

	/** 
	 * ToASN1Primitive 
	 * @return the ASN.1 representation of the token
	 **/
	public ASN1Primitive toASN1Primitive()
			throws TSException
	{
		try
		{

			if (tstoken == null)
				this.create();

		}
		catch (TSException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new TSException("TSTSignedData coding error", 5);
		}
		// Builds the ContentInfo only once. Later calls return the same structure.
		return tstoken.toASN1Primitive();
	}

	/**
	 * Get OID of the token. 
	 * @return ASN1ObjectIdentifier The Object Identifier of the content of the TimeStampToken,
	 * equal to the object identifier of id-signedData.
	 **/
	public ASN1ObjectIdentifier getContentType()
	{
		return oid;
	}

	/**
	 * Get signed data. 
	 * @return TSTSignedData
	 **/
	public TSTSignedData getSignedData()
	{
		return signedData;
	}

	/** return formatted string of class content */
	public String toString()
	{
		String s;

		try
		{

			if (tstoken == null)
				this.create();

		}
		catch (Exception e)
		{
			logger.debug(null, e);
			// A failure to build the token gives the text "null" instead of an exception.
			return "null";
		}
		s = "\nTSToken:";
		s += "\noid: " + oid.getId();
		s += "\n" + signedData.toString();
		s += "\n";
		return s;
	}

	/** toArray */
	public byte[] toByteArray()
			throws TSException
	{
		try
		{
			// Always DER, so encoding the same token twice gives identical bytes.
			return toASN1Primitive().getEncoded("DER");
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new TSException("TSToken coding error", 5);
		}
	}

	/** setdebug messages */
	public static void setDbg(boolean flag)
	{
		debugFlag = flag;
	}

	/** debug messages */
	public void print(String s)
	{
		System.err.println("TSToken: " + s);
	}
}
