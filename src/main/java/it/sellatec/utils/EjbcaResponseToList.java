package it.sellatec.utils;

/**
 * <p>Title: EjbcaResponseToList</p>
 * <p>Description: maps the reply to a login: the user and the list of his certificates.</p>
 */

public class EjbcaResponseToList {
  /**
   * Status and message are kept next to the user data, so a reply can be checked before those
   * fields are used.
   */
  private int status;
  private String msg;
  private String userid;
  private EjbcaCertificate[] certificates = new EjbcaCertificate[0];

  /**
   * The no-argument constructor is needed because EjbcaServer deserializes replies into this class
   * by type.
   */
  public EjbcaResponseToList() {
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

  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  public EjbcaCertificate[] getCertificates() {
    return certificates;
  }

  public void setCertificates(EjbcaCertificate[] certificates) {
    this.certificates = certificates;
  }
}
