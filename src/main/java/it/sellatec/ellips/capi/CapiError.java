package it.sellatec.ellips.capi;

/**
 * Rappresenta un errore che incapsula una CapiException
 */
class CapiError extends Error{
	private CapiException capiException;
	
	/**
     * Costruttore che crea la CapiException con il messaggio e il codice dati
     */
	CapiError(String msg, int code){
		super(msg);
		capiException = null;
		capiException = new CapiException(msg, code);
	}

	/**
     * Costruttore che incapsula la CapiException passata
     * @param exc CapiException
     */
	CapiError(CapiException exc){
		super(exc.getMessage());
		capiException = null;
		capiException = exc;
	}

	/**
     * Ritorna il capiException
     */
	CapiException getCapiException() {
		return capiException;
	}
}
