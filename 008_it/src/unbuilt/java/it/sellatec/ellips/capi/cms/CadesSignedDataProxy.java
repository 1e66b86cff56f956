package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;

import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * The Class CadesSignedDataProxy.
 */
public class CadesSignedDataProxy {
	/** The parser. */
	private CMSSignedDataParser parser=null;
	
	/** The signed data. */
	private CMSSignedData signedData=null;

	/**
	 * Instantiates a new cades signed data proxy.
	 *
	 * @param parser the parser
	 */
	public CadesSignedDataProxy(CMSSignedDataParser parser) {
		this.parser = parser;
	}



	/**
	 * Instantiates a new cades signed data proxy.
	 *
	 * @param signedData the signed data
	 */
	public CadesSignedDataProxy(CMSSignedData signedData) {
		this.signedData = signedData;
	}
	
	/**
	 * Gets the parser.
	 *
	 * @return the parser
	 */
	public CMSSignedDataParser getParser()
	{
		return parser;
	}
	
	/**
	 * Gets the signed data.
	 *
	 * @return the signed data
	 */
	public CMSSignedData getSignedData()
	{
		return signedData;
	}
	
	/**
	 * Gets the signer infos.
	 *
	 * @return the signer infos
	 *
	 * @throws CMSException the CMS exception
	 */
	@SuppressWarnings("deprecation")
	public SignerInformationStore getSignerInfos() throws CMSException
	{
		// The parser wins whenever it is non-null; the CMSSignedData constructor leaves it null,
		// so signedData is read instead.
		if(parser!=null)
			return parser.getSignerInfos();
		else
			return signedData.getSignerInfos();
	}
	
