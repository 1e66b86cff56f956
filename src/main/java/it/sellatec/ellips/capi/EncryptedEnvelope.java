package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;

/**
 * This is a class to make easier the construction and parsing of Encrypted
 * Envelope (CMS enveloped data) objects.
 */
public class EncryptedEnvelope {
    /**
     * Content Encryption Algorithms:Triple-DES (DES-EDE3-CBC)
     */
    public final static int DES_EDE3_CBC = 0;
    /**
     * Content Encryption Algorithms:RC2 (RC2)
     */
    public final static int RC2_CBC = 1;
    /**
     * Content Encryption Algorithms:AES-256 (AES256)
     */
    public final static int AES256_CBC = 2;
    /**
     * Content Encryption Algorithms:Camellia-256 (Camellia256)
     */
    public final static int CAMELLIA256_CBC = 3;
    private int status = -1;
    private final static int ST_CREATE = 0;
    private final static int ST_CREATE_DATA = 1;
    private final static int ST_CIPH_ADDING = 2;
    private final static int ST_CIPH = 3;
    private final static int ST_PARSE = 4;
    private byte[] data = null;
    private byte[] decryptedContent = null; // set by decrypt
    CMSEnvelopedDataGenerator fact = null;
    protected CMSEnvelopedData envelopedData = null;
    protected String contentEA = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
    static boolean debug = false;

    /**
     * Default constructor for the class EncryptedEnvelope (TripleDES)
     *
     * @exception CapiException
     */
    public EncryptedEnvelope() throws CapiException {
        status = ST_CREATE;
        contentEA = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
        if (debug) {
            print("data encryption algorithm set to DES_EDE3_CBC");
        }
        envelopedData = null;
    }

    /**
     * This constructor permits to choose the content encryption algorithm
     * (TripleDES=DES_EDE3_CBC; AES=AES256_CBC; RC2=RC2_CBC; Camellia256=CAMELLIA256_CBC); set first
     * <br/> the data to encrypt,
     * <br/> then the recipient(s) using  the method  addRecipient(byte[] )
     * <br/> and then get the encoded letter (PEM form) using getEncoded()
     *
     * @param mode 0=TripleDES; 1=RC2; 2=AES; 3=Camellia256
     * @exception CapiException if the mode is invalid
     */
    public EncryptedEnvelope(int mode) throws CapiException {
        status = ST_CREATE;

        if (mode == CAMELLIA256_CBC) {
            contentEA = CMSEnvelopedDataGenerator.CAMELLIA256_CBC;
            if (debug) {
                print("Content encryption algorithm set to CAMELLIA256_CBC");
            }
            envelopedData = null;
            return;
        }

        if (mode == AES256_CBC) {
            contentEA = CMSEnvelopedDataGenerator.AES256_CBC;
            if (debug) {
                print("Content encryption algorithm set to AES256_CBC");
            }
            envelopedData = null;
            return;
        }

        if (mode == RC2_CBC) {
            contentEA = CMSEnvelopedDataGenerator.RC2_CBC;
            if (debug) {
                print("Content encryption algorithm set to RC2_CBC");
            }
            envelopedData = null;
            return;
        }
        if (mode == DES_EDE3_CBC) {
            contentEA = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
            if (debug) {
                print("Content encryption algorithm set to DES_EDE3_CBC");
            }
            envelopedData = null;
            return;
        }
        throw new CapiException("Supplied mode is invalid", 1002);
    }
    /**
     * Sets the data to encrypt,
     * <br/> then Add the recipient(s) using the method  addRecipient(byte[] )
     * <br/> and finally get the encoded letter (PEM form) using getEncoded()
     *
     * @param data the bytes of the data to encrypt
     * @exception CapiException
     */
    public void setData(byte[] data) throws CapiException {
        if (status > ST_CREATE_DATA) {
            throw new CapiException("Not allowed if recipient(s) already set or ciphered", 51002);
        }
        if (data == null) {
            throw new CapiException("Null data", 1001);
        }
        this.data = data;
        status = ST_CREATE_DATA;
    }

