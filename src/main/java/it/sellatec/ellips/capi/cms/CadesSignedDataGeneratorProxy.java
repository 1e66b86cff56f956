package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.util.ClonerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Proxy del CMSSignedDataGenerator di Bouncy Castle. La ragione di avere un Proxy e' flessibilizzare l'utilizzo
 * del generator permettendogli di scegliere lo StreamGenerator oppure il Generator
 */
class CadesSignedDataGeneratorProxy 
{
	/**
	 * Generatore per stream
	 */
	private CMSSignedDataStreamGenerator stream_generator;
	/**
	 * Generatore normale
	 */
	private CMSSignedDataGenerator generator;
	/**
	 * Lista dei certificati
	 */
	private LinkedList<X509Certificate> certsList			= null;
	/**
	 * Lista dei certificati aggiuntivi
	 */
	private LinkedList<X509Certificate> certsListAdditional	= null;
	/**
	 * Lista delle CRL
	 */
	private LinkedList<CRL> crlsList						= null;
	/**
	 * Lista delle CRL aggiuntive
	 */
	private LinkedList<CRL> crlsListAdditional				= null;
	/**
	 * Lista delle BasicOCSP
	 */
	private LinkedList<BasicOCSPResp> basicOcspResp			= null;
	/**
	 * Lista delle BasicOCSP aggiuntive
	 */
	private LinkedList<BasicOCSPResp> basicOcspRespAdditional	= null;
	/**
	 * Lista delle OCSP
	 */
	private LinkedList<OCSPResp> ocspResp					= null;
	private CadesSignatureOptions options = null;
 	/**
	 * Costruttore
	 * @param options opzioni di generazione della firma
	 * @param forceder true se la firma viene codificata in formato DER
	 * @param previousSignature per effettuare upgrade di firme cades
	 * @param noRebuidSigner true per non riaggiungere i firmatari della firma precedente
	 * @throws Exception
	 */
	public CadesSignedDataGeneratorProxy(CadesSignatureOptions options, boolean forceder, 
			CadesSignedDataProxy previousSignature, boolean noRebuidSigner) throws Exception 
	{
		this.options = options;
		boolean derEncoding = options.isDerEncoded();
		// Exactly one of generator and stream_generator is ever non-null. Every add method
		// dispatches on stream_generator != null, so this choice is fixed for the life of the
		// proxy.
		if (derEncoding || forceder)
			generator = new CMSSignedDataGenerator();
		else
			stream_generator = new CMSSignedDataStreamGenerator();
		// The lists must exist before rebuildCades, because it fills them through addCert, addCRL
		// and addBasicOCSP.
		certsList = new LinkedList<X509Certificate>();
		certsListAdditional = new LinkedList<X509Certificate>();
		crlsList = new LinkedList<CRL>();
		crlsListAdditional = new LinkedList<CRL>();
		basicOcspResp = new LinkedList<BasicOCSPResp>();
		basicOcspRespAdditional = new LinkedList<BasicOCSPResp>();
		ocspResp = new LinkedList<OCSPResp>();
		if (previousSignature != null)
			rebuildCades(previousSignature, noRebuidSigner);
	}
	
	/**
	 * Riporta dentro la struttura tutti i firmatari, i certificati, le CRL, le BASICOCSPRESP e le OCSP
	 * presenti nella firma dettate per parametro. 
	 * @param previousSignature firma precedente
	 * @param noRebuidSigner true per non riaggiungere i firmatari
	 * @throws Exception
	 */
	private void rebuildCades(CadesSignedDataProxy previousSignature, boolean noRebuidSigner) throws Exception
	{
		if (previousSignature != null && previousSignature.getCertificates() != null)
		{
			for (X509Certificate cert: previousSignature.getCertificates())
				addCert(cert);
			
			for (CRL crl: previousSignature.getCRLS())
				addCRL(crl);
			
			for (BasicOCSPResp ocsp: previousSignature.getBasicOCSPResponses())
				addBasicOCSP(ocsp);
			
			for (OCSPResp resp: previousSignature.getOCSPResponses())
				addOCSP(resp);
		}
		
		// Existing signers are copied only when the store is non-empty and noRebuidSigner is
		// false. The inner proxy built in saveToStream passes false, so the first pass's signers
		// carry over.
		if (previousSignature != null && previousSignature.getSignerInfos() != null && previousSignature.getSignerInfos().size() > 0 && !noRebuidSigner)
			addSigners(previousSignature.getSignerInfos());
	}
	
