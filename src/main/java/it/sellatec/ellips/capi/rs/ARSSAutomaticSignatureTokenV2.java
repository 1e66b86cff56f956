package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Estende ARSSSignatureTokenV2 specializzando l'utilizzo per gestire
 * l'autenticazione automatica con il servizio di firma remota.
 *
 * @see ARSSSignatureTokenV2
 */
public class ARSSAutomaticSignatureTokenV2 extends ARSSSignatureTokenV2{

    /**
     * Se la sessione non è attiva registra il pin dell'utente come OTP di sessione,
     * altrimenti non fa nulla.
     */
    @Override
    public void openSession(boolean asSO, String pin) throws CapiException {
        // The asSO flag is not consulted, so an SO login stores the pin as the OTP just like a
        // user login.
        if (!isSessionOpen())
            sessionOtp = pin;

    }
}
