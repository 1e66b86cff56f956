/*
 * Holds the reply to a PKCS#12 request: a numeric status, a message, certificate details, and the
 * pkcs12 and passphrase strings. EjbcaServer.execute fills it by deserializing the JSON reply with
 * flexjson when the command matches GET_P12. It does this through the no-argument constructor and
 * the setters. For this class, execute traces only the reply's length in bytes, not its text.
 */
package it.sellatec.utils;

/**
 * <p>Title: EjbcaResponseToReqP12</p>
 * <p>Description: maps parameters for certificate request.</p>
 */

public class EjbcaResponseToReqP12 {
  /**
   * Defaults to 0 when the reply does not set it. It is the only field that is not a String.
   */
  private int status;
  private String msg;
  private String certificateid;
  private String userid;
  private String subjectdn;
  private String policy;
  private String serialnumber;
  private String refnumber;
  private String notbefore;
  private String notafter;
  /**
   * Kept as received text; nothing here decodes it or pairs it with the passphrase.
   */
  private String pkcs12;
  private String passphrase;

  /**
   * Deserialization builds the object through this constructor before calling the setters, so it
   * must stay public and take no arguments.
   */
  public EjbcaResponseToReqP12() {
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getCertificateid() {
    return certificateid;
  }

  public void setCertificateid(String certificateid) {
    this.certificateid = certificateid;
  }

  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  public String getSubjectdn() {
    return subjectdn;
  }

  public void setSubjectdn(String subjectdn) {
    this.subjectdn = subjectdn;
  }

  public String getSerialnumber() {
    return serialnumber;
  }

  public void setSerialnumber(String serialnumber) {
    this.serialnumber = serialnumber;
  }

  public String getRefnumber() {
    return refnumber;
  }

  public void setRefnumber(String refnumber) {
    this.refnumber = refnumber;
  }

  public String getNotbefore() {
    return notbefore;
  }

  public void setNotbefore(String notbefore) {
    this.notbefore = notbefore;
  }

  public String getNotafter() {
    return notafter;
  }

  public void setNotafter(String notafter) {
    this.notafter = notafter;
  }

  public String getPolicy() {
    return policy;
  }

  public void setPolicy(String policy) {
    this.policy = policy;
  }

  public String getPkcs12() {
    return pkcs12;
  }

  public void setPkcs12(String pkcs12) {
    this.pkcs12 = pkcs12;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }
}