	/**
	 * Effettua aggiunta dei signers secondo la modalita' scelta dello Stream/Generator
	 * @param signers informazioni firmatari
	 */
	void addSigners(SignerInformationStore signers)
	{
		if (stream_generator != null)
			stream_generator.addSigners(signers);
		else
			generator.addSigners(signers);
	}
	
	void  addSignerInfoGenerator(SignerInfoGenerator signerInfoGenerator)
	{
		if (stream_generator != null)
			stream_generator.addSignerInfoGenerator(signerInfoGenerator);
		else
			generator.addSignerInfoGenerator(signerInfoGenerator);
	}
	
	/**
	 * Effettua aggiunta dei certificati secondo la modalita' scelta dello Stream/Generator
	 * @param cert
	 * @throws CertificateEncodingException
	 * @throws IOException
	 * @throws CMSException
	 */
	void addCert(X509Certificate cert) throws CertificateEncodingException, IOException, CMSException
	{
		// Items already present by equals are skipped. A certificate reached from several sources,
		// such as the previous signature and an OCSP responder, is written only once.
		if (!certsList.contains(cert))
		{
			certsList.add(cert);
			if (stream_generator != null)
				stream_generator.addCertificate(new X509CertificateHolder(cert.getEncoded()));
			else
				generator.addCertificate(new X509CertificateHolder(cert.getEncoded()));
		}
	}
		
	/**
	 * Effettua aggiunta dei certificati secondo la modalita' scelta dello Stream/Generator
	 * @param cert
	 * @throws CertificateEncodingException
	 * @throws IOException
	 * @throws CMSException
	 */
	void addCertByAttribute(X509Certificate cert) throws CertificateEncodingException, IOException, CMSException
	{
		// The ByAttribute variants also record the item in the additional lists. In streaming mode
		// any non-empty additional list makes saveToStream regenerate the envelope in a second
		// pass.
		addCert(cert);
		if (!certsListAdditional.contains(cert))
			certsListAdditional.add(cert);
	}
	
	/**
	 * Effettua aggiunta delle CRL secondo la modalita' scelta dello Stream/Generator
	 * @param crl
	 * @throws CRLException
	 * @throws IOException
	 */
	void addCRL(CRL crl) throws CRLException, IOException
	{
		if (!crlsList.contains(crl))
		{
			crlsList.add(crl);
			if (stream_generator != null)
				stream_generator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
			else
				generator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
		}
	}
	
	/**
	 * Effettua aggiunta delle CRL secondo la modalita' scelta dello Stream/Generator
	 * @param crl
	 * @throws CRLException
	 * @throws IOException
	 */
	void addCRLByAttribute(CRL crl) throws CRLException, IOException
	{
		addCRL(crl);
		if (!crlsListAdditional.contains(crl))
			crlsListAdditional.add(crl);
	}
	