    /**
     * This constructor permits to parse an enveloped data.
     *
     * @param envelope the bytes of the enveloped data (DER, BASE64 or PEM)
     * @exception CapiException
     */
    public EncryptedEnvelope(byte[] envelope) throws CapiException {
        status = ST_PARSE;
        if (envelope == null) {
            throw new CapiException("Null data", 1001);
        }

        Token.initializeSecurityProvider();
        try {
            envelopedData = new CMSEnvelopedData(new ByteArrayInputStream(envelope));
            if (debug) {
                print("DER format");
            }
        } catch (CMSException cmse) {
            // not DER: try BASE64 or PEM
            loadB64orPEMEnvelope(envelope);
        }

        if (envelopedData == null) {
            if (debug) {
                print("null envelopedData");
            }
            throw new CapiException("Internal error", 50050);
        } else {
            if (debug) {
                print("parsed ok");
            }
        }
        
        if (debug) {
            print("Getting information about ECI...");
        }
        String contentTypeString = envelopedData.toASN1Structure().getContentType().getId();
        
        if (debug) {
            print("Content type: " + contentTypeString);
        }
        
        if (debug) {
            print("Content encryption algorithm: " + envelopedData.getEncryptionAlgOID());
        }
    }
    
    /**
     * Return the name of the Content Encryption Algorithm ( CAMELLIA256_CBC, AES256_CBC, DES_EDE3_CBC, RC2_CBC ) related to an oid
     * @param oid oid related to a known Content Encryption Algorithm 
     * @return the name of the Content Encryption Algorithm or null if not a known oid
     */    
    public static String getContentEncryptionAlgName(String oid) {	
    	if (oid.trim().equals(CMSEnvelopedDataGenerator.CAMELLIA256_CBC)) {
    		return "CAMELLIA256_CBC";
    	}
    	if (oid.trim().equals(CMSEnvelopedDataGenerator.AES256_CBC)) {
    		return "AES256_CBC";
    	}    	
    	if (oid.trim().equals(CMSEnvelopedDataGenerator.DES_EDE3_CBC)) {
    		return "DES_EDE3_CBC";
    	}
    	if (oid.trim().equals(CMSEnvelopedDataGenerator.RC2_CBC)) {
    		return "RC2_CBC";
    	}
    	return null;
    }

    /**
     * This constructor permits to parse an enveloped data.
     *
     * @param envelope the enveloped data in BASE64 or PEM
     * @exception CapiException
     */
    public EncryptedEnvelope(String envelope) throws CapiException {
        status = ST_PARSE;
        if (envelope == null) {
            throw new CapiException("Null data", 1001);
        }

        Token.initializeSecurityProvider();
        loadB64orPEMEnvelope(envelope.getBytes());
        if (envelopedData == null) {
            if (debug) {
                print("null envelopedData");
            }
            throw new CapiException("Internal error", 50050);
        } else {
            if (debug) {
                print("parsed ok");
            }
        }
        
        if (debug) {
            print("Getting information about ECI...");
        }
        String contentTypeString = envelopedData.toASN1Structure().getContentType().getId();
        if (debug) {
            print("Content type: " + contentTypeString);
        }
        
        if (debug) {
            print("Content encryption algorithm: " + envelopedData.getEncryptionAlgOID() + " (" + getContentEncryptionAlgName(envelopedData.getEncryptionAlgOID()) + ")");
        }
    }

