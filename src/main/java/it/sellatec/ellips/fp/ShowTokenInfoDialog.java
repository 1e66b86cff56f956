/*
 * Shows a modal dialog with twelve read-only text fields of token information, each beside a
 * localized label, plus a checkbox whose state is stored as the TOKEN_ATR_CHECK configuration
 * setting. The constructor builds the layout, keeps the dialog hidden and starts a
 * ShowTokenInfoWorker. The worker then calls disableDoneOperation, then fillFields with the values
 * it read, then enableDoneOperation. fillFields puts the values in the fields and opens the
 * dialog, and the OK button, Enter or Escape hide it again. Every call to setVisible, whether it
 * shows or hides the dialog, writes the checkbox state to the configuration and saves the file.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

/**
 * Keeps its widgets as fields so that fillFields, setVisible and the key and button listeners can
 * reach them after jbInit has laid them out.
 */
public class ShowTokenInfoDialog extends JDialog {
	
	/**
	 * Worker created and started by the constructor; it reads the token data and hands it back
	 * through fillFields and the OK-button enable and disable methods.
	 */
	ShowTokenInfoWorker tkInfoWK = null;
	/**
	 * Returning fixed insets gives the content a 5-pixel margin on every side, replacing whatever
	 * insets a border would give.
	 */
	JPanel mainPanel = new JPanel() {
		public Insets getInsets() {
			return new Insets(5, 5, 5, 5);
		}
	};
	/**
	 * Used only by mainPanel; jbInit sets its gaps twice, and the later values of 5 are the ones
	 * in effect.
	 */
	BorderLayout borderLayout1 = new BorderLayout();
	JButton jButtonOK = new JButton();
	JPanel jPanelInfo = new JPanel();
	JPanel jPanelATRCheck = new JPanel();
	JPanel jPanelButton = new JPanel();
	/**
	 * Set on both jPanelInfo and jPanelATRCheck; GridBagLayout stores constraints per component,
	 * so one instance can serve two panels whose components differ.
	 */
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabelInfo1 = new JLabel();
	JLabel jLabelInfo2 = new JLabel();
	JLabel jLabelInfo3 = new JLabel();
	JLabel jLabelInfo4 = new JLabel();
	JLabel jLabelInfo5 = new JLabel();
	JLabel jLabelInfo6 = new JLabel();
	JLabel jLabelInfo7 = new JLabel();
	JLabel jLabelInfo8 = new JLabel();
	JLabel jLabelInfo9 = new JLabel();
	JLabel jLabelInfo10 = new JLabel();
	JLabel jLabelInfo11 = new JLabel();
	JLabel jLabelInfo12 = new JLabel();
	
	JTextField jTextFieldInfo1 = new JTextField();
	JTextField jTextFieldInfo2 = new JTextField();
	JTextField jTextFieldInfo3 = new JTextField();
	JTextField jTextFieldInfo4 = new JTextField();
	JTextField jTextFieldInfo5 = new JTextField();
	JTextField jTextFieldInfo6 = new JTextField();
	JTextField jTextFieldInfo7 = new JTextField();
	JTextField jTextFieldInfo8 = new JTextField();
	JTextField jTextFieldInfo9 = new JTextField();
	JTextField jTextFieldInfo10 = new JTextField();
	JTextField jTextFieldInfo11 = new JTextField();
	JTextField jTextFieldInfo12 = new JTextField();
	
	
	FlowLayout flowLayout1 = new FlowLayout();
	TitledBorder titledBorder1;
	public Timer timer;
	JFrame parent = null;
	/**
	 * Its selected state mirrors the TOKEN_ATR_CHECK setting: jbInit loads it and every setVisible
	 * call writes it back.
	 */
	JCheckBox jCheckBoxATR = new JCheckBox();

	int val = 0;

