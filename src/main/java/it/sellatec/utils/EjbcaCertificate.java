/*
 * Holds one certificate's attributes as plain strings, read and written through matching getter
 * and setter pairs. Nothing here validates, parses or converts a value, so the dates and the
 * serial number are kept exactly as given. Fields left unset stay null.
 */
package it.sellatec.utils;

/**
 * <p>Title: EjbcaCertificate</p>
 * <p>Description: maps certificate parameters.</p>
 */

public class EjbcaCertificate {
  /**
   * Every field is a String, including the status and the dates, so any comparison or date
   * arithmetic has to parse them at the point of use.
   */
  private String certificateid;
  private String certstatus;
  private String subjectdn;
  private String policy;
  private String serialnumber;
  private String refnumber;
  /**
   * These four date fields keep whatever text was set into them; no date format is applied or
   * checked here.
   */
  private String authorizationdate;
  private String notbefore;
  private String notafter;
  private String invaliditydate;

  public String getCertificateid() {
    return certificateid;
  }
  public void setCertificateid(String certificateid) {
    this.certificateid = certificateid;
  }
  public String getCertstatus() {
    return certstatus;
  }
  public void setCertstatus(String certstatus) {
    this.certstatus = certstatus;
  }
  public String getSubjectdn() {
    return subjectdn;
  }
  public void setSubjectdn(String subjectdn) {
    this.subjectdn = subjectdn;
  }
  public String getPolicy() {
    return policy;
  }
  public void setPolicy(String policy) {
    this.policy = policy;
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
  public String getAuthorizationdate() {
    return authorizationdate;
  }
  public void setAuthorizationdate(String authorizationdate) {
    this.authorizationdate = authorizationdate;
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
  public String getInvaliditydate() {
    return invaliditydate;
  }
  public void setInvaliditydate(String invaliditydate) {
    this.invaliditydate = invaliditydate;
  }
}