    /**
     * Adds a recipient using the provided certificate. The data should be set
     * before; more recipients can be added
     *
     * @param cert The byte[] of the certificate (it can be a DER encoded X509 certificate)
     * @exception CapiException
     *
     */
    public void addRecipient(byte[] cert) throws CapiException {
        addRecipient(new Certificate(cert).getInternalCert());
    }
    
/**
 * Adds a recipient using the provided certificate and optionally its subjectkeyidentifier. The data should be set
 * before; more recipients can be added
 * @param cert the byte[] of the certificate (it can be a DER encoded X509 certificate)
 * @param subjectKeyIdentifier if true use the subjectkeyidentifier related to the certificate
 * @exception CapiException
 */
    public void addRecipient(byte[] cert, boolean subjectKeyIdentifier) throws CapiException {
        Certificate certificate = new Certificate(cert);
        X509Certificate xc = certificate.getInternalCert();
        if (xc == null) {
            throw new CapiException("No certificate", 30005);
        }
        if (!subjectKeyIdentifier) {
            addRecipient(xc);
        } else {
            byte[] SubjectKeyId = certificate.getSubjectKeyIdentifier();
            if (SubjectKeyId == null || SubjectKeyId.length <= 0) {
                throw new CapiException("Missing Extension Subject Key Identifier", 30006);
            }
            addRecipient(xc, SubjectKeyId);
        }
    }
    
/**
 * Adds a recipient using the certificate coming from a token:
 * the alias should be provided.
 * The data should be set before; more recipients can be added
 * @param tokenAlias identify the related card
 * @exception CapiException
 */    
    public void addRecipientFromToken(String tokenAlias) throws CapiException {
        TokenSpi tspi = Token.getTokenSpi(tokenAlias);
        byte[] cert = null;
        synchronized (tspi) {
            try {
                if (debug)
                    print("[addRecipientFromToken] getting credential...");
                String b64cer = tspi.getCert(tokenAlias);
                cert = Util.getBytes(b64cer);
                if (debug)
                    print("[addRecipientFromToken] getting credential ok");
            } catch (CapiException ce) {
                if (debug)
                    Trace.print(ce);
                throw ce;
            } catch (Exception e) {
                if (debug)
                    Trace.print(e);
                throw new CapiException("Internal error", 50050);
            }
        }
        addRecipient(cert);

    }
  /**
 * returns the ciphered data.<br/> The prerequisite is to set the recipient(s)  before.
 * @return String the enveloped data in  PEM Tagged format envelope containing the bytes of the ciphered data
 * @exception CapiException
 */
    public String getEncoded() throws CapiException {
        if (status < ST_CIPH_ADDING) {
            throw new CapiException("Recipient(s) must be set before", 51001);
        }
        if (status == ST_PARSE || status == ST_CIPH) {
            throw new CapiException("Cannot ciphered", 51002);
        }
        byte[] encodedEnveloped = null;
        try {
                if (debug)
                    print("Creating envelopedData ...");
                if (envelopedData != null) {
                    throw new CapiException("Why envelopedData not null ?", 51002);
                }
                if (fact == null) {
                    throw new CapiException("Factory is null ?", 51002);
                }
                JceCMSContentEncryptorBuilder jceCMSContentEncryptorBuilder = new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(contentEA));
                jceCMSContentEncryptorBuilder.setProvider("BC");
                
                envelopedData = fact.generate(new CMSProcessableByteArray(data), jceCMSContentEncryptorBuilder.build() );
                encodedEnveloped = envelopedData.getEncoded();
                if (encodedEnveloped == null) {
                    throw new CapiException("Encoding error during ciphering", 50022);
                } else {
                    if (debug)
                        print("DOPO getEncoded ...");
                }

            } catch (Exception ne) {
                if (debug)
                    Trace.print(ne);
                throw new CapiException("Encoding error", 50022);
            } catch (CapiError be) {
                if (debug)
                    Trace.print(be);
                throw be.getCapiException();
            }
        
        try {
            // Output envelopedData
            ContentInfo env = ContentInfo.getInstance(ASN1Primitive.fromByteArray(encodedEnveloped));

            final StringWriter out = new StringWriter();
            final PEMWriter pWrt = new PEMWriter(out);
            pWrt.writeObject(env);
            pWrt.close();

            return new String(out.getBuffer());

        } catch (Exception e) {
            if (debug)
                Trace.print(e);
            throw new CapiException("Error encoding encrypted envelope", 50022);
        }
    }
