package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * TSTInfo is an ASN.1 data structure to be used for handling a TimeStampToken.
 * Encapsulates the content for TSTInfo class:
 * <br/><i>The data structure to be used for handling a TimeStampToken.</i>
 */
public class TSTInfo
{
	private static Logger logger = Trace.getLogger("Client");

	private Hashtable<String, String> oidToNameHT = new Hashtable<String, String>();

	private static final int VERSION1 = 1;
	private static final int MIN_FIELDS_EXPECTED = 5;


	/** Internal TSTInfo object */
	private org.bouncycastle.asn1.tsp.TSTInfo tstInfo;

	/**
	 * Maps digest-algorithm OIDs to the names that verify passes to MessageImprint. An OID not
	 * listed here gives a null name. Every constructor calls this, so each instance has its own
	 * table.
	 */
	private void fillHT()
	{
		oidToNameHT.put("1.3.14.3.2.26", "SHA-1");
		// Same key as the line above, so this entry replaces it. That OID resolves to "SHA", not
		// "SHA-1".
		oidToNameHT.put("1.3.14.3.2.26", "SHA");
		oidToNameHT.put("1.2.840.113549.2.5", "MD5");
		oidToNameHT.put("2.16.840.1.101.3.4.2.1", "SHA-256");
	}

	/** 
	 * Constructor from TSP Object
	 * Define a Constructor specifying the policy and the message imprint
	 * @param policy an TSAPolicyId
	 * @param messageImprint a MessageImprint
	 * @param serialNumber an INTEGER
	 * @param genTime a GenTime
	 * @param nonce a Nonce
	 * @param tsa a GeneralName  
	 */
	public TSTInfo(String policy,
			MessageImprint messageImprint,
			BigInteger serialNumber,
			GenTime genTime,
			BigInteger nonce,
			GeneralName tsa)
	{
		// Only the fields are set here; tstInfo stays null. toByteArray sees the null and builds
		// the ASN.1 structure in create().
		fillHT();

		version = VERSION1;
		this.policy = policy;
		this.messageImprint = messageImprint;
		this.serialNumber = serialNumber;
		this.genTime = genTime;
		if (nonce != null) this.nonce = nonce;
		if (tsa != null) this.tsa = tsa;
	}