	/**
	 * Builds the dialog hidden and starts the worker at once, so the dialog first appears when the
	 * worker's data reaches fillFields. An exception from layout or from starting the worker is
	 * only printed, and the dialog is left as far as it got.
	 */
	public ShowTokenInfoDialog(JFrame owner) {
		
		// The third argument makes the dialog modal, so showing it blocks the caller until the
		// dialog is hidden.
		super(owner,FPMainFrame.dictionary.getString("ShowTokenInfoDialog.title"), true);
		
		this.parent = owner; 
		try {
			jbInit();
			// This already goes through the overridden setVisible, so constructing the dialog
			// writes the checkbox state to the configuration and saves the file.
			setVisible(false);
			
			// Started after jbInit so that the button and fields the worker's callbacks touch
			// already exist.
			tkInfoWK	=	new ShowTokenInfoWorker(this);
			tkInfoWK.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Creates and lays out every component. It must finish before the worker starts, because the
	 * worker's callbacks use jButtonOK and the text fields.
	 */
	void jbInit() throws Exception {

		titledBorder1 = new TitledBorder("");
	    mainPanel.setLayout(borderLayout1);
	    borderLayout1.setHgap(3);
	    setResizable(false);
		// set the default font to display the dialog text
	    setFont(FPMainFrame.currentFont);

	    jButtonOK.setFont(FPMainFrame.currentFont);
	    jButtonOK.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.okButton.label"));
	    // OK only hides the dialog and does not dispose it; hiding goes through the overridden
	    // setVisible, so the checkbox setting is saved.
	    jButtonOK.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	    	  setVisible(false);
		      }
	    });

	    jPanelInfo.setLayout(gridBagLayout1);
	    jPanelATRCheck.setLayout(gridBagLayout1);
		jPanelInfo.setBorder(BorderFactory.createEtchedBorder());
		jPanelATRCheck.setBorder(BorderFactory.createEtchedBorder());

		// These replace the horizontal gap of 3 set above, so the three panels are 5 pixels apart
		// in both directions.
		borderLayout1.setHgap(5);
	    borderLayout1.setVgap(5);