/**
* returns a string containing the contents of the message.
* @return a String representation of the message
*/
    @Override
    public String toString() {
        try {
            switch (status) {
            case ST_PARSE:
            case ST_CIPH:
                return envelopedData.toString();
            case ST_CREATE:
            case ST_CREATE_DATA:
                return "Envelope not ciphered yet";
            }
        } catch (Exception e) {
            if (debug)
                Trace.print(e);
        }
        return this.getClass().getName();
    }
    protected void print(String s) {
        Trace.print(System.currentTimeMillis() + ":" + "[EncryptedEnvelope] " + s);
    }
    /**
    * Adds a recipient using the provided certificate and the provided
    * subjectkeyidentifier (issuer and serial number if null). The data
    * should be set before; more recipients can be added
    * @param cert the certificate 
    * @param subjectKeyIdentifier  the byte[] of the key identifier, or null
    * @exception CapiException
    */
        private void addRecipient(X509Certificate cert, byte[] subjectKeyIdentifier)
                        throws CapiException {
    
                if (status < ST_CREATE_DATA) {
                        throw new CapiException("Data must be set before", 50000);
                }
                if (status == ST_PARSE || status == ST_CIPH) {
                        throw new CapiException("Cannot add recipient", 51002);
                }
                if (debug)
                    print("adding Recipient ...");
                try {
                        if (status != ST_CIPH_ADDING) {
                                fact = new CMSEnvelopedDataGenerator();
                        }
    
                        JceKeyTransRecipientInfoGenerator jceKey = null;
    
                        if (subjectKeyIdentifier != null) {
                                if (debug)
                                    print("Recipient subjectkeyidentifier ...");
                                jceKey = new JceKeyTransRecipientInfoGenerator(subjectKeyIdentifier, cert.getPublicKey());
                        } else {
                                if (debug)
                                    print("Recipient Issuer and Serial number ...");
                                jceKey = new JceKeyTransRecipientInfoGenerator(cert);
                        }
    
                        fact.addRecipientInfoGenerator(jceKey.setProvider("BC"));
    
                } catch (Exception ne) {
                        if (debug)
                            Trace.print(ne);
                        throw new CapiException("Internal error", 50050);
                }
                if (debug)
                    print("Recipient added.");
                status = ST_CIPH_ADDING;
        }

/**
* Adds a recipient using the provided certificate (issuer and serial
* number). The data should be set before; more recipients can be added
* @param cert the certificate  
* @exception CapiException
*/ 
        private void addRecipient(X509Certificate cert) throws CapiException {
                addRecipient(cert, null);
        }

        private void loadB64orPEMEnvelope(byte[] envelope) throws CapiException {

		try {

            if (debug)
                print("trying Base64 decode ... ");

			byte[] res = Util.base64Decode(envelope);
			envelopedData = new CMSEnvelopedData(new ByteArrayInputStream(res));
        }
        catch (Exception e) {

            final PEMParser pemRd = new PEMParser(new StringReader(new String(envelope)));

            try {
                if (debug)
                    print("not Base64, trying PEM Tagged format  ... ");
                
                final Object obj = pemRd.readObject();
                if (obj == null) {
                    throw new CapiException("Envelope format unknown or not implemented", 50021);
                }
            	// Check oid
            	ContentInfo env = (ContentInfo)obj;
                if (!env.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
                    throw new CapiException("Not a valid enveloped-data object - wrong header " + env.getContentType().getId(), 50021);
                }

                envelopedData = new CMSEnvelopedData(env);
            }
            catch (Exception en) {
                if (debug)
                    Trace.print(en);
                throw new CapiException("Envelope format unknown or not implemented", 50021);
            }
        }
	}
        
