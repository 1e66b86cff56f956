/*
 * Builds a modal progress dialog for an object-rename operation that the user cannot close: a text
 * label above an indeterminate progress bar, centred on the screen when shown. RenameObjectWK
 * changes the label through setOperation as it moves through its steps and hides the dialog when
 * it finishes.
 */
package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/*Modal dialog visualized when rename operation is running. 
 * No custom information are displayed but 
 * only processing waiting bar plus the info
 * on the operation.*/
class RenameObjDialog  extends JDialog  {
     
	/**
	 * Starts with the deleting text; setOperation replaces it for each step.
	 */
	JLabel jLabelInfo=new JLabel(FPMainFrame.dictionary.getString("RenameObjDialog.Operation.deleting"));
    KeyManager caller=null;
    
    JProgressBar jProgressBar=null;
	
    public RenameObjDialog(KeyManager caller) {
        // The third argument makes the dialog modal over its caller.
        super(caller,FPMainFrame.dictionary.getString("RenameObjDialog.Dialog.title"),true);
        
        this.caller=caller;
        /*disabling the ability to close the dialog while the operation is running
         * (a sort of synchronized execution).*/
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        
    	// Overriding getInsets gives the panel a fixed 10-pixel margin on every side.
    	JPanel infoPanel=new JPanel()
   		{    			
   			@Override
   			public Insets getInsets()   			
   			{   				    			
   				int top=10;
    			int left=10;
    			int bottom=10;
    			int right=10;
    			return new Insets(top,left,bottom,right);
   			}
   			    			
   		};    	
    	
    	jProgressBar=new JProgressBar(JProgressBar.HORIZONTAL);    	
    	jProgressBar.setIndeterminate(true);
    	jLabelInfo.setFont(FPMainFrame.currentFont);
    	
    	infoPanel.setLayout(new GridBagLayout());
    	
    	infoPanel.add(jLabelInfo,new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2,5,1,5),0,0));
    	// Both components sit in column 1, the label in row 0 and the bar in row 1; the bar's
    	// ipadx of 70 adds internal width padding.
    	infoPanel.add(jProgressBar,new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2,5,1,5),70,0));
    	this.getContentPane().add(infoPanel);
        
    }
   
    
    /**
     * Packs and centres only when showing: with a 1920x1080 screen and a 300x100 dialog, x = 960 -
     * 150 = 810 and y = 540 - 50 = 490.
     */
    public void setVisible(boolean visible)
    {
        if(visible==true){
            pack();            
            // centro la dialog sullo schermo
            
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - this.getWidth() / 2;
            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - this.getHeight() / 2;
            this.setLocation(new Point(xPos, yPos));
        }
        super.setVisible(visible);
    }        
    
    void  setOperation(String operation)
    {
    	jLabelInfo.setText(operation);
    }
}
