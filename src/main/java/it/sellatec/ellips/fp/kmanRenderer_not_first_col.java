/*
 * Paints each cell outside the first column in red when its row's token node is expired, and in
 * the table's normal foreground otherwise.
 */
package it.sellatec.ellips.fp;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Class to implement View renderer for NON-first column in KeyManagerUI
 * */
class kmanRenderer_not_first_col extends DefaultTableCellRenderer {

    /**Mask to marke expired certificates*/
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        // The cell value is not used: the node is fetched by row from the JTreeTable, so the table
        // must be one. The else branch resets the color because one renderer instance paints many
        // cells.
        if( ((JTreeTable)table).getTokenNodeAt(row).isExpired())
            super.setForeground(Color.red);
        else
            super.setForeground(table.getForeground());

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

}