/**
* lists the  recipient identifiers (serial number+separator+Issuer) of
* an enveloped message.
* @param separator 
* @return string [] of the  recipient identifiers
* @exception CapiException
*/ 

    public java.lang.String [] listRecipients(String separator) throws CapiException {
                if (envelopedData == null) {
                        throw new CapiException("Data must be encrypted before", 51001);
                }
                String recipients[];
                try {
                        if (debug)
                            print("getting recipients...");
                        RecipientInformationStore recipStore = envelopedData.getRecipientInfos();
                        Collection<RecipientInformation> c = recipStore.getRecipients();
                        Vector<RecipientInformation> recipInfos = new Vector<RecipientInformation>(c);
                        if (debug)
                            print("recipients are " + recipInfos.size());
    
                        recipients = new String[recipInfos.size()];
                        for (int i = 0; i < recipInfos.size(); i++) {
                                RecipientInformation ri = (RecipientInformation) recipInfos.elementAt(i);
                                KeyTransRecipientId rs = (KeyTransRecipientId) ri.getRID();
                                recipients[i] = rs.getSerialNumber().toString() + separator + rs.getIssuer().toString();
                        }
                } catch (Exception e) {
                        if (debug)
                            Trace.print(e);
                        throw new CapiException("Internal error", 50050);
                }
                return recipients;
        }

/**
* decrypt the message using the private key/certificate related to the recipient
* specified by tokenAlias
* @param tokenAlias the token alias
* @return byte[] decrypted value
* @exception CapiException 
*/ 
        
        public byte[] decrypt (String tokenAlias) throws CapiException {
            if (status < ST_CIPH) {
                    throw new CapiException("Data must be encrypted before", 51001);
            }
            TokenSpi tspi = Token.getTokenSpi(tokenAlias);
            synchronized(tspi) {
                PrivateKey pk = null;
                X509Certificate xc = null;
                try {
                    if(debug) print("[decrypt] getting credential from token...");
                    String b64cer = tspi.getCert(tokenAlias);
                    if(b64cer == null) {
                        throw new CapiException("alias not found", 51010);
                    }
                    Certificate certificate = new Certificate(Util.getBytes(b64cer));
                    xc = certificate.getInternalCert();
                    if(debug) print("...cert ok");
    
                    KeyTransRecipientId rs = new KeyTransRecipientId( JcaX500NameUtil.getIssuer(xc),xc.getSerialNumber());
                    // find recipient
                    RecipientInformationStore recipStore = envelopedData.getRecipientInfos();
                    KeyTransRecipientInformation recipInfo = (KeyTransRecipientInformation) recipStore.get(rs);
                    if (recipInfo != null) {
                        if (debug)print("[decrypt] recipient  Issuer and Serial number match token alias certificate");
                    } else {
                        if (debug)print("[decrypt] try using subject key identifier...");
                        //use subject_key_identifier
                        byte[] subjectkeyidentifier = certificate.getSubjectKeyIdentifier();
                        if (subjectkeyidentifier == null || subjectkeyidentifier.length == 0) {
                            throw new CapiException("Token alias certificate not match", 51010);
                        }
                        rs = new KeyTransRecipientId( subjectkeyidentifier );
                        recipInfo = (KeyTransRecipientInformation) recipStore.get(rs);
                        if (recipInfo == null) {
                            throw new CapiException("Token alias certificate not match", 51010);
                        }
                        if (debug) print("[decrypt] recipient SubjectKeyIdentifier match token alias certificate");
                    } 
                    pk = tspi.getPrivateKey(tokenAlias);
    
                    String contentEncAlg  = envelopedData.getEncryptionAlgOID();
                    
                    if (contentEncAlg.equalsIgnoreCase( CMSEnvelopedDataGenerator.DES_EDE3_CBC )) {
                        if (debug) print("[decrypt] content encryption algorithm is DES_EDE3_CBC");
                    } else
                    if (contentEncAlg.equalsIgnoreCase( CMSEnvelopedDataGenerator.RC2_CBC )) {
                        if (debug) print("[decrypt] content encryption algorithm is RC2_CBC");
                    }   else {
                        if (debug) print("[decrypt] content encryption algorithm is " + contentEncAlg);
                    }  
                    
                    JceKeyTransEnvelopedRecipient jcekte = new JceKeyTransEnvelopedRecipient(pk);
                    jcekte.setProvider("Sellatec"); // key decryption
                    jcekte.setContentProvider("BC"); // content decryption
                    decryptedContent = recipInfo.getContent(jcekte);
                    if (debug)
                        print("decrypt done.");
        
                    return decryptedContent;
                
                } catch (CapiException ce) {
                    if (debug)
                        Trace.print(ce);
                    throw ce;
                } catch (Exception ne) {
                    if (debug)
                        Trace.print(ne);
                    throw new CapiException("Internal error", 50050);
                } catch (CapiError be) {
                    if (debug)
                        Trace.print(be);
                    throw be.getCapiException();
                }
            }
    }

