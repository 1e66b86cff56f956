/*
 * Shows a revocation code in a modal dialog and lets the user either save it to a text file or
 * just acknowledge it. The constructor stores the key manager, alias and code, builds the layout
 * in jbInit and packs the window. The OK button, and a save that succeeds, both hide the dialog
 * and then call kman.performedApplet(0, null, alias). Closing the window from its frame does
 * nothing, so those two paths are the only ways to leave. Every call to setVisible(true)
 * re-centres the dialog on the screen.
 */
package it.sellatec.utils;

import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.KeyManager;
import it.sellatec.ellips.fp.SaveOutput;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This dialog contains revocation code. 
 */
public class SPSaveCodeDialog extends JDialog
{
  /**
   * Inner panel with 8-pixel padding. Through its GridBagLayout it stacks the header, label and
   * code area in a single column.
   */
  JPanel jPanelRevCode = new JPanel(){
	public Insets getInsets(){
	  return new Insets(8,8,8,8);
	}
  };
  JPanel jPanelButton = new JPanel();
  /**
   * Outer panel with 5-pixel padding. It puts the code panel in the centre and the button row
   * along the south edge.
   */
  JPanel jPanelDefault = new JPanel(){
	public Insets getInsets(){
	  return new Insets(5,5,5,5);
	}
  };
  GridBagLayout gridBagLayoutPers = new GridBagLayout();

  JTextArea  	jTextAreaHeader	= new JTextArea();
  JLabel     	jLabelRevoc  	= new JLabel();
  JTextArea  	jTextAreaRevoc 	= new JTextArea();
  JButton 		jButtonOk 		= new JButton();
  JButton 		jButtonSave 	= new JButton();

