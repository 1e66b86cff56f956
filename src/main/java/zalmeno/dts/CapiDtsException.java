package zalmeno.dts;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Exception da utilizzarsi per gli errori DTS
 */
public class CapiDtsException extends CapiException {

    /**
     * Costruttore
     *
     * @param message errore testuale
     */
    public CapiDtsException(String message) {
        // Without an explicit code, every DTS error carries 93000.
        super(message, CapiException.DTS_ERROR);
    }

    /**
     * Costruttore
     *
     * @param message errore testuale
     * @param errorCode codice errore
     */
    public CapiDtsException(String message, int errorCode) {
        super(message, errorCode);
    }

}