	    jLabelInfo1.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info1.label"));
	    jLabelInfo2.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info2.label"));
	    jLabelInfo3.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info3.label"));
	    jLabelInfo4.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info4.label"));
	    jLabelInfo5.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info5.label"));
	    jLabelInfo6.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info6.label"));
	    jLabelInfo7.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info7.label"));
	    jLabelInfo8.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info8.label"));
	    jLabelInfo9.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info9.label"));
	    jLabelInfo10.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info10.label"));
	    jLabelInfo11.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info11.label"));
	    jLabelInfo12.setText(FPMainFrame.dictionary.getString("ShowTokenInfoDialog.info12.label"));

		
		jLabelInfo1.setFont(FPMainFrame.currentFont);				
		jLabelInfo2.setFont(FPMainFrame.currentFont);				
		jLabelInfo3.setFont(FPMainFrame.currentFont);				
		jLabelInfo4.setFont(FPMainFrame.currentFont);				
		jLabelInfo5.setFont(FPMainFrame.currentFont);				
		jLabelInfo6.setFont(FPMainFrame.currentFont);				
		jLabelInfo7.setFont(FPMainFrame.currentFont);				
		jLabelInfo8.setFont(FPMainFrame.currentFont);				
		jLabelInfo9.setFont(FPMainFrame.currentFont);				
		jLabelInfo10.setFont(FPMainFrame.currentFont);				
		jLabelInfo11.setFont(FPMainFrame.currentFont);				
		jLabelInfo12.setFont(FPMainFrame.currentFont);				
	
		
		// A 2-pixel empty border on the sides, together with the white background and
		// setEditable(false) below, makes the values read like plain text that can still be
		// selected and copied.
		jTextFieldInfo1.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo2.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo3.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo4.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo5.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo6.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo7.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo8.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo9.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo10.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo11.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		jTextFieldInfo12.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));		
		
		
		jTextFieldInfo1.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo2.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo3.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo4.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo5.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo6.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo7.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo8.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo9.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo10.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo11.setFont(FPMainFrame.currentFont);				
		jTextFieldInfo12.setFont(FPMainFrame.currentFont);				
		
		jTextFieldInfo1.setBackground(Color.white);				
		jTextFieldInfo2.setBackground(Color.white);				
		jTextFieldInfo3.setBackground(Color.white);				
		jTextFieldInfo4.setBackground(Color.white);				
		jTextFieldInfo5.setBackground(Color.white);				
		jTextFieldInfo6.setBackground(Color.white);				
		jTextFieldInfo7.setBackground(Color.white);				
		jTextFieldInfo8.setBackground(Color.white);				
		jTextFieldInfo9.setBackground(Color.white);				
		jTextFieldInfo10.setBackground(Color.white);				
		jTextFieldInfo11.setBackground(Color.white);				
		jTextFieldInfo12.setBackground(Color.white);				
		
		jTextFieldInfo1.setEditable(false);				
		jTextFieldInfo2.setEditable(false);				
		jTextFieldInfo3.setEditable(false);				
		jTextFieldInfo4.setEditable(false);				
		jTextFieldInfo5.setEditable(false);				
		jTextFieldInfo6.setEditable(false);				
		jTextFieldInfo7.setEditable(false);				
		jTextFieldInfo8.setEditable(false);				
		jTextFieldInfo9.setEditable(false);				
		jTextFieldInfo10.setEditable(false);				
		jTextFieldInfo11.setEditable(false);				
		jTextFieldInfo12.setEditable(false);				
		
	    // Right-aligns the OK button in the bottom strip, with 3-pixel gaps.
	    flowLayout1.setAlignment(FlowLayout.RIGHT);
	    flowLayout1.setHgap(3);
	    flowLayout1.setVgap(3);
	    getContentPane().add(mainPanel);
	    // mainPanel is a BorderLayout: the button strip goes SOUTH, the info grid NORTH and the
	    // checkbox panel CENTER.
	    mainPanel.add(jPanelButton, BorderLayout.SOUTH);
	    jPanelButton.setLayout(flowLayout1);
	    jPanelButton.add(jButtonOK, null);
	    
	    
	    jCheckBoxATR.setFont(FPMainFrame.currentFont);
	    jCheckBoxATR.setText(FPMainFrame.dictionary.getString("SettingsLAF.ATR_Token_Check.label"));
	    jCheckBoxATR.setEnabled(true);
	    
	    
	    // Starts the checkbox in the state last written by setVisible, passing true as the second
	    // argument of the lookup.
	    boolean checked = FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK,true);
	    jCheckBoxATR.setSelected(checked);
	   
	    jPanelATRCheck.add(jCheckBoxATR,
	            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
	    
	    
	    mainPanel.add(jPanelInfo,BorderLayout.NORTH);
	    mainPanel.add(jPanelATRCheck,BorderLayout.CENTER);
	    
	    // Each row puts a label in column 0 at its natural size, anchored west, and a field from
	    // column 1 spanning two columns with weight 1.0 and horizontal fill, so any extra width
	    // goes to the fields. The first row has a top inset of 10 and the later rows 5, which
	    // gives extra space under the etched border.
	    jPanelInfo.add(jLabelInfo1,
	            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo1,
	            new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
	    
	    
	    jPanelInfo.add(jLabelInfo2,
	            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo2,
	            new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    
	    
	    jPanelInfo.add(jLabelInfo3,
	            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo3,
	            new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    
	    
	    jPanelInfo.add(jLabelInfo4,
	            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo4,
	            new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    
	    jPanelInfo.add(jLabelInfo5,
	            new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo5,
	            new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    
	    jPanelInfo.add(jLabelInfo6,
	            new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo6,
	            new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    
	    jPanelInfo.add(jLabelInfo7,
	            new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo7,
	            new GridBagConstraints(1, 6, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    
	    jPanelInfo.add(jLabelInfo8,
	            new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo8,
	            new GridBagConstraints(1, 7, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    
	    jPanelInfo.add(jLabelInfo9,
	            new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo9,
	            new GridBagConstraints(1, 8, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));	    

	    jPanelInfo.add(jLabelInfo10,
	            new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo10,
	            new GridBagConstraints(1, 9, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));	    

	    
	    jPanelInfo.add(jLabelInfo11,
	            new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo11,
	            new GridBagConstraints(1, 10, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));	    

	    
	    // The last row also gets a bottom inset of 10, matching the top margin of the first row.
	    jPanelInfo.add(jLabelInfo12,
	            new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
	    jPanelInfo.add(jTextFieldInfo12,
	            new GridBagConstraints(1, 11, 2, 1, 1.0, 1.0
	                                   ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 0));	    

	    // keyListeners ------------------------------------------------
	    this.addKeyListener(kaEscape);
	    
	    // Key events go to the focused component, so Escape is handled on the dialog and on each
	    // field; without these it would do nothing while a field has focus.
	    jTextFieldInfo1.addKeyListener(kaEscape);
	    jTextFieldInfo10.addKeyListener(kaEscape);
	    jTextFieldInfo11.addKeyListener(kaEscape);
	    jTextFieldInfo12.addKeyListener(kaEscape);
	    jTextFieldInfo2.addKeyListener(kaEscape);
	    jTextFieldInfo3.addKeyListener(kaEscape);
	    jTextFieldInfo4.addKeyListener(kaEscape);
	    jTextFieldInfo5.addKeyListener(kaEscape);
	    jTextFieldInfo6.addKeyListener(kaEscape);
	    jTextFieldInfo7.addKeyListener(kaEscape);
	    jTextFieldInfo8.addKeyListener(kaEscape);
	    jTextFieldInfo9.addKeyListener(kaEscape);
	    
	    // Enter then triggers OK and hides the dialog, but only while OK is enabled.
	    getRootPane().setDefaultButton(jButtonOK);
	    // ------------------------------------------------------------
	}
	
	/**
	 * Hides the dialog on Escape through the overridden setVisible, the same path as OK, so the
	 * checkbox state is saved either way.
	 */
	private KeyAdapter kaEscape = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
				setVisible(false);
			}
		}
	};
	
	/**
	 * Expects at least twelve non-null strings, in the order of labels info1 to info12. A shorter
	 * array throws ArrayIndexOutOfBoundsException, and a null entry throws NullPointerException
	 * before anything is shown. The worker's array is the n getInfo entries plus label, serial
	 * number and ATR, so n must be at least 9.
	 */
	public void fillFields(String[] tkInfos)
	{
		jTextFieldInfo1.setText(tkInfos[0].trim());
		jTextFieldInfo2.setText(tkInfos[1].trim());
		jTextFieldInfo3.setText(tkInfos[2].trim());
		jTextFieldInfo4.setText(tkInfos[3].trim());
		jTextFieldInfo5.setText(tkInfos[4].trim());
		jTextFieldInfo6.setText(tkInfos[5].trim());
		jTextFieldInfo7.setText(tkInfos[6].trim());
		jTextFieldInfo8.setText(tkInfos[7].trim());
		jTextFieldInfo9.setText(tkInfos[8].trim());
		jTextFieldInfo10.setText(tkInfos[9].trim());
		jTextFieldInfo11.setText(tkInfos[10].trim());
		jTextFieldInfo12.setText(tkInfos[11].trim());


		// OK is enabled before the dialog is shown because the modal setVisible(true) below blocks
		// until the dialog is hidden; the pack after it runs only once the dialog has closed.
		enableDoneOperation();
		setVisible(true);
		pack();

	}

	/**
	 * The worker calls this before it reads the token, so OK and Enter do nothing until
	 * enableDoneOperation runs.
	 */
	public void disableDoneOperation() {
		jButtonOK.setEnabled(false);
	}
	
	public void enableDoneOperation() {
		jButtonOK.setEnabled(true);
	}	  
	
	/**
	 * Overrides JDialog so that showing always packs and centres the dialog, and so that both
	 * showing and hiding save the checkbox setting before the visibility changes.
	 */
	public void setVisible(boolean b)
	{
		if(b)
		{
			// Packing first makes getWidth and getHeight the final size used for centring.
			pack();
			// On a 1920x1080 screen a 400x300 dialog gets xPos 960-200 = 760 and yPos 540-150 =
			// 390.
			int xPos = ((int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2) - getWidth()/2;
			int yPos = ((int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2) - getHeight()/2;
			setLocation(new Point(xPos,yPos));
		}

		// Runs on show as well as on hide, so any route that ends in setVisible(false) keeps the
		// user's choice; the file is saved each time, even if the choice has not changed.
		if(jCheckBoxATR.isSelected())
			FPMainFrame.cfg.setBinElement(FPConfigFile.TOKEN_ATR_CHECK,true);
		else
			FPMainFrame.cfg.setBinElement(FPConfigFile.TOKEN_ATR_CHECK,false);
		
		FPMainFrame.cfg.saveConfigFile();
		

		// Called last so that the configuration is saved before a modal show blocks here.
		super.setVisible(b);

	}
	
	/**
	 * Prefixes each message with the class tag before passing it to SaveOutput.
	 */
	private void trace(final String message) {
		SaveOutput.println("[ShowTokenInfoDialog]" + message);
	}

}
