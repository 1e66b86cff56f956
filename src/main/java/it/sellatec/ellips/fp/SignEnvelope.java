package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.provider.Token;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;

import javax.swing.JDialog;

/**
  * Wrapper for Signed Envelope
  */
public class SignEnvelope
{
  public SignEnvelope(SignDialog d)
  {
    this.parentDialog = d;
    seSettings();
  }
  public SignEnvelope()
  {
    seSettings();
  }
  /**
    * The parent dialog, needed to handle sha1 warning
    */
  SignDialog parentDialog;
  /**
    * Marks if a detached signature is loaded
    */
  boolean detached=false;
  /**
    * reads preferences
    */
  private void seSettings()
  {
    stream=FPMainFrame.cfg.getBinElement(FPConfigFile.ENV_STREAM,FPConfigFile.DEF_ENV_STREAM);
    if (stream)
    {
      // tmpDir is set only in stream mode. getTmpName is only called on stream paths.
      String usersDir=DBLogin.getUsersHomeDir(false);
      tmpDir=FPMainFrame.cfg.getPathname(FPConfigFile.ENV_TMP_DIR, usersDir);
      // getTmpName appends names directly to tmpDir, so this fallback ends with the separator. It
      // points at the current working directory.
      if (tmpDir==null) 
        tmpDir="."+FPMainFrame.FILE_SEP;
    }
    trace("Envelope in "+(stream? "STREAM": "NORMAL")+" format");
    String tmphash= FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH,"SHA-256");
    // The match ignores case. Any other value, including an unknown one, falls back to SHA-1.
    if (tmphash.compareToIgnoreCase("SHA-256")==0) hashAlg=SignedEnvelope.SHA256;
    else hashAlg=SignedEnvelope.SHA1;
  }

  /**
    * Sets data fileName for a new envelope. According to preferences, the
    * method chooses to load data in memory or to a physical tmp file.
    * @param dataFileName the data fileName.
    */
  public void setData(String dataFileName)
    throws CapiException
  {
    setData(dataFileName, 1);
  }            
  /**
    * Sets data fileName for a new envelope. According to preferences, the
    * method chooses to load data in memory or to a physical tmp file.
    * @param dataFileName the data fileName.
    * @param mode desired format of the envelope: 1 for attached, any other value for detached
    */
  public void setData(String dataFileName, int mode)
    throws CapiException
  {
    trace("[setData] Reading data from file "+dataFileName);
    // Mode 1 means attached, and every other value means detached. The flag is used later to
    // rebuild the envelope with the same mode.
    detached=(mode!=1);
    if (!stream)
    {
      byte[] data=Util.readFile(dataFileName);
      se=new SignedEnvelope(mode);
      se.setData(data);
      se.setDigestAlg(hashAlg);
    }
    else
    {
      this.dataFileName=dataFileName;
      dataIsTmp=false;
      sse=new StreamSignedEnvelope(mode);
      sse.setDigestAlg(hashAlg);
    }
    // Timestamp params go on se or sse, so they can only be set after the envelope object exists.
    boolean timeStampSignature =
        FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
    if (timeStampSignature)
    {
      trace("[setData] setting Time Stamp params ...");
      setSigTimeStamp();
    }                   
  }                                          
  public void unSetSigTimeStamp()
    throws CapiException
  {
    if (!stream) se.setSignatureTimeStampParams(null, null, null, false, null);
    else sse.setSignatureTimeStampParams(null, null, null, false, null);
  }//unSetSigTimeStamp
  public void setSigTimeStamp()
    throws CapiException
  {
    /* read DTS params */
    String usr= FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER, null);
    // The DTS password is kept Base64-encoded in the configuration and decoded here.
    String pwd= Util.newString(Util.base64Decode(Util.getBytes(FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, null))));
    HttpsClient https = null;
    JDialog jd = new JDialog();
    https = new HttpsClient(FPMainFrame.cdb, new HttpsTrustManagerAdapter(jd));
    HttpsClient client = https;
    HttpsClient.setDebug(true);
    ShowDBCertWK.proxySettings(https);
    https.setBasicAuthParams(usr, pwd);
    String hostName= FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, null);
    // A blank or missing TSA address fails with 93001 and a missing hash algorithm with 93002,
    // both before any request.
    if (hostName == null || hostName.trim().length() == 0)
      throw new CapiException(FPMainFrame.dictionary.getString(
          "TimestampReqDialog.NoServerAddr.message"), 93001);
    hostName = hostName.trim();
    String alg = FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, null);
    if (alg == null)
       throw new CapiException(FPMainFrame.dictionary.getString(
          "TimestampReqDialog.NoAlg.message"), 93002);
    String policy = FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, null);
    // An empty policy string is treated as no policy.
    if (policy != null && policy.length() == 0) policy = null;
    // The TSA is always asked to include its certificate in the response.
    boolean certReq = true;
    https.setRequestType("TSA");
    /* set params */
    if (!stream) se.setSignatureTimeStampParams(hostName, alg, policy, certReq, https);
    else sse.setSignatureTimeStampParams(hostName, alg, policy, certReq, https);
  }//setSigTimeStamp

  /**
    * loads an existing envelope without checking that it contains data.
    * According to preferences, the
    * method chooses to load data in memory or to a physical tmp file.
    * @param fileName the signed envelope fileName.
    */
  public void load(String fileName)
    throws CapiException
  {
    load(fileName,false);
  }
  /**
    * loads an existing envelope. If checkdata is true, an envelope
    * without data is rejected as detached.
    * According to preferences, the
    * method chooses to load data in memory or to a physical tmp file.
    * @param fileName the signed envelope fileName.
    * @return true if the envelope has been loaded
    */
  public boolean load(String fileName, boolean checkdata)
    throws CapiException
  {
    // detached is reset because this overload handles attached envelopes. A missing content is
    // reported through 50000, not through this flag.
    envelopeFileName=fileName;
    detached=false;
    if (!stream)
    {
      byte[] env=Util.readFile(fileName);
      try
      {
        trace("Constructing the Signed Envelope ...");
        se=new SignedEnvelope(env);
        se.setDigestAlg(hashAlg);
        if (checkdata) checkData(se);
        boolean timeStampSignature =
            FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
        if (timeStampSignature)  {
          trace("[setData] setting Time Stamp params ...");
          setSigTimeStamp();
        }                   
        return true;
      }
      catch (CapiException capiExc)
      {
        if (SaveOutput.isLogginActive()) capiExc.printStackTrace();
        throw capiExc;
      }
    }
    else
    {
      // Both temp names are chosen before parsing. The content of an attached envelope is
      // extracted into dataFileName, which free() deletes later because dataIsTmp is true.
      dataFileName=getTmpName("dat");
      dataIsTmp=true;
      tmpNoHeadersFileName=getTmpName("b64");
      try
      {
        try
        {//try der
          trace("Constructing the Stream Signed Envelope in DER format...");
          // The DER constructor writes the envelope content into the temp data file while parsing.
          sse=new StreamSignedEnvelope(new FileInputStream(fileName),
              new FileOutputStream(dataFileName));
          trace("OK env is DER: data saved in "+dataFileName +"Check for valid data");
          if (checkdata) checkDataFile(dataFileName);
          sse.setDigestAlg(hashAlg);
          boolean timeStampSignature =
              FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp",
              false);
          if (timeStampSignature)
          {
            trace("[setData] setting Time Stamp params ...");
            setSigTimeStamp();
          }
          return true;
        }//try der
        catch (CapiException capiExc)
        {//der capi exc
          if (SaveOutput.isLogginActive()) capiExc.printStackTrace();
          // Code 50000 comes only from checkData/checkDataFile and means the DER parse worked but
          // the envelope has no content. That case is rethrown as is. Any other DER failure
          // deletes the partly extracted data and retries the file as PEM or bare Base64.
          if (capiExc.getErrorCode()!=CapiException.ENV_NO_DATA)
          {
            // The PEM retry writes to the same data file name, so the partial DER output is
            // removed first.
            delFile(dataFileName);
            FileInputStream tmpNoHeadersIs = null;
            try
            {//try pem
              InputStream derStream = null;
              boolean containsHeaders =
                  Util.fromPemString(new File(fileName),
                  new FileOutputStream(tmpNoHeadersFileName), true);
              if (containsHeaders)
              {
                trace("Headers found");
                tmpNoHeadersIs = new FileInputStream(tmpNoHeadersFileName);
                // This stream is closed in the inner finally, before the outer finally deletes
                // tmpNoHeadersFileName.
                derStream = Util.base64Decode(tmpNoHeadersIs);
              }
              else
              {
                delFile(tmpNoHeadersFileName);
                trace("Constructing the Signed Envelope in PEM format...");
                FileReader reader = new FileReader(fileName);
                int firstChar = reader.read();
                reader.close();
                // A file with no PEM headers is decoded as bare Base64 only if its first character
                // is 'M'. Anything else fails with 5001, which the catch below turns back into the
                // DER error.
                if (firstChar!='M')
                  throw new CapiException("Wrong Base64 format",
                      5001);
                derStream = Util.base64Decode(new FileInputStream(fileName));
              }
              sse = new StreamSignedEnvelope(derStream, new FileOutputStream(
                  dataFileName));
              sse.setDigestAlg(hashAlg);
              boolean timeStampSignature =
                  FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp",
                  false);
              if (timeStampSignature)
              {
                trace("[setData] setting Time Stamp params ...");
                setSigTimeStamp();
              }
              trace("OK env is PEM: data saved in "+dataFileName +"Check for valid data");
              if (checkdata) checkDataFile(dataFileName);
              return true;
            }//try pem
            catch (CapiException capiExc2)
            {//pem capi exc
              if (SaveOutput.isLogginActive()) capiExc2.printStackTrace();
              delFile(dataFileName);
              // If the PEM attempt also found a detached envelope (50000), that result is
              // reported. Otherwise the caller gets the original DER error, not the PEM one.
              if (capiExc2.getErrorCode()!=CapiException.ENV_NO_DATA) throw capiExc;
              else throw capiExc2;
            }//pem capi exc
            finally
            {
              if (tmpNoHeadersIs != null)
                try{tmpNoHeadersIs.close();}
                catch (Exception e) {}
            }
          }
          else throw capiExc;//envelope is detached
        }//der capi exc
      }//try der
      catch (CapiException capiExc)
      {
        // CapiException is rethrown here so that the generic catch below does not wrap it as
        // 50024.
        throw capiExc;
      }
      catch (FileNotFoundException fnfExc)
      {
        if (SaveOutput.isLogginActive()) fnfExc.printStackTrace();
        // On a failure the extracted temp data is deleted, so no orphan file is left behind.
        delFile(dataFileName);
        throw new EnvelopeException("File not found", 4002);
      }
      catch (Exception other)
      {
        if (SaveOutput.isLogginActive()) other.printStackTrace();
        delFile(dataFileName);
        throw new EnvelopeException("Problem writing to tmp dir",50024);
      }
      finally
      {
        // This always runs, even when the headers file was never made, because delFile ignores
        // null and missing files.
        delFile(tmpNoHeadersFileName);
      }
    }
  }

  /**
    * Loads a detached envelope.
    * According to preferences, the
    * method chooses to load data in memory or to the physical datafile.
    * @param fileName the signed envelope fileName.
    * @param dataFileName the fileName of the data file.
    */
  public void load(String fileName, String dataFileName)
    throws CapiException
  {
    envelopeFileName=fileName;
    detached=true;
    if (!stream)
    {
      byte[] env=Util.readFile(fileName);
      byte[] data=Util.readFile(dataFileName);
      try
      {
        trace("Constructing the Signed Envelope in PEM format...");
        // The envelope bytes are tried first as PEM text. If that fails, they are treated as DER,
        // Base64-encoded and parsed again.
        se=new SignedEnvelope(new String(env), data);
        se.setDigestAlg(hashAlg);
      boolean timeStampSignature =
          FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
      if (timeStampSignature) {
        trace("[setData] setting Time Stamp params ...");
        setSigTimeStamp();
      }                   
      }
      catch (CapiException capiExc)
      {
        if (SaveOutput.isLogginActive()) capiExc.printStackTrace();
        try
        {
          trace("Constructing the Signed Envelope in DER format...");
          se=new SignedEnvelope(new String(Util.base64Encode(env)), data);
          se.setDigestAlg(hashAlg);
      boolean timeStampSignature =
          FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
      if (timeStampSignature) {
        trace("[setData] setting Time Stamp params ...");
        setSigTimeStamp();
      }                   
        }
        catch (CapiException capiExc2)
        {
          if (SaveOutput.isLogginActive()) capiExc2.printStackTrace();
          // When both attempts fail, the first (PEM) error is the one thrown.
          throw capiExc;
        }
      }
    }
    else
    {
      this.dataFileName=dataFileName;
      dataIsTmp=false;
      tmpNoHeadersFileName=getTmpName("b64");
      try
      {
        try
        {//try der
          trace("Constructing the Stream Signed Envelope in DER format...");
          // For a detached envelope the caller's data file is read in place. dataIsTmp is false,
          // so free() never deletes it.
          sse=new StreamSignedEnvelope(new FileInputStream(fileName), new FileInputStream(dataFileName));
          trace("OK env is DER");
          sse.setDigestAlg(hashAlg);
        boolean timeStampSignature =
            FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
        if (timeStampSignature) {
          trace("[setData] setting Time Stamp params ...");
          setSigTimeStamp();
        }                   
        }//der try
        catch (CapiException capiExc)
        {//der capi exc
          if (SaveOutput.isLogginActive()) capiExc.printStackTrace();
          FileInputStream tmpNoHeadersIs = null;
          try
          {//try pem
            InputStream derStream = null;
            boolean containsHeaders = Util.fromPemString(new File(fileName),
                new FileOutputStream(tmpNoHeadersFileName),true);
            if (containsHeaders) {
              trace("Headers found");
              tmpNoHeadersIs = new FileInputStream(tmpNoHeadersFileName);
              derStream = Util.base64Decode(tmpNoHeadersIs);
            }
            else {
              delFile(tmpNoHeadersFileName);
              trace("Constructing the Stream Signed Envelope in PEM format...");
              FileReader reader = new FileReader(fileName);
              int firstChar = reader.read();
              reader.close();
              if (firstChar!='M')
                throw new CapiException("Wrong Base64 format",5001);
              derStream = Util.base64Decode(new FileInputStream(fileName));
            }
            sse=new StreamSignedEnvelope(derStream, new FileInputStream(dataFileName));
            sse.setDigestAlg(hashAlg);
            boolean timeStampSignature =
                FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
            if (timeStampSignature) {
              trace("[setData] setting Time Stamp params ...");
              setSigTimeStamp();
            }                   
            trace("OK env is PEM: data saved in "+dataFileName +"Check for valid data");
          }//try pem
          catch (CapiException capiExc2)
          {//pem capi exc
            if (SaveOutput.isLogginActive()) capiExc2.printStackTrace();
            // As in the attached case, the DER error is reported rather than the PEM one.
            throw capiExc;
          }//pem capi exc
          finally
          {
            if (tmpNoHeadersIs != null)
              try{tmpNoHeadersIs.close();}
              catch (Exception e) {}
          }
        }//der capi exc
      }//try der
      catch (CapiException capiExc)
      {
        throw capiExc;
      }
      catch (FileNotFoundException fnfExc)
      {
        if (SaveOutput.isLogginActive()) fnfExc.printStackTrace();
        throw new EnvelopeException("File not found", 4002);
      }
      catch (Exception other)
      {
        if (SaveOutput.isLogginActive()) other.printStackTrace();
        throw new EnvelopeException("Problem writing to tmp dir",50024);
      }
      finally
      {
        delFile(tmpNoHeadersFileName);
      }
    }
  }

  /**
    * Adds a signer.
    * According to preferences, the
    * method chooses to add the signer in memory or in file.
    * @param alias the signer alias.
    */
  public void addSigner(String alias, boolean addSigningTime)
    throws CapiException
  {
    //if sha1 selected then ask the user
    if (hashAlg.compareToIgnoreCase(SignedEnvelope.SHA1)==0)
    {
      //cancel, continue, SHA256
      int ret=SettingsSign.sha1Warning(parentDialog,FPConfigFile.SIGN_HASH,true);
      // 0 cancels signing with 50041, 1 keeps SHA-1, and any other value switches this envelope to
      // SHA-256. The hashAlg field is left unchanged.
      switch(ret)
      {
        case 0:
          trace("0: abort");
          throw new CapiException("SHA1 Hash algorithm not allowed",50041);//cancel;
        case 1:
          trace("1: SHA1");
          if (!stream) se.setDigestAlg(SignedEnvelope.SHA1);
          else sse.setDigestAlg(SignedEnvelope.SHA1);
          break;
        default:
          trace("2: SHA256");
          if (!stream) se.setDigestAlg(SignedEnvelope.SHA256);
          else sse.setDigestAlg(SignedEnvelope.SHA256);
          //TODO set hash in configuration?
      }
    }
    boolean timeStampSignature =
        FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
    if (timeStampSignature) {
      // if sha1 selected then ask the user
      String alg=FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, null);
      if (alg != null && alg.compareToIgnoreCase("SHA-1") == 0) {
        // Same three-way choice for the timestamp hash. On the default branch the timestamp params
        // are applied again through setSigTimeStamp.
        int ret=SettingsSign.sha1Warning(parentDialog,FPConfigFile.DTS_HASH_FUNC,true);
        switch(ret) {
          case 0:
            trace("0: abort");
            throw new CapiException("SHA1 Hash algorithm not allowed",50041);//cancel;
          case 1:
            trace("1: SHA1");
            break;
          default:
            alg = "SHA-256";
            setSigTimeStamp();
        }
      }
    }

    // se or sse must already exist from setData or load. Otherwise this call throws
    // NullPointerException.
    if (!stream)
    {
      TokenSpi tk = Token.getTokenSpi(alias);
      se.addSigner(tk,alias,null);
    }
    else
    {
      try
      {
        // Stream signing reads the content again from dataFileName. Each call opens its own
        // stream.
        sse.addSigner(alias,null,new FileInputStream(dataFileName));
      }//try
      catch (CapiException cExc)
      {//PIN exc or other signing exc
        // 2001 is a failed signing PIN. The envelope is rebuilt from the same data file and mode
        // (2 when detached, 1 otherwise) before rethrowing.
        if (cExc.getErrorCode()==CapiException.PIN_WRONG)
        {
          trace("Failed inserting strong signing PIN");
          setData(dataFileName,detached? 2:1);
          throw cExc;
        }
        else
        {
          if (SaveOutput.isLogginActive()) cExc.printStackTrace();
          // connection problems with the time stamp server
          if ((cExc.getErrorCode()==CapiException.HTTP_ERROR)||
              (cExc.getErrorCode()==CapiException.HTTP_FAILED_IO)||
              (cExc.getErrorCode()==CapiException.HTTP_FAILED_CONNECT)||
              (cExc.getErrorCode()==CapiException.HTTP_FAILED_RECOVER))
            throw new CapiException(
                FPMainFrame.dictionary.getString("TimestampReqWK.RequestError.message")+
                FPMainFrame.dictionary.getString("TimestampReqWK.Verify.Server.err"),
                91007);
          throw cExc;
        }
      }//PIN exc or other signing exc
      catch (Exception other)
      {
        if (SaveOutput.isLogginActive()) other.printStackTrace();
        throw new EnvelopeException("Problem writing to tmp dir",50024);
      }
    }
  }
  /**
    * add stack
    * @param certBytes the certificate chain DER encoded
    */
  public void addCertificate(byte[] certBytes)
    throws CapiException
  {
    if (!stream) se.addCertificate(certBytes);
    else sse.addCertificate(certBytes);
  }
  /**
    * Saves the complete envelope to the provided fileName.
    * @param fileName the signed envelope fileName.
    * @param pem if true the envelope is saved in PEM format (base64 encoded)
    */
  public void save(String fileName, boolean pem)
    throws CapiException
  {
    if (!stream)
    {
      // In memory, getEncoded() returns PEM text. The DER path strips the headers and decodes the
      // Base64 body.
      if (pem){
        trace("saving in PEM format");
        Util.saveToFile(se.getEncoded().getBytes(),fileName);
      }                   
      else{
        trace("saving in DER format");
        String b64 = Util.fromPemString(se.getEncoded(), true);
        Util.saveToFile(Util.base64Decode(b64.getBytes()), fileName);
      }
    }
    else
    {
      try
      {
        if (pem) trace("saving in PEM format");
        sse.getEncoded(new FileInputStream(dataFileName), new FileOutputStream(fileName),pem);
      }
      catch (CapiException capiExc)
      {
        if (SaveOutput.isLogginActive()) capiExc.printStackTrace();
        // A partly written output file is deleted on failure, so no truncated envelope is left on
        // disk.
        delFile(fileName);
        throw capiExc;
      }
      catch (Exception other)
      {
        if (SaveOutput.isLogginActive()) other.printStackTrace();
        delFile(fileName);
        throw new EnvelopeException("Problem saving envelope",50024);
      }
    }
  }
  /**
    * Saves data only to the provided fileName.
    * @param fileName the fileName of the data. When the envelope is
    * opened in detached mode this method is useless.
    */
  public void saveData(String fileName)
    throws CapiException
  {
    if (!stream)
    {
      trace("Saving file "+fileName);
      Util.saveToFile(se.getData(),fileName);
      trace("File saved");
    }
    else
    {
      trace("saving data");
      // The content is copied from the temp extraction or from the caller's data file, whichever
      // dataFileName points to.
      copyFile(dataFileName, fileName);
    }
  }

  /** 
    * Checks whether the data content is an envelope signed data
    * @return boolean, set to true if the data content is an envelope signed data
    */
  public boolean isContentADERSignedEnvelope() {
    if (!stream){
      return StreamSignedEnvelope.isDERSignedData( new ByteArrayInputStream(se.getData()) );
    } 
    else{
      try {
        return StreamSignedEnvelope.isDERSignedData( new FileInputStream(dataFileName) );
       
      } catch (NullPointerException npe) {
        npe.printStackTrace();
        return false;
      } catch (FileNotFoundException fnfe){
        fnfe.printStackTrace();
        return false;
      } catch (ClassCastException cce){
        // A content that cannot be parsed as signed data is treated as not signed.
        trace("Unable to verify if content is signed data due to the following error, considering it as non-signed data: " + cce.getMessage());
        cce.printStackTrace();
        return false;
      }
    }
  } 
 public boolean isContentPEMorBase64SignedEnvelope() {
    if (!stream){
    try {
     return StreamSignedEnvelope.isPEMSignedData( new ByteArrayInputStream(se.getData()) );}
    catch(Exception e) {
    e.printStackTrace();
    return false;
        }
    } 
    else{
      try {
        return StreamSignedEnvelope.isPEMSignedData( new FileInputStream(dataFileName) );
       
      } catch (Exception e){
        e.printStackTrace();
        return false;
      } 
    }
  }
  /**
    * Lists the certificates, as returned by the SignedEnvelope object.
    * @param all if true returns all certificates in the stack (signers' +
    * CA's), if false it returns only the certificates that are neither
    * signer certificates nor already in the certificate database.
    */
  public String[] listCertificates(boolean all)
    throws CapiException
  {
    String[] certs=null;
    int counter;
    if (all)
    {
      if (stream) certs=encoded(sse.listCertificates());
      else certs=encoded(se.listCertificates());
    }
    else
    {
      String [] allcerts = null;
      String[] signersDN = null;
      if (stream) {
        allcerts = encoded(sse.listCertificates());
        signersDN = sse.listSigners();
      } else {
        allcerts = encoded(se.listCertificates());
        signersDN = se.listSigners();
      }
      // The counter tracks the non-null entries in allcerts. Matching is by string equality, and a
      // matched entry is nulled, so it is counted only once even if several signers share it.
      int allc_not_sig_length = allcerts.length;
      // filter out signers
      for (int i = 0; i < signersDN.length; i++) {
        String csig = null;
        try {
          if (stream) csig = sse.getSignerCertificate(i).getEncoded();
          else csig = se.getSignerCertificate(i).getEncoded();
        } catch (Exception e) {
          if (SaveOutput.isLogginActive()) e.printStackTrace();
          trace("[listCertificates] Unable to get signer certificate "+i);
        }
        if (csig != null) {
          for (int j = 0; j < allcerts.length; j++) {
            if (allcerts[j] != null && allcerts[j].equals(csig)) {
              allcerts[j] = null;
              allc_not_sig_length--;
            }
          }
        }
      }
// allcerts contains all not signer certs
// filter out the certs already in the certificate database
      int allc_not_indblength = allc_not_sig_length;
      for (int j = 0; j < allcerts.length; j++) {
        if (allcerts[j] != null) {
          if (FPMainFrame.cdb.contains(allcerts[j].getBytes()) != null) {
            allcerts[j] = null; allc_not_indblength--;
          }
        }
      }
      // Worked example: 5 certificates, 2 of them signers' and 1 already in the database, give an
      // array of 2. The counters make every slot filled.
      String[] allc_not_indb = new String[allc_not_indblength];
      counter = 0;
      for (int j = 0; j < allcerts.length; j++) {
        if (allcerts[j] != null) allc_not_indb[counter++] = allcerts[j];
      }
      return(allc_not_indb);
    }
    return certs;
  }
  public String[] listSigners()
  {
    // Requires setData or load first. Before that, se and sse are null.
    return((stream)?sse.listSigners():se.listSigners());
  }
  public String verify(int signerInfoIndex) throws CapiException
  {
   return((stream)?sse.verify(signerInfoIndex):se.verify(signerInfoIndex)).getEncoded();
  }
	public String getSignerCertificate(int signerInfoIndex) throws CapiException
  {
   return((stream)?sse.getSignerCertificate(signerInfoIndex):se.getSignerCertificate(signerInfoIndex)).getEncoded();
  }
  /** The encoded form of each certificate, as the lists of this class hand them on. */
  static String[] encoded(java.util.List<it.sellatec.ellips.capi.core.Certificate> certs) throws CapiException
  {
    String[] encoded = new String[certs.size()];
    for (int i = 0; i < encoded.length; i++) encoded[i] = certs.get(i).getEncoded();
    return encoded;
  }
  public boolean hasCounterSignature(int signerInfoIndex) throws CapiException
  {
    return((stream)?sse.hasCounterSignature(signerInfoIndex):se.hasCounterSignature(signerInfoIndex));
  }
  public CounterSignedEnvelope getCounterSignature(int signerInfoIndex)
    throws CapiException
  {
    if (stream)
    {
      return sse.getCounterSignature(signerInfoIndex);
    }
    else
    {
      return se.getCounterSignature(signerInfoIndex);
    }
  }
  public byte[] getSignatureTimeStampToken(int signerInfoIndex) throws CapiException
  {
    if (stream)
    {
      return sse.getSignatureTimeStampToken(signerInfoIndex);
    }
    else
    {
      return se.getSignatureTimeStampToken(signerInfoIndex);
    }
  }
  public byte[] getSignature(int signerInfoIndex) throws CapiException
  {
    if (stream)
    {
      return sse.getSignature(signerInfoIndex);
    }
    else
    {
      return se.getSignature(signerInfoIndex);
    }
  }
  public String getEnvelopeFileName()
  {
    return envelopeFileName;
  }
  public void setCounterSignature(int signerInfoIndex, CounterSignedEnvelope cse)
    throws CapiException
  {
    if (!stream){
      se.setCounterSignature(signerInfoIndex,cse);
    }
    else
    {
      try
      {
        sse.setCounterSignature(signerInfoIndex,cse,new FileInputStream(dataFileName));
      }//try
      catch (CapiException cExc)
      {//PIN exc or other signing exc
        if (cExc.getErrorCode()==CapiException.PIN_WRONG)
        {
          trace("Failed inserting strong signing PIN");
          setData(dataFileName,detached? 2:1);
          throw cExc;
        }
        else
        {
          if (SaveOutput.isLogginActive()) cExc.printStackTrace();
          throw cExc;
        }
      }//PIN exc or other signing exc
      catch (Exception other)
      {
        if (SaveOutput.isLogginActive()) other.printStackTrace();
        throw new EnvelopeException("Problem writing to tmp dir",50024);
      }
    }
  }
  /**
    * Gets a string representation of the signing time of a selected signer.
    * @param i the index of the signer to get the information.
    * @param format the date format.
    */
  public String getSigningTime(int i, String format)
    throws CapiException
  {
    return((stream)?sse.getSigningTime(i,format):se.getSigningTime(i,format));
  }
  /**
    * Gets a string representation of the digest algorithm of a selected signer.
    * it is a string representation of an OID
    * @param i the index of the signer to get the information.
    */
  public String getSignerDigestAlg(int i)
    throws CapiException
  {
    return((stream)?sse.getSignerDigestAlg(i):se.getSignerDigestAlg(i));
  }

  /**
    * get the info regarding the signing certificate from the 'signing-certificate'
    * authAttribute, of the selected signer
    * @param i the index of the signer to get the information.
    */
  public boolean hasSigningCertificateV2(int i)
    throws CapiException
  {
    return((stream)?sse.hasSigningCertificateV2(i):se.hasSigningCertificateV2(i));
  }
  /**
    * Removes temporary files if generated
    */
  public void free()
  {
    // Only data extracted to a temp file is deleted. A caller-supplied data file is never removed
    // here.
    if (dataIsTmp) delFile(dataFileName);
  }
  /**
    * Cleans up temporary files before garbage collection.
    */
  @Override
  public void finalize()
  {
    free();
  }
  boolean stream=false;
  String hashAlg=null;
  private String tmpDir=null;
  private SignedEnvelope se=null;
  private StreamSignedEnvelope sse=null;
  private boolean dataIsTmp=false;
  private String dataFileName=null;
  private String envelopeFileName=null;
  private String tmpNoHeadersFileName=null;

  private String getTmpName(String extension)
  {
    // Example: tmpDir "./" and extension "dat" give "./~dat" followed by the current milliseconds.
    // Two names made in the same millisecond differ only by extension.
    return tmpDir+"~"+extension+System.currentTimeMillis();
  }
  private void delFile(String fileName){
    if (fileName==null) return;
    trace("deleting file "+fileName);
    try{
      File file = new File(fileName);
      if (file.exists()){
        // A file that cannot be deleted now, for instance because it is still open, is scheduled
        // for deletion at JVM exit.
        if (!file.delete()) file.deleteOnExit();
      }
      else trace("file doesn't exist");
    }
    catch (Exception asIs){if (SaveOutput.isLogginActive()) asIs.printStackTrace();}
  }
  private void checkData(SignedEnvelope se) throws CapiException {
    // Empty content is reported as detached with 50000, which load relies on to stop the PEM
    // retry.
    if (se.getData().length==0) throw new CapiException("Envelope is detached", 50000);
  }
  private void checkDataFile(String dataFileName) throws CapiException {
    File data = new File(dataFileName);
    // An unreadable data file counts as detached, just like an empty one.
    if (!(data.canRead()) || (data.length()==0)) throw new CapiException("Envelope is detached", 50000);
  }
  private void copyFile(String srFile, String dtFile)
                                          throws EnvelopeException
  {
    byte[] buffer=new byte[1024];
    try
    {
      FileInputStream fis=new FileInputStream(srFile);
      FileOutputStream fos=null;
      try {
        fos=new FileOutputStream(dtFile,false);
      }
      catch (FileNotFoundException ffnfExc) {
        try {fis.close();} catch (Exception asIs1){}
        try {fos.close();} catch (Exception asIs1){}
        if (SaveOutput.isLogginActive()) ffnfExc.printStackTrace();
        throw new EnvelopeException("File not found", 4001);
      }
      catch (SecurityException se) {
        try {fis.close();} catch (Exception asIs1){}
        try {fos.close();} catch (Exception asIs1){}
        if (SaveOutput.isLogginActive()) se.printStackTrace();
        throw new EnvelopeException("Security exception", 4001);
      }
      byte[] buf=new byte[1024]; int len=0;
      // read returns -1 at end of file, so the loop stops at the first read that yields no bytes.
      while( (len=fis.read(buf)) >0 )
      {
        try { fos.write(buf, 0, len);}
        catch (Exception e)
        {
          try {fis.close();} catch (Exception asIs1){}
          try {fos.close();} catch (Exception asIs1){}
          if (SaveOutput.isLogginActive()) e.printStackTrace();
        throw new EnvelopeException("Error writing file", 4001);
        }
      }
      try {fis.close();} catch (Exception asIs){}
      try {fos.close();} catch (Exception asIs){}
    }
    catch (EnvelopeException eExc){throw eExc;}
    catch (Exception e)
    {
      if (SaveOutput.isLogginActive()) e.printStackTrace();
      // Only unexpected failures reach here. The partial destination is deleted before reporting
      // 50024.
      delFile(dtFile);
      throw new EnvelopeException("Error copying file",50024);
    }
  }//void copyFile()
  private void trace(String s)
  {
    SaveOutput.println("[Envelope]"+s);
  }
}//public class SignEnvelope
