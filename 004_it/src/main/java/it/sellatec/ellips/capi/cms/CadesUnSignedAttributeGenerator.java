package it.sellatec.ellips.capi.cms;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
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
	private final CadesSignedDataGeneratorProxy generator;
	private final LTResourceResolver resolver;
	private final X509Certificate x509Cert;
	private final boolean verifiedSigner;

	public CadesUnSignedAttributeGenerator(LTResourceResolver resolver, CadesSignatureOptions options, CadesSignedDataGeneratorProxy generator, X509Certificate x509Cert, boolean verifiedSigner)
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
			byte[] signature = (byte[]) parameters.get("encryptedDigest");
			if (verifiedSigner)
			{
				try 
				{
					SignerInfo verifiedSignatureReturn = SignerInfo.getInstance((ASN1Sequence)ASN1Sequence.fromByteArray(signature));
					signature = verifiedSignatureReturn.getEncryptedDigest().getOctets();
				}catch (Throwable e) {}
			}

			if(options.getSignatureLevel() == SignatureLevel.BES && !(options.isResolveCertificateChainResources()))
				return null;

			if((options.getTimeStampOptions() != null && options.getTimeStampOptions().getTSAClient()!=null) || options.isResolveCertificateChainResources())
			{
				TimeStampToken tsToken = null;
				{
					if(options.getTimeStampOptions() != null && options.getTimeStampOptions().getTSAClient()!=null)
					{
						logger.debug("Signature TimeStampToken adding..");
						InputStream is = null;
						byte[] ts=null;
						try
						{
							is = new ByteArrayInputStream(signature);
							ts = TimeStampGenerator.timestamp(options.getTimeStampOptions(), is);
						}
						finally
						{
							Util.closeQuietly(is);
						}
						tsToken = new TimeStampToken(ts);
						byte[] tstByteArray = tsToken.toByteArray(false,true);

						Attribute attr = getTSUnsignedAttribute(tstByteArray);

						objReturn.add(attr);

						logger.debug("Signature TimeStampToken adding OK");
					}

					if(options.getSignatureLevel().compareTo(SignatureLevel.T)>0 || options.isIncludeCertificateChain())
					{
						LTResource resolvedResource = resolver.resolve(x509Cert, tsToken.getDate());

						for(X509Certificate cert : resolvedResource.getCerts())
						{
							generator.addCertByAttribute(cert);
						}

						for(CRL crl : resolvedResource.getCrls())
						{
							generator.addCRLByAttribute(crl);
						}

						for(OCSPResponse ocsp : resolvedResource.getOcsps())
						{
							generator.addBasicOCSPByAttribute(ocsp.getBasicOcspResponse());
						}

						if(tsToken!=null)
						{
							Certificate tsaCert = tsToken.getTSACert();

							LTResource resolveTsaResource = resolver.resolve(tsaCert.getInternalCert(), tsToken.getDate());
							for(X509Certificate cert : resolveTsaResource.getCerts())
							{
								generator.addCertByAttribute(cert);
							}

							for(CRL crl : resolveTsaResource.getCrls())
							{
								generator.addCRLByAttribute(crl);
							}

							for(OCSPResponse ocsp : resolveTsaResource.getOcsps())
							{
								generator.addBasicOCSPByAttribute(ocsp.getBasicOcspResponse());
							}
						}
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

		if(objReturn.size()==0)
			return null;
		return new AttributeTable(objReturn);
	}



	private Attribute getTSUnsignedAttribute(byte[] tstByteArray) throws CapiException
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
