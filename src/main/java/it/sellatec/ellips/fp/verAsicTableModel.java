package it.sellatec.ellips.fp;

import it.sellatec.ellips.fp.validation.SelectionDialog;

import java.util.Collections;
import java.util.Vector;

import javax.swing.event.TableModelEvent;

/**
 *
 * Modello della tabella della lista delle firme.
 */
class verAsicTableModel extends verTableModel
{
    /**
     * These are the names for the table's columns.
     */
    protected String[] columnNames =
    {
        FPMainFrame.dictionary.getString("VerifyDialog.Directory.label0"),
        FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label4"),
        FPMainFrame.dictionary.getString("VerifyDialog.Directory.label4")
    };
    /**
     * These are the elements of directory data.
     */
    public Vector data = new Vector();
    SelectionDialog v = null;

    /**
     * C-Tor
     */
    public verAsicTableModel(SelectionDialog v)
    {
        super();
        this.v = v;
    }

    /**
     * Nome colonna.
     */
    public String getColumnName(int columnIndex)
    {
        return columnNames[columnIndex];
    }

    /**
     * Restituisce il valore di ogni cella.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        VerifiedDirEntry element;
        // rowIndex must lie in 0..data.size()-1, and every element of data must be a
        // VerifiedDirEntry.
        element = (VerifiedDirEntry) data.elementAt(rowIndex);
        switch (columnIndex)
        {
            case 0: // 1^col: interno
                return element.getFile();

             case 1: // 2^col: stato
                // This must stay a Boolean to match Boolean.class in getColumnClass; JTable's
                // default renderer for Boolean draws a checkbox.
                return element.isSignValid();
            case 2: // 3^col: nota
                return element.getNote(); 

            default:
                return null;
        }
    }

    /**
     * Nessuna cella e' modificabile.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    /**
     * Numero di colonne.
     */
    public int getColumnCount()
    {
        return columnNames.length;
    }

    /**
     * Numero di righe.
     */
    public int getRowCount()
    {
        return data.size();
    }

    /**
     * Classe di oggetti memorizzati in ogni colonna.
     */
    public Class getColumnClass(int columnIndex)
    {
        // Each case here must stay in step with the value getValueAt returns for the same column.
        // Indexes above 2 get null.
        switch (columnIndex)
        {
            case 0: // 1^col: interno
                return "string".getClass();
            case 1: // 2^col: stato
               return Boolean.class;
            case 2: // 3^col: nota
                return "string".getClass();
                

            default:
                return null;
        }
    }

    /**
     * Ordina per una data colonna.
     */
    public void createIndex(int column)
    {
        // The column argument is ignored. The entries' natural order decides the sort, so they
        // must be mutually Comparable.
        Collections.sort(data);
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Ritorna l'oggetto alla riga data.
     */
    public VerifiedDirEntry getTokenNode(int columnIndex)
    {
        // Despite its name, the parameter is a row index into data.
        return (VerifiedDirEntry) data.elementAt(columnIndex);
    }

    // trace
    private void trace(String msg)
    {
        SaveOutput.println("[VerDirTableModel]" + msg);
    }
}
