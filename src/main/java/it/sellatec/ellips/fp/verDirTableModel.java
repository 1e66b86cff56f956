/*
 * Table model for the list of verified files, where each row is one VerifiedDirEntry held in the
 * public data Vector. The six read-only columns are file, name, creation date, signature validity,
 * note and envelope info. Header texts are read from the dictionary when the model is built.
 * createIndex is the only method here that fires a change event, so code that edits data directly
 * must notify listeners itself.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.fp.validation.SelectionDialog;

import java.util.Collections;
import java.util.Vector;

import javax.swing.event.TableModelEvent;

/**
 *
 * Modello della tabella dei file da verificare.
 */
class verDirTableModel extends verTableModel
{

    /** These are the names for the table's columns. */
    protected String[] columnNames =
        {
        FPMainFrame.dictionary.getString("VerifyDialog.Directory.label0"),
        FPMainFrame.dictionary.getString("VerifyDialog.Directory.label1"),
        FPMainFrame.dictionary.getString("VerifyDialog.Directory.label2"),
        FPMainFrame.dictionary.getString("VerifyDialog.Directory.label3"),
        FPMainFrame.dictionary.getString("VerifyDialog.Directory.label4"),
        "  "
    };
    /** These are the elements of directory data. */
    public Vector data = new Vector();
    SelectionDialog v = null;

    // cTor
    public verDirTableModel(SelectionDialog v)
    {
        super();
        this.v = v;
    }

    public String getColumnName(int columnIndex)
    {
        return columnNames[columnIndex];
    }

    /**
     * Rows map one to one onto data elements. A rowIndex outside 0..size-1 makes elementAt throw
     * ArrayIndexOutOfBoundsException, and an element that is not a VerifiedDirEntry fails the
     * cast. Column 5, whose header is blank, shows the envelope info.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        VerifiedDirEntry element;
        element = (VerifiedDirEntry) data.elementAt(rowIndex);

        switch (columnIndex)
        {
            case 0: // 1^col: interno
                return element.getFile();

            case 1: // 2^col: signer
                return element.getName();

            case 2: // 3^col: validità
                return element.getCreated();

            case 3: // 4^col: stato
                return element.isSignValid();
            case 4: // 5^col: nota
                return element.getNote();
            case 5: // 6^col: busta
                return element.getEnvInfo();

            default:
                return null;
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return data.size();
    }

    /**
     * For each column this must name the class getValueAt returns there, since JTable picks
     * renderers by it. Column 3 returns Boolean, so a default JTable shows it as a check box.
     * Indexes outside 0..5 return null.
     */
    public Class getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0: // 1^col: interno
            case 1: // 2^col: signer
            case 4: // 5^col: nota
                return "string".getClass();
            case 2: // 3^col: validità
                return VerifyDate.class;

            case 3: // 4^col: stato
                return Boolean.class;

            case 5: // 6^col: busta
                return EnvelopeInfo.class;

            default:
                return null;
        }
    }

    /**
     * The column argument is ignored: the whole list is sorted by the natural ordering of its
     * elements, so they must be Comparable. The event built with only the model as source tells
     * views that all rows may have changed.
     */
    public void createIndex(int column)
    {
        Collections.sort(data);
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * The argument is used as a row position in data and has the same bounds as rowIndex in
     * getValueAt.
     */
    public VerifiedDirEntry getTokenNode(int columnIndex)
    {
        return (VerifiedDirEntry) data.elementAt(columnIndex);
    }

    // trace
    private void trace(String msg)
    {
        SaveOutput.println("[VerDirTableModel]" + msg);
    }
}
