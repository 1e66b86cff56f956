package it.sellatec.ellips.fp;

import javax.swing.table.AbstractTableModel;

/**
 *
 * Modello astratto per le tabelle dei file verificati.
 */
abstract class verTableModel extends AbstractTableModel
{
    /**
     * This lets callers get the VerifiedDirEntry at a row from any verification table model. The
     * argument is a row index.
     */
    public abstract VerifiedDirEntry getTokenNode(int columnIndex);
}
