/*
 * Modal dialog that edits the XML signature settings held in a SignXMLVerifyList: envelope mode,
 * canonicalization, timestamp request and a chain of up to five transforms. jbInit builds the
 * controls and preselects them from the list's current values. disableButtonsIfNeed then locks
 * controls, and fillTransforms lays out the transform rows for XML input. Each change in a
 * transform combo rebuilds the row layouts. Only the OK button writes back: setXMLOptions stores
 * the radio and checkbox values as numeric codes and a boolean, and setTransforms rebuilds the
 * transformations list from the five rows; Cancel just hides the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * <p>Dialog window for the management of XML signature advanced options.</p>
 */
public class SetXMLAdvancedOptions extends EscapeDialog {
	JFrame parent;
	/**
	 * Shared state of the dialog: read in jbInit, disableButtonsIfNeed and fillTransforms to
	 * preselect controls, and written only by setXMLOptions and setTransforms when OK is pressed.
	 */
	SignXMLVerifyList signXMLVerifyList;
	JButton jButtonCancel = new JButton();
	JButton jButtonOK = new JButton();
	/**
	 * Groups the three envelope-mode radios so at most one is selected; it may hold no selection
	 * when the stored mode is not 1, 2 or 3.
	 */
	ButtonGroup xmlSigMode = new ButtonGroup();
	// signature envelope type selection
	JRadioButton buttonEnveloping;
	JRadioButton buttonEnveloped;
	JRadioButton buttonDetachedInt;
	
	/**
	 * Groups the two canonicalization radios; as with the mode group, none is selected when the
	 * stored code is neither 4 nor 5.
	 */
	ButtonGroup xmlCanonic = new ButtonGroup();
	JRadioButton buttonIncludeComm;
	JRadioButton buttonExcludeComm;
	JCheckBox jCheckBoxTimeStamp = new JCheckBox();

	JLabel jLabelTransforms = new JLabel();
	/**
	 * Each of these four arrays has one slot per transform row, so index i of every array belongs
	 * to row i; five rows is the fixed limit used by every loop below.
	 */
	JButton jButtonBrowse [] = new JButton [5];
	JComboBox jComboBoxTransformAlg [] = new JComboBox [5];
	JTextField jTextTransform [] = new JTextField [5];
	JComboBox jComboBoxTransformOper [] = new JComboBox [5];
	/**
	 * The larger top inset of 15 leaves space above the titled borders of the north area; the
	 * centre and south panels use a uniform 3.
	 */
	JPanel jPanelNord = new JPanel(){
		@Override
        public Insets getInsets(){
        	return new Insets(15, 3, 3, 3);
        }
	};
	JPanel jPanelCenter = new JPanel(){
		@Override
        public Insets getInsets(){
        	return new Insets(3, 3, 3, 3);
        }
	};
	JPanel jPanelSud = new JPanel(){
		@Override
        public Insets getInsets(){
        	return new Insets(3, 3, 3, 3);
        }
	};
	/**
	 * Horizontal boxes, one per transform row, whose contents are swapped (removeAll then add)
	 * whenever the selected algorithm of that row changes.
	 */
	javax.swing.Box jPanelRow [] = new javax.swing.Box [5];
	JPanel jPanelMode = new JPanel();
	JPanel jPanelCanonic = new JPanel();
	JPanel jPanelTimeStamp = new JPanel();
	
