/*
 * Builds CAdES signed data with Bouncy Castle and writes it to an output stream. The constructor
 * uses an in-memory generator when DER output or end-of-line preservation is requested, and a
 * streaming generator otherwise. It can seed that generator with the certificates, CRLs, OCSP
 * responses and signers of an existing signature. Callers add signer info generators and
 * validation data through the add methods before calling sign. When extra validation data or an
 * LTA archive time-stamp is needed, sign parses its first result, merges items into a fresh
 * generator and writes the rebuilt structure; on the streaming path it does this through a nested
 * builder.
 */
package it.sellatec.ellips.capi.cms;

import zalmeno.dts.ArchiveTimeStampV3;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.util.ClonerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Each add method feeds one of the two generators and records the item in a tracking list, so a
 * repeated add of an equal item is skipped.
 */
final class CadesSignedDataBuilder {
	
	/**
	 * Set only when neither DER encoding nor EOL preservation was requested. After construction
	 * exactly one of this and generator is non-null, and every add method branches on that.
	 */
	private CMSSignedDataStreamGenerator streamGenerator;
	
	private CMSSignedDataGenerator generator;
	/**
	 * Items already handed to the generator. The contains() checks against these lists keep each
	 * item from being added twice.
	 */
	private LinkedList<X509Certificate> certificates = null;
	/**
	 * Items also added through the addExtra methods. Any entry here makes the streaming path
	 * rebuild the signature, and the build helpers place these items ahead of those from the
	 * parsed signature.
	 */
	private LinkedList<X509Certificate> extraCertificates = null;
	private LinkedList<CRL> crls = null;
	private LinkedList<CRL> extraCrls = null;
	private LinkedList<BasicOCSPResp> basicOcspResponses = null;
	private LinkedList<BasicOCSPResp> extraBasicOcspResponses = null;
	/**
	 * Full OCSP responses, stored as id_ri_ocsp_response revocation info, unlike basic responses,
	 * which are stored as id_pkix_ocsp_basic.
	 */
	private LinkedList<OCSPResp> ocspResponses = null;
	private CadesSignatureOptions options = null;
	// Set on the builder that writes out an LTA rebuild, whose signers already hold the archive
	// time-stamp
	private boolean archived = false;
	
	/**
	 * A null proxy leaves the builder empty. With noSigners set, the proxy's validation data is
	 * imported but not its signer infos.
	 */
	public CadesSignedDataBuilder(CadesSignatureOptions options, boolean preserveEOL, CadesSignedDataProxy signedProxy, boolean noSigners) throws Exception
	{
		this.options = options ;
		// The in-memory generator needs the whole content as bytes, but it lets sign re-encode the
		// result as DER.
		if (options.isDerEncoded() || preserveEOL)
			generator = new CMSSignedDataGenerator() ;
		else
			streamGenerator = new CMSSignedDataStreamGenerator() ;
		
		certificates = new LinkedList<X509Certificate>();
		extraCertificates = new LinkedList<X509Certificate>();
		crls = new LinkedList<CRL>();
		extraCrls = new LinkedList<CRL>();
		basicOcspResponses = new LinkedList<BasicOCSPResp>();
		extraBasicOcspResponses = new LinkedList<BasicOCSPResp>();
		ocspResponses = new LinkedList<OCSPResp>();
		if (signedProxy != null)
			importProxy(signedProxy, noSigners) ;
	}
	
	private void importProxy(CadesSignedDataProxy signedProxy, boolean noSigners) throws Exception {
		// CRLs and OCSP responses are imported only when the proxy has a certificate list. They go
		// through the add methods, so repeats are skipped.
		if (signedProxy != null && signedProxy.getCertificates() != null) {
			for (X509Certificate cert : signedProxy.getCertificates())
				addCertificate(cert);
			for (CRL crl : signedProxy.getCRLS())
				addCrl(crl) ;
			for (BasicOCSPResp basicOCSPResponse : signedProxy.getBasicOCSPResponses())
				addBasicOcspResponse(basicOCSPResponse);
			for (OCSPResp ocspResponse : signedProxy.getOCSPResponses())
				addOcspResponse(ocspResponse);
		}
		
		// The signer store is skipped when it is empty or when noSigners is set.
		if (signedProxy != null && signedProxy.getSignerInfos() != null && (signedProxy.getSignerInfos().size() > 0 && !noSigners))
			addSigners(signedProxy.getSignerInfos()) ;
	}
	