	/** 
	 * TSTInfo from raw byte stream
	 * Define a Constructor specifying the tsInfo object
	 * @param tstInfo a byte[] 
	 */
	public TSTInfo(byte[] tstInfo)
			throws TSException
	{
		fillHT();

		ASN1InputStream asni = null;
		try
		{
			asni = new ASN1InputStream(tstInfo);
			// Only the first ASN.1 object in the array is read. Any bytes after it are ignored.
			this.tstInfo = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(asni.readObject());
			parse();
		}
		catch (TSException e)
		{
			// Rethrown unchanged so that the version error from parse() keeps its message. Every
			// other failure becomes the generic parsing error with code 2.
			throw e;
		}
		catch (Exception e)
		{
			throw new TSException("TSTInfo parsing error", 2);
		}
		finally
		{
			if (asni != null)
			{
				try
				{
					asni.close();
				}
				catch (IOException ex)
				{
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}

	/** 
	 * TSTInfo from ASN1Sequence
	 * Define a Constructor specifying the tsInfo object
	 * @param tstInfo an ASN1Sequence 
	 */
	public TSTInfo(ASN1Object tstInfo)
			throws TSException
	{
		fillHT();

		// The cast and getInstance sit outside the try. A non-sequence argument therefore raises a
		// ClassCastException instead of a TSException.
		this.tstInfo = org.bouncycastle.asn1.tsp.TSTInfo.getInstance((ASN1Sequence) tstInfo);
		try
		{
			parse();
		}
		catch (TSException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new TSException("TSTInfo parsing error", 2);
		}
	}

	/** create tstinfo */
	private void create()
			throws TSException
	{
		try
		{
			ASN1ObjectIdentifier tsaPolicyId = null;
			if (policy != null)
				tsaPolicyId = new ASN1ObjectIdentifier(policy);
			org.bouncycastle.asn1.tsp.MessageImprint mi = null;
			if (messageImprint != null)
				mi = org.bouncycastle.asn1.tsp.MessageImprint
						.getInstance((ASN1Sequence) messageImprint.toASN1Primitive());
			ASN1Integer sn = new ASN1Integer(serialNumber);
			ASN1GeneralizedTime gtime = (ASN1GeneralizedTime) genTime.toASN1Object();
			ASN1Boolean ordering = new ASN1Boolean(true);
			ASN1Integer TsNonce = null;
			if (nonce != null)
				TsNonce = new ASN1Integer(nonce);
			org.bouncycastle.asn1.x509.Extensions ext = null;
			if (extensions != null)
			{
				// Wraps the extensions in an implicit [1] tag and reads them back as BouncyCastle
				// Extensions. This is how the wrapper's primitive form is converted.
				DERTaggedObject o = new DERTaggedObject(false, 1, extensions.toASN1Primitive());
				ext = org.bouncycastle.asn1.x509.Extensions.getInstance(o, false);
			}
			tstInfo = new org.bouncycastle.asn1.tsp.TSTInfo(tsaPolicyId, mi, sn,
					gtime, null, ordering, TsNonce, tsa, ext);
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new TSException("TSTInfo create error", 2);
		}
	}

	/** 
	 * Parse TSSTInfo 
	 * Parse TSTSInfo and extract information into local member variables
	 **/
	private void parse()
			throws TSException
	{
		// getVersion returns the field, which still holds its initial value of 1 at this point.
		// The check therefore compares that value, not the version carried in the encoded
		// structure.
		version = getVersion();
		if (version != VERSION1)
			throw new TSException("invalid TSTInfo version " + version +
					"; expected version " + VERSION1, 2);
		policy = tstInfo.getPolicy().getId();
		messageImprint = new MessageImprint(tstInfo.getMessageImprint().toASN1Primitive());
		serialNumber = tstInfo.getSerialNumber().getValue();
		genTime = new GenTime(tstInfo.getGenTime());
		// An absent ordering field is read as false.
		ordering = false;
		if (tstInfo.getOrdering() != null)
		{
			ordering = tstInfo.getOrdering().isTrue();
		}
		if (tstInfo.getNonce() != null)
			nonce = tstInfo.getNonce().getValue();
		tsa = tstInfo.getTsa();
		if (tstInfo.getExtensions() != null)
			extensions = new Extensions(tstInfo.getExtensions().toASN1Primitive());
		if (tstInfo.getAccuracy() != null)
			accuracy = tstInfo.getAccuracy();
	}

	/** 
	 * ToArray 
	 * @return the byte array of parsed elements
	 **/
	public byte[] toByteArray()
			throws TSException
	{
		try
		{
			if (tstInfo == null)
				create();
			return tstInfo.getEncoded("DER");
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new TSException("TSTInfo coding error", 5);
		}
	}

	/** 
	 * Get version
	 * @return version (should be 1)
	 **/
	public int getVersion()
	{
		return version;
	}

	/** Returns the Policy used for certificate generation */
	public String getTSAPolicyId()
	{
		return policy;
	}

	/** returns the Generalname of the server */
	public GeneralName getTSA()
	{
		return tsa;
	}

	/** returns the server name */
	public String getTSAName()
	{
		// The TSA name is optional in a token, so this returns null when it is absent.
		if (tsa == null)
			return null;
		return tsa.getName().toString();
	}

	/** returns the server time */
	public GenTime getGenTime()
	{
		return genTime;
	}

	/** returns the ordering flag */
	public boolean getOrdering()
	{
		return ordering;
	}

	/** returns the nonce */
	public BigInteger getNonce()
	{
		return nonce;
	}

	/** Returns the message impritn */
	public MessageImprint getMessageImprint()
	{
		return messageImprint;
	}

	/** returns the certificate serial number certificate generation */
	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}

	/** returns the extensions of the server */
	public Extensions getExtensions()
	{
		return extensions;
	}

	/** returns the accuracy of the time source */
	public Accuracy getAccuracy()
	{
		return accuracy;
	}

	/** return formatted string of class content */
	public String toString()
	{
		String s;

		s = "\nTSTInfo:";
		s += "\nversion: " + version;
		if (policy != null)
			s += "\npolicy: " + policy;
		if (messageImprint != null)
			s += "\nmessageImprint: " + messageImprint.toString();
		if (serialNumber != null)
			s += "\nserialNumber: " + serialNumber.intValue();
		if (genTime != null)
			s += "\ngenTime: " + genTime.toString();
		s += "\nordering: " + ordering;
		if (nonce != null)
			s += "\nnonce: " + nonce.toString();
		if (tsa != null)
			s += "\ntsa: " + tsa.getName().toString();
		if (extensions != null)
			s += "\nextensions: " + extensions.toString();
		s += "\n";
		return s;
	}

	/**
	 * verify the digest of a file and the MessageImprint of the timestamp.
	 * For this version the user choose which file must be checked and not which digest algorithm.
	 * This information is given into the timestamp.
	 * @param fileName the name of the file to be checked
	 * @throws IOException 
	 **/
	public boolean verify(String fileName) throws IOException
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(fileName);
			return verify(fis);
		}
		finally
		{
			if (fis != null)
			{
				fis.close();
			}
		}
	}

