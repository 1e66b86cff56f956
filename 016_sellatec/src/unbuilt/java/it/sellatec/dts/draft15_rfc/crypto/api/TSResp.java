package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;

/**
 * <code>TSResp</code> is the response returned by TSA
 * servers as defined in RFC 3161.
 * <pre>
 * TimeStampResp ::= SEQUENCE  {
 *    status PKIStatusInfo,
 *    timeStampToken TimeStampToken     OPTIONAL  }
 * </pre>
 * <p> This object's ASN.1 structure can be inspected making use of the
 * aux method <code>getDumpString</code>.
 * <p> A <code>TSResp</code> object includes a status info
 * and, optionally, a parsed (TSToken) TimeStampToken.
 * Parsing of the TimeStampToken is delegated to the TSToken class.
 * @see TSToken
 */
public class TSResp {
  private static final int MIN_FIELDS_EXPECTED = 1;

  /**
   * Holds the parsed input: a TimeStampResp sequence or, in token-only mode, the bare token. It is
   * null for objects built from parts until create() runs.
   */
  private ASN1Object asn1Obj;
  private TSToken tstoken;
  private PKIStatusInfo pkiStatusInfo;

  /**
   * parsedTSToken is set only when the token came from parsed input; parsedTSTokenOnly is set only
   * when that input had no TimeStampResp wrapper.
   */
  private boolean parsedTSToken = false;
  private boolean parsedTSTokenOnly = false;

  private static boolean debugFlag = false;

  /**
   * Constructs a TSResp object from an already parsed TSToken reply.
   * @param pkiStatusInfo PKIStatusInfo of the response
   * @param tstoken a parsedTSToken to wrap in the response
   */
  public TSResp(PKIStatusInfo pkiStatusInfo, TSToken tstoken) {
    // No consistency check between status and token happens here; create() enforces it at first
    // encoding.
    this.pkiStatusInfo = pkiStatusInfo;
    this.tstoken = tstoken;
  }

  /**
   * Constructs a TSResp object from an ASN.1 input stream representing 
   * an encoded TimeStampResponse sequence as defined in the RFC 3161.
   *
   * @param iStream an initialized input stream
   * @exception TSException on parsing ASN.1 error
   */
  public TSResp(InputStream iStream) throws IOException, TSException {
    this(iStream, false);
  }

  /**
   * Constructs a TSResp object from an ASN.1 input stream representing 
   * an encoded TimeStampResponse sequence as defined in the RFC 3161.
   *
   * @param iStream an initialized input stream
   * @param allowParsedTST set to allow parsing a parsedTSToken without the TSResp ASN.1 wrapper;
   * in this case, operations on the TSResp object are allowed providing only a TSP reply instead
   * of the full TSResp signed PKI response, but only getTSToken() and toByteArray (second declaration) 
   * are accepted.
   * @exception TSException on parsing ASN.1 error
   */
  public TSResp(InputStream iStream, boolean allowParsedTST)
  throws IOException, TSException {
    try {
      // Only the first ASN.1 object is read, and the stream is not closed.
      ASN1InputStream acs= new ASN1InputStream(iStream);
      asn1Obj = acs.readObject();
      parse(allowParsedTST);
    } catch (IOException e) {
      throw new TSException ("IOException", 5);
    } catch (TSException e) {
      throw e;
    } catch (Exception e) {
      throw new TSException("TSResp parsing error", 2);
    }
  }

  /**
   * Constructs a TSResp object from an ASN.1 array of bytes representing 
   * an encoded TimeStampResponse sequence as defined in the RFC 3161.
   * 
   * @param asn1Data a array of bytes
   * @exception TSException on parsing ASN.1 error
   */
  public TSResp(byte[] asn1Data) throws TSException {
    this(asn1Data, false);
  }

  /**
   * Constructs a TSResp object from an ASN.1 array of bytes representing 
   * an encoded TimeStampResponse sequence as defined in the RFC 3161.
   * 
   * @param asn1Data a array of bytes
   * @param allowParsedTST set to allow parsing a parsedTSToken without the TSResp ASN.1 wrapper;
   * in this case, operations on the TSResp object are allowed providing only a TSP reply instead
   * of the full TSResp signed PKI response, but only getTSToken() and toByteArray (second declaration) 
   * are accepted.
   * @exception TSException on parsing ASN.1 error
   */
  public TSResp(byte[] asn1Data, boolean allowParsedTST)
  throws TSException {
    try {
      ASN1InputStream acs= new ASN1InputStream(asn1Data);
      asn1Obj = acs.readObject();
      parse(allowParsedTST);
    } catch (TSException e) {
      throw e;
    } catch (Exception e) {
      throw new TSException("TSResp parsing error", 2);
    }
  }

