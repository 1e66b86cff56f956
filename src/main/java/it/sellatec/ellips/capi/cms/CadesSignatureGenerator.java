/*
 * Produces CAdES signatures on BouncyCastle CMS in three modes: a new signature over input or
 * detached content, a parallel signer or counter-signature added to an existing envelope, and an
 * update of a signer already in an envelope. Each mode gets the content bytes, builds a
 * CadesSignedDataBuilder through createSigner, and writes the envelope to the options' output. For
 * counter-signing, findSignerProxy follows a colon-separated index path to the target signer. A
 * throwaway envelope is then signed over that signer's signature value, and addCounterSignatures
 * grafts its signers back into the original tree at the same path. All three modes report failures
 * the same way: as CapiException, except that a TSAException wrapped in an attribute-generation
 * failure is rethrown unwrapped.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.pkcs7.VerRsContentSignerBuilder;
import it.sellatec.ellips.capi.pkcs7.VerRsSignerInfoGenerator;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.util.SignUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;

public class CadesSignatureGenerator extends SignatureGenerator<CadesSignatureOptions, CadesSignatureOptions> {
	
	/**
	 * Signs the detached content when one is set, otherwise the input itself. createSigner gets no
	 * proxy and both flags false, so it installs exactly one new signer with its certificate, key
	 * and attribute generators.
	 */
	@Override
	protected void innerSign(CadesSignatureOptions options) throws CapiException {
		CadesSignedDataBuilder cms;
		InputStream is = null;
		try {
			if (options.getDetachedContent()!=null) {
				is = options.getDetachedContent().getInputAsNewStream();
			} else {
				is = options.getInput().getInputAsNewStream();
			}
			OutputStream os = options.getOutput().getAsOutputStream();
			cms = createSigner(options, null, false, false);
			// The CMSSignedData returned is ignored here; only the bytes written to os form the
			// result. The stream is not closed by this method.
			cms.sign(is, os, false);
			
			logger.debug("Signer added");
			
		} catch (CapiError e) {
			logger.debug(e.getMessage(), e);
			throw e.getCapiException();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (CMSAttributeTableGenerationException cmsGenEx) {
			// The signed and unsigned attribute generators run inside BouncyCastle, which wraps
			// their failures. Unwrapping keeps a timestamp-authority failure as its own exception
			// type instead of the generic 50040 one.
			if ( cmsGenEx.getCause() instanceof TSAException ) {
				throw (TSAException) cmsGenEx.getCause();
			}
			
			logger.debug(cmsGenEx.getMessage(), cmsGenEx);
			throw new CapiException("Cades Generation Exception:" + cmsGenEx.getMessage(), 50040);
			
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Cades Generation Exception:" + e.getMessage(), 50040);
		} catch (Error e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(e.getMessage(), 50040);
		} finally {
			Util.closeQuietly(is);
		}
	}
	
	/**
	 * With no signature path, adds a signer parallel to the existing ones. With a path such as
	 * "0:1", counter-signs the signer that the path selects and re-emits the envelope with the
	 * rewritten signer tree.
	 */
	@Override
	protected void innerAddSign(CadesSignatureOptions options) throws CapiException {
		
		InputStream is = null;
		InputStream tempIs = null;
		InputStream envIs = null;
		CacheOutputStream cos = null;
        CadesSignedDataBuilder builder, builder2;
        	
		try {	
			
			// The parser needs a digest provider to recompute content digests while the content
			// streams through it.
			DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder()
													.setProvider(ProvUtils.bcProvider)
													.build();
            envIs = options.getInput().getInputAsNewStream();
            CMSSignedDataParser cmsParser = new CMSSignedDataParser(digProv, envIs);
        	
            // getSignedContent returns null when the envelope carries no encapsulated content,
            // which is how attached and detached envelopes are told apart.
            CMSTypedStream cmsProcessable = cmsParser.getSignedContent();
            if (cmsProcessable != null) {
            	 //signed content is attached
    			cos = new CacheOutputStream(64000);
    			// Draining the content stream also matters for the parser: CMSSignedDataParser
    			// only yields the signer infos, used below, once the content has been read. The
    			// content is cached so it can be fed to the builder again.
    			Streams.pipeAll(cmsProcessable.getContentStream(), cos);
    			is = cos.getCache();
            } else {
            	//signed content is detached
            	if ( options.getDetachedContent() != null ) {
            		is = options.getDetachedContent().getInputAsNewStream();
            	}
            	else {
    				// A detached envelope with no detached content in the options cannot be
    				// re-signed, so it fails with 50000.
    				logger.debug("no content found into envelope... is detached... but attached is required");
    				throw new CapiException("Envelope is detached", 50000);
            	}
            }
			
			CadesSignedDataProxy toBeSignedProxy = null;
			
			// Each ":"-separated index selects a signer at one level. For "0:1", index 0 picks the
			// top-level signer, then 1 picks the second of that signer's counter-signers.
			if ( !Util.isNullOrEmpty(options.getSignaturePath() ) ) {
				//search the signer to be counter-signed
				toBeSignedProxy = findSignerProxy(new CadesSignedDataProxy(cmsParser),
							options.getSignaturePath());
				// An index that is out of range or not numeric does not reach this check;
				// LinkedList.get or parseInt throws, and the generic catch reports code 50040.
				if ( toBeSignedProxy == null) {
					throw new CapiException("Wrong signer path", 50010);
				}
				// buildCounterSignedProxy always wraps the target signer's signature bytes in a
				// CMSProcessableByteArray, so the cast holds. The countersignature is therefore
				// computed over that signature value, not over the document.
				CMSProcessableByteArray toBeCountersignedProc = (CMSProcessableByteArray) toBeSignedProxy.getSignedData().getSignedContent();
				tempIs= toBeCountersignedProc.getInputStream();
				
				//create the signer for the signature to be countersigned
				builder2 = createSigner(options, toBeSignedProxy, true, false);
				
				
				// Signing into a discarded ByteArrayOutputStream only serves to get the returned
				// CMSSignedData. Its signer infos hold the target's existing counter-signers plus
				// the new one.
				CMSSignedData countersigned = builder2.sign(tempIs, new ByteArrayOutputStream(), true);
				if ( countersigned == null ) {
					//countersigned not applied
					throw new CapiException("Unable to apply counter signature", 50010);
				}
				
				// This proxy is only used to collect the CRLs and OCSP responses gathered while
				// producing the new countersignature.
				CadesSignedDataProxy countersignedProxy = new CadesSignedDataProxy(countersigned);							
				
				// updateSignature=true makes createSigner return before any signer generator is
				// installed. The outer envelope therefore gets no new top-level signer, only the
				// rebuilt signer store.
				builder = createSigner(options,
						new CadesSignedDataProxy(cmsParser), false, true);
				
				// The same path is used again, so the new counter-signers land exactly under the
				// signer that findSignerProxy selected.
				builder.addSigners(addCounterSignatures(countersigned, cmsParser.getSignerInfos(), options.getSignaturePath()));
				
	           	// The certificates, CRLs and OCSP responses of the throwaway envelope are copied
	           	// to the outer builder, so the validation material for the new counter-signer is
	           	// carried in the output.
	           	for (X509Certificate crt : Certificate.getX509CertificatesFromStore(countersigned.getCertificates())) {
	           		builder.addCertificate(crt);
	           	}
	           	
	            LinkedList<CRL> crls = countersignedProxy.getCRLS();
	            if ( crls!=null ) {
	            	for (CRL crl : crls) {
	            		builder.addCrl(crl);
	            	}
	            }
	            
	            LinkedList<BasicOCSPResp> basicOCSPResps = countersignedProxy.getBasicOCSPResponses();
	            if (basicOCSPResps != null) {
	            	for ( BasicOCSPResp basicOcspResp : basicOCSPResps) {
	            		builder.addBasicOcspResponse(basicOcspResp);
	            	}
	            } 
	            
	            LinkedList<OCSPResp> ocspResps;
	            if ((ocspResps = countersignedProxy.getOCSPResponses()) != null) {
	                     for ( OCSPResp ocspResp : ocspResps )
	                    	 builder.addOcspResponse(ocspResp);
	            }
				
				// The cached or detached content is passed through again so the rewritten envelope
				// keeps the same signed content.
				builder.sign(is,
						options.getOutput().getAsOutputStream(), false);
							
			} else {

				// With no path, the builder gets the parsed envelope as proxy and both flags
				// false, so createSigner installs one new signer next to the existing ones.
				builder = createSigner(options,
						new CadesSignedDataProxy(cmsParser), false, false);		
				
				builder.sign(is,
						options.getOutput().getAsOutputStream(), false);
				
			}		
			
			logger.debug("Signer added");
			
		} catch (CapiError e) {
			logger.debug(e.getMessage(), e);
			throw e.getCapiException();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (CMSAttributeTableGenerationException cmsGenEx) {
			if ( cmsGenEx.getCause() instanceof TSAException ) {
				throw (TSAException) cmsGenEx.getCause();
			}
			
			logger.debug(cmsGenEx.getMessage(), cmsGenEx);
			throw new CapiException("Cades Generation Exception:" + cmsGenEx.getMessage(), 50040);
		} catch (Exception e) {	
			logger.debug(e.getMessage(), e);
			throw new CapiException("Cades generation Exception:" + e.getMessage(), 50040);		
		} catch (Error e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(e.getMessage(), 50040);
		} finally {
			// Every stream opened here is closed, whichever branch ran or failed; the output
			// stream is left to its owner.
			Util.closeQuietly(cos);
			Util.closeQuietly(tempIs);
			Util.closeQuietly(is);
			Util.closeQuietly(envIs);
		}
		
	}
	
	/**
	 * Reads the content in the same way as innerAddSign, then lets CadesSignatureUpdater rewrite
	 * the signer at the signature path and re-emit the envelope with no new signer.
	 */
	@Override
	protected void innerUpdateSign(CadesSignatureOptions options) throws CapiException {
		
		InputStream is = null;
		CacheOutputStream content = null;
		InputStream envIs = null;
        CadesSignedDataBuilder builder;
        
		try {
			DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder()
													.setProvider(ProvUtils.bcProvider)
													.build();
            envIs = options.getInput().getInputAsNewStream();
            CMSSignedDataParser cmsParser = new CMSSignedDataParser(digProv, envIs);
        	
            CMSTypedStream cmsProcessable = cmsParser.getSignedContent();
            if ( cmsProcessable != null) {
            	 //signed content is attached
    			content = new CacheOutputStream(64000);
    			Streams.pipeAll(cmsProcessable.getContentStream(), content);
    			is = content.getCache();
            } else {
            	//signed content is detached
            	if ( options.getDetachedContent() != null) {
            		is = options.getDetachedContent().getInputAsNewStream();
            	}
            	else {
    				logger.debug("no content found into envelope... is detached... but attached is required");
    				throw new CapiException("Envelope is detached", 50000);
            	}
            }
                    	
            CadesSignedDataProxy cadesProxy = new CadesSignedDataProxy(cmsParser);
			// updateSignature=true returns the builder without a signing key or signer generator,
			// because only existing signers are rewritten.
			builder = createSigner(options, cadesProxy, false, true);
            // The updater looks up the signing certificate of the target signer among these
            // envelope certificates.
            LinkedList<X509Certificate> cmsCrtsStored = cadesProxy.getCertificates();

            LTResourceResolver resourceResolver = getLTResourceResolver(options, options.isResolveCertificateChainResources());
			// update() must run before sign, because it is what hands the rebuilt signer store,
			// and any chain material, to the builder. A null signature path fails inside update
			// and is reported as 50040.
			CadesSignatureUpdater updater = new CadesSignatureUpdater(options, cmsParser, builder, cmsCrtsStored, resourceResolver);
			updater.update();
			builder.sign(is, options.getOutput().getAsOutputStream(), false);
			
			logger.debug("Signature updated");
			
		} catch (CapiError e) {
			logger.debug(e.getMessage(), e);
			throw e.getCapiException();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (CMSAttributeTableGenerationException cmsGenEx) {
			if ( cmsGenEx.getCause() instanceof TSAException ) {
				throw (TSAException) cmsGenEx.getCause();
			}
			
			logger.debug(cmsGenEx.getMessage(), cmsGenEx);
			throw new CapiException("Cades Generation Exception:" + cmsGenEx.getMessage(), 50040);
			
		} catch (Exception e) {	
			logger.debug(e.getMessage(), e);
			throw new CapiException("Cades generation Exception:" + e.getMessage(), 50040);		
		} catch (Error e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(e.getMessage(), 50040);
		} finally {
			Util.closeQuietly(content);
			Util.closeQuietly(is);
			Util.closeQuietly(envIs);
		}
	}

	/**
	 * Rebuilds signerInfos with tbsSignedData's signers placed as the counter-signatures of the
	 * signer at signaturePath, recursing one level per ":" segment. It returns a new store, with
	 * every untouched signer kept in its position.
	 */
	@SuppressWarnings("unchecked")
	private SignerInformationStore addCounterSignatures(CMSSignedData tbsSignedData, SignerInformationStore signerInfos, String signaturePath)
			throws CMSException, CapiException, OperatorCreationException, CertificateEncodingException {
		
		// An empty path returns null; innerAddSign only calls this after checking that the path is
		// non-empty.
		if ( signaturePath == null || signaturePath.equals(""))
			return null;
		
		int pos;
		String[] path = signaturePath.split(":");
    	SignerInformationStore updatedSignerInfos = null;
		Collection<SignerInformation> signers = signerInfos.getSigners();
		LinkedList<SignerInformation> signersArray = new LinkedList<SignerInformation>(signers);
		if ((pos = signaturePath.indexOf(':')) != -1) {
			// Intermediate level: path[0] picks the signer, and the rest of the path is resolved
			// recursively against that signer's own counter-signers.
			SignerInformation signerInfo = signersArray.get(Integer.parseInt(path[0]));
			AttributeTable unsignedAttributes = signerInfo.getUnsignedAttributes();
			
			updatedSignerInfos = addCounterSignatures(tbsSignedData, signerInfo.getCounterSignatures(), signaturePath.substring(pos + 1));
			
			// The recursive result already holds all of this signer's counter-signers, including
			// untouched siblings. The old counterSignature attribute is therefore removed first so
			// that addCounterSigners does not duplicate them.
			if ( unsignedAttributes != null) {
				logger.debug("replacing CS attribute... ");
				
				Hashtable<ASN1ObjectIdentifier,Attribute> unsignedAttributesHash = unsignedAttributes.toHashtable();				
		        unsignedAttributesHash.remove(CMSAttributes.counterSignature);
		        
		        //replace unsigned attributes of the internal signerInfo (without countersignature)       
		        signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(unsignedAttributesHash));
			}
			
			//update the upper level countersignatures with the tbs internal countersignatures
			signerInfo = SignerInformation.addCounterSigners(signerInfo, updatedSignerInfos);
			
			// Replacing at the same index keeps the signer order, so the path indexes still point
			// to the same signers afterwards.
			signersArray.set(Integer.parseInt(path[0]), signerInfo);
			
			updatedSignerInfos = new SignerInformationStore(signersArray);
			
		} else {
			//last index of path parameter. countersignatures obtained with this index (to be written in the tbs signature) are the ones of the tbsSignedData
			SignerInformation signerInfo = signersArray.get(Integer.parseInt(signaturePath));
			// At the leaf, tbsSignedData holds the target's previous counter-signers plus the new
			// one, as built by buildCounterSignedProxy. The old attribute is dropped so that the
			// previous ones are not listed twice.
			AttributeTable unsignedAttributes = signerInfo.getUnsignedAttributes();
			
			if ( unsignedAttributes != null) {
				logger.debug("replacing CS attribute... ");
				
				Hashtable<ASN1ObjectIdentifier,Attribute> unsignedAttributesHash = unsignedAttributes.toHashtable();				
		        unsignedAttributesHash.remove(CMSAttributes.counterSignature);
		        
		        signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(unsignedAttributesHash));
			}
			
			//perform the new countersignature
			signerInfo = SignerInformation.addCounterSigners(signerInfo, tbsSignedData.getSignerInfos());
						
			signersArray.set(Integer.parseInt(signaturePath), signerInfo);
			
			updatedSignerInfos = new SignerInformationStore(signersArray);
		}
		
		return updatedSignerInfos;
    }
	
    /**
     * Constructs the builder and, unless updateSignature is set, installs one signer: certificate,
     * key, provider, a content signer chosen by the certificate, and the signed and unsigned
     * attribute generators. In update mode it returns right after construction.
     */
    private CadesSignedDataBuilder createSigner(CadesSignatureOptions options, CadesSignedDataProxy cadesSignedDataProxy, boolean counterSigned, boolean updateSignature) throws CapiException, OperatorCreationException, CertificateEncodingException, SignatureException, CMSException, CertificateException {
    	
    	CadesSignedDataBuilder cms = null;
    	try {
			// Any construction failure is reported as internal error 1003, with the cause kept.
			cms = new CadesSignedDataBuilder(options, counterSigned, cadesSignedDataProxy, updateSignature);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error: "+e.getMessage(), 1003, e);
		}

    	if ( updateSignature == true)
    		return cms;
		
        X509Certificate x509Certificate = retrieveCert(options);
        PrivateKey key = retrieveKey(options);
        Provider provider = retrieveProvider(options);
        
		String javaAlgorithm;
        
        try {

            // add signers certificate
        	cms.addCertificate(x509Certificate);
        	logger.debug("Adding signer OK");
        	
        } catch (IOException | CertificateEncodingException | CMSException e) {
        	logger.error(e.getMessage(), e);
    		throw new CapiException("Internal error: "+e.getMessage(), 1003, e);
        }
        
        logger.debug("Pkcs7addSigner ...");
        
        // retrieve java algorithm
        javaAlgorithm = SignUtils.algoByKeyAndDigest(key, options.getDigestAlgorithm(), options.getParameterSpec()).getJavaName();
        
        ContentSigner signer;

        // The isRsVerified result selects the VerRs content signer and the
        // VerRsSignerInfoGenerator wrapper below, and is also handed to the unsigned attribute
        // generator.
        boolean isVerisignRoot = new Certificate(x509Certificate.getEncoded()).isRsVerified();
        
        if ( isVerisignRoot ) {
			//custom signer for RS verified certificates
        	VerRsContentSignerBuilder sigGenerator = new VerRsContentSignerBuilder(javaAlgorithm);
			sigGenerator.setProvider(provider);
			
			signer = sigGenerator.build(key);

        } else {
        	// When a parameter spec is set, it is passed to the builder along with the algorithm
        	// name; otherwise the name alone is used.
        	if ( options.getParameterSpec() != null ) {
        		JcaContentSignerBuilder sigGenerator = new JcaContentSignerBuilder(javaAlgorithm,
        				options.getParameterSpec());
    			sigGenerator.setProvider(provider);
    			signer = sigGenerator.build(key);
        	} else {
        		JcaContentSignerBuilder sigGenerator = new JcaContentSignerBuilder(javaAlgorithm);
    			sigGenerator.setProvider(provider);
    			signer = sigGenerator.build(key);
        	}
        }
        
		DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder()
												.setProvider(ProvUtils.bcProvider)
												.build();
		boolean resolveCertificateChain = options.isResolveCertificateChainResources();
		LTResourceResolver ltResolver = getLTResourceResolver(options, resolveCertificateChain);
		
		JcaSignerInfoGeneratorBuilder infoGenBuilder = new JcaSignerInfoGeneratorBuilder(digCalcProv);
		
		infoGenBuilder.setSignedAttributeGenerator(new CadesSignedAttributeGenerator(options, x509Certificate));
		// The unsigned attribute generator receives the builder itself as well as the resolver, so
		// it works against the same builder that will write the envelope.
		infoGenBuilder.setUnsignedAttributeGenerator(new CadesUnSignedAttributeGenerator(ltResolver, options, cms, x509Certificate, isVerisignRoot));
		SignerInfoGenerator signerInfoGen = infoGenBuilder.build(signer, x509Certificate);
		
		if (isVerisignRoot) 
			cms.addSignerInfoGenerator(new VerRsSignerInfoGenerator(signerInfoGen));
		else
			cms.addSignerInfoGenerator(signerInfoGen);
		
		logger.debug("Pkcs7 generating...");
		
		return cms;
    }
    
    /**
     * Follows the ":" path one level at a time. At each level the chosen signer becomes a
     * standalone envelope whose content is its signature and whose signers are its
     * counter-signers, which the next index then selects from. For "0:1": signer 0 becomes proxy
     * A; counter-signer 1 of A becomes the returned proxy. A null or empty index returns null.
     */
    private CadesSignedDataProxy findSignerProxy(CadesSignedDataProxy cms, String index) throws CMSException, CertificateEncodingException, IOException, Exception {
    	
    	if ( index == null || index.equals("")) {
    		return null;
    	} else {
    		Collection<SignerInformation> signersInfos = cms.getSignerInfos().getSigners();
    		LinkedList<SignerInformation> signerArr = new LinkedList<SignerInformation>( signersInfos ); 
    		String[] path = index.split(":");
    		int pos;
    		
        	//check if needs to get a countersignature
        	if ( (pos=index.indexOf(':')) == -1 ) {
        		//this is the last level
        		cms = buildCounterSignedProxy(cms, signerArr.get(Integer.parseInt(index)));
           }
        	else {			
    			cms = buildCounterSignedProxy(cms, signerArr.get(Integer.parseInt(path[0])));
    			index = index.substring(pos + 1);
    			return findSignerProxy(cms, index);
        	}
    	}
		
		return cms;
	}
	
	/**
	 * Wraps signer's signature bytes as encapsulated content. When the signer has counter-signers,
	 * they are added as precomputed signer infos, with no new signature computed, together with
	 * the parent proxy's certificates and CRLs. Otherwise the envelope has no signers.
	 */
	private static CadesSignedDataProxy buildCounterSignedProxy(CadesSignedDataProxy cms, SignerInformation signer)
			throws CMSException, CertificateEncodingException, OperatorCreationException, IOException, Exception {
		
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		CMSSignedData cmsData;
		CMSProcessableByteArray data = new CMSProcessableByteArray(signer.getSignature());
		
		SignerInformationStore counterSign = signer.getCounterSignatures();
		
		LinkedList<X509Certificate> certs = cms.getCertificates();
        LinkedList<CRL> crls = cms.getCRLS();

        if ( counterSign != null && counterSign.size() != 0 ) {
			JcaCertStore certStore = new JcaCertStore(certs);
			JcaCRLStore crlStore = new JcaCRLStore(crls);
			generator.addCertificates(certStore);
			generator.addCRLs(crlStore);
			generator.addSigners(counterSign);
			cmsData = generator.generate(data, true);
        } else
			cmsData = generator.generate(data, true);
        
		cms = new CadesSignedDataProxy(cmsData);
		
		return cms;
	}
	
}