	final void addSigners(SignerInformationStore signerInfos) {
		if (streamGenerator != null)
			streamGenerator.addSigners(signerInfos);
		else
			generator.addSigners(signerInfos);
	}
	
	final void addSignerInfoGenerator(SignerInfoGenerator signerInfoGen) {
		if (streamGenerator != null)
			streamGenerator.addSignerInfoGenerator(signerInfoGen);
		else
			generator.addSignerInfoGenerator(signerInfoGen);
	}
	
	final void addCertificate(X509Certificate certificate) throws CertificateEncodingException, IOException, CMSException {
		 // X509Certificate equality compares encoded forms, so the same certificate arriving from
		 // two sources is added once.
		 if (!certificates.contains(certificate)) {
			 certificates.add(certificate);
			 if (streamGenerator != null)
				 streamGenerator.addCertificate(new X509CertificateHolder(certificate.getEncoded()));
			 else
				 generator.addCertificate(new X509CertificateHolder(certificate.getEncoded()));
		 }
	}
	
	final void addExtraCertificate(X509Certificate certificate) throws CertificateEncodingException, IOException, CMSException {
		// Calls addCertificate first, so an extra certificate always ends up in the generator too;
		// the extra list only records it for the rebuild in sign.
		addCertificate(certificate);
		if (!extraCertificates.contains(certificate))
			extraCertificates.add(certificate) ;
	}
	
	final void addCrl(CRL crl) throws CRLException, IOException {
		 if (!crls.contains(crl)) {
			 crls.add(crl);
			 if (streamGenerator != null)
				 streamGenerator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
			 else
				 generator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
		 }
	}
	
