package it.sellatec.ellips.fp;

import it.sellatec.ellips.fp.validation.SelectionDialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * Classe accessoria per i click sulla tabella "Verifica Directory".
 */
class verDirMouseListener
        extends MouseAdapter
{

    SelectionDialog verDir = null;
    
    verDirMouseListener(SelectionDialog verDir)
    {
        super();
        this.verDir = verDir;
    }

    // click mouse su riga tabella
    public void mouseClicked(MouseEvent mouseEvt)
    {
        // MouseAdapter's handler does nothing, so a click has no effect here.
        super.mouseClicked(mouseEvt);

    }
}
