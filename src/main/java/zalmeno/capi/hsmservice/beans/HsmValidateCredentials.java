package zalmeno.capi.hsmservice.beans;

/**
 * Holds a user id and password pair. Both fields stay null until set, and the setters store values
 * exactly as given.
 */
public class HsmValidateCredentials {
    private String userid;
    private String password;

    /**
     * @return the userid
     */
    public String getUserid() {
        return userid;
    }

    /**
     * @param userid the userid to set
     */
    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