	final void addExtraCrl(CRL crl) throws CRLException, IOException {
		addCrl(crl) ;
		if (!extraCrls.contains(crl)) 
			extraCrls.add(crl) ;
	}
	
	
	/**
	 * Stored as other revocation info in the basic-response format, parsed back from its encoding
	 * into an ASN.1 object.
	 */
	final void addBasicOcspResponse(BasicOCSPResp basicOcspResp) throws IOException, CertificateException, CertificateEncodingException, CMSException {
		 if (!basicOcspResponses.contains(basicOcspResp)) {
			 basicOcspResponses.add(basicOcspResp);
			 if (streamGenerator != null)
				 streamGenerator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(basicOcspResp.getEncoded()));
			 else
				 generator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(basicOcspResp.getEncoded()));
		 }
		 // The first certificate embedded in the response, if any, is added even when the response
		 // itself was already present. addCertificate's de-duplication keeps this harmless.
		 if (basicOcspResp.getCerts().length > 0)
			 addCertificate(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(basicOcspResp.getCerts()[0]));
	}
	
	final void addExtraBasicOcspResponse(BasicOCSPResp basicOcspResp) throws IOException, CertificateException, CertificateEncodingException, CMSException {
		addBasicOcspResponse(basicOcspResp);
		if (!extraBasicOcspResponses.contains(basicOcspResp))
			extraBasicOcspResponses.add(basicOcspResp) ;
		// The embedded first certificate also goes into the extra lists, so it survives the
		// rebuild together with the response.
		if (basicOcspResp.getCerts().length > 0)
			addExtraCertificate(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(basicOcspResp.getCerts()[0]));
	}
	
	final void addOcspResponse(OCSPResp ocspResp) throws IOException, CertificateException, CertificateEncodingException, CMSException {
		if (!ocspResponses.contains(ocspResp)) {
			ocspResponses.add(ocspResp);
			if (streamGenerator != null)
				streamGenerator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(ocspResp.getEncoded()));
			else
				generator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(ocspResp.getEncoded()));
		}
	}
	
	/**
	 * Returns the generated CMSSignedData only on the in-memory path; the streaming path writes to
	 * os and returns null. The generator kind was fixed by the constructor. preserveEOL here
	 * chooses DER re-encoding on the in-memory path and is passed on to any nested builder.
	 */
	final CMSSignedData sign(InputStream contentIS, OutputStream os, boolean preserveEOL) throws IOException, CMSException, CertificateException, OperatorCreationException, Exception
	{
	  boolean derEncoded = options.isDerEncoded() ;
	  // Every generate and open call below passes !detached as the encapsulate flag, so detached
	  // mode leaves the content out of the output.
	  boolean detached = (options.getSignatureMode() == SignatureMode.DETACHED) ;
	    
	  DigestCalculatorProvider digProvider ;
	  ASN1InputStream derO = null;
	  
	  CMSSignedData derSignedDataFinal = null;
	  
	  CacheOutputStream intcos = null;
	  CacheOutputStream ext = null;
	  CacheOutputStream intext = null;
	  ClonerInputStream inputStream = null ;
	  try // try/finally closes the cache streams in every case
	  {
		//Add all ocsp response that possible are present on Signed Enveloped
		for (OCSPResp basicOcspResp : ocspResponses)
			addOcspResponse(basicOcspResp);
		if (generator != null) { // DER encoded or EOL preserved -> in-memory generator
			// The whole content is read into memory, and the same bytes are reused if the LTA
			// rebuild regenerates.
			byte[] data = Util.getBytesFromInputStream(contentIS) ;
			CMSProcessableByteArray content = new CMSProcessableByteArray(data) ;
			
			CMSSignedData signedData = generator.generate(content, !detached) ;
			// LTA level: add an archive time-stamp and regenerate
			if (SignatureLevel.LTA.equals(options.getSignatureLevel()))
			{
				digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
				// Parses the just-generated signature again so the archive time-stamp is computed
				// over its encoded form.
				CMSSignedDataParser originalSignedDataParser = new CMSSignedDataParser(digProvider, signedData.getEncoded());
				CMSTypedStream txcmsContent = originalSignedDataParser.getSignedContent();
				// Bouncy Castle's parser needs the signed content read to its end before the
				// signer infos are used. A detached signature carries no content, hence the null
				// check.
				if (txcmsContent != null)
					txcmsContent.drain();
				
				// A fresh generator with the extras and the parsed validation data but no signers.
				// The time-stamped signer therefore replaces the original rather than sitting
				// beside it.
				CMSSignedDataGenerator dataGenerator = buildGenerator(new CadesSignedDataProxy(originalSignedDataParser)) ;
				LinkedList<SignerInformation> docSignerInfos = new LinkedList<SignerInformation>(originalSignedDataParser.getSignerInfos().getSigners()) ;
				addArchiveTimestamp(docSignerInfos, originalSignedDataParser);
				dataGenerator.addSigners(new SignerInformationStore(docSignerInfos));
				// Regenerating with stored SignerInformation only serializes them again, so the
				// signature values from the first generate are kept.
				signedData = dataGenerator.generate(content, !detached);
			}
			
			if (derEncoded || preserveEOL) {
				derO = new ASN1InputStream(signedData.getEncoded());
				// Reads the encoded structure back and writes it out in DER form, for example with
				// definite lengths in place of indefinite ones.
				byte[] loaded = derO.readObject().getEncoded("DER");
				os.write(loaded) ;
			} else
				os.write(signedData.getEncoded());
			
			os.flush();
			derSignedDataFinal = signedData ;
		}
		else { // streaming generator
		  try
		  {
		    // ext receives the first streamed signature. intcos.getCache() later supplies the
		    // content again to each rebuild.
		    intcos = new CacheOutputStream(64000);
	        ext = new CacheOutputStream(64000);
			inputStream = new ClonerInputStream(contentIS, intcos);
			
			// Closing the generator stream writes the signer infos, so this try-with-resources
			// block must end before ext is parsed.
			try (OutputStream outStream = streamGenerator.open(ext, !detached)) {
				Util.copyStream(inputStream, outStream);
				outStream.flush();
				ext.flush();
			}
			// With no extra certificates, CRLs or basic OCSP responses, and no archive time-stamp
			// still to add, the first streamed result is final and is copied out unchanged.
			if (extraCertificates.isEmpty() && extraCrls.isEmpty() && extraBasicOcspResponses.isEmpty()
					&& (archived || !SignatureLevel.LTA.equals(options.getSignatureLevel())))
			{
				Util.copyStream(ext.getCache(), os);
				os.flush();
			} else 
			{
				digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
				CMSSignedDataParser originalSignedDataParser = new CMSSignedDataParser(digProvider, ext.getCache());
				
				CMSTypedStream txcmsContent = originalSignedDataParser.getSignedContent();
				if (txcmsContent != null)
					txcmsContent.drain();
				
				// For example, at LTA level with no extras, the first result is parsed, streamed
				// again through a merged generator, time-stamped and written by the nested
				// builder. A non-LTA level with one extra CRL takes the else branch instead.
				if (SignatureLevel.LTA.equals(options.getSignatureLevel()))
				{
					// The rebuilt generator carries the parsed signers with the extras placed
					// first. Streaming intcos through it gives the structure that the archive
					// time-stamp is computed over.
					CMSSignedDataStreamGenerator dataGenerator = buildStreamGenerator(new CadesSignedDataProxy(originalSignedDataParser)) ;
		            intext = new CacheOutputStream(64000);
					try (OutputStream archiveOutStream = dataGenerator.open(intext, !detached)) {
						Util.copyStream(intcos.getCache(), archiveOutStream);
						archiveOutStream.flush();
						intext.flush();
					}
					CMSSignedDataParser originalSignedDataParser2 = new CMSSignedDataParser(digProvider, intext.getCache());
					
					txcmsContent = originalSignedDataParser2.getSignedContent();
					if (txcmsContent != null)
						txcmsContent.drain();
					
					LinkedList<SignerInformation> docSignerInfos = new LinkedList<SignerInformation>(originalSignedDataParser2.getSignerInfos().getSigners()) ;
					// Only the first signer of the parsed rebuild gets the archive time-stamp.
					addArchiveTimestamp(docSignerInfos, originalSignedDataParser2);
					SignerInformationStore signerInformationStore = new SignerInformationStore(docSignerInfos) ;
					
					// The nested builder gets no signers from the proxy and no extra items, and is
					// marked archived. Its sign() therefore takes the direct-copy branch and
					// recursion stops at one level.
					CadesSignedDataBuilder builder = new CadesSignedDataBuilder(options, preserveEOL, new CadesSignedDataProxy(originalSignedDataParser2), true) ;
					builder.archived = true;
					builder.addSigners(signerInformationStore);
					builder.sign(intcos.getCache(), os, !detached);
				} else {
					// Signers are imported here, and the extras are added with the plain add
					// methods, so the nested builder's extra lists stay empty. Since the level is
					// not LTA, it copies its first streamed result straight out.
					CadesSignedDataBuilder builder = new CadesSignedDataBuilder(options, preserveEOL, new CadesSignedDataProxy(originalSignedDataParser), false) ;
					for (X509Certificate cert : extraCertificates)
						builder.addCertificate(cert);
					for (CRL crl : extraCrls)
						builder.addCrl(crl) ;
					for (BasicOCSPResp basicOCSPResponse : extraBasicOcspResponses)
						builder.addBasicOcspResponse(basicOCSPResponse);
					
					// Add extra info on Builder and build final signed data!
					builder.sign(intcos.getCache(), os, !detached);
				}
			}
		  }  catch (IOException e) {
		    // Each handler prints the message to standard error and rethrows the same exception,
		    // so callers still see the original type.
		    System.err.println(e.getMessage());
		    throw e;
		  } catch (CapiException e) {
		    System.err.println(e.getMessage());
		    throw e;
		  } catch (Exception e) {
		    System.err.println(e.getMessage());
		    throw e;
		  } catch (Error e) {
		    System.err.println(e.getMessage());
		    throw e;
		  }
		}
	  } finally {
	    Util.closeQuietly(ext);
	    Util.closeQuietly(inputStream);
	    Util.closeQuietly(intcos);
	    Util.closeQuietly(intext);
		  if (derO != null) Util.closeQuietly(derO);
	  }
	  return derSignedDataFinal;
	}
	
	/**
	 * Add an archive-timestamp attribute into unsignedAttribute of doc
	 * @param docSigners
	 * @param originalSignedData
	 */
	private void addArchiveTimestamp(LinkedList<SignerInformation> docSigners, CMSSignedDataParser originalSignedData) {
		// Expects a non-empty list. Only the first signer is changed, and the rest keep their
		// attributes.
		SignerInformation i = docSigners.get(0) ;
		AttributeTable unsAttrTable = i.getUnsignedAttributes() ;
		ASN1EncodableVector attrs = unsAttrTable.toASN1EncodableVector() ;
		// The attribute is generated from the whole parsed signed data, which the caller has
		// already drained.
		Attribute archiveTimeStampV3 = CadesUnSignedAttributeGenerator.generateArchiveTsv3(originalSignedData, options) ;
		// An archive-timestamp-v3 already on the signer is kept, and the new one is added beside
		// it.
		attrs.add(archiveTimeStampV3) ;
		// SignerInformation is immutable, so a copy with the new unsigned table replaces the entry
		// in place. The signature value is unchanged because unsigned attributes are not signed.
		docSigners.set(0, SignerInformation.replaceUnsignedAttributes(i, new AttributeTable(attrs)) ) ;
	}
	
	/**
	 * Merges this builder's extras with the parsed signature's signers and validation data into a
	 * new streaming generator. That generator emits the existing signers again without computing
	 * new signatures.
	 */
	private CMSSignedDataStreamGenerator buildStreamGenerator(CadesSignedDataProxy signedDataProxy) throws Exception {
		// Create new CMSSignedDataStreamGenerator
		CMSSignedDataStreamGenerator streamGenerator = new CMSSignedDataStreamGenerator() ;
		// Matching is by serial number alone. For example, an extra certificate with serial 5
		// drops every parsed certificate with serial 5, whatever its issuer.
		List<BigInteger> extraCertSerial = new ArrayList<BigInteger>() ;
		// Add all extra cert, crl and ocspResp
		for (X509Certificate cert : extraCertificates) {
			streamGenerator.addCertificate(new X509CertificateHolder(cert.getEncoded()));
			extraCertSerial.add(cert.getSerialNumber()) ;
		}
		for (CRL crl : extraCrls)
			streamGenerator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
		for (BasicOCSPResp basicOCSPResponse : extraBasicOcspResponses)
			streamGenerator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(basicOCSPResponse.getEncoded()));
		// Add signer infos
		streamGenerator.addSigners(signedDataProxy.getSignerInfos());
		// Add existent cert, crl and ocspresp
		for (X509Certificate cert : signedDataProxy.getCertificates()) {
			if (!extraCertSerial.contains(cert.getSerialNumber()))
				streamGenerator.addCertificate(new X509CertificateHolder(cert.getEncoded()));
		}
		// CRLs and OCSP responses from the parsed signature are added as they come, after the
		// extras, without being compared to them.
		for (CRL crl : signedDataProxy.getCRLS())
			streamGenerator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
		for (OCSPResp ocspResponse : signedDataProxy.getOCSPResponses())
			streamGenerator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(ocspResponse.getEncoded())) ;
		for (BasicOCSPResp basicOCSPResponse : signedDataProxy.getBasicOCSPResponses())
			streamGenerator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(basicOCSPResponse.getEncoded()));
		// Return stream generator
		return streamGenerator ;
	}
	
	/**
	 * Same merge as buildStreamGenerator but without signers, which the caller adds after
	 * time-stamping.
	 */
	private CMSSignedDataGenerator buildGenerator(CadesSignedDataProxy signedDataProxy) throws Exception {
			// Create new CMSSignedDataGenerator
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator() ;
			// Uses the same serial-number filter as buildStreamGenerator, so an extra certificate
			// wins over a parsed one with the same serial.
			List<BigInteger> extraCertSerial = new ArrayList<BigInteger>() ;
			// Add all extra cert, crl and ocspResp
			for (X509Certificate cert : extraCertificates) {
				generator.addCertificate(new X509CertificateHolder(cert.getEncoded()));
				extraCertSerial.add(cert.getSerialNumber()) ;
			}
			for (CRL crl : extraCrls)
				generator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
			for (BasicOCSPResp basicOCSPResponse : extraBasicOcspResponses)
				generator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(basicOCSPResponse.getEncoded()));
			// Add existent cert, crl and ocspresp
			for (X509Certificate cert : signedDataProxy.getCertificates()) {
				if (!extraCertSerial.contains(cert.getSerialNumber()))
					generator.addCertificate(new X509CertificateHolder(cert.getEncoded()));
			}
			for (CRL crl : signedDataProxy.getCRLS())
				generator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
			// Full and basic OCSP responses keep their own revocation-info format identifiers, as
			// in the add methods.
			for (OCSPResp ocspResponse : signedDataProxy.getOCSPResponses())
				generator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(ocspResponse.getEncoded())) ;
			for (BasicOCSPResp basicOCSPResponse : signedDataProxy.getBasicOCSPResponses())
				generator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(basicOCSPResponse.getEncoded()));
			
			// Return generator
			return generator ;
		}
	
	
	
}
