/*
 * Table that lists signed-directory or ASiC verification entries with icons, tooltips and
 * formatted dates. The constructor builds three cell renderers (signature validity icon, warning
 * icon with tooltip, and dates with a timestamp icon) and then installs the model, which triggers
 * the column layout in setModel. setModel picks the layout from the model's type and assigns the
 * renderers to specific columns. Selection changes are forwarded to the owning SelectionDialog so
 * it can react to the chosen row.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.fp.validation.SelectionDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.SimpleDateFormat;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This is the extension of JTable for VerifyPanel to show a signed directory.
 * The JTable is customized with icons, tooltips and renderers
 */

public class VerDirJTreeTable extends JTable {

  /**
   * Owning dialog; may be null, in which case selection changes are not forwarded.
   */
  SelectionDialog verDir = null;
  DefaultTableCellRenderer verDirRenderer_isSignValid;
  DefaultTableCellRenderer verDirRenderer_isDigestValid;
  DefaultTableCellRenderer verDirRenderer_date;

  public VerDirJTreeTable(SelectionDialog verDir) {
	  
    this.verDir = verDir;
    
    // Icons are loaded once from the classpath and shared by the renderers below.
    final ImageIcon imageSignOk = new ImageIcon(getClass().getResource("/images/ok16.png"));
    final ImageIcon imageSignWrong = new ImageIcon(getClass().getResource("/images/ko16.png"));
    final ImageIcon imageOro = new ImageIcon (getClass().getResource("/images/ts16.png")); // Oro (Gold)
    final ImageIcon imageSignWarn = new ImageIcon(getClass().getResource("/images/warning16.png"));
    
    // Shows no icon for null, the ok icon for Boolean true and the ko icon for any other value;
    // null is passed to super so the cell has no text.
    verDirRenderer_isSignValid = new DefaultTableCellRenderer() {

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {

			if(value == null)
				setIcon(null);
			else if(value.equals(new Boolean("true")))
				setIcon(imageSignOk);
			else
				setIcon(imageSignWrong);
			setHorizontalAlignment(CENTER);
			
			return super.getTableCellRendererComponent(table, null,
					isSelected, hasFocus, row, col);
		}	
    };
    
    // Values are EnvelopeInfo objects; a non-null error message shows the warning icon with the
    // message as tooltip.
    verDirRenderer_isDigestValid = new DefaultTableCellRenderer() {
    	
    	public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {

    		// The same renderer component paints every cell, so the tooltip is reset each time to
    		// avoid carrying it over from another row.
    		setToolTipText(null);
    		if (value == null)
    			setIcon(null);
    		else {
    			if (((EnvelopeInfo)value).getErrMsg() != null){
    				setIcon(imageSignWarn);
    				setToolTipText(((EnvelopeInfo)value).getErrMsg());
    			}  
    			else
    				setIcon(null); // in caso di icona cambiata in dialog, necessario ripulirla
    		}
			setHorizontalAlignment(CENTER);

			return super.getTableCellRendererComponent(table, null,
					isSelected, hasFocus, row, col);
		}
		
    };
    
    // Values are VerifyDate objects rendered as text; timestamped dates get the gold icon.
    verDirRenderer_date = new DefaultTableCellRenderer() {
    	
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {

			// The default pattern starts with three spaces, output literally before
			// non-timestamped dates; timestamped dates use the pattern without them next to their
			// icon.
			SimpleDateFormat sdfInput = new SimpleDateFormat("   dd/MM/yy HH:mm:ss"); 
    		if (value == null)
    			setIcon(null);
    		else { 
    			if (((VerifyDate)value).isTimeStamped()){
    				setIcon(imageOro);
    				sdfInput = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    			}  
    			else
    				setIcon(null); // in caso di icona cambiata in dialog, necessario ripulirla
    		}
    		if (value != null) {
    			  // Replaces the VerifyDate with its formatted string before super paints it.
    			  value = sdfInput.format(((VerifyDate)value).getDate());
            }
    		else
              value = null;
    		
			setHorizontalAlignment(LEFT);
			return super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, col);
		}
		
    }; 
    
