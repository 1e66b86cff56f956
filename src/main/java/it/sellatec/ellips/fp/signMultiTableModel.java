package it.sellatec.ellips.fp;

import java.util.Collections;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 *
 * Modello della lista dei documenti da firmare.
 */
class signMultiTableModel extends AbstractTableModel {

    /** These are the names for the table's columns. */
    protected String[] columnNames =
    {
        FPMainFrame.dictionary.getString("SignMultiDialog.toSign.label0"),
        FPMainFrame.dictionary.getString("SignMultiDialog.toSign.label1"),
        FPMainFrame.dictionary.getString("SignMultiDialog.toSign.label2")
    };
    /** These are the elements of directory data. */
    public Vector data = new Vector();
    SignMultiDialog v = null;

    /**
     * cTor
     */
    public signMultiTableModel(SignMultiDialog v) {
        super();
        this.v = v;
    }

    /**
     * Nome colonna.
     */
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    /**
     * Restituisce il valore di ogni cella.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        FileToSignEntry element;
        // Any rowIndex outside 0..data.size()-1 throws ArrayIndexOutOfBoundsException, and every
        // element of data must be a FileToSignEntry or the cast fails.
        element = (FileToSignEntry) data.elementAt(rowIndex);
        switch (columnIndex) {
            case 0:
                return element.getFileName();
            case 1:
                return element.getDimension();
            case 2:
                return element.getType();
            default:
                return null;
        }
    }

    /**
     * Nessuna cella e' modificabile.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Numero di colonne.
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Numero di righe.
     */
    public int getRowCount() {
        return data.size();
    }

    /**
     * Classe di oggetti memorizzati in ogni colonna.
     */
    public java.lang.Class getColumnClass(int columnIndex) {
        // Every column reports String.class, whatever type the entry getter returns.
        return "string".getClass();
    }

    /**
     * Ordina per una data colonna.
     */
    public void createIndex(int column) {
        // The column argument is ignored. Rows are sorted by the entries' natural order, so all
        // elements must be mutually Comparable or the sort throws ClassCastException.
        Collections.sort(data);
        // A whole-table event makes the JTable reread every row after the reorder.
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Ritorna l'oggetto alla riga data.
     */
    public FileToSignEntry getTokenNode(int columnIndex) {
        // Despite its name, the parameter is a row index into data.
        return (FileToSignEntry) data.elementAt(columnIndex);
    }

    // trace
    private void trace(String msg) {
        SaveOutput.println("[FileListTableModel]" + msg);
    }
}
