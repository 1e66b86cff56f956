package it.sellatec.ellips.fp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class to implement KeyManagerUI mouse listener
 * */
class kmanMouseListener extends MouseAdapter {

    // KeyManagerUI to be listened
    KeyManager kMan = null;

    /// Listener constructor
    kmanMouseListener(KeyManager kMan) {
        // Clicks get only the default MouseAdapter handling, which does nothing.
        this.kMan = kMan;
    }

    /// Implements click event
    public void mouseClicked(MouseEvent mouseEvt) {
        // Default handling only
        super.mouseClicked(mouseEvt);
    }
}
