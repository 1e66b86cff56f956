/*
 * Builds the table model for the signers window: five column labels taken from the dictionary,
 * getter names, setter names and column types are handed to the superclass as four arrays of five
 * entries, lined up by position so each index describes one column, with the first column typed as
 * the tree itself.
 */
package it.sellatec.ellips.fp;

import java.util.Date;

/**
 * Implementa il modello utilizzato nelle JTable mostrate nella finestra dei firmatari.
 */
public class TreeSignModel extends TreeDynamicTableModel {

    // Names of the columns.
    private final static String[] columnNames = {
        FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label1"),
        FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label5"),
        FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label6"),
        FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label4"),
        FPMainFrame.dictionary.getString("VerifySignList.SignerTable.label7")
    };

    /** metodi da interrogare per le informazioni da stampare a video */
    private final static String[] methodNames = {
        "getName", "getValidationTime", "hasTS", "getEnvInfo", "getRevisionName"
    };
    
    /**
     * Same order as methodNames; reordering or resizing one array without the others shifts values
     * into the wrong columns.
     */
    private final static String[] setterMethodNames = {
        "setName", "setValidationTime", "setTS", "setEnvInfo", "setRevisionName"
    };

    // Types of the columns.
    private final static Class[] classes = new Class[] {
        TreeTableModel.class, Date.class, int.class,
        EnvelopeInfo.class, String.class
    };

    public TreeSignModel(TreeSign.SignInfo root) {
        super(root, columnNames, methodNames, setterMethodNames, classes);
    }

    @Override
	public boolean isCellEditable(Object node, int column) {
        // Only column 0 is editable; cases 1 and 2 fall through to default, so columns 1 to 4 all
        // return false.
        switch (column) {
            case 0:
                return true;
            case 1:
            case 2:
            default:
                return false;
        }
    }
}
