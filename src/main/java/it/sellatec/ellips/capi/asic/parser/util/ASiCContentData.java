package it.sellatec.ellips.capi.asic.parser.util;

import it.sellatec.ellips.capi.asic.utils.MetaInfSignatureInfo;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class used to store the contents data object of ASiC data object.
 * 
 */
public class ASiCContentData {

    private InputHandler contentData = null;

    /**
     * Stays false until a caller sets it. No hash is computed in this class.
     */
    private boolean hashValid = false;

    private MetaInfSignatureInfo metaInfReferenced = null;

    /**
     * Returns an {@link InputStream} cointaining the document data.
     * 
     * @return
     */
    public InputStream getContentData() {
        try {
            // Each call asks the handler for a new stream, so the data can be read more than once.
            // On IOException the error is logged and null is returned. A handler must be set
            // before calling this.
            return contentData.getInputAsNewStream();
        } catch (IOException ex) {
            Logger.getLogger(ASiCContentData.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Returns the {@link InputHandler} containing the representation of the document atteched to the ASiC container.
     * 
     * @return
     */
    public InputHandler getContentDataHandler() {
        // Returns the handler itself, not a stream.
        return contentData;
    }

    /**
     * Sets the {@link InputHandler} containing the document contents.
     * 
     * @param contentData
     */
    public void setContentData(InputHandler contentData) {
        this.contentData = contentData;
    }

    /**
     * Tells whether the hash computed on the data and the one stored in the {@link MetaInfSignatureInfo} match.
     * 
     * @return True if the hashes match, false otherwise.
     */
    public boolean isHashValid() {
        return hashValid;
    }

    /**
     * Sets the hash validity.
     * 
     * @param hashValid
     */
    public void setHashValid(boolean hashValid) {
        this.hashValid = hashValid;
    }

    /**
     * Gets a reference to the associated {@link MetaInfSignatureInfo} instance.
     * 
     * @return
     */
    public MetaInfSignatureInfo getMetaInfReferenced() {
        return metaInfReferenced;
    }

    /**
     * Sets the associated {@link MetaInfSignatureInfo} instance.
     * 
     * @param metaInfReferenced
     */
    public void setMetaInfReferenced(MetaInfSignatureInfo metaInfReferenced) {
        this.metaInfReferenced = metaInfReferenced;
    }
}