  /**
   * Receives the completion callback when the user finishes through OK or a successful save.
   */
  KeyManager kman=null;
  SPPersCardDialog parentApplet=null;
  /**
   * The revocation code: shown in the text area and written to the saved file.
   */
  private String revc=null;
  private String alias=null;

  
  public SPSaveCodeDialog(KeyManager kman,SPPersCardDialog parent,String revCode,String alias) {
    // Modal owner dialog, so the caller's setVisible(true) blocks until this dialog is hidden.
    super(parent,FPMainFrame.dictionary.getString("SaveCodeDialog.Title.text"), true);
    // Any exception from building the layout is printed and swallowed, which can leave a partly
    // built dialog.
    try {
      this.kman = kman;
      this.parentApplet = parent;
      this.revc=revCode;
      this.alias=alias;
      jbInit();
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  
  void jbInit() throws Exception {
    jPanelRevCode.setLayout( gridBagLayoutPers );
    this.setResizable(false);
    // The frame's close button is ignored, so the user cannot leave without kman being notified.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    
   
    jTextAreaHeader.setFont(FPMainFrame.currentFont);
    jTextAreaHeader.setLineWrap(true);
    jTextAreaHeader.setWrapStyleWord(true);
    jTextAreaHeader.setEditable(false);
    // The dialog's background colour and no editing make this area read like a label that still
    // wraps words at 30 columns.
    jTextAreaHeader.setBackground(this.getBackground());
    jTextAreaHeader.setColumns(30);	
    // The header is a dictionary message followed by the Save button's own label.
    jTextAreaHeader.setText(FPMainFrame.dictionary.getString("SaveCodeDialog.jTextAreaHeader.text")+" "+ FPMainFrame.dictionary.getString("SaveCodeDialog.jButtonSave.text"));
    
    jLabelRevoc.setFont(FPMainFrame.currentFont);
    jLabelRevoc.setText(FPMainFrame.dictionary.getString("SaveCodeDialog.jLabelRevoc.text"));
    
    jTextAreaRevoc.setFont(FPMainFrame.currentFont);
    jTextAreaRevoc.setLineWrap(true);
    jTextAreaRevoc.setWrapStyleWord(true);
    jTextAreaRevoc.setEditable(false);
    jTextAreaRevoc.setBackground(Color.white);
    jTextAreaRevoc.setBorder(BorderFactory.createLoweredBevelBorder());
    jTextAreaRevoc.setText(this.revc);
    
    
    jButtonOk.setFont(FPMainFrame.currentFont);
    jButtonOk.setText(FPMainFrame.dictionary.getString("SaveCodeDialog.jButtonOk.text"));
    jButtonOk.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Hiding first releases the modal block in the caller, and only then is the key manager
        // notified.
        SPSaveCodeDialog.this.setVisible(false);
		kman.performedApplet(0,null,alias);
      }
    });
    
    
    jButtonSave.setFont(FPMainFrame.currentFont);
    jButtonSave.setText(FPMainFrame.dictionary.getString("SaveCodeDialog.jButtonSave.text"));
    jButtonSave.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SPSaveCodeDialog.this.saveCodes();
      }
    });
    jPanelButton.add(this.jButtonSave);
    jPanelButton.add(this.jButtonOk);
    
    this.jPanelDefault.setLayout(new BorderLayout());
    this.jPanelDefault.add(this.jPanelRevCode,BorderLayout.CENTER);
    this.jPanelDefault.add(this.jPanelButton,BorderLayout.SOUTH);
    this.getContentPane().add(this.jPanelDefault);
    
    //Revocation code
    jPanelRevCode.setBorder(BorderFactory.createEtchedBorder());
    jPanelRevCode.add(jTextAreaHeader, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
    jPanelRevCode.add(jLabelRevoc, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 1, 5), 0, 0));
    jPanelRevCode.add(jTextAreaRevoc, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 1, 5), 0, 0));
    
  }
  
  
  //	Centers the dialog on the screen before showing it
  public void setVisible(boolean showit){

		if(showit){
	      //	position this object
	      this.pack();
	      // Centre = half the screen minus half the dialog; for example, a 1920-pixel screen and a
	      // 400-pixel dialog give x = 960 - 200 = 760.
	      int x = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2)-(this.getWidth()/2);
	      int y = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2)-(this.getHeight()/2);
	      this. setLocation(new Point(x, y));
	    }
		super.setVisible(showit);
		// Focus is requested on Save after every call, including hides.
		jButtonSave.requestFocus();
  }
  
  
  protected void saveCodes(){
	  
	  // The SAVE-mode file chooser blocks at setVisible(true) until the user picks a file or
	  // cancels.
	  FileDialog fd=new FileDialog(this,FPMainFrame.dictionary.getString("SaveCodeDialog.FileDialog.title"),FileDialog.SAVE);
	  fd.setFile("RevocationCode.txt");//semplice etichetta per note
	  fd.setVisible(true);
	  // A null file means the user cancelled; nothing is written and this dialog stays open.
	  if(fd.getFile()!=null){//una selezione e' stata compiuta
		String fileName=fd.getDirectory()+fd.getFile();
		try{        
			// Opening the stream creates or overwrites the file, and this is the only step here
			// that can throw IOException, because PrintWriter's print methods do not throw it.
			PrintWriter pw=new PrintWriter(new FileOutputStream(fileName)) ;
			pw.println("Revocation code: "+this.revc);
			pw.flush();
			pw.close();
			// Only after the write does the dialog close and notify kman, with the same arguments
			// as OK.
			this.setVisible(false);
			kman.performedApplet(0,null,alias);
		}
		catch(IOException e){
			// On failure the dialog stays open so the user can retry after the error box.
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			JOptionPane.showMessageDialog(this,FPMainFrame.dictionary.getString("SaveCodeDialog.SaveError.message"),FPMainFrame.dictionary.getString("Applet.Error.title"),JOptionPane.ERROR_MESSAGE);
			return;
		}  
	  }
  }
 
  
  private void trace(String msg){
    SaveOutput.println("[SPSaveCodeDialog]"+msg);
  }

}
