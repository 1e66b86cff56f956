/*
 * Builds the unsigned attributes of a CAdES signer as a BouncyCastle attribute table generator.
 * When the signature level is above BES or certificate-chain resolution is requested, it
 * timestamps the signature value and returns that token as a signature-timestamp attribute. It
 * then resolves CRLs, OCSP responses and certificates for the signer certificate and, when a
 * timestamp was made, for the TSA certificate. Those items are not put in the returned table; they
 * go to the shared generator proxy through its add...ByAttribute methods. Checked exceptions
 * raised on the way are logged and rethrown as CMSAttributeTableGenerationException.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.dts.util.ApiGeneralException;
import it.sellatec.ellips.capi.http.OcspResponse;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;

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

public class CadesUnSignedAttributeGenerator implements CMSAttributeTableGenerator {

	private static final Logger logger = Trace.getLogger("StreamSignedEnvelope");

	private final CadesSignatureOptions options;
	private final CadesSignedDataGeneratorProxy generator;
	private final LTResourceResolver resolver;
	private final X509Certificate x509Cert;
	/**
	 * When true, the encryptedDigest parameter is expected to hold a DER SignerInfo rather than
	 * bare signature bytes.
	 */
	private final boolean verifiedSigner;

	public CadesUnSignedAttributeGenerator(LTResourceResolver resolver, CadesSignatureOptions options, CadesSignedDataGeneratorProxy generator, X509Certificate x509Cert, boolean verifiedSigner) {
		this.options = options;
		this.resolver = resolver;
		this.generator = generator;
		this.x509Cert = x509Cert;
		this.verifiedSigner = verifiedSigner;
	}

	/**
	 * Returns a table holding at most one attribute, the signature timestamp. For BES with
	 * resolution off, the table is empty and nothing is resolved.
	 */
	@SuppressWarnings("unchecked")
	public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {	
		ASN1EncodableVector objReturn=new ASN1EncodableVector();
		try {		
			// The bytes under the encryptedDigest key are the value that gets timestamped.
			byte[] signature=(byte[])((byte[])parameters.get("encryptedDigest"));

			// For a verified signer the parameter holds a whole SignerInfo: extract its signature value
			if (verifiedSigner)
				try {	
					// If this parse throws, the Throwable is swallowed and the parameter bytes are
					// used unchanged.
					SignerInfo verifiedSignatureReturn = SignerInfo.getInstance(ASN1Sequence.fromByteArray(signature));
					signature = verifiedSignatureReturn.getEncryptedDigest().getOctets();	
				} catch (Throwable e) { }

			// Example: BES with resolution off skips the whole block. T timestamps only. Any level
			// with resolution on also resolves revocation data.
			if (options.getSignatureLevel() != SignatureLevel.BES || options.isResolveCertificateChainResources()) {

				TimeStampToken tsk=null;
				// A missing TSA client is only an error when resolution is off. With resolution
				// on, the timestamp is skipped and tsk stays null, so the TSA branch below is not
				// entered.
				if (options.getTimeStampOptions()==null || options.getTimeStampOptions().getTsaClient()==null) {
					if (!options.isResolveCertificateChainResources()) {
						logger.error("Unable to generate unsigned attribute Time Stamp options is required ");
						throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute Time Stamp options is required");
					}
				} else {
					logger.debug("Signature TimeStampToken adding..");
					byte[] ts=null;
					InputStream is = null;
					try {
						is = new ByteArrayInputStream(signature);
						ts=TimeStampGenerator.timestamp(options.getTimeStampOptions(), is);
					} finally {
						// The stream is closed even when timestamping throws.
						Util.closeQuietly(is);
					}
					tsk=new TimeStampToken(ts);
					byte[] tstByteArray=tsk.toByteArray(false, true);
	
					Attribute attr=getTSUnsignedAttribute(tstByteArray);
					objReturn.add(attr);
					logger.debug("Signature TimeStampToken adding OK");
				}

				// && binds tighter than ||, so this runs for levels other than BES and T, or
				// whenever resolution is on, e.g. level T with resolution on.
				if (options.getSignatureLevel() != SignatureLevel.BES && options.getSignatureLevel() != SignatureLevel.T || options.isResolveCertificateChainResources()) {

					LTResource resolvedResource = resolver.resolve(x509Cert);
					// Set only by a CRL or OCSP entry; certificates do not count. A resource
					// holding certificates but no revocation data therefore fails below.
					boolean infoTrovate=false;
					for(CRL crl:resolvedResource.getCrls()){
						generator.addCRLByAttribute(crl);
						infoTrovate=true;
					}
					for(OcspResponse ocsp:resolvedResource.getOcsps()){
	 					// Only the basic response inside each OCSP response is passed to the
	 					// generator.
	 					generator.addBasicOCSPByAttribute(ocsp.getBasicOcspResponse());
						infoTrovate=true;
					}
					for(X509Certificate cert:resolvedResource.getCerts()){
						generator.addCertByAttribute(cert);
					}
					if(!infoTrovate) {
						throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute OCSP CRL Not Avaiable");
					}
					
					if(tsk!=null) {
						infoTrovate=false;
						// The TSA certificate is taken from the timestamp token and resolved the
						// same way, with the same need for at least one CRL or OCSP entry.
						Certificate tsaCert=new Certificate(tsk.getInternalTst().getTSACert());
						LTResource resolveTsaResource = resolver.resolve(tsaCert.getInternalCert());
						for(CRL crl:resolveTsaResource.getCrls()){
							generator.addCRLByAttribute(crl);
							infoTrovate=true;
						}
						for(OcspResponse ocsp:resolveTsaResource.getOcsps()){
		 					generator.addBasicOCSPByAttribute(ocsp.getBasicOcspResponse());
							infoTrovate=true;
						}
						for(X509Certificate cert:resolveTsaResource.getCerts()){
							generator.addCertByAttribute(cert);
						}
						if(!infoTrovate) {
							throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute OCSP CRL Not Avaiable");
						}
					}	
				}
				if (options.getSignatureLevel() == SignatureLevel.LTA) {
					
				}
			}
			
		} catch (ApiGeneralException ex){	
			// Every branch logs and wraps the error, but only the CapiException branch passes the
			// cause on.
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+ex.getMessage());
		} catch (CapiException ex){
			logger.error("Unable to generate unsigned attribute: " + ex.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+ex.getMessage(), ex);	
		} catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException x) {
			logger.error("Unable to generate unsigned attribute: " + x.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+x.getMessage()); 
		} catch (CertificateEncodingException x) {
			logger.error("Unable to generate unsigned attribute: " + x.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+x.getMessage()); 
		} catch (IOException x) {
			logger.error("Unable to generate unsigned attribute: " + x.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+x.getMessage());
		} catch (CMSException x) {
			logger.error("Unable to generate unsigned attribute: " + x.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+x.getMessage());
		} catch (CRLException x) {
			logger.error("Unable to generate unsigned attribute: " + x.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+x.getMessage());
		} catch (CertificateException x) {
			logger.error("Unable to generate unsigned attribute: " + x.getMessage());
			throw new CMSAttributeTableGenerationException("Unable to generate unsigned attribute: "+x.getMessage());
		}
		return new AttributeTable(objReturn);
	}

	/**
	 * Parses the DER timestamp token as a ContentInfo and wraps it in a one-element set under the
	 * signature-timestamp attribute identifier. Any parse failure becomes CapiException 50040.
	 */
	private Attribute getTSUnsignedAttribute(byte[] tstByteArray) throws CapiException {
		Attribute attr=null;
		try
		{
			ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(tstByteArray));
			ContentInfo ci=(ContentInfo)ContentInfo.getInstance(extIn.readObject());
			attr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ci));
			return attr;
		}
		catch(Exception x)
		{
			logger.error(x.getMessage(),x);
			throw new CapiException("Error adding signature Time Stamp Token",50040);
		}
	}
}
