/*
 * Deprecated token whose session opening stores the pin as the session OTP only when no session is
 * open; asSO is ignored.
 */
package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.CapiException;

@Deprecated
public class ARSSAutomaticSignatureToken extends ARSSSignatureToken{

    @Override
    public void openSession(boolean asSO, String pin) throws CapiException {
        if (!isSessionOpen())
            sessionOtp = pin;

    }
}