/**
* decrypt the message using the credential of an ASToken
* @param tokenId the token identifier
* @param sessionIDorPIN the session id or PIN used to get the credential
* @return byte[] the decrypted bytes
* @exception CapiException
 */
   public byte[] decryptAS(String tokenId, String sessionIDorPIN)
        throws CapiException {
    	
        return decrypt( new ASToken(tokenId), sessionIDorPIN );
    }   

/**
* decrypt the message using the RSA credential of a server token
*/
   private byte[] decrypt (ServerToken cred, String recipientId) throws CapiException {
    	
        if(status < ST_CIPH)
            throw new CapiException("Data must be encrypted before", 51001);
        
        Object _privKey = null;
        
        try {
        
            if(debug) print("[decrypt] getting credential from token...");
            cred.getRSACred(recipientId);
            
            byte[] certRaw = cred.getRSAKeyCert();            
           
            Certificate certificate = new Certificate(certRaw);
            X509Certificate xc = certificate.getInternalCert();
            if (debug)
                print("...cert ok");
                  
            // SEARCH FOR RECIPIENT FOR CERTIFICATE
            Collection recipients = envelopedData.getRecipientInfos().getRecipients();
            Vector<RecipientInformation> recipientsV = new Vector<RecipientInformation>(recipients); 
            int recN= -1;
            for (int i=0; i<recipientsV.size(); i++) {
                RecipientInformation ri = (RecipientInformation)recipientsV.elementAt(i);
                if (debug)
                    print("checking recipient "+ i);
                if (ri.getRID().match(xc)) {
                    recN = i;
                    break;
                }
            }
            if (recN==-1) {
                throw new CapiException("Issuerandserial number not found", 51010);
            }
            PrivateKey pk = cred.getPrivateKey();
            _privKey = pk;
            
            if (debug) print("[decrypt] getting credential from token ok");
            RecipientInformation recipInfo = (RecipientInformation)recipientsV.elementAt(recN);
            
            JceKeyTransEnvelopedRecipient jcekte = new JceKeyTransEnvelopedRecipient( (PrivateKey)_privKey );
            jcekte.setProvider("Sellatec"); // key decryption
            jcekte.setContentProvider("BC"); // content decryption
            
            decryptedContent = recipInfo.getContent(jcekte);
            
            return decryptedContent;
                
        } catch(CapiException ce) {
            if(debug) Trace.print(ce);
            throw ce;
        } catch(Exception ne) {
        	if(debug) Trace.print(ne);
        	throw new CapiException("Internal error", 50050);
        } catch(CapiError be) {
        	if(debug) Trace.print(be);
        	throw be.getCapiException();
        }
   }
   
/**
* returns the data: the data to encrypt while creating, the decrypted data
* otherwise
* @return byte[] the data, or null if the message has not yet been decrypted
*/ 
   public byte[] getData() {
        switch(status) {
        case ST_PARSE:
        case ST_CIPH:
            return decryptedContent;
        case ST_CREATE:
        case ST_CREATE_DATA:
            return data;
        }
        return data;
   }

/**
*  returns the oid of the Content Encryption Algorithm related to an EnvelopedData
* @return see org.bouncycastle.cms.CMSEnvelopedDataGenerator (DES_EDE3_CBC, RC2_CBC, AES256_CBC, CAMELLIA256_CBC)
*/     

   public String getEncryptionAlgorithm() {
            switch (status) {
            case ST_CREATE:
            case ST_CREATE_DATA:
            case ST_CIPH_ADDING:
                return contentEA;
            }
            return envelopedData.getEncryptionAlgOID();
       }
}