	private String fileSearchPath = null;
	private String fileFilter = "*"; // default filter extension
	private String filename = null;
	private String signerName = null;
	private String signatureID = null;
	SignedXMLEnvelope XMLEnv = null;
	int signerIndex = 0;
	/**
	 * Constructor.
	 * @param parent the JFrame parent panel.
	 * @param title the dialog title.
	 * @param sXMLVerifyList the list whose XML options are edited.
	 */
	public SetXMLAdvancedOptions(JFrame parent, String title, SignXMLVerifyList sXMLVerifyList) {
		// The dialog is modal, so showing it blocks the caller until OK or Cancel hides it again.
		super(parent, title, true);
		// Any exception from building the layout is only printed, so the constructor still returns
		// and the dialog may be only partly built.
		try{
			this.parent = parent;
			this.signXMLVerifyList = sXMLVerifyList;
			setResizable(false);
			jbInit();
			pack();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Standard initialization routine.
	 * @throws Exception on initialization failure.
	 */
	private void jbInit() throws Exception {
		trace("[jbinit] start");
		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setVgap(3);
		getContentPane().setLayout(mainLayout);
		
		// The row boxes must exist before disableButtonsIfNeed and fillTransforms run, since both
		// add components to them.
		for (int i=0; i<5; i++)
			jPanelRow [i] = Box.createHorizontalBox();
		
		// build radio buttons
		buttonEnveloping = new JRadioButton(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.mode.Enveloping.label"), false);
		buttonEnveloping.setFont(FPMainFrame.currentFont);
		buttonEnveloped = new JRadioButton(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.mode.Enveloped.label"), false);
		buttonEnveloped.setFont(FPMainFrame.currentFont);
		buttonDetachedInt = new JRadioButton(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.mode.DetachedInt.label"), false);
		buttonDetachedInt.setFont(FPMainFrame.currentFont);
		xmlSigMode.add(buttonEnveloping);
		xmlSigMode.add(buttonEnveloped);
		xmlSigMode.add(buttonDetachedInt);
		
		// 1 = enveloped, 2 = enveloping, 3 = detached internal
		int mode = signXMLVerifyList.xmlEnvFormat;
		// Maps the stored code to a radio: 1 selects enveloped, 2 enveloping, 3 detached internal;
		// any other value leaves the group with no selection.
		switch(mode){
		case 1:
			buttonEnveloped.setSelected(true);
			break;
		case 2:
			buttonEnveloping.setSelected(true);
			break;
		case 3:
			buttonDetachedInt.setSelected(true);
			break;
		default:
			break;
		}
		TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
		FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.mode.title"));
		tb.setTitleFont(FPMainFrame.currentFont);
		tb.setTitlePosition(TitledBorder.TOP);
		jPanelMode.setBorder(tb);
		jPanelMode.setLayout(new GridBagLayout());
		jPanelMode.add(buttonEnveloping, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5),0,0));
		jPanelMode.add(buttonEnveloped, new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5),0,0));
		jPanelMode.add(buttonDetachedInt, new GridBagConstraints(0,2,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5),0,0));
		
		
		buttonIncludeComm = new JRadioButton(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.canonic.include.label"), false);
		buttonIncludeComm.setFont(FPMainFrame.currentFont);
		buttonExcludeComm = new JRadioButton(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.canonic.exclude.label"), false);
		buttonExcludeComm.setFont(FPMainFrame.currentFont);
		xmlCanonic.add(buttonIncludeComm);
		xmlCanonic.add(buttonExcludeComm);
		// 4 = with comments, 5 = without comments
		int xmlCanAlg = signXMLVerifyList.xmlCanAlg;
		// Code 4 selects the with-comments radio and 5 the without-comments radio; other values
		// leave both unselected, which setXMLOptions later saves as 5.
		switch(xmlCanAlg){
		case 4:
			buttonIncludeComm.setSelected(true);
			break;
		case 5:
			buttonExcludeComm.setSelected(true);
			break;
		default:
			break;
		}
		
		tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
		FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.canonic.title"));
		tb.setTitleFont(FPMainFrame.currentFont);
		tb.setTitlePosition(TitledBorder.TOP);
		jPanelCanonic.setBorder(tb);
		jPanelCanonic.setLayout(new GridBagLayout());
		jPanelCanonic.add(buttonIncludeComm, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5),0,0));
		jPanelCanonic.add(buttonExcludeComm, new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5),0,0));

		jCheckBoxTimeStamp = new JCheckBox(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.timestamp.checkbox.label"), false);
		jCheckBoxTimeStamp.setFont(FPMainFrame.currentFont);
		
		tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
		FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.timestamp.title"));
		tb.setTitleFont(FPMainFrame.currentFont);
		tb.setTitlePosition(TitledBorder.TOP);
		jPanelTimeStamp.setBorder(tb);
		jPanelTimeStamp.add(jCheckBoxTimeStamp);
		
		// The timestamp checkbox mirrors the stored flag and, unlike the mode and canonicalization
		// radios, is never disabled by disableButtonsIfNeed.
		boolean includeTimeStamp = signXMLVerifyList.includeTimeStamp;
		if(includeTimeStamp) {
			jCheckBoxTimeStamp.setSelected(true);
		}
		else {
			jCheckBoxTimeStamp.setSelected(false);
		}
		
		JPanel jPanelFill1 = new JPanel();
		JPanel jPanelFill2 = new JPanel();
		
		// Each option group sits above an empty filler panel that takes all spare weight, so the
		// bordered group stays at the top of its cell when the other column is taller.
		JPanel jPanel1 = new JPanel();
		jPanel1.setLayout(new GridBagLayout());
		jPanel1.add(jPanelMode, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
		jPanel1.add(jPanelFill1, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		
		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new GridBagLayout());
		jPanel2.add(jPanelCanonic, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
		jPanel2.add(jPanelFill2, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		
		JPanel jPanelFill = new JPanel();
		jPanelFill.add(new JLabel(" "));
		jPanelNord.setLayout(new GridBagLayout());
		
		jPanelNord.add(jPanel1, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5),0,0));
		jPanelNord.add(jPanel2, new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,5,5),0,0));
		// The timestamp panel spans both columns on the second grid row, below the mode and
		// canonicalization groups.
		jPanelNord.add(jPanelTimeStamp, new GridBagConstraints(0,1,2,1,1.0,1.0,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,0,5,5),0,0));

		// south
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonCancel.label"));
		// Cancel only hides the dialog, so edits made in the controls are never copied into the
		// list.
		jButtonCancel.addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				setVisible(false);
			}
		});

		jButtonOK.setFont(FPMainFrame.currentFont);
		jButtonOK.setText(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.buttonOk.label"));
		// OK writes the options before hiding; warnings raised while saving transforms do not stop
		// the dialog from closing.
		jButtonOK.addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				setXMLOptions();
				setVisible(false);
			
			}
		});
		jPanelSud.setLayout(new FlowLayout());
		jPanelSud.add(jButtonCancel);
		jPanelSud.add(jButtonOK);

		// center panel
		GridLayout grl = new GridLayout(6, 1);
		grl.setVgap(2);
		// Six equal grid rows: the heading label followed by the five transform rows.
		jPanelCenter.setLayout(grl);
		jPanelCenter.setBorder(BorderFactory.createEtchedBorder());

		jLabelTransforms.setFont( FPMainFrame.currentFont);
		jLabelTransforms.setText( FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transforms.text.label"));
		
		// Browse buttons use the configured GUI font name, or Tahoma when the setting is missing,
		// at a fixed 10 point size rather than the shared current font.
		for (int i=0; i<5; i++){
			jButtonBrowse [i] = new JButton();
			Font font = new Font(FPMainFrame.cfg.getElement("prefs.gui.font.name", "Tahoma"), 
					Font.PLAIN, 10);
			jButtonBrowse [i].setFont(font);
			jButtonBrowse [i].setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonBrowse.label"));
		}
		
		// Each browse button passes its own row index, so the chosen stylesheet path lands in the
		// text field of the same row.
		jButtonBrowse [0].addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				browseXSLTStylesheet0();
				} 
			});
		jButtonBrowse [1].addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				browseXSLTStylesheet1();
				} 
			});
		jButtonBrowse [2].addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				browseXSLTStylesheet2();
				} 
			});
		jButtonBrowse [3].addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				browseXSLTStylesheet3();
				} 
			});
		jButtonBrowse [4].addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				browseXSLTStylesheet4();
				} 
			});
		
		// The operator combo items are plain strings, and setTransforms stores the selected one
		// verbatim as the third element of an XPath entry.
		for (int i=0; i<5; i++)
		{
			jTextTransform [i] = new JTextField();
			jTextTransform [i].setPreferredSize( new Dimension(200,20));
			jTextTransform [i].setMaximumSize( new Dimension(200,20));
			jComboBoxTransformOper [i] = new JComboBox();
			jComboBoxTransformOper [i].setPreferredSize(new Dimension(85,20));
			jComboBoxTransformOper [i].setMaximumSize(new Dimension(85,20));
			jComboBoxTransformOper [i].setFont( FPMainFrame.currentFont);
			jComboBoxTransformOper [i].setEditable( false);
			jComboBoxTransformOper [i].setOpaque( true);
			jComboBoxTransformOper [i].setLightWeightPopupEnabled(false);
			jComboBoxTransformOper [i].addItem("Intersect");
			jComboBoxTransformOper [i].addItem("Subtract");
			jComboBoxTransformOper [i].addItem("Union");
		}
		
		// Item order is None, canonical with comments, canonical without comments, Base64, XPath,
		// XSLT; a new combo selects index 0, so every row starts as None.
		for (int i=0; i<5; i++){
			jComboBoxTransformAlg [i] = new JComboBox();
			jComboBoxTransformAlg [i].setFont( FPMainFrame.currentFont);
			jComboBoxTransformAlg [i].setEditable( false);
			jComboBoxTransformAlg [i].setOpaque( true);
			jComboBoxTransformAlg [i].setPreferredSize(new Dimension(150,20));
			jComboBoxTransformAlg [i].setMaximumSize( new Dimension(150,20));
			jComboBoxTransformAlg [i].setLightWeightPopupEnabled(false);
			jComboBoxTransformAlg [i].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.none"));
			jComboBoxTransformAlg [i].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm"));
			jComboBoxTransformAlg [i].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm"));
			jComboBoxTransformAlg [i].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64"));
			jComboBoxTransformAlg [i].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xpath2"));
			jComboBoxTransformAlg [i].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt"));
			// Every algorithm combo shares one handler that relays out all five rows, followed by
			// pack so the dialog resizes to the new row contents.
			jComboBoxTransformAlg [i].addItemListener( new ItemListener(){
				@Override
	            public void itemStateChanged(ItemEvent e){
					transfAlg_itemStateChanged(e);
					pack();
				}});
		}
		
		// Must run after all combos exist, as it disables them and, for non-XML input, replaces
		// the row 0 combo and fills every row box itself.
		disableButtonsIfNeed();
		// For non-XML input the rows were already filled by disableButtonsIfNeed, so
		// fillTransforms runs only for XML input.
		if(signXMLVerifyList.isInputFileXml) {
			fillTransforms();
		}
		
		jPanelCenter.add(jLabelTransforms);
		jPanelCenter.add(jPanelRow [0]);
		jPanelCenter.add(jPanelRow [1]);
		jPanelCenter.add(jPanelRow [2]);
		jPanelCenter.add(jPanelRow [3]);
		jPanelCenter.add(jPanelRow [4]);

		// add panels
		getContentPane().add(jPanelNord, BorderLayout.NORTH);
		getContentPane().add(jPanelCenter, BorderLayout.CENTER);
		getContentPane().add(jPanelSud, BorderLayout.SOUTH);
		trace("[jbinit] end");
	}

	/**
	 * Applies two independent locks: when sEnv is set, the mode, canonicalization and transform
	 * choices are disabled; when the input is not XML, enveloped mode is removed and only row 0
	 * may pick a transform.
	 */
	private void disableButtonsIfNeed(){
				
		if(signXMLVerifyList.sEnv != null) {
			buttonDetachedInt.setEnabled(false);
			buttonEnveloping.setEnabled(false);
			buttonEnveloped.setEnabled(false);
			
			buttonIncludeComm.setEnabled(false);
			buttonExcludeComm.setEnabled(false);
			
			for (int i=0; i<5; i++){
				jComboBoxTransformAlg [i].setEnabled(false);
			}
		}
		if( !signXMLVerifyList.isInputFileXml) {
			// Moves an enveloped selection to enveloping before disabling enveloped, so the group
			// never keeps a choice the user cannot change.
			if(buttonEnveloped.isSelected()) {
				buttonEnveloping.setSelected(true);
			}
			
			buttonEnveloped.setEnabled(false);
			// For non-XML input row 0 gets a new box offering only Base64 and None, with Base64 at
			// index 0. It replaces the box built in jbInit and is enabled here only when sEnv is
			// not set, so the sEnv lock above also covers row 0 in this case.
			jComboBoxTransformAlg [0] = new JComboBox();
			jComboBoxTransformAlg [0].setFont( FPMainFrame.currentFont);
			jComboBoxTransformAlg [0].setEditable( false);
			jComboBoxTransformAlg [0].setOpaque( true);
			jComboBoxTransformAlg [0].setPreferredSize(new Dimension(150,20));
			jComboBoxTransformAlg [0].setMaximumSize( new Dimension(150,20));
			jComboBoxTransformAlg [0].setLightWeightPopupEnabled(false);
			jComboBoxTransformAlg [0].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64"));
			jComboBoxTransformAlg [0].addItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.none"));
			// Row 0 shows Base64 when the list already holds any transform, whatever that entry
			// is, and None otherwise; for example, a list holding one XSLT entry still preselects
			// Base64.
			if((signXMLVerifyList.transformations != null) && (signXMLVerifyList.transformations.size() > 0))
				jComboBoxTransformAlg [0].setSelectedIndex(0);
			else 
				jComboBoxTransformAlg [0].setSelectedIndex(1);
			jComboBoxTransformAlg [0].addItemListener( new ItemListener(){
				@Override
	            public void itemStateChanged(ItemEvent e){
					transfAlg_itemStateChanged(e);
					pack();
				}});
			jComboBoxTransformAlg [0].setEnabled(signXMLVerifyList.sEnv == null);
			
			// Rows 1 to 4 keep their default None selection and are always disabled for non-XML
			// input, so setTransforms can only pick up row 0 here.
			for (int i=1; i<5; i++)
			{
				jComboBoxTransformAlg [i].setEnabled(false);
			}
			// Non-XML rows hold only the combo and two empty labels, which keeps the three-slot
			// layout used by the other row shapes.
			for (int i=0; i<5; i++)
			{
				jPanelRow [i].add(jComboBoxTransformAlg [i]);
				jPanelRow [i].add(new JLabel(""));
				jPanelRow [i].add(new JLabel(""));
			}
		}
	}
	
	/**
	 * Rebuilds each row box from the stored transformations: entry i sets the combo selection of
	 * row i and chooses the row's shape, and rows past the end of the list get the bare combo
	 * shape.
	 */
	private void fillTransforms(){
		if((signXMLVerifyList.transformations != null)&&(signXMLVerifyList.transformations.size() != 0))
		{
			for (int i=0; i< signXMLVerifyList.transformations.size(); i++){
				// Each entry is a String array whose first element is a dictionary label; XSLT
				// entries add a stylesheet path and XPath entries add an expression and an
				// operator, matching what setTransforms writes.
				String [] transf = (String[]) signXMLVerifyList.transformations.get(i);
				// The label checks run in order and the first prefix match wins; an empty entry
				// gets the bare shape, and an entry matching no label leaves its row as it was.
				if(transf.length == 0){
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(new JLabel(""));
					jPanelRow [i].add(new JLabel(""));
				}
				else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm"))) 
				{
					// Changing the selection may fire the combo's item listener, which relays out
					// every row; the explicit removeAll and add calls that follow then fix the
					// shape of row i.
					jComboBoxTransformAlg [i].setSelectedItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm"));
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(new JLabel(""));
					jPanelRow [i].add(new JLabel(""));
				}	
				else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm"))) 
				{
					jComboBoxTransformAlg [i].setSelectedItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm"));
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(new JLabel(""));
					jPanelRow [i].add(new JLabel(""));
				}	
				else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64")))
				{
					jComboBoxTransformAlg [i].setSelectedItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64"));
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(new JLabel(""));
					jPanelRow [i].add(new JLabel(""));
				}
				else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt")))
				{
					jComboBoxTransformAlg [i].setSelectedItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt"));
					// The path is restored only when present, so a one-element XSLT entry shows an
					// empty text field.
					if(transf.length > 1){
						jTextTransform [i].setText(transf[1]);
					}
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(jTextTransform [i]);
					jPanelRow [i].add(jButtonBrowse [i]);
				}
				else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xpath2")))
				{
					jComboBoxTransformAlg [i].setSelectedItem(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xpath2"));
					// Expression and operator are restored together only when both exist; an XPath
					// entry with just two elements leaves the text field empty and the operator at
					// its default.
					if(transf.length > 2){
						jTextTransform [i].setText(transf[1]);
						jComboBoxTransformOper [i].setSelectedItem(transf[2]);
					}
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(jTextTransform [i]);
					jPanelRow [i].add(jComboBoxTransformOper [i]);
				}
			}
			// Rows after the last stored entry get the bare combo shape; for example, with two
			// entries, rows 2, 3 and 4 are reset.
			for (int i=signXMLVerifyList.transformations.size(); i < 5;i++ ){
				jPanelRow [i].removeAll();
				jPanelRow [i].add(jComboBoxTransformAlg [i]);
				jPanelRow [i].add(new JLabel(""));
				jPanelRow [i].add(new JLabel(""));
			}
		}else{
			// With no stored transforms every row shows only its combo.
			for (int i=0; i<5; i++)
			{
				jPanelRow [i].removeAll();
				jPanelRow [i].add(jComboBoxTransformAlg [i]);
				jPanelRow [i].add(new JLabel(""));
				jPanelRow [i].add(new JLabel(""));
			}
		}
	}
	
	/**
	 * Packs the dialog and centers it on the screen when it is shown.
	 * @param visible boolean value.
	 */
	@Override
    public void setVisible(boolean visible) {
		// Centers on the screen after packing: on a 1920 by 1080 screen a 600 by 400 dialog gets x
		// = 960 - 300 = 660 and y = 540 - 200 = 340.
		if (visible) {
			pack();
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - getWidth() / 2;

			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - getHeight() / 2;

			setLocation(new Point(xPos, yPos));
		}

		super.setVisible(visible);
	}
	
	/**
	 * Relays out all five rows, not only the one that changed: XPath rows get text plus operator,
	 * XSLT rows get text plus browse, and any other row gets two blank labels.
	 */
	private void transfAlg_itemStateChanged(ItemEvent e){
			for (int i=0; i < 5; i++){
				// The XPath case matches the literal prefix XPATH, while the XSLT case compares
				// against the dictionary label.
				if (((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith("XPATH")){
					trace("[transfAlg_itemStateChanged]: Selected XPATH!!! ");
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(jTextTransform [i]);
					jPanelRow [i].add(jComboBoxTransformOper [i]);
				}
				else if (((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt"))){
					trace("[transfAlg_itemStateChanged]: Selected XSLT!!! ");
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jPanelRow [i].add(jTextTransform [i]);
					jPanelRow [i].add(jButtonBrowse [i]);
				}
				else
				{
					// Clearing the text field means a row switched away from XPath or XSLT loses
					// its expression or path, even if the user switches back.
					jPanelRow [i].removeAll();
					jPanelRow [i].add(jComboBoxTransformAlg [i]);
					jTextTransform [i].setText("");
					jPanelRow [i].add(new JLabel(""));
					jPanelRow [i].add(new JLabel(""));
				}
			}
	
	}	
	/**
	 * One fixed-index wrapper per row, used by the listeners registered in jbInit.
	 */
	private void browseXSLTStylesheet0(){
		browseXSLTStylesheet(0);
	}
	private void browseXSLTStylesheet1(){
		browseXSLTStylesheet(1);
	}
	private void browseXSLTStylesheet2(){
		browseXSLTStylesheet(2);
	}
	
	private void browseXSLTStylesheet3(){
		browseXSLTStylesheet(3);
	}
	
	private void browseXSLTStylesheet4(){
		browseXSLTStylesheet(4);
	}
	/**
	 * This method will display a file chooser dialog and search for a particular file type.
	 */
	void browseXSLTStylesheet(int index) {
		// The current look and feel is saved so it can be restored after the chooser closes when
		// Nimbus is forced for it.
		LookAndFeel previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser();
		try {
			// Failures while switching to Nimbus are ignored, so the chooser then opens in the
			// current look and feel.
			if (FPMainFrame.bForceFileChooserNimbus) {
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd,false);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e1) {}

		// Starts in the folder of the last chosen file, or the user's home folder when none has
		// been recorded yet.
		fileSearchPath =FPMainFrame.LAST_VERIFY_SAVE_PATH != null?FPMainFrame.LAST_VERIFY_SAVE_PATH:
			System.getProperty("user.home");

		FPFileFilter filter = new FPFileFilter();

		filter.addExtension(FPMainFrame.cfg.getElement("XSL.extension", "xsl"));

		filter.setDescription(FPMainFrame.dictionary.getString("InputFile.XSLExtension.label"));

		fd.addChoosableFileFilter(filter);

		fd.setDialogTitle(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.FileStylesheetDialog.title"));

		fd.setFont(FPMainFrame.currentFont);
		

		if (fileSearchPath != null) {
			fd.setCurrentDirectory(new File(fileSearchPath));
		}
		int returnVal = 0;
		// Blocks until the user approves or cancels; the look and feel is restored only after this
		// returns.
		returnVal = fd.showOpenDialog(this);
		try {
			if (FPMainFrame.bForceFileChooserNimbus) {
				UIManager.setLookAndFeel(previousLF);
			}
		} catch (UnsupportedLookAndFeelException e) {}
		// Only an approved choice writes the absolute path into the text field of the requesting
		// row.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			jTextTransform [index].setText(fd.getSelectedFile().getAbsolutePath());
		}

		// The remembered folder is updated whenever the chooser reports a selected file, a check
		// made separately from the return value.
		if (fd.getSelectedFile() != null) {
			FPMainFrame.LAST_VERIFY_SAVE_PATH=fd.getSelectedFile().getParent();
		}
	}
	
	/**
	 * Converts the radio and checkbox states to the codes read by jbInit and then rebuilds the
	 * transform list; the codes written always round-trip through the switches in jbInit.
	 */
	private void setXMLOptions(){
		//set mode
		int mode = 0;
		// Enveloping is saved as 2 and enveloped as 1; any other state, including no selection at
		// all, is saved as 3, detached internal.
		if(xmlSigMode.isSelected(buttonEnveloping.getModel())) {
			mode = 2;
		}
		else if(xmlSigMode.isSelected(buttonEnveloped.getModel())){
			mode = 1;
		}
		else {
			mode = 3;
		}
		
		signXMLVerifyList.xmlEnvFormat = mode;
		
		
		// Set Canonicalization
		int canon = 0;
		// Only the with-comments radio yields 4; without-comments and no selection both yield 5.
		if(xmlCanonic.isSelected(buttonIncludeComm.getModel())) {
			canon = 4;
		}
		else {
			canon = 5;
		}
		
		signXMLVerifyList.xmlCanAlg = canon;
		
		// Set Time Stamp
		
		if(jCheckBoxTimeStamp.isSelected())
		{
			trace("Requested Signature Time Stamp ");
			signXMLVerifyList.includeTimeStamp = true;
		}
		else {
			trace("Unrequested Signature Time Stamp ");
			signXMLVerifyList.includeTimeStamp = false;
		}
		
		// Transforms are written last, after the scalar options, so their warnings do not prevent
		// the other settings from being stored.
		setTransforms();
	}
	
	/**
	 * Clears the list and walks rows 0 to 4 in order, appending one entry per valid row; rows that
	 * fail a check are skipped with a warning and the walk continues, so the saved list may be
	 * shorter than the rows shown.
	 */
	private void setTransforms(){
		// The list is emptied first, so the saved transforms come from the rows alone and never
		// merge with earlier contents.
		signXMLVerifyList.transformations.removeAllElements();
		for (int i=0; i < 5; i++ ){
			// Rows left at None add nothing and are never reported as duplicates.
			if(((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.none"))) 
			{
				continue;
			}	
			if(((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm"))) 
			{
				boolean skip = false;
				// Only the first canonical row of either kind is kept; a later one shows one
				// warning per earlier canonical row. With rows 0 to 2 set to with, without and
				// with comments, row 1 warns once, row 2 warns twice, and only row 0 is saved.
				for (int j=0; j < i; j++ ){
					if (((String)jComboBoxTransformAlg [j].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm")) || 
							((String)jComboBoxTransformAlg [j].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm"))){
						skip = true;
						javax.swing.JOptionPane.showMessageDialog(this,
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.canonicalization.duplicated"), 
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.Error.title"),
						javax.swing.JOptionPane.WARNING_MESSAGE);
						
					}
				}
				if (!skip)
				{
					trace("Transform #" + i + " : Canonic with comments");
					String[] transf = {FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm")};
					signXMLVerifyList.transformations.add(transf);
				}
			
			} else	if(((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm"))) 
			{
				boolean skip = false;
				for (int j=0; j < i; j++ ){
					if (((String)jComboBoxTransformAlg [j].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm")) ||
							((String)jComboBoxTransformAlg [j].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm"))){
						skip = true;
						javax.swing.JOptionPane.showMessageDialog(this,
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.canonicalization.duplicated"), 
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.Error.title"),
						javax.swing.JOptionPane.WARNING_MESSAGE);
						
					}
				}
				if (!skip)
				{
					trace("Transform #" + i + " : Canonic omit comments");
					String[] transf = {FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm")};
					signXMLVerifyList.transformations.add(transf);
				}
			
			}	else	if(((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64")))
			{
				// Base64 may appear once; later Base64 rows are dropped with a warning for each
				// earlier Base64 row.
				boolean skip = false;
				for (int j=0; j < i; j++ ){
					if (((String)jComboBoxTransformAlg [j].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64"))){
						skip = true;
						javax.swing.JOptionPane.showMessageDialog(this,
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.base64.duplicated"), 
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.Error.title"),
						javax.swing.JOptionPane.WARNING_MESSAGE);
						
					}
				}
				if (!skip)
				{
					trace("Transform #" + i + " : Base 64");
					String[] transf = {FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64")};
					signXMLVerifyList.transformations.add(transf);
				}
			
			}	else	if(((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt")))
			{
				boolean skip = false;
				// An empty path is rejected first; the duplicate check then looks at earlier combo
				// selections, not earlier saved entries. If row 0 is XSLT with an empty path and
				// row 1 is XSLT with a valid path, both rows are dropped.
				String stylesheet = jTextTransform [i].getText();
				if((stylesheet == null ) || (stylesheet.length() == 0))
				{
					skip = true;
					javax.swing.JOptionPane.showMessageDialog(this,
							FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.xslt.not.specified"), 
							FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.Error.title"),
					javax.swing.JOptionPane.WARNING_MESSAGE);
				}
				if(!skip)
				{
					for (int j=0; j < i; j++ ){
						if (((String)jComboBoxTransformAlg [j].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt"))){
							skip = true;
							javax.swing.JOptionPane.showMessageDialog(this,
									FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.xslt.duplicated"), 
									FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.Error.title"),
							javax.swing.JOptionPane.WARNING_MESSAGE);
							
						}
					}
				}
				if (!skip)
				{
					// The stylesheet must be readable now, at save time; a path that fails canRead
					// is reported and not stored.
					java.io.File fd = new java.io.File(stylesheet);
					if(!fd.canRead()){
						javax.swing.JOptionPane.showMessageDialog(this,
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.xslt.stylesheet.no.readable"), 
								FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.Error.title"),
						javax.swing.JOptionPane.WARNING_MESSAGE);
						skip= true;
							
					}
				}
				if (!skip)
				{
					trace("Transform #" + i + " : XSLT, stylesheet" + stylesheet);
					String[] transf = {FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt"), stylesheet};
					signXMLVerifyList.transformations.add(transf);
				}
			}	else	if(((String)jComboBoxTransformAlg [i].getSelectedItem()).startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xpath2")))
			{
				// XPath rows have no duplicate check, so several filters can be saved, each with
				// its own expression and the operator selected in that row.
				String expression = jTextTransform [i].getText();
				if((expression == null ) || (expression.length() == 0))
				{
					javax.swing.JOptionPane.showMessageDialog(this,
							FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.xpath.not.specified"), 
							FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.Error.title"),
					javax.swing.JOptionPane.WARNING_MESSAGE);
				}	else {
					String filter = (String) jComboBoxTransformOper [i].getSelectedItem();
					trace("Transform #" + i + " : XPATH Filter 2, expression " + expression + ", filter " + filter);
					String[] transf = {FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xpath2"), expression, filter};
					signXMLVerifyList.transformations.add(transf);
				}
			}	
		}
	}	
	
	/**
	 * Prefixes every message with the class name so this dialog's lines can be told apart in the
	 * shared output.
	 */
	private void trace(String msg) {
		SaveOutput.println("[SetXMLAdvancedOptions]" + msg);
	}
}
