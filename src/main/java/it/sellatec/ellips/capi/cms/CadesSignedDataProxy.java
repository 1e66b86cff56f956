package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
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
 * Proxy di CMSSignedData di Bouncy Castle, in grado di leggere da un CMSSignedDataParser (modalita' stream) oppure da un CMSSignedData
 */
public class CadesSignedDataProxy 
{
	/**
	 * Each constructor sets exactly one of parser and signedData. Every reader checks parser first
	 * and otherwise uses signedData.
	 */
	private CMSSignedDataParser parser = null;
	private CMSSignedData signedData = null;
	
	/**
	 * Costruttore per CMSSignedDataParser
	 * @param parser
	 */
	public CadesSignedDataProxy(CMSSignedDataParser parser)
	{
		// A streaming parser must have its signed content drained before signer or certificate
		// access, as CadesSignedDataGeneratorProxy does before building this proxy.
		this.parser = parser;
	}
	
	/**
	 * Costruttore per CMSSignedData
	 * @param signedData
	 */
	public CadesSignedDataProxy(CMSSignedData signedData)
	{
		this.signedData = signedData;
	}
	
	/**
	 * Rstituisce il parser
	 * @return parser
	 */
	public CMSSignedDataParser getParser() {
		return parser;
	}
	
	/**
	 * Restituisce la firma
	 * @return firma
	 */
	public CMSSignedData getSignedData() {
		return signedData;
	}
		
	/**
	 * Restituisce le informazioni sui firmatari
	 * @return info
	 * @throws CMSException
	 */
	public SignerInformationStore getSignerInfos() throws CMSException
	{
		if (parser != null)
			return parser.getSignerInfos();
		else
			return signedData.getSignerInfos();
	}
	
	/**
	 * Restituisce tutti i certificati contenuti nella firma
	 * @return lista di certificati
	 * @throws Exception
	 */
	public LinkedList<X509Certificate> getCertificates() throws Exception
	{
		// Returns an empty list, never null, when the signature carries no certificates. The same
		// holds for getCRLS and both OCSP readers.
		LinkedList<X509Certificate> lstReturn = new LinkedList<X509Certificate>();
		Collection<X509CertificateHolder> certs = null;
		
		if (parser != null)
			certs = parser.getCertificates().getMatches(null);
		else
			certs = signedData.getCertificates().getMatches(null);
		if (certs.isEmpty())
			return lstReturn;
		LinkedList<X509CertificateHolder> list = new LinkedList<X509CertificateHolder>(certs);
		
		for (X509CertificateHolder holdCert : list) 
			lstReturn.add(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(holdCert));
		return lstReturn;
	}
	
	/**
	 * Restituisce tutti le CRL contenute nella firma
	 * @return lista di CRL
	 * @throws CapiException
	 * @throws CRLException
	 * @throws CMSException
	 */
	public LinkedList<CRL> getCRLS() throws CapiException, CRLException, CMSException
	{
		LinkedList<CRL> lstReturn = new LinkedList<CRL>();
		Collection<X509CRLHolder> crls = null;
		
		if (parser != null)
			crls = parser.getCRLs().getMatches(null);
		else
			crls = signedData.getCRLs().getMatches(null);
		
		if (crls.isEmpty())
			return lstReturn;
		LinkedList<X509CRLHolder> list = new LinkedList<X509CRLHolder>(crls);

		for (X509CRLHolder holdCrl: list) 
			lstReturn.add(new CRL(new JcaX509CRLConverter().setProvider(ProvUtils.bcProvider).getCRL(holdCrl).getEncoded()));
		return lstReturn;
	}
	
	/**
	 * Restituisce la lista dei basicOcspResponse contenuti nella firma
	 * @return lista ocsp
	 * @throws CMSException
	 * @throws CRLException
	 */
	public LinkedList<BasicOCSPResp> getBasicOCSPResponses() throws CMSException, CRLException
	{
		LinkedList<BasicOCSPResp> lstReturn = new LinkedList<BasicOCSPResp>();
		Collection responses = null;
		
		if (parser != null)
			responses = parser.getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getMatches(null);
		else
			responses = signedData.getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getMatches(null);
		
		if (responses.isEmpty())
			return lstReturn;

		LinkedList list = new LinkedList(responses);
		for (Object resp: list)
			lstReturn.add(getBasicOCSPResp((ASN1Sequence)resp));
		
		return lstReturn;
	}
	
	/**
	 * Restituisce la lista dei ocspResponse contenuti nella firma
	 * @return lista ocsp
	 * @throws CMSException
	 * @throws CRLException
	 */
	public LinkedList<OCSPResp> getOCSPResponses() throws CMSException, CRLException
	{
		LinkedList<OCSPResp> lstReturn = new LinkedList<OCSPResp>();
		Collection responses = null;
		
		if (parser != null)
			responses = parser.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null);
		else
			responses = signedData.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null);
		
		if (responses.isEmpty())
			return lstReturn;

		LinkedList list = new LinkedList(responses);
		for (Object resp: list)
			lstReturn.add(getOcspResp((ASN1Sequence)resp));
		return lstReturn;
	}
	
	
	private OCSPResp getOcspResp(ASN1Sequence otherRevocationInfoMatch)
	{
		OCSPResp ocspResp = null;
		OCSPResponse ocspResponse = OCSPResponse.getInstance(otherRevocationInfoMatch);
		ocspResp = new OCSPResp(ocspResponse);
		return ocspResp;
	}
	
	private BasicOCSPResp getBasicOCSPResp(ASN1Sequence otherRevocationInfoMatch)
	{
		BasicOCSPResp basicOCSPResp = null;
		BasicOCSPResponse basicOcspResponse = BasicOCSPResponse.getInstance(otherRevocationInfoMatch);
		basicOCSPResp = new BasicOCSPResp(basicOcspResponse);
		return basicOCSPResp;	
	}
	
	/**
	 * Restituisce la codifica ASN.1 del SignerInfo richiesto
     * @param signerInfoIndex
	 * @return signature raw signature (not encapsulated)
	 * @throws CapiException
	 */
	public byte[] getRawSignature(int signerInfoIndex) throws CapiException
	{
		try
		{
			SignerInformationStore sig_infos = getSignerInfos();
			Collection signerColl				= sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			// The index follows the iteration order of getSigners(). An index outside 0..size-1
			// yields code 50010.
			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
				throw new CapiException("Wrong signer index", 50010);
			}
			String asn1Encoding = ASN1Encoding.DER;
			
			// The comparison checks whether the signed attributes, as held, differ from their DER
			// form.
			if(signerInformVector.elementAt(signerInfoIndex) != null && signerInformVector.elementAt(signerInfoIndex).toASN1Structure() != null 
					&& signerInformVector.elementAt(signerInfoIndex).toASN1Structure().getAuthenticatedAttributes() != null
						&& !Arrays.equals(signerInformVector.elementAt(signerInfoIndex).toASN1Structure().getAuthenticatedAttributes().getEncoded(),
								signerInformVector.elementAt(signerInfoIndex).toASN1Structure().getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER)))
			{
				//gli authenticated attributes non sono in DER: si mantiene la codifica originale
				asn1Encoding = ASN1Encoding.DL;
				// getRaw rebuilds the SignerInfo with DL encoding, so the authenticated attributes
				// keep their existing byte order instead of the sorted order DER applies to a SET.
				return getRaw(signerInformVector.elementAt(signerInfoIndex).toASN1Structure(), ASN1Encoding.DL);
			}
			else
			{
				return signerInformVector.elementAt(signerInfoIndex).toASN1Structure().getEncoded(asn1Encoding);
			}
			
		}
		catch (CapiException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			// Any other failure is reported as 50023, and the original exception is not attached.
			throw new CapiException("Cannot get signature value", 50023);
		}
	}
	
	/**
	 * Restituisce contenuto ASN1 della struttura SignerInfo
	 * @param info SignerInfo
	 * @param encoding codifica richiesta
	 * @return contenuto ASN1 della struttura SignerInfo
	 * @throws IOException
	 */
	private byte[] getRaw(SignerInfo info, String encoding) throws IOException
	{
	    // The elements follow the SignerInfo syntax in order: version, sid, digestAlgorithm, [0]
	    // signedAttrs, signatureAlgorithm, signature, [1] unsignedAttrs. Seven is the largest
	    // possible count.
	    ASN1EncodableVector    v = new ASN1EncodableVector();

	    v.add(info.getVersion());
	    v.add(info.getSID());
	    v.add(info.getDigestAlgorithm());

	    if (info.getAuthenticatedAttributes() != null)
	    {
	        // explicit=false gives the IMPLICIT [0] tagging that SignerInfo uses for signed
	        // attributes. [1] below works the same way for unsigned ones.
	        v.add(new DLTaggedObject(false, 0, info.getAuthenticatedAttributes()));
	    }

	    v.add(info.getDigestEncryptionAlgorithm());
	    v.add(info.getEncryptedDigest());

	    if (info.getUnauthenticatedAttributes() != null)
	    {
	        v.add(new DLTaggedObject(false, 1, info.getUnauthenticatedAttributes()));
	    }
		
		// DLSequence encoded as DL writes the elements exactly as given, without DER sorting.
		return  new DLSequence(v).getEncoded(encoding);
	}
	
	/**
	 * Restituisce data e ora di firma del firmatario richiesto
	 * @param signerInfoIndex indice in lista del signer
	 * @return data e ora della firma
	 * @throws CapiException
	 */
	public Date getSigningTime(int signerInfoIndex) throws CapiException
	{
		try
		{
			SignerInformationStore sig_infos = null;
			if (parser != null)
				sig_infos = parser.getSignerInfos();
			else
				sig_infos = signedData.getSignerInfos();
			
			Collection signerColl					= sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			// May return null when the signer has no signed attributes or no signingTime
			// attribute.
			return getSignatureTime(sigInfo);
		}
		catch (CapiException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new CapiException("Cannot get signature value", 50023);
		}
	}
	
	/**
	 * Restituisce data e ora di firma del firmatario richiesto
	 * @param signer
	 * @return data e ora della firma
	 */
	private Date getSignatureTime(SignerInformation signer)
	{
		AttributeTable atab = signer.getSignedAttributes();
        Date result = null;
        if (atab != null)
        {
                Attribute attr = atab.get(CMSAttributes.signingTime);
                if (attr != null)
                {
                        // Only the first value of the signingTime attribute is read.
                        Time t = Time.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
                        result = t.getDate();
                }
        }
        return result;
	}

	/**
	 * Riporta in numero del signerInfo all'internro della firma
	 * @return numero di signerInfo all'interno della firma
	 */
	public int getNumberOfSigners()
	{
		// -1 is returned when the parser cannot supply signer infos, because the CMSException
		// below is swallowed.
		int numOfSig = -1;
		SignerInformationStore sig_infos = null;
		if (parser != null)
		{
			try 
			{
				sig_infos = parser.getSignerInfos();
			} 
			catch (CMSException e) 
			{ }
		}
		else
			sig_infos = signedData.getSignerInfos();
		if (sig_infos != null && sig_infos.getSigners() != null)
			numOfSig = sig_infos.getSigners().size();
		return numOfSig;
	}
}
