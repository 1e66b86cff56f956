/*
 * Shows the first name, last name, birthday and role from a certificate subject string in four
 * read-only, word-wrapped text areas, each beside a localized label. The constructor builds the
 * layout once through jbInit, which reads the font and label text from FPMainFrame's static
 * currentFont and dictionary, so both must be set before the panel is created. setDescription then
 * splits the string with Utils.parseDN and reads only the third token. If
 * Utils.isParsableDescription accepts that token, Utils.parseDescription fills the four areas.
 * Otherwise the token's raw value goes in the first area and the other three rows are hidden.
 */
package it.sellatec.ellips.fp;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class DBCertPanelDescr extends JPanel {
	GridBagLayout gridBagLayoutDescr = new GridBagLayout();
	JPanel jPanelDescr = new JPanel();
	JLabel jLabelFullFirstName = new JLabel();
	JTextArea jTextAreaFullFirstName = new JTextArea();
	JLabel jLabelFullLastName = new JLabel();	
	JTextArea jTextAreaFullLastName = new JTextArea();
	JLabel jLabelRole = new JLabel();
	JTextArea jTextAreaRole = new JTextArea();
	JLabel jLabelBirthday = new JLabel();
	JTextArea jTextAreaBirthday = new JTextArea();
	/**
	 * Each area starts with this run of spaces as its text, so the rows hold text before any
	 * description is set.
	 */
	private final String FILLER = "                                                                                          ";
	/**
	 * Built in jbInit and used for the value areas. A value that is missing switches its area back
	 * to the plain current font.
	 */
	private Font currentFontBold;

	/**
	 * Any exception from jbInit is only printed, so a failure leaves a partly built panel instead
	 * of failing construction.
	 */
	public DBCertPanelDescr() {
		try  {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	void jbInit() throws Exception {
		this.setLayout(gridBagLayoutDescr);
		// Bold and one point larger than the shared font: for example, a 12-point current font
		// gives a 13-point bold font.
		currentFontBold = FPMainFrame.currentFont.deriveFont(Font.BOLD, FPMainFrame.currentFont.getSize()+1);

		// First and Last Name
		jLabelFullFirstName.setFont(FPMainFrame.currentFont);
		jLabelFullFirstName.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.jLabelFullFirstName.label"));
		jTextAreaFullFirstName.setFont(currentFontBold);
		jTextAreaFullFirstName.setLineWrap(true);
		jTextAreaFullFirstName.setWrapStyleWord(true);
		jTextAreaFullFirstName.setEditable(false);
		// The area uses the panel's own background, so the non-editable value reads as text rather
		// than as an input box.
		jTextAreaFullFirstName.setBackground(this.getBackground());
		jTextAreaFullFirstName.setText(FILLER);

		jLabelFullLastName.setFont(FPMainFrame.currentFont);
		jLabelFullLastName.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.jLabelFullLastName.label"));
		jTextAreaFullLastName.setFont(currentFontBold);
		jTextAreaFullLastName.setLineWrap(true);
		jTextAreaFullLastName.setWrapStyleWord(true);
		jTextAreaFullLastName.setEditable(false);
		jTextAreaFullLastName.setBackground(this.getBackground());
		jTextAreaFullLastName.setText(FILLER);
		
		jLabelRole.setFont(FPMainFrame.currentFont);
		jLabelRole.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.jLabelRole.label"));
		jTextAreaRole.setFont(currentFontBold);
		jTextAreaRole.setLineWrap(true);
		jTextAreaRole.setWrapStyleWord(true);
		jTextAreaRole.setEditable(false);
		jTextAreaRole.setBackground(this.getBackground());
		jTextAreaRole.setText(FILLER);

		// Birthday
		jLabelBirthday.setFont(FPMainFrame.currentFont);
		jLabelBirthday.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.jLabelBirthday.label"));
		jTextAreaBirthday.setFont(currentFontBold);
		jTextAreaBirthday.setLineWrap(true);
		jTextAreaBirthday.setWrapStyleWord(true);
		jTextAreaBirthday.setEditable(false);
		jTextAreaBirthday.setBackground(this.getBackground());
		jTextAreaBirthday.setText(FILLER);

		// Column 0 holds the labels, anchored to the top right with a 50-pixel left inset. Column
		// 1 holds the areas, stretched horizontally. The rows are first name (0), last name (1),
		// birthday (2) and role (3); role is placed last even though it is configured before
		// birthday.
		this.add(jLabelFullFirstName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(20, 50, 6, 5), 0, 0));
		this.add(jTextAreaFullFirstName, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(20, 5, 6, 10), 0, 0));
		this.add(jLabelFullLastName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 50, 6, 5), 0, 0));
		this.add(jTextAreaFullLastName, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 5, 6, 10), 0, 0));
	
		// Birthday
		this.add(jLabelBirthday, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 50, 6, 5), 0, 0));
		this.add(jTextAreaBirthday, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 5, 6, 10), 0, 0));
		
		// Role
		this.add(jLabelRole, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 50, 6, 5), 0, 0));
		// Only this cell has a non-zero weightx, so column 1 takes all the spare width. Its
		// weighty of 50 against 1.0 for rows 0 to 2 gives the role row most of the spare height:
		// 106 spare pixels split 100 to role and 2 to each other row.
		this.add(jTextAreaRole, new GridBagConstraints(1, 3, 1, 1, 1.0, 50.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 5, 6, 10), 0, 0));		
	}

	/**
	 * Returns false when parseDN gives null or fewer than three tokens, or when a
	 * NullPointerException occurs while filling the areas; otherwise it returns true.
	 */
	public boolean setDescription(String desc) {
		try {
			String[] tokens = Utils.parseDN(desc);
			if (tokens == null || tokens.length == 0) return false;
			// tokens[2] is read below, so at least three tokens are required. This test also
			// covers the empty case above.
			if (tokens.length <= 2) return false;

			if (Utils.isParsableDescription(tokens[2])) {
				// subjArr is indexed as 0 first name, 1 last name, 2 birthday, 3 role. A null
				// entry shows the dictionary's "not specified" text in the plain font instead of a
				// value.
				String[] subjArr = Utils.parseDescription(tokens[2]);
				if (subjArr[0] == null) {
					jTextAreaFullFirstName.setFont(FPMainFrame.currentFont);
					jTextAreaFullFirstName.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.DescriptionAttrNotSpecified.label"));
				}
				else jTextAreaFullFirstName.setText(subjArr[0]);

				if (subjArr[1] == null) {
					jTextAreaFullLastName.setFont(FPMainFrame.currentFont);
					jTextAreaFullLastName.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.DescriptionAttrNotSpecified.label"));
				}
				else jTextAreaFullLastName.setText(subjArr[1]);
	
				// Birthday
				if (subjArr[2] == null) {
					jTextAreaBirthday.setFont(FPMainFrame.currentFont);
					jTextAreaBirthday.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.DescriptionAttrNotSpecified.label"));
				}
				else jTextAreaBirthday.setText(subjArr[2]);
	
				if (subjArr[3] == null) {
					jTextAreaRole.setFont(FPMainFrame.currentFont);
					jTextAreaRole.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.DescriptionAttrNotSpecified.label"));		
				}
				else jTextAreaRole.setText(subjArr[3]);

			} else {
				// The first row is relabelled and shows everything after the token's first '=':
				// for example, "CN=Mario" shows "Mario". With no '=', indexOf gives -1 and the
				// whole token is shown.
				jLabelFullFirstName.setText(FPMainFrame.dictionary.getString("DBCertPanelDescr.jLabelFullFirstName.NotParsable.label"));
				jTextAreaFullFirstName.setText(tokens[2].substring(tokens[2].indexOf("=") + 1));

				jLabelFullLastName.setVisible(false);
				jTextAreaFullLastName.setVisible(false);
				
				jLabelBirthday.setVisible(false);
				jTextAreaBirthday.setVisible(false);
					
				jLabelRole.setVisible(false);
				jTextAreaRole.setVisible(false);
			}

		}
		catch (NullPointerException npe) {
			npe.printStackTrace();
			return false;
		}
		return true;
	}
	
	////// DIAGNOSTIC //////
	private void trace(String str) {
		// Diagnostic lines go through SaveOutput, prefixed with the class name.
		SaveOutput.println("[DBCertPanelDescr]" + str);
	}
	////// DIAGNOSTIC //////
	
}
