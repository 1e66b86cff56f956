package it.sellatec.ellips.fp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Class to implement listener inside SignMultiDialog
 * Catches mouse click for entries selection
 * */
class signMultiMouseListener extends MouseAdapter {

    /// Parent dialog
    SignMultiDialog signMultiDialog = null;

    /**
     * Creates a new listener for the given dialog
     * @param signMultiDialog Parent dialog
     * */
    signMultiMouseListener(SignMultiDialog signMultiDialog) {
        this.signMultiDialog = signMultiDialog;
    }

    /**
     * Implement double click events
     * @param mouseEvt Double click over entry in UI
     * */
    public void mouseClicked(MouseEvent mouseEvt) {
        // Every click is traced with its count.
        SaveOutput.println("Mouse clicked: # of clicks: "+mouseEvt.getClickCount());
        super.mouseClicked(mouseEvt);
        // Releases doubleclick
        if (mouseEvt.getClickCount()==2 && signMultiDialog != null){
            signMultiDialog.doubleClicked();
        }
    }

}