  private void parse(boolean allowParsedTST) throws TSException {
    if (allowParsedTST) {
      if (debugFlag) print("parsing a TSResp ASN.1 ... ");
      // The full response is tried first, and its failure is only traced so that a bare token can
      // be tried next.
      boolean parsedTSResp = false;
      try {
	this.parse();
	parsedTSResp = true;
      } catch (Exception e) {
	if (debugFlag) Trace.print(e);
      }
      if (parsedTSResp) {
	return;
      }
      if (debugFlag) print("parsing a TSToken ASN.1 ... ");
      boolean parsedTSToken = false;
      try {
	tstoken = new TSToken(asn1Obj);
	parsedTSToken = true;
	// There is no parsed status, so a granted status 0 is supplied to keep status checks working.
	pkiStatusInfo = new PKIStatusInfo(0);
	this.parsedTSToken = true;
	this.parsedTSTokenOnly = true;
	if (debugFlag) print("parsed a TSToken ASN.1.");
      } catch (TSException tste) {
	if (debugFlag) Trace.print(tste);
      } catch (Exception e) {
	if (debugFlag) Trace.print(e);
      }
      if (parsedTSToken) {
	return;
      }
      // Both attempts failed; the specific causes are visible only in the debug trace.
      throw new TSException("TimeStampResp and/or TimeStampToken not found", 5);
    }
    else {
      this.parse();
    }
  }

  /**
   * Fills the fields of this object from the ASN.1 TimeStampResp
   * @exception TSException on parsing ASN.1 error
   */
  private void parse() throws TSException {
    if (debugFlag) print("parse: ");
    int tot_entries = 0;
    TimeStampResp tsr = null;
    try {
      // A non-sequence input fails this cast and is reported as "SEQUENCE not found".
      ASN1Sequence seq = (ASN1Sequence) asn1Obj;
      // get the number of entries 
      tot_entries = seq.size();
      if (debugFlag) print("parse: tot_entries= " + tot_entries);
      // The entry count is the status plus an optional token: 1 means status only, 2 means status
      // and token.
      if (tot_entries < MIN_FIELDS_EXPECTED) {
	throw new TSException("Invalid TimeStampResp SEQUENCE", 5);
      }

      int fcount = 0;
      tsr = TimeStampResp.getInstance(seq);
      this.pkiStatusInfo = new PKIStatusInfo(tsr.getStatus().toASN1Primitive());
    } catch (Exception e) {
      if (debugFlag) Trace.print(e);
      throw new TSException("TimeStampResp SEQUENCE not found", 5);
    }

    // Status 0 or 1 requires a token and any other status forbids one; for example, status 2 with
    // 2 entries is rejected.
    int pkisi = this.pkiStatusInfo.getStatusValue();
    if (debugFlag) print("parse: pkisi= " + pkisi);
    // check if status is 0 (granted) or 1 (granted with mods)
    if (pkisi == 0 || pkisi == 1) {
      // Expected TimeStampToken in TSResp
      if (tot_entries == 1) {
	throw new TSException("Expected TimeStampToken in TSResp", 5);
      }
    }
    else if (tot_entries > 1) {
      // TimeStampToken can not present
      throw new TSException("NOT expected TimeStampToken in TSResp", 5);
    }

    if (tot_entries > 1) {
      try {
	// Errors from TSToken pass through unchanged; any other failure here is reported as code 5.
	this.tstoken = new TSToken(tsr.getTimeStampToken().toASN1Primitive());
	this.parsedTSToken = true;
	this.parsedTSTokenOnly = false;
      } catch (TSException tste) {
	if (debugFlag) Trace.print(tste);
	throw tste;
      } catch (Exception e) {
	if (debugFlag) Trace.print(e);
	throw new TSException("TSResp doesn't contain TimeStampToken", 5);
      }
    }
    else {
      this.tstoken = null;
    }

    if (debugFlag) print("parse: ok");      
  }

  /**
   * Creates a TSResp compliant with RFC 3161.
   * @exception TSException on creation error
   */
  private void create() throws TSException {
    if (debugFlag) print("create: ");
    // Runs only when asn1Obj is null, which means the object was built from a status and a token.
    int pkisi = this.pkiStatusInfo.getStatusValue();
    if (pkisi!=0 && pkisi!=1 && tstoken!=null)
      throw new TSException("PKIStatus doesn't contain the value 0, 1: TimeStampToken can not be present.");
    try {
      TimeStampResp tsr;
      if (pkisi==0 || pkisi==1) {
        // The token is re-wrapped as a ContentInfo, so its primitive must be a sequence.
        ContentInfo ci = new ContentInfo((ASN1Sequence) tstoken.toASN1Primitive());
        tsr = new TimeStampResp(org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance((ASN1Sequence) pkiStatusInfo.toASN1Primitive()), ci);
        this.asn1Obj = tsr.toASN1Primitive();
      }
      else {
        tsr = new TimeStampResp(org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance((ASN1Sequence) pkiStatusInfo.toASN1Primitive()), null);
        this.asn1Obj = tsr.toASN1Primitive();
	tstoken = null;
      }
    } catch (Exception e) {
      if (debugFlag) Trace.print(e);
      throw new TSException("creation error: " + e, 5);
    }
    if (debugFlag) print("create: ok");      
  }