	/**
	 * Gets the certificates.
	 *
	 * @return the certificates
	 *
	 * @throws Exception the exception
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<X509Certificate> getCertificates() throws Exception {
		LinkedList<X509Certificate> lstReturn=new LinkedList<X509Certificate>();
		Collection<X509CertificateHolder> certs=null;
		// A null selector makes getMatches return every stored certificate.
		if(parser!=null)
			certs=parser.getCertificates().getMatches(null);
		else
			certs=signedData.getCertificates().getMatches(null);
		
		// An empty store yields an empty list, never null.
		if(certs.isEmpty())
			return lstReturn;
			
		LinkedList<X509CertificateHolder> list=new LinkedList<X509CertificateHolder>(certs);
		X509CertificateHolder holdCert=null;
		for(Iterator<X509CertificateHolder> it=list.iterator();it.hasNext();)
		{
			holdCert=(X509CertificateHolder)it.next();
			// Conversion names the "BC" provider, so that provider must be registered; list order
			// follows the store's iteration order.
			lstReturn.add(new JcaX509CertificateConverter().setProvider("BC").getCertificate(holdCert));
		}
		
		return lstReturn;
	}
	
	/**
	 * Gets the crls.
	 *
	 * @return the crls
	 *
	 * @throws CapiException the capi exception
	 * @throws CRLException the CRL exception
	 * @throws CMSException the CMS exception
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<CRL> getCRLS() throws CapiException, CRLException, CMSException
	{
		LinkedList<CRL> lstReturn=new LinkedList<CRL>();
		Collection<X509CRLHolder> crls=null;
		if(parser!=null)
			crls=parser.getCRLs().getMatches(null);
		else
			crls=signedData.getCRLs().getMatches(null);
		
		if(crls.isEmpty())
			return lstReturn;
			
		LinkedList<X509CRLHolder> list=new LinkedList<X509CRLHolder>(crls);
		X509CRLHolder holdCrl=null;
		for(Iterator<X509CRLHolder> it=list.iterator();it.hasNext();)
		{
			holdCrl=(X509CRLHolder)it.next();
			// Each CRL wrapper is built from the DER re-encoding of the converted CRL.
			lstReturn.add(new CRL(new JcaX509CRLConverter().setProvider("BC").getCRL(holdCrl).getEncoded()));
		}
		
		return lstReturn;
	}
	
	/**
	 * Reads other-revocation-info entries tagged as basic OCSP responses; each match is cast to
	 * DERSequence, so any other encoding makes the cast throw.
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<BasicOCSPResp> getBasicOCSPResponses() throws CMSException, CRLException {
		LinkedList<BasicOCSPResp> lstReturn = new LinkedList<BasicOCSPResp>();
		Collection basicOcspResponses=null;
		if(parser!=null)
			basicOcspResponses=parser.getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getMatches(null);
		else
			basicOcspResponses=signedData.getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getMatches(null);
		
		if(basicOcspResponses.isEmpty())
			return lstReturn;
			
		LinkedList<?> list=new LinkedList<Object>(basicOcspResponses);
		DERSequence otherRevocationInfoMatch=null;
		BasicOCSPResp basiOcspResp=null;
		for(Iterator<?> it=list.iterator();it.hasNext();)
		{
			otherRevocationInfoMatch=(DERSequence)it.next();
			basiOcspResp=getBasicOCSPResp(otherRevocationInfoMatch);
			lstReturn.add(basiOcspResp);
		}
		
		return lstReturn;
	}

	/**
	 * Same as above, but for entries tagged id_ri_ocsp_response, which carry a full OCSPResponse
	 * (status plus wrapped response) rather than the basic response alone.
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<OCSPResp> getOCSPResponses() throws CMSException, CRLException {
		LinkedList<OCSPResp> lstReturn = new LinkedList<OCSPResp>();
		Collection ocspResponses=null;
		if(parser!=null)
			ocspResponses=parser.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null);
		else
			ocspResponses=signedData.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null);
		
		if(ocspResponses.isEmpty())
			return lstReturn;
			
		LinkedList<?> list=new LinkedList<Object>(ocspResponses);
		DERSequence otherRevocationInfoMatch=null;
		OCSPResp ocspResp=null;
		for(Iterator<?> it=list.iterator();it.hasNext();)
		{
			otherRevocationInfoMatch=(DERSequence)it.next();
			ocspResp=getOcspResp(otherRevocationInfoMatch);
			lstReturn.add(ocspResp);
		}
		
		return lstReturn;
	}
	
	private OCSPResp getOcspResp(DERSequence otherRevocationInfoMatch) {
		OCSPResp ocspResp=null;
		//Lettura della OCSPResponse
		OCSPResponse ocspResponse=OCSPResponse.getInstance(otherRevocationInfoMatch);
		ocspResp=new OCSPResp(ocspResponse);
		return ocspResp;
	}

	/**
	 * From CMS Other Revocation Info takes the OCSP response converting in BasicOCSPResp.
	 *
	 * @param otherRevocationInfoMatch the other revocation info match
	 * @return the basic OCSP resp
	 */
	private  BasicOCSPResp getBasicOCSPResp(DERSequence otherRevocationInfoMatch) {
		BasicOCSPResp basicOCSPResp=null;
		//Lettura della BasicOCSPResponse
		BasicOCSPResponse basicOcspResponse=BasicOCSPResponse.getInstance(otherRevocationInfoMatch);
		basicOCSPResp=new BasicOCSPResp(basicOcspResponse);
		return basicOCSPResp;
	}
	
	/**
	 * Gets the raw signature.
	 *
	 * @param signerInfoIndex the index of the signer info
	 * @return the raw signature
	 *
	 * @throws CapiException the capi exception
	 */
	@SuppressWarnings("unchecked")
	public byte[] getRawSignature(int signerInfoIndex) throws CapiException
	{
		try
		{
			SignerInformationStore sig_infos =null;
			if(parser!=null)
				sig_infos=parser.getSignerInfos();
			else
				sig_infos=signedData.getSignerInfos();
			
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector=new Vector<SignerInformation>(signerColl);
			SignerInformation signerInf =null;
			
			// Valid indexes run from 0 to size-1, in the iteration order of getSigners(); with two
			// signers only 0 and 1 pass, and anything else fails with code 50010.
			if(signerInfoIndex<0 || signerInfoIndex>=(signerInformVector.size()))
				throw new CapiException("Wrong signer index",50010);
			signerInf= (SignerInformation)signerInformVector.elementAt(signerInfoIndex);			
			// Returns the DER encoding of the whole SignerInfo structure, not only its signature
			// value octets.
			return ((SignerInformation) signerInf).toASN1Structure().getEncoded();
		}
		catch(CapiException e){
			throw e;
		}catch (Exception e) {
			throw new CapiException("Cannot get signature value",50023);
		}
	}

}
