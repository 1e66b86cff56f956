package it.sellatec.ellips.fp;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Class to implement View renderer for first column in KeyManagerUI
 * */
class kmanRenderer_first_col extends DefaultTableCellRenderer {

    /**Mask to set value in table cell*/
    protected void setValue(Object value) {
        // Every cell in this column must hold a TokenNode, or the cast throws. The icon and alias
        // replace the default toString text.
        setIcon(((TokenNode)value).getIcon());
        setText(((TokenNode)value).getAlias());
    }

    /**Mask to marke expired certificates*/
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus,
                                                                   int row, int column){
        // Expired entries are painted red. The else branch resets the colour because the same
        // renderer component paints every cell.
        if (((TokenNode)value).isExpired())
            super.setForeground(Color.red);
        else
            super.setForeground(table.getForeground());
        return super.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
    }

}