  /**
   * Returns the wrapped TSR status as a PKIStatusInfo object.
   * @return the PKIStatusInfo object
   * @see PKIStatusInfo
   */
  public PKIStatusInfo getPKIStatusInfo() {
    return pkiStatusInfo;
  }

  /**
   * Returns the TimeStampToken (null if not present)
   */
  public TSToken getTSToken() {
    return tstoken;
  }

  /**
   * Returns the ANS.1 encoding of this TSP reply
   */
  public byte[] toByteArray(boolean encode) throws TSException {
    return toByteArray(encode, false);
  }

  /**
   * Returns the ANS.1 encoding of this TSP reply, or of its TimeStampToken only
   */
  public byte[] toByteArray(boolean encode, boolean token_only) throws TSException {
    // Only a token that came from parsed input can be returned alone; objects built from parts are
    // refused.
    if (token_only) {
      if (this.parsedTSToken) {
	try {
	  byte[] tst = tstoken.toByteArray();
	  return encode ? Util.base64Encode(tst) : tst;
	}
	catch(Exception e) {
	  if(debugFlag) Trace.print(e);
	  throw new TSException("Crypto Exception: TSResp toByteArray TST", 5);
	}
      }
      else {
	throw new TSException("TSResp Crypto Exception: not parsedTSToken", 5);
      }
    }

    // A token-only object has no real status to encode, so the full response cannot be produced.
    if (this.parsedTSTokenOnly)
      throw new TSException("Crypto Exception: TSResp toByteArray from a TST", 5);

    if(asn1Obj == null)
      create();

    try {
      byte[] tsr = asn1Obj.getEncoded("DER");
      return (encode ? Util.base64Encode(tsr) : tsr);
    }
    catch(Exception e) {
      if(debugFlag) Trace.print(e);
      throw new TSException("Crypto Exception: TSResp toByteArray", 5);
    }
  }

  /*
   * Dumps info as a string
   */
  public String toString() {
    // In token-only mode the printout describes just the token.
    if (this.parsedTSTokenOnly) {
      if(tstoken != null) 
	return tstoken.toString();
      else
	return "null";
    }

    try {
      if(asn1Obj == null)
	create();
    }
    catch(TSException tste) {
      if(debugFlag) Trace.print(tste);
      return "null";
    }

    String infoString = "\nTSResp: ";
    infoString += "\n" + pkiStatusInfo.toString();
    if(tstoken != null) infoString += "\n" + tstoken.toString();
    infoString += "\n";

    return infoString;
  }

  /*
   * Dumps parseable object info as a string
   */
  public String getDumpString() {
    // In token-only mode asn1Obj is the bare token, so the dump is taken from the token itself.
    if (this.parsedTSTokenOnly) {
      try {
	return tstoken.toASN1Primitive().toString();
      }
      catch(Exception e) {
	if(debugFlag) Trace.print(e);
	return "null";
      }
    }

    try {
      if(asn1Obj == null)
    	create();
      return asn1Obj.toString();
    }
    catch(Exception e) {
      if(debugFlag) Trace.print(e);
      return "null";
    }
  }

  /**
   * Enables/disables debugging console output.
   *
   * @param b a boolean
   */
  public static void setDebug(boolean b) {
    // These are the same shared flags that TSReq.setDebug sets, so the most recent call decides
    // for all of them.
    TSResp.debugFlag = b;
    ESSCertID.setDbg(TSResp.debugFlag);
    IssuerSerial.setDbg(TSResp.debugFlag);
    GenTime.setDbg(TSResp.debugFlag);
    MessageImprint.setDbg(TSResp.debugFlag);
    PKIStatusInfo.setDbg(TSResp.debugFlag);
    PolicyInfo.setDbg(TSResp.debugFlag);
    TSTInfo.setDbg(TSResp.debugFlag);
    TSTSignedData.setDbg(TSResp.debugFlag);
    TSToken.setDbg(TSResp.debugFlag);
  }

  private void print(String msg) {
    Trace.print("[TSResp] " + msg);
  }
}
