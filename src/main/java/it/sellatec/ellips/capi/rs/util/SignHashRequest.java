/*
 * Wraps a SignHashInnerRequest in a single request property, with a getter and setter, and exposes
 * a SHA-256 type name constant taken from Constants for use when building sign-hash requests.
 */
package it.sellatec.ellips.capi.rs.util;

import it.sellatec.vol.utils.Constants;

public class SignHashRequest
{
    public static final String TYPE_SHA256 = Constants.SHA256;

    // ====================================================================
    // properties
    // ====================================================================
    private SignHashInnerRequest request;

    // ====================================================================
    // getters & setters
    // ====================================================================
    public SignHashInnerRequest getRequest() { return request; }
    public void setRequest(SignHashInnerRequest request) { this.request = request; }
}