	/**
	 * Effettua aggiunta delle attributi BasicOCSP secondo la modalita' scelta dello Stream/Generator
	 * @param ocsp
	 * @throws IOException
	 * @throws CertificateException
	 * @throws CertificateEncodingException
	 * @throws CMSException
	 */
	void addBasicOCSP(BasicOCSPResp ocsp) throws IOException, CertificateException, CertificateEncodingException, CMSException
	{
		if (!basicOcspResp.contains(ocsp))
		{
			basicOcspResp.add(ocsp);
			if (stream_generator != null)
				stream_generator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(ocsp.getEncoded()));
			else
				generator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(ocsp.getEncoded()));
		}
		// The first certificate carried in the response, if any, is also embedded.
		if (ocsp.getCerts().length > 0)
			addCert(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(ocsp.getCerts()[0]));
	}
	
	/**
	 * Effettua aggiunta delle attributi BasicOCSP secondo la modalita' scelta dello Stream/Generator
	 * @param ocsp
	 * @throws IOException
	 * @throws CertificateException
	 * @throws CertificateEncodingException
	 * @throws CMSException
	 */
	void addBasicOCSPByAttribute(BasicOCSPResp ocsp) throws IOException, CertificateException, CertificateEncodingException, CMSException
	{
		addBasicOCSP(ocsp);
		if (!basicOcspRespAdditional.contains(ocsp))
			basicOcspRespAdditional.add(ocsp);
		// addBasicOCSP has already placed this certificate in certsList, so this call only adds it
		// to certsListAdditional.
		if (ocsp.getCerts().length > 0)
			addCertByAttribute(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(ocsp.getCerts()[0]));

	}
	
	/**
	 * Effettua aggiunta delle OCSP secondo la modalita' scelta dello Stream/Generator
	 * @param ocsp
	 * @throws IOException
	 * @throws CertificateException
	 * @throws CertificateEncodingException
	 * @throws CMSException
	 */
	void addOCSP(OCSPResp ocsp) throws IOException, CertificateException, CertificateEncodingException, CMSException
	{
		
		if (!ocspResp.contains(ocsp))
		{
			ocspResp.add(ocsp);
			if (stream_generator != null)
				stream_generator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(ocsp.getEncoded()));
			else
				generator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(ocsp.getEncoded()));
		}
	}
	
	/**
	 * Aggiunge i certificati contenuti nello store
	 * @param jcaCertStore
	 * @throws CMSException 
	 */
	void addCertificates(JcaCertStore jcaCertStore) throws CMSException
	{
		if (stream_generator != null)
			stream_generator.addCertificates(jcaCertStore);
		else
			generator.addCertificates(jcaCertStore);
	}
		
	/**
	 * Genera e scrive la firma in uno stream in ingresso al metodo
	 * @param detachedInputStream stream originale
	 * @param signatureOutputStream stream in cui scrivere la firma
	 * @param forceder forza la firma in formato der
	 * @return dati della firma in modalita' generator, altrimenti null
	 * @throws IOException
	 * @throws CMSException
	 * @throws CertificateException
	 * @throws OperatorCreationException
	 * @throws Exception
	 */
	CMSSignedData saveToStream(InputStream detachedInputStream, OutputStream signatureOutputStream, boolean forceder) throws IOException, CMSException, CertificateException, OperatorCreationException, Exception
	{
		CMSSignedData finalSignedData 	= null;
		boolean derEncoding 			= options.isDerEncoded();
		boolean detached 				= (options.getSignatureMode() == SignatureMode.DETACHED);
		ASN1InputStream is				= null;
		CacheOutputStream cache			= null; 
		CacheOutputStream cache_busta	= null;
		ClonerInputStream istc			= null;
		try 
		{
			//riaggiunge le risposte OCSP alla struttura
			for (OCSPResp resp: ocspResp)
				addOCSP(resp);
			if (generator != null)
			{
				//con la modalita' generator il contenuto viene incapsulato solo se la firma e' attached
				CMSTypedData msg = new CMSProcessableByteArray(Util.getBytesFromInputStream(detachedInputStream));
				
				// The whole input has been read into memory at this point, so this branch holds
				// the content, the envelope and its encoding together.
				finalSignedData = generator.generate(msg, !detached);
				
				// The generator's own encoding is parsed back and rewritten with the DER encoder,
				// so the bytes written are DER even if the generator's output was not.
				if (derEncoding || forceder)
				{
					is = new ASN1InputStream(finalSignedData.getEncoded());
					signatureOutputStream.write(is.readObject().getEncoded("DER"));
				}
				else
				{
					signatureOutputStream.write(finalSignedData.getEncoded());
				}
				signatureOutputStream.flush();
			}
			else
			{
				try
				{
					// cache keeps a copy of the content as istc reads it, and cache_busta collects
					// the generated envelope. Both copies are needed if the second pass below has
					// to run.
					cache 		= new CacheOutputStream(64000);
					cache_busta	= new CacheOutputStream(64000);
					istc		= new ClonerInputStream(detachedInputStream, cache);
					// The generator stream is closed by try-with-resources before cache_busta is
					// read. Closing writes the signer infos and the trailing fields, so an earlier
					// read would see an incomplete envelope.
					try(OutputStream os = stream_generator.open(cache_busta, !detached))
					{
						Util.copyStream(istc, os);
						os.flush();
						cache_busta.flush();
					}
					
					if(certsListAdditional.isEmpty() && crlsListAdditional.isEmpty() && basicOcspRespAdditional.isEmpty())
					{
						//nessuna informazione da aggiungere quindi scrivo la firma nello stream di uscita
						Util.copyStream(cache_busta.getCache(), signatureOutputStream);
						signatureOutputStream.flush();
					}
					else
					{
						//rilegge la busta generata e la rigenera con le informazioni aggiuntive
						DigestCalculatorProvider dcp				= new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
						CMSSignedDataParser parser 					= new CMSSignedDataParser(dcp, cache_busta.getCache());
						CMSTypedStream cmsTypedS 					= parser.getSignedContent();
						// The parser is sequential, so the signed content has to be consumed
						// before certificates, revocation data and signer infos can be reached.
						// A detached envelope carries no content.
						if (cmsTypedS != null)
							cmsTypedS.drain();
						// The inner proxy copies certificates, CRLs, OCSP data and signers from
						// the first envelope. It adds the extras with the plain add methods, so
						// its own additional lists stay empty and the recursion stops after one
						// level.
						CadesSignedDataGeneratorProxy internal_proxy= new CadesSignedDataGeneratorProxy(options, forceder, new CadesSignedDataProxy(parser), false);
						for (X509Certificate cert: certsListAdditional)
							internal_proxy.addCert(cert);
						for (CRL crl: crlsListAdditional)
							internal_proxy.addCRL(crl);
						for (BasicOCSPResp ocsp: basicOcspRespAdditional)
							internal_proxy.addBasicOCSP(ocsp);
						// The inner proxy has no SignerInfoGenerator, so no new signature value is
						// computed and the copied signers are reused. The content is supplied
						// again from cache. Passing !detached as forceder makes attached
						// signatures take the in-memory DER path, while detached ones stay
						// streaming.
						internal_proxy.saveToStream(cache.getCache(), signatureOutputStream, !detached);
					}
				}
				catch (IOException e) 
				{
					// Each failure is printed to standard error and rethrown unchanged, so callers
					// still receive the original exception type.
					System.err.println(e.getMessage());
					throw e;
				}
				catch (CapiException e) 
				{
					System.err.println(e.getMessage());
					throw e;
				}
				catch (Exception e) 
				{
					System.err.println(e.getMessage());
					throw e;
				}
				catch (Error e) 
				{
					System.err.println(e.getMessage());
					throw e;
				}
			}
		} 
		finally
		{
			Util.closeQuietly(cache_busta);
			Util.closeQuietly(istc);
			Util.closeQuietly(cache);
			// is is only opened in the DER branch, so it may still be null here.
			if (is != null)
				Util.closeQuietly(is);
		}
		// Returns null in streaming mode. Only the in-memory generator produces a CMSSignedData.
		return finalSignedData;
	}
}
