/*
 * Shows the files to sign as a single-selection JTable backed by a signMultiTableModel built from
 * the given SignMultiDialog, and reports row selection changes back to that dialog. The
 * constructor sets column widths, grid, row height, fonts and a fixed header. Callers fetch the
 * entry behind a row through getTokenNodeAt.
 */
package it.sellatec.ellips.fp;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumn;

public class FileListJTreeTable extends JTable 
{
	SignMultiDialog signMultiDialog=null;

	
   public FileListJTreeTable(SignMultiDialog signMultiDialog,boolean mouselistener) 
   {
	  this.signMultiDialog=signMultiDialog;
      super.setModel(new signMultiTableModel(signMultiDialog));
      
      // Assumes the model has at least three columns. Widths are preferred sizes in pixels, and
      // the first column is the widest.
      TableColumn column=getColumnModel().getColumn(0);
      column.setPreferredWidth(270);
      column=getColumnModel().getColumn(1);
      column.setPreferredWidth(26);
      column=getColumnModel().getColumn(2);
      column.setPreferredWidth(70);
    

      // The listener is attached only when requested, so without it clicks do nothing beyond
      // JTable's default selection.
      if(mouselistener) this.addMouseListener(new signMultiMouseListener(signMultiDialog));
      setShowGrid(true);
      setIntercellSpacing(new Dimension(0,0));
      setRowHeight(20);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      setRowSelectionAllowed(true);
      setBackground(Color.white);
      
      setFont(FPMainFrame.currentFont.deriveFont(Float.valueOf(11))); 
      this.getTableHeader().setFont(FPMainFrame.currentFont.deriveFont(Float.valueOf(11))); 
      this.getTableHeader().setReorderingAllowed(false);
      
   }

   void refresh()
   {  
   }
   
   FileToSignEntry getTokenNodeAt(int row)
   {
	   trace("[getTokenNodeAt] Getting node at "+row);
	   return ((signMultiTableModel)getModel()).getTokenNode(row);
   }

   public void valueChanged(ListSelectionEvent evt)
   {
	   trace("[valueChanged]Selection changed...");
       // The superclass updates its selection state first, so the dialog sees the new selection
       // when it is notified.
       super.valueChanged(evt);
       if(signMultiDialog!=null) signMultiDialog.selectionChanged();
   }
   
   private void trace(String msg)
   {
		SaveOutput.println("[FileListJTreeTable]"+msg);
   }

}