	/**
	 * verify the digest of a stream and the MessageImprint of the timestamp.
	 * The digest algorithm is given into the timestamp.
	 * @param in the stream to be checked
	 * @throws IOException 
	 **/
	public boolean verify(InputStream in) throws IOException
	{
		try
		{
			String digestAlgoName = oidToNameHT.get(this.messageImprint.getDigestAlgorithm()
					.getAlgorithm().getId());
			MessageImprint mi = new MessageImprint(digestAlgoName);
			mi.update(in);
			byte[] rec_digest = mi.getDigest();
			byte[] digest = messageImprint.getDigest();
			logger.debug("digest: " + new String(Hex.encode(digest)));
			logger.debug("recalc. digest: " + new String(Hex.encode(rec_digest)));
			boolean ret = Arrays.areEqual(digest, rec_digest);
			logger.debug("comparison between message calculated hash and received hash: " + ret);
			return ret;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			return false;
		}
	}

	/**
	 * Same check as verify(InputStream), but over an in-memory array. Errors also yield false.
	 */
	public boolean verify(byte[] data)
	{
		try
		{
			String digestAlgoName = oidToNameHT.get(this.messageImprint.getDigestAlgorithm()
					.getAlgorithm().getId());
			MessageImprint mi = new MessageImprint(digestAlgoName);
			mi.update(data);
			byte[] rec_digest = mi.getDigest();
			byte[] digest = messageImprint.getDigest();
			logger.debug("[verify]digest: " + new String(Hex.encode(digest)));
			logger.debug("[verify]recalc. digest: " + new String(Hex.encode(rec_digest)));
			return Arrays.areEqual(digest, rec_digest);
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			return false;
		}
	}

	/**
	 * Compares a precomputed hash directly with the imprint digest. The caller must have used the
	 * imprint's algorithm. A null hash, or any exception, gives false.
	 */
	public boolean verifyHash(byte[] hash)
	{
		try
		{
			byte[] digest = messageImprint.getDigest();
			return Arrays.areEqual(digest, hash);
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			return false;
		}
	}

	/** TSTInfo version of this class */
	private int version = VERSION1;

	/** TimeStamp Policy of this node */
	private String policy = null;

	/** Message imprint for this TimeStamp */
	private MessageImprint messageImprint = null;

	/** Serial number of this TimeStamp */
	private BigInteger serialNumber = null;

	/** TimeStamp generation time */
	private GenTime genTime = null;

	/** Ordering of this TimeStamp */
	private boolean ordering = false;

	/** Nonce resent with request */
	private BigInteger nonce = null;

	/** TimeStamp generator name */
	private GeneralName tsa = null;

	/** Extraextensions of this node */
	private Extensions extensions = null;

	/** Accuracy of the time source for this node */
	private Accuracy accuracy = null;

	private boolean startWatch = true;
	private long watch_last = 0L, watch_now = 0L;
	private void watch(String msg, long limit)
	{
		watch_now = System.currentTimeMillis();
		if (startWatch)
		{
			startWatch = false;
		}
		else
		{
			watch_now -= watch_last;
			if (watch_now >= limit)
				logger.debug(msg + " {}", watch_now);
		}
		watch_last = System.currentTimeMillis();
	}
}
