/*
 * Builds the unsigned attributes of a CAdES signer while Bouncy Castle generates the CMS
 * signature. getAttributes takes the signature value from the generator's parameters and, when a
 * TSA client is configured, time-stamps it with generateTimeStamp and wraps the token with
 * getTSUnsignedAttribute. When the level or options ask for it, addCertificateChain resolves the
 * signer's (and the TSA's) chain and revocation data and pushes them into the shared
 * CadesSignedDataBuilder. That builder is changed as a side effect, separately from the returned
 * table. generateArchiveTsv3 separately builds an archive-time-stamp-v3 over already parsed signed
 * data.
 */
package it.sellatec.ellips.capi.cms;

import zalmeno.dts.ATSHashIndexV3;
import zalmeno.dts.ArchiveTimeStampV3;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelopeUtils;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSRuntimeException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.slf4j.Logger;

public class CadesUnSignedAttributeGenerator implements CMSAttributeTableGenerator
{

	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private final CadesSignatureOptions options;
	/**
	 * Builder that receives the resolved certificates, CRLs and OCSP responses while the attribute
	 * table is being produced.
	 */
	private final CadesSignedDataBuilder generator;
	private final LTResourceResolver resolver;
	private final X509Certificate x509Cert;
	/**
	 * When true, the encryptedDigest parameter is first parsed as a SignerInfo and only its
	 * signature octets are time-stamped.
	 */
	private final boolean verifiedSigner;

	public CadesUnSignedAttributeGenerator(LTResourceResolver resolver, CadesSignatureOptions options, CadesSignedDataBuilder generator, X509Certificate x509Cert, boolean verifiedSigner)
	{
		this.options = options;
		this.resolver = resolver;
		this.generator = generator;
		this.x509Cert = x509Cert;
		this.verifiedSigner = verifiedSigner;
	}

