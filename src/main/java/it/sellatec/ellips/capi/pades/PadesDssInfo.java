package it.sellatec.ellips.capi.pades;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Wraps a PDF DSS dictionary and appends certificates, CRLs and OCSP responses to it, both
 * globally and optionally under a per-signature VRI entry. The certs, ocsps and crls lists are
 * read only as the "already present" check and are never filled here.
 */
public class PadesDssInfo
{

    private PDDocument document=null;
	private COSDictionary dicDSS=null;
	private LinkedList<X509Certificate> certs=new LinkedList<X509Certificate>();
	private LinkedList<BasicOCSPResp> ocsps=new LinkedList<BasicOCSPResp>();
	private LinkedList<CRL> crls=new LinkedList<CRL>();

	/**
	 * dicDSS must be non-null before any add call. The document is used to create the new streams.
	 */
	public PadesDssInfo(PDDocument document,COSDictionary dicDSS){
		this.document=document;
		this.dicDSS=dicDSS;
	}
	public COSDictionary getDicDSS()
	{
		return this.dicDSS;
	}
	public void setDicDSS(COSDictionary dicDSS)
	{
		this.dicDSS=dicDSS;
	}
	public LinkedList<X509Certificate> getCerts()
	{
		return certs;
	}
	public void setCerts(LinkedList<X509Certificate> certs)
	{
		this.certs = certs;
	}
	public LinkedList<BasicOCSPResp> getOcsps()
	{
		return ocsps;
	}
	public void setOcsps(LinkedList<BasicOCSPResp> ocsps)
	{
		this.ocsps = ocsps;
	}
	public LinkedList<CRL> getCrls()
	{
		return crls;
	}
	public void setCrls(LinkedList<CRL> crls)
	{
		this.crls = crls;
	}

    /**
     * Add a certificate in the DSS dictionary. If <code>VRI</code> is not null, the certificate will be added into the link to 'relative to the particular signature'.
     * 
     * @param cert
     * @param VRI
     * @throws CertificateEncodingException
     * @throws IOException
     */

    public void addCertificate(X509Certificate cert, String VRI)
            throws CertificateEncodingException, IOException
    {
        // The stream is created and the DSS flagged for update even when the certificate is
        // already listed, so an incremental save rewrites the dictionary.
        COSStream stream=createStream(document, false, cert.getEncoded());
        dicDSS.setNeedToBeUpdated(true);
        // Duplicates are detected against the certs list, not the Certs array. This method never
        // adds to the list, so two calls with the same new certificate add two streams.
        if (!certs.contains(cert))
        {
            COSArray certsArray = retrieveArray(dicDSS, "Certs");
            certsArray.add(stream);
        }

        // The VRI entry gets the new stream even when the global array was left unchanged.
        if (VRI != null)
        {
            COSArray certArray = retrieveArray(retrieveVriDic(VRI), "Cert");
            certArray.add(stream);
        }
    }
    
    /**
     * Add a crl in the DSS dictionary. If <code>VRI</code> is not null, the crl will be added into the link to 'relative to the particular signature'.
     * 
     * @param crl
     * @param VRI
     * @throws IOException
     * @throws CRLException
     */

    public void addCrl(CRL crl, String VRI)
            throws IOException, CRLException
    {                
        COSStream stream=createStream(document, false, crl.getInternalCRL().getEncoded());
        dicDSS.setNeedToBeUpdated(true);
        if (!crls.contains(crl))
        {
            COSArray crlsArray = retrieveArray(dicDSS, "CRLs");
            crlsArray.add(stream);
        }

        if (VRI != null)
        {
            // Under a VRI entry the key is "CRL", while the global key is "CRLs".
            COSArray ocspArray = retrieveArray(retrieveVriDic(VRI), "CRL");
            ocspArray.add(stream);
        }
    }
    
    /**
     * Add a ocsp response in the DSS dictionary. If <code>VRI</code> is not null, the ocsp response will be added into the link to 'relative to the particular signature'.
     * 
     * @param ocsp
     * @param VRI
     * @throws IOException
     */

    public void addOcsp(OCSPResponse ocsp, String VRI)
            throws IOException
    {
        // The full OCSP response is stored, but the duplicate check compares the basic response
        // against ocsps.
        COSStream stream = createStream(document, false, ocsp.getFullOcspResponse().getEncoded());
        dicDSS.setNeedToBeUpdated(true);
        if (!ocsps.contains(ocsp.getBasicOcspResponse()))
        {
            COSArray ocspsArray = retrieveArray(dicDSS, "OCSPs");
            ocspsArray.add(stream);
        }

        if (VRI != null)
        {
            COSArray ocspArray = retrieveArray(retrieveVriDic(VRI), "OCSP");
            ocspArray.add(stream);
        }
    }
    
    /**
     * Retrieve or create the Vri dictionary for a particual signature
     * 
     * @param VRI
     * @return
     */

    private COSDictionary retrieveVriDic(String VRI)
    {
        COSDictionary dicReturn = null;
        // Throws ClassCastException if an existing VRI entry is not a dictionary. The VRI key is
        // used exactly as passed.
        COSDictionary vri = (COSDictionary)dicDSS.getDictionaryObject("VRI");
        if (vri == null)
        {
            vri = new COSDictionary();
            dicDSS.setItem("VRI", vri);
        }
        else
        {
            // Existing dictionaries are flagged so an incremental save writes the change. New ones
            // are reached through a parent that is already flagged.
            vri.setNeedToBeUpdated(true);
        }

        dicReturn = (COSDictionary)vri.getDictionaryObject(VRI);
        if (dicReturn == null)
        {
            dicReturn = new COSDictionary();
            vri.setItem(VRI, dicReturn);
        }
        else
        {
            dicReturn.setNeedToBeUpdated(true);
        }

        return dicReturn;
    }
    
    /**
     * Retrieve or create the cosarray
     * 
     * @param dic
     * @param name
     * @return
     */

    private COSArray retrieveArray(COSDictionary dic, String name)
    {
        // Returns the existing array or attaches a new empty one, so whatever the caller adds is
        // kept in the dictionary.
        COSArray arrReturn = PadesUtils.parseArray(dic, name);

        if (arrReturn == null)
        {
            arrReturn = new COSArray();
            dic.setItem(name, arrReturn);
        }
        else
        {
            arrReturn.setNeedToBeUpdated(true);
        }

        return arrReturn;
    }

    /**
     * Each stream is Flate-compressed. Callers always pass direct=false, so the streams are
     * indirect objects.
     */
    private COSStream createStream(PDDocument document, boolean direct, byte[] arrByte)
            throws IOException
    {
        COSArray filters = new COSArray();
        COSStream objReturn = document.getDocument().createCOSStream();
        objReturn.setDirect(direct);
        filters.add(COSName.FLATE_DECODE);
        OutputStream os = objReturn.createOutputStream(filters);
        os.write(arrByte);
        os.close();
        return objReturn;
    }
		
}
