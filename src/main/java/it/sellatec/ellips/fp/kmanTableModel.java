/*
 * Backs the KeyManager's object table with one TokenNode row per object listed on the current
 * token, and columns for the node itself, its description and its size. refresh rebuilds the rows
 * from the token and sorts them by TokenNode's natural order; the list stays empty while the
 * KeyManager has no logged token. createIndex sorts again and notifies listeners.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.provider.Token;

import java.util.Collections;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table model listing the token objects shown by the KeyManager
 * */
class kmanTableModel extends AbstractTableModel {

    /**
     * Headers come from the dictionary when the model is created; getColumnCount follows this
     * array's length.
     */
    protected String[] columnNames={ FPMainFrame.dictionary.getString("TokenSystemModel.TableLabel.Object"),
            FPMainFrame.dictionary.getString("TokenSystemModel.TableLabel.Type"),
            FPMainFrame.dictionary.getString("TokenSystemModel.TableLabel.Size") };
    public Vector data = new Vector();
    KeyManager kman = null;

    public kmanTableModel(KeyManager kman){

        this.kman = kman;
        // Rows are loaded at once, so the table has data on first display.
        refresh();
    }

    /**
     * Refresh table model to engage updates
     * */
    public void refresh(){

        try{
            // data is replaced first, so a failure or a logged-out token leaves an empty list, not
            // stale rows; refresh fires no table event itself.
            data = new Vector();
            if (!kman.isTokenLogged)
                return;
            Token cps = FPMainFrame.cps;
            // The object filter byte comes from the configuration key pkcs11.showObjectFilter,
            // with 14 as its default, and is passed to the token unchanged.
            String[] aliases=cps.listObjects(null, (byte)FPMainFrame.cfg.getIntElement("pkcs11.showObjectFilter",14));

            if (aliases != null) {
                for (int i=0;i<aliases.length;i++) {
                    data.addElement(new TokenNode(aliases[i]));
                }
            }
            // Collections.sort needs the TokenNode elements to be mutually Comparable; any
            // exception here is caught below and only printed.
            Collections.sort(data);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String getColumnName(int columnIndex){
        return columnNames[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex){
        TokenNode element = (TokenNode) data.elementAt(rowIndex);
        switch(columnIndex){
            //TokenNode is the alias
            case(0):
                return element;
                //descr is a string
            case(1):
                return element.getDescr();
                //size shown as text
            case(2):
                // A negative dimension means the size is not available; for example 1024 gives
                // "1024 bytes".
                int dim = element.getDimension();
                if(dim < 0)
                    return FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable");
                else return ""+dim+" bytes";
            default:
                return null;
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // The class is taken from row 0, so column 0 reports TokenNode, which
        // kmanRenderer_first_col expects.
        return getValueAt(0, columnIndex).getClass();
    }

    /**
     * The column argument is not used; the sort always follows the TokenNode natural order and is
     * followed by a full table-changed event so views repaint.
     */
    public void createIndex(int column){
        Collections.sort(data);
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Despite its parameter name, the index selects an entry of data, that is, a row.
     */
    public TokenNode getTokenNode(int columnIndex) {
        return (TokenNode) data.elementAt(columnIndex);
    }

    private void trace(String msg){
        SaveOutput.println("[kmanTableModel]" + msg);
    }
}