	@Override
	public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException
	{
		ASN1EncodableVector objReturn = new ASN1EncodableVector();

		try
		{
			// Bouncy Castle passes the computed signature value under this key; it is the data the
			// signature time-stamp covers.
			byte[] signature = (byte[]) parameters.get("encryptedDigest");
			if (verifiedSigner)
			{
				// If the bytes do not parse as a SignerInfo, the Throwable is swallowed and the
				// raw parameter bytes are time-stamped as they are.
				try 
				{
					SignerInfo verifiedSignatureReturn = SignerInfo.getInstance((ASN1Sequence)ASN1Sequence.fromByteArray(signature));
					signature = verifiedSignatureReturn.getEncryptedDigest().getOctets();
				}catch (Throwable e) {}
			}

			// A BES signature without chain resolution needs nothing unsigned, so null tells the
			// CMS generator to add no unsigned attribute table.
			if(options.getSignatureLevel() == SignatureLevel.BES && !(options.isResolveCertificateChainResources()))
				return null;

			// Any other level needs a TSA client or chain resolution; for example, level T with no
			// TSA client and resolution off falls into the else branch and throws.
			if((options.getTimeStampOptions() != null && options.getTimeStampOptions().getTSAClient()!=null) || options.isResolveCertificateChainResources())
			{
				TimeStampToken tsToken = null;
				{
					if(options.getTimeStampOptions() != null && options.getTimeStampOptions().getTSAClient()!=null)
					{
						logger.debug("Signature TimeStampToken adding..");
						tsToken = generateTimeStamp(signature, options.getTimeStampOptions());
						byte[] tstByteArray = tsToken.toByteArray(false,true);

						// The token is stored as the single value of a signatureTimeStampToken
						// attribute.
						Attribute attr = getTSUnsignedAttribute(tstByteArray);

						objReturn.add(attr);

						logger.debug("Signature TimeStampToken adding OK");
					}

					// Enum compareTo follows declaration order, so this matches every level
					// declared after T, or any level when chain inclusion is requested.
					if(options.getSignatureLevel().compareTo(SignatureLevel.T)>0 || options.isIncludeCertificateChain())
					{
						// tsToken is still null here when only chain resolution was requested, so
						// only the signer's resources are resolved, with a null date.
						addCertificateChain(generator, x509Cert, resolver, tsToken);
					}

					if(options.getSignatureLevel() == SignatureLevel.LTA)
					{	// TODO ARCHIVE TIMESTAMP
					}
				}
			}
			else
			{
				logger.error("Unable to generate unsigned attribute Time Stamp options is required ");
				throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute Time Stamp options is required");
			}
		}
		catch (ApiGeneralException ex)
		{
			// Each checked failure is logged and rethrown as the exception type the CMS generator
			// expects; only the CapiException branch keeps the original as cause.
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + ex.getMessage());
		}
		catch (CapiException ex)
		{
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + ex.getMessage(), ex);
		}
		catch (CertificateEncodingException ex)
		{
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + ex.getMessage());
		}
		catch (IOException ex)
		{
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + ex.getMessage());
		}
		catch (CMSException ex)
		{
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + ex.getMessage());
		}
		catch (CRLException ex)
		{
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + ex.getMessage());
		}
		catch (CertificateException ex)
		{
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: " + ex.getMessage());
		}

		// When no TSA is configured the vector stays empty, so null is returned even though
		// certificates may already have been added to the builder.
		if(objReturn.size()==0)
			return null;
		return new AttributeTable(objReturn);
	}



	/**
	 * Time-stamps the signature value with the TSA client of the options.
	 */
	static TimeStampToken generateTimeStamp(byte[] signature, TimeStampOptions timeStampOptions) throws CapiException
	{
		InputStream is = null;
		byte[] ts=null;
		try
		{
			is = new ByteArrayInputStream(signature);
			// TimeStampGenerator reads the signature bytes from the stream and returns the encoded
			// time-stamp response the token is built from.
			ts = TimeStampGenerator.timestamp(timeStampOptions, is);
		}
		finally
		{
			// Closing in finally releases the stream even when the TSA call throws.
			Util.closeQuietly(is);
		}
		return new TimeStampToken(ts);
	}

	/**
	 * Adds to the envelope the chain and revocation data of the signer and, when a time-stamp is
	 * given, of its TSA, resolved at the time-stamp's date.
	 */
	static void addCertificateChain(CadesSignedDataBuilder generator, X509Certificate x509Cert, LTResourceResolver resolver, TimeStampToken tsToken) throws CapiException, IOException, CertificateException, CMSException, CRLException
	{
		// The signer's resources are resolved at the time-stamp date when there is one, otherwise
		// a null date is passed to the resolver.
		LTResource resolvedResource = resolver.resolve(x509Cert, tsToken != null ? tsToken.getDate() : null);

		// Every resolved entry is handed to the builder; nothing here removes entries that both
		// resolutions return.
		for(X509Certificate cert : resolvedResource.getCerts())
		{
			generator.addCertificate(cert);
		}

		for(CRL crl : resolvedResource.getCrls())
		{
			generator.addCrl(crl);
		}

		for(OCSPResponse ocsp : resolvedResource.getOcsps())
		{
			generator.addBasicOcspResponse(ocsp.getBasicOcspResponse());
		}

		// The TSA certificate gets its own chain and revocation data, resolved at the token's
		// date, so the time-stamp can be validated too.
		if(tsToken!=null)
		{
			Certificate tsaCert = tsToken.getTSACert();

			LTResource resolveTsaResource = resolver.resolve(tsaCert.getInternalCert(), tsToken.getDate());
			for(X509Certificate cert : resolveTsaResource.getCerts())
			{
				generator.addCertificate(cert);
			}

			for(CRL crl : resolveTsaResource.getCrls())
			{
				generator.addCrl(crl);
			}

			for(OCSPResponse ocsp : resolveTsaResource.getOcsps())
			{
				generator.addBasicOcspResponse(ocsp.getBasicOcspResponse());
			}
		}
	}

	/**
	 * The archive-time-stamp-v3 (ETSI EN 319 122-1) of the first signer of the signed data: an
	 * ats-hash-index-v3 (SHA-256 hashes of the certificates, CRLs and unsigned attributes), a
	 * time-stamp over the bytes SignedEnvelopeUtils.getArchiveTimeStampV3SignedData checks, and
	 * the index put among the unsigned attributes of the time-stamp's signer.
	 */
	static Attribute generateArchiveTsv3(CMSSignedDataParser signedData, CadesSignatureOptions options)
	{
		try
		{
			// Only the first signer of the envelope is archived.
			SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
			// One digest instance is reused; each digest() call finishes the hash and resets it
			// for the next item.
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			ASN1EncodableVector certHashes = new ASN1EncodableVector();
			// A null selector matches every certificate in the store, so all of them are hashed in
			// store order.
			for (Object cert : signedData.getCertificates().getMatches(null))
				certHashes.add(new DEROctetString(md.digest(((X509CertificateHolder) cert).getEncoded())));
			ASN1EncodableVector crlHashes = new ASN1EncodableVector();
			for (Object crl : signedData.getCRLs().getMatches(null))
				crlHashes.add(new DEROctetString(md.digest(((X509CRLHolder) crl).getEncoded())));
			ASN1EncodableVector attrHashes = new ASN1EncodableVector();
			if (signer.getUnsignedAttributes() != null)
			{
				ASN1EncodableVector attrs = signer.getUnsignedAttributes().toASN1EncodableVector();
				for (int i = 0; i < attrs.size(); i++)
				{
					Attribute attr = Attribute.getInstance(attrs.get(i));
					// The attribute type is fed in before digesting the values, so each hash
					// covers the DER type followed by the DER value set.
					md.update(attr.getAttrType().getEncoded(ASN1Encoding.DER));
					attrHashes.add(new DEROctetString(md.digest(attr.getAttrValues().getEncoded(ASN1Encoding.DER))));
				}
			}
			ASN1EncodableVector index = new ASN1EncodableVector();
			index.add(new DERSequence(certHashes));
			index.add(new DERSequence(crlHashes));
			index.add(new DERSequence(attrHashes));
			// The index is a sequence of three sequences, in the order certificate hashes, CRL
			// hashes, unsigned-attribute hashes, held in a one-element set.
			final ATSHashIndexV3 hashIndex = new ATSHashIndexV3(new DERSet(new DERSequence(index)));

			// A placeholder ArchiveTimeStampV3 with an empty value supplies only the hash index,
			// so the covered bytes can be computed before the real token exists.
			byte[] covered = SignedEnvelopeUtils.getArchiveTimeStampV3SignedData(signer,
					new ArchiveTimeStampV3(new DERSet())
					{
						@Override
						public ATSHashIndexV3 getAtsHashIndexV3()
						{
							return hashIndex;
						}
					});
			TimeStampToken tsToken = generateTimeStamp(covered, options.getTimeStampOptions());

			// The token is re-read as CMSSignedData so that its signer's unsigned attributes can
			// be rewritten.
			CMSSignedData tst = new CMSSignedData(ContentInfo.getInstance(tsToken.toByteArray(false, true)));
			SignerInformation tsaSigner = tst.getSignerInfos().getSigners().iterator().next();
			// A missing unsigned table is replaced by an empty one so add can be called on it.
			AttributeTable tsaUnsigned = tsaSigner.getUnsignedAttributes() == null
					? new AttributeTable(new ASN1EncodableVector()) : tsaSigner.getUnsignedAttributes();
			// AttributeTable.add returns a new table with the hash index appended;
			// replaceUnsignedAttributes and replaceSigners likewise build new objects instead of
			// changing the token.
			tsaSigner = SignerInformation.replaceUnsignedAttributes(tsaSigner,
					tsaUnsigned.add(ATSHashIndexV3.id_aa_ATSHashIndex_v3, hashIndex.getAttrValues().getObjectAt(0)));
			tst = CMSSignedData.replaceSigners(tst, new SignerInformationStore(tsaSigner));
			// The rebuilt token becomes the only value of the returned archive-time-stamp-v3
			// attribute.
			return new ArchiveTimeStampV3(new DERSet(tst.toASN1Structure()));
		}
		catch (Exception ex)
		{
			// Any failure is turned into an unchecked CMSRuntimeException, so callers do not have
			// to declare checked exceptions.
			logger.error("Unable to generate archive time-stamp: " + ex.getMessage(), ex);
			throw new CMSRuntimeException("Unable to generate archive time-stamp: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Parses the encoded token as a ContentInfo and returns it as the single value of a
	 * signatureTimeStampToken attribute; any parse error becomes CapiException 50040.
	 */
	static Attribute getTSUnsignedAttribute(byte[] tstByteArray) throws CapiException
	{
		try
		{
			ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(tstByteArray));
			ContentInfo ci = ContentInfo.getInstance(extIn.readObject());
			Attribute attr = new Attribute(
					PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ci));
			return attr;
		}
		catch(Exception x)
		{
			logger.error(x.getMessage(),x);
			throw new CapiException("Error adding signature Time Stamp Token", 50040);
		}
	}
}
