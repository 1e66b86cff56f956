package it.sellatec.ellips.capi.xades.exception;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.SignatureMode;

/**
 * The document already holds signatures in a mode other than the one asked for.
 */
public class XadesModeException extends CapiException {

    /**
     * @param requested the mode asked for
     * @param found the mode of the signatures already in the document, null when it is none of
     * the known ones
     */
    public XadesModeException(SignatureMode requested, SignatureMode found) {
        super("Signature mode " + requested + " requested, but the document holds "
                + (found == null ? "signatures of another mode" : found + " signatures"), CapiException.WRONG_ARGS);
    }
}