    // Must come after the renderers are built, because setModel installs them on the columns.
    setModel(new verDirTableModel(verDir));
  }
  
  void refresh() {}

  /**
   * Sets the new table model.
   */

  public void setModel(TableModel tableModel) {
    // Column setup runs only for the two known model types; any other model keeps JTable defaults.
    super.setModel(tableModel);
    if (tableModel instanceof verDirTableModel) {
    	// Six-column layout: dates in column 2, signature validity in 3, envelope warnings in 5.
    	TableColumn column = getColumnModel().getColumn(0);
    	column.setPreferredWidth(280);
    	column = getColumnModel().getColumn(1);
    	column.setPreferredWidth(220);
    	column = getColumnModel().getColumn(2);
    	column.setCellRenderer(verDirRenderer_date);
    	column.setPreferredWidth(210);
    	column = getColumnModel().getColumn(3);
    	column.setCellRenderer(verDirRenderer_isSignValid);
    	column.setPreferredWidth(65);
    	column = getColumnModel().getColumn(4);
    	column.setPreferredWidth(200);
    	column = getColumnModel().getColumn(5);
    	column.setCellRenderer(verDirRenderer_isDigestValid);
    	column.setPreferredWidth(10);
    	// Adds a listener that passes mouse events to the owning dialog.
    	addMouseListener(new verDirMouseListener(verDir));
    	setShowGrid(true);
    	setIntercellSpacing(new Dimension(0,0));
    	setRowHeight(20);
    	setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	setRowSelectionAllowed(true);
    	this.setBackground(Color.white);
    	// Table and header use the current application font at 11 points.
    	this.setFont(FPMainFrame.currentFont.deriveFont(new Integer(11).floatValue()));
	   	this.getTableHeader().setFont(FPMainFrame.currentFont.deriveFont(new Integer(11).floatValue()));
	   	this.getTableHeader().setReorderingAllowed(false);
    }
    else if (tableModel instanceof verAsicTableModel) {
    	// Three-column layout with signature validity in column 1 and no date or warning columns.
    	TableColumn column = getColumnModel().getColumn(0);
    	column.setPreferredWidth(280);
    	column = getColumnModel().getColumn(1);
    	column.setCellRenderer(verDirRenderer_isSignValid);
    	column.setPreferredWidth(65);
    	column = getColumnModel().getColumn(2);
    	column.setPreferredWidth(200);
    	addMouseListener(new verDirMouseListener(verDir));
    	setShowGrid(true);
    	setIntercellSpacing(new Dimension(0,0));
    	setRowHeight(20);
    	setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	setRowSelectionAllowed(true);
    	this.setBackground(Color.white);
    	this.setFont(FPMainFrame.currentFont.deriveFont(new Integer(11).floatValue()));
	   	this.getTableHeader().setFont(FPMainFrame.currentFont.deriveFont(new Integer(11).floatValue()));
	   	this.getTableHeader().setReorderingAllowed(false);
    }
  }

  /**
   * Get the node by row index.
   */

  VerifiedDirEntry getTokenNodeAt(int row) {
    trace("[getTokenNodeAt] Getting node at " + row);
    // Assumes the current model is a verTableModel; any other model fails on this cast.
    return ((verTableModel)getModel()).getTokenNode(row);
  }

  public void valueChanged(ListSelectionEvent evt) {
    trace("[valueChanged]Selection changed...");
    // Lets JTable update its own selection first, then notifies the dialog.
    super.valueChanged(evt);
    if (verDir != null) verDir.selectionChanged();
  }

  private void trace(String dataToTrace) {
    SaveOutput.println("[VerDirJTreeTable]" + dataToTrace);
  }

}
