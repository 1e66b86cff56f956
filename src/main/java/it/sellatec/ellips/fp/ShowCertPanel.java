/*
 * Shows one certificate's details in a Swing panel: a tabbed pane whose Detail tab holds subject,
 * issuer, serial number and validity, plus CN, Descr and CRL tabs, and below it two status lines
 * beside a status icon. The constructor builds every component once through jbInit, and callers
 * then fill the fields through the setters. The CN, Descr and CRL tabs start disabled. setSubject
 * enables CN and Descr when the subject splits into enough parts, and setCRLIssuer enables CRL.
 * Fonts and caption texts come from FPMainFrame's shared font and dictionary, so both must be
 * ready before the panel is built.
 */
package it.sellatec.ellips.fp;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class ShowCertPanel extends JPanel
{
	/**
	 * One GridBagLayout for each container: the panel itself and each of the four tab pages.
	 */
	GridBagLayout gridBagLayoutDesktop= new GridBagLayout();
	GridBagLayout gridBagLayoutDetail=	new GridBagLayout();
	GridBagLayout gridBagLayoutCN=		new GridBagLayout();
	GridBagLayout gridBagLayoutDescr=	new GridBagLayout();
	GridBagLayout gridBagLayoutCRL=		new GridBagLayout();
	
	JPanel jPanelDetail=		new JPanel();
	JPanel jPanelCN=			new JPanel();
	JPanel jPanelDescr=			new JPanel();
	JPanel jPanelCRL=			new JPanel();
	JTabbedPane jTabbedPaneDetail= new JTabbedPane();
	
	/**
	 * Each caption label below pairs with a value component. jbInit places both in the same grid
	 * cell and uses a larger top inset to push the value below the caption.
	 */
	JLabel jLabelFirstName=		new JLabel();
	JTextArea jTextAreaFirstName=	new JTextArea();
	
	JLabel jLabelLastName=			new JLabel();
	JTextArea jTextAreaLastName=	new JTextArea();
	
	JLabel jLabelVAT=			new JLabel();
	JTextArea jTextAreaVAT=		new JTextArea();
	
	JLabel jLabelCertNum=		new JLabel();
	JTextArea jTextAreaCertNum=	new JTextArea();
	
	JLabel jLabelFullFirstName=			new JLabel();
	JTextArea jTextAreaFullFirstName=	new JTextArea();
	
	JLabel jLabelFullLastName=			new JLabel();
	JTextArea jTextAreaFullLastName=	new JTextArea();
	
	JLabel jLabelRole=				new JLabel();
	JTextArea jTextAreaRole=		new JTextArea();
	
	JLabel jLabelBirthday=			new JLabel();
	JTextArea jTextAreaBirthday=	new JTextArea();
	
	JLabel jLabelSubject=		new JLabel();
	JTextArea jTextSubject=		new JTextArea();
	
	JLabel jLabelIssuer=		new JLabel();
	JTextArea jTextIssuer=		new JTextArea();
	
	JLabel jLabelCRLIssuer=			new JLabel();
	JTextArea jTextAreaCRLIssuer=	new JTextArea();
	
	JLabel jLabelCRLDate=			new JLabel();
	JTextArea jTextAreaCRLDate=		new JTextArea();
	
	JLabel jLabelCRLVerifyMethod=			new JLabel();
	JTextArea jTextAreaCRLVerifyMethod=		new JTextArea();
	
	JLabel jLabelCRLValidity=			new JLabel();
	JTextArea jTextAreaCRLValidity=		new JTextArea();
	
	/**
	 * Validity, serial number and status values are JLabels rather than text areas, so they stay
	 * on one line instead of wrapping.
	 */
	JLabel jLabelValidity=		new JLabel();
	JLabel jLabelValidityDate=	new JLabel();
	
	JLabel jLabelSerialNumber=		new JLabel();
	JLabel jLabelSerialNumberValue=	new JLabel();
	
	JLabel jLabelStatus=			new JLabel();
	JLabel jLabelStatusValue=		new JLabel();
	/**
	 * Second status line, written only when setStatus receives a non-null CRL result.
	 */
	JLabel jLabelCRLStatusValue=	new JLabel();
	
	JLabel jLabelIcon=				new JLabel();
	/**
	 * Loaded from the classpath when the panel is created. jbInit starts with the in-progress
	 * image, and setStatus swaps between the three.
	 */
	ImageIcon imageCheckOk=			new ImageIcon(this.getClass().getResource("/images/ok16.png"));
	ImageIcon imageCheckInProgress=	new ImageIcon(this.getClass().getResource("/images/animated-loading.gif"));
	ImageIcon imageCheckError=		new ImageIcon(this.getClass().getResource("/images/ko16.png"));
	
	/**
	 * Codes for setStatus's icon argument. Any other value leaves the current icon unchanged.
	 */
	public static final int CHECK_ERROR=	0;
	public static final int CHECK_OK=		1;
	public static final int CHECK_WORK=		2;
	
	/**
	 * Placeholder of spaces written into every value field at build time, so each field has
	 * content, and therefore a size in the layout, before the setters run.
	 */
	private final String FILLER="                                                                                          ";
	
	/**
	 * Bold and one point larger than FPMainFrame.currentFont. It is derived once in jbInit, so a
	 * later change to the shared font does not restyle these captions.
	 */
	private Font currentFontBold;
	
	/**
	 * Any exception from jbInit is printed and swallowed, so a failed build leaves a partly
	 * assembled panel instead of reaching the caller.
	 */
	public ShowCertPanel()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the whole component tree and must finish before any setter is used. Each page's
	 * layout is installed before components are added, so the GridBagConstraints passed to add are
	 * recorded by that layout.
	 */
	void jbInit()throws Exception
	{
		this.setLayout(gridBagLayoutDesktop);
		
		jPanelCN.setLayout(gridBagLayoutCN);
		jPanelDescr.setLayout(gridBagLayoutDescr);
		jPanelCRL.setLayout(gridBagLayoutCRL);
		jPanelDetail.setLayout(gridBagLayoutDetail);
		
		// For example, a 12-point current font gives a 13-point bold caption font.
		currentFontBold= FPMainFrame.currentFont.deriveFont(Font.BOLD, FPMainFrame.currentFont.getSize()+1);
		
		jLabelSubject.setFont(currentFontBold);
		jLabelSubject.setText(FPMainFrame.dictionary.getString("ShowCertDialog.Subject.label"));
		
		jTextSubject.setFont(FPMainFrame.currentFont);
		// Value areas wrap at word boundaries, are read-only and copy the panel's background at
		// build time, so long values read like wrapped labels.
		jTextSubject.setLineWrap(true);
		jTextSubject.setWrapStyleWord(true);
		jTextSubject.setEditable(false);
		jTextSubject.setBackground(this.getBackground());
		jTextSubject.setText(this.FILLER);
		
		jLabelIssuer.setFont(currentFontBold);
		jLabelIssuer.setText(FPMainFrame.dictionary.getString("ShowCertDialog.Issuer.label"));
		jTextIssuer.setFont(FPMainFrame.currentFont);
		jTextIssuer.setLineWrap(true);
		jTextIssuer.setWrapStyleWord(true);
		jTextIssuer.setEditable(false);
		jTextIssuer.setBackground(this.getBackground());
		jTextIssuer.setText(this.FILLER);
		
		jLabelValidity.setFont(currentFontBold);
		jLabelValidity.setText(FPMainFrame.dictionary.getString("ShowCertDialog.Validity.label"));
		jLabelValidityDate.setFont(FPMainFrame.currentFont);
		jLabelValidityDate.setText(this.FILLER);
		
		jLabelSerialNumber.setFont(currentFontBold);
		jLabelSerialNumber.setText(FPMainFrame.dictionary.getString("ShowCertDialog.SerialNumber.label"));
		jLabelSerialNumberValue.setFont(FPMainFrame.currentFont);
		jLabelSerialNumberValue.setText(this.FILLER);
		
		jLabelStatus.setFont(currentFontBold);
		jLabelStatus.setText(FPMainFrame.dictionary.getString("ShowCertDialog.Status.label"));
		jLabelStatusValue.setFont(FPMainFrame.currentFont);
		// Both status values start with no text until setStatus fills them.
		jLabelCRLStatusValue.setFont(FPMainFrame.currentFont);
		
		jLabelIcon.setFont(currentFontBold);
		jLabelIcon.setIcon(this.imageCheckInProgress);
		
		jLabelFirstName.setFont(currentFontBold);
		jLabelFirstName.setText(FPMainFrame.dictionary.getString("ShowCertDialog.FirstName.label"));
		jTextAreaFirstName.setFont(FPMainFrame.currentFont);
		jTextAreaFirstName.setLineWrap(true);
		jTextAreaFirstName.setWrapStyleWord(true);
		jTextAreaFirstName.setEditable(false);
		jTextAreaFirstName.setBackground(this.getBackground());
		jTextAreaFirstName.setText(this.FILLER);
		
		jLabelLastName.setFont(currentFontBold);
		jLabelLastName.setText(FPMainFrame.dictionary.getString("ShowCertDialog.LastName.label"));
		jTextAreaLastName.setFont(FPMainFrame.currentFont);
		jTextAreaLastName.setLineWrap(true);
		jTextAreaLastName.setWrapStyleWord(true);
		jTextAreaLastName.setEditable(false);
		jTextAreaLastName.setBackground(this.getBackground());
		jTextAreaLastName.setText(this.FILLER);
		
		jLabelVAT.setFont(currentFontBold);
		jLabelVAT.setText(FPMainFrame.dictionary.getString("ShowCertDialog.VAT.label"));
		jTextAreaVAT.setFont(FPMainFrame.currentFont);
		jTextAreaVAT.setLineWrap(true);
		jTextAreaVAT.setWrapStyleWord(true);
		jTextAreaVAT.setEditable(false);
		jTextAreaVAT.setBackground(this.getBackground());
		jTextAreaVAT.setText(this.FILLER);
		
		jLabelCertNum.setFont(currentFontBold);
		jLabelCertNum.setText(FPMainFrame.dictionary.getString("ShowCertDialog.CertNum.label"));
		jTextAreaCertNum.setFont(FPMainFrame.currentFont);
		jTextAreaCertNum.setLineWrap(true);
		jTextAreaCertNum.setWrapStyleWord(true);
		jTextAreaCertNum.setEditable(false);
		jTextAreaCertNum.setBackground(this.getBackground());
		jTextAreaCertNum.setText(this.FILLER);
		
		jLabelFullFirstName.setFont(currentFontBold);
		jLabelFullFirstName.setText(FPMainFrame.dictionary.getString("ShowCertDialog.FullFirstName.label"));
		jTextAreaFullFirstName.setFont(FPMainFrame.currentFont);
		jTextAreaFullFirstName.setLineWrap(true);
		jTextAreaFullFirstName.setWrapStyleWord(true);
		jTextAreaFullFirstName.setEditable(false);
		jTextAreaFullFirstName.setBackground(this.getBackground());
		jTextAreaFullFirstName.setText(this.FILLER);
		
		jLabelFullLastName.setFont(currentFontBold);
		jLabelFullLastName.setText(FPMainFrame.dictionary.getString("ShowCertDialog.FullLastName.label"));
		jTextAreaFullLastName.setFont(FPMainFrame.currentFont);
		jTextAreaFullLastName.setLineWrap(true);
		jTextAreaFullLastName.setWrapStyleWord(true);
		jTextAreaFullLastName.setEditable(false);
		jTextAreaFullLastName.setBackground(this.getBackground());
		jTextAreaFullLastName.setText(this.FILLER);
		
		jLabelRole.setFont(currentFontBold);
		jLabelRole.setText(FPMainFrame.dictionary.getString("ShowCertDialog.Role.label"));
		jTextAreaRole.setFont(FPMainFrame.currentFont);
		jTextAreaRole.setLineWrap(true);
		jTextAreaRole.setWrapStyleWord(true);
		jTextAreaRole.setEditable(false);
		jTextAreaRole.setBackground(this.getBackground());
		jTextAreaRole.setText(this.FILLER);
		
		jLabelBirthday.setFont(currentFontBold);
		jLabelBirthday.setText(FPMainFrame.dictionary.getString("ShowCertDialog.Birthday.label"));
		jTextAreaBirthday.setFont(FPMainFrame.currentFont);
		jTextAreaBirthday.setLineWrap(true);
		jTextAreaBirthday.setWrapStyleWord(true);
		jTextAreaBirthday.setEditable(false);
		jTextAreaBirthday.setBackground(this.getBackground());
		jTextAreaBirthday.setText(this.FILLER);
		
		// The CRL fields follow the same label-and-read-only-area pattern as the CN and Descr
		// fields above.
		jLabelCRLIssuer.setText(FPMainFrame.dictionary.getString("ShowCertDialog.CRLIssuer.label"));
		jLabelCRLIssuer.setFont(currentFontBold);
		jTextAreaCRLIssuer.setFont(FPMainFrame.currentFont);
		jTextAreaCRLIssuer.setLineWrap(true);
		jTextAreaCRLIssuer.setWrapStyleWord(true);
		jTextAreaCRLIssuer.setEditable(false);
		jTextAreaCRLIssuer.setBackground(this.getBackground());
		jTextAreaCRLIssuer.setText(this.FILLER);
		
		jLabelCRLDate.setText(FPMainFrame.dictionary.getString("ShowCertDialog.CRLDate.label"));
		jLabelCRLDate.setFont(currentFontBold);
		jTextAreaCRLDate.setFont(FPMainFrame.currentFont);
		jTextAreaCRLDate.setLineWrap(true);
		jTextAreaCRLDate.setWrapStyleWord(true);
		jTextAreaCRLDate.setEditable(false);
		jTextAreaCRLDate.setBackground(this.getBackground());
		jTextAreaCRLDate.setText(this.FILLER);
		
		jLabelCRLVerifyMethod.setText(FPMainFrame.dictionary.getString("ShowCertDialog.CRLVerifyMethod.label"));
		jLabelCRLVerifyMethod.setFont(currentFontBold);
		jTextAreaCRLVerifyMethod.setFont(FPMainFrame.currentFont);
		jTextAreaCRLVerifyMethod.setLineWrap(true);
		jTextAreaCRLVerifyMethod.setWrapStyleWord(true);
		jTextAreaCRLVerifyMethod.setEditable(false);
		jTextAreaCRLVerifyMethod.setBackground(this.getBackground());
		jTextAreaCRLVerifyMethod.setText(this.FILLER);
		
		jLabelCRLValidity.setText(FPMainFrame.dictionary.getString("ShowCertDialog.CRLValidity.label"));
		jLabelCRLValidity.setFont(currentFontBold);
		jTextAreaCRLValidity.setFont(FPMainFrame.currentFont);
		jTextAreaCRLValidity.setLineWrap(true);
		jTextAreaCRLValidity.setWrapStyleWord(true);
		jTextAreaCRLValidity.setEditable(false);
		jTextAreaCRLValidity.setBackground(this.getBackground());
		jTextAreaCRLValidity.setText(this.FILLER);
		
		
		// Tab order is Detail, CN, Descr, CRL. Indexes are looked up by component below and in the
		// setters, so the calls still find the right tab if this order changes.
		jTabbedPaneDetail.add(FPMainFrame.dictionary.getString("ShowCertDialog.TabPanel.Detail.label"), jPanelDetail);
		jTabbedPaneDetail.add(FPMainFrame.dictionary.getString("ShowCertDialog.TabPanel.CN.label"), jPanelCN);
		jTabbedPaneDetail.add(FPMainFrame.dictionary.getString("ShowCertDialog.TabPanel.Descr.label"), jPanelDescr);
		jTabbedPaneDetail.add(FPMainFrame.dictionary.getString("ShowCertDialog.TabPanel.CRL.label"), jPanelCRL);
		// Only Detail is selectable at first. setSubject and setCRLIssuer enable the other tabs
		// once they have data.
		jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(jPanelCN),		false);
		jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(jPanelDescr),		false);
		jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(jPanelCRL),		false);
		jTabbedPaneDetail.setFont(FPMainFrame.currentFont);
		
		
		// Caption and value share cell (0,0): the caption sits 10 pixels from the top and the
		// value 28, so the value shows 18 pixels below its caption. Every pair on all four pages
		// uses this pattern.
		jPanelCRL.add(jLabelCRLIssuer,       new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(10,10,0,10),0,0));
		// Only the first caption has weightx 1. GridBagLayout gives a column the largest weight
		// among its components, so the single column still stretches across the page.
		jPanelCRL.add(jTextAreaCRLIssuer, 	 new GridBagConstraints(0,0,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(28,10,0,10),0,0));
		jPanelCRL.add(jLabelCRLDate,       	new GridBagConstraints(0,1,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(10,10,0,10),0,0));
		jPanelCRL.add(jTextAreaCRLDate,		 new GridBagConstraints(0,1,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(28,10,0,10),0,0));
		jPanelCRL.add(jLabelCRLVerifyMethod, new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(10,10,0,10),0,0));
		jPanelCRL.add(jTextAreaCRLVerifyMethod, new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(28,10,0,10),0,0));
		jPanelCRL.add(jLabelCRLValidity, 	 new GridBagConstraints(0,3,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(10,10,0,10),0,0));
		jPanelCRL.add(jTextAreaCRLValidity,  new GridBagConstraints(0,3,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(28,10,0,10),0,0));
		
		
		jPanelCN.add(jLabelFirstName,   	new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(10,10,0,10),0,0));
		jPanelCN.add(jTextAreaFirstName, 	new GridBagConstraints(0,0,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(28,10,0,10),0,0));
		jPanelCN.add(jLabelLastName,  		new GridBagConstraints(0,1,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(10,10,0,10),0,0));
		jPanelCN.add(jTextAreaLastName,		new GridBagConstraints(0,1,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(28,10,0,10),0,0));
		jPanelCN.add(jLabelVAT, 			new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(10,10,0,10),0,0));
		jPanelCN.add(jTextAreaVAT,			new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(28,10,0,10),0,0));
		jPanelCN.add(jLabelCertNum, 		 new GridBagConstraints(0,3,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(10,10,0,10),0,0));
		jPanelCN.add(jTextAreaCertNum,		 new GridBagConstraints(0,3,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
		        new Insets(28,10,0,10),0,0));
		
		
		jPanelDescr.add(jLabelFullFirstName,   	new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(10,10,0,10),0,0));
		jPanelDescr.add(jTextAreaFullFirstName, new GridBagConstraints(0,0,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(28,10,0,10),0,0));
		jPanelDescr.add(jLabelFullLastName,  	new GridBagConstraints(0,1,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(10,10,0,10),0,0));
		jPanelDescr.add(jTextAreaFullLastName,	new GridBagConstraints(0,1,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(28,10,0,10),0,0));
		// Role sits in row 4 and birthday in row 2. GridBagLayout orders rows by gridy and gives
		// the empty row 3 no height, so the page reads first name, last name, birthday, role.
		jPanelDescr.add(jLabelRole, 			new GridBagConstraints(0,4,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(10,10,0,10),0,0));
		jPanelDescr.add(jTextAreaRole,			new GridBagConstraints(0,4,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(28,10,0,10),0,0));
		jPanelDescr.add(jLabelBirthday, 		 new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(10,10,0,10),0,0));
		jPanelDescr.add(jTextAreaBirthday, 		 new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(28,10,0,10),0,0));
		
		
   		
		// Every Detail component has weights of 1.0 in both directions, so spare height is shared
		// among the four rows rather than left below the last one.
		jPanelDetail.add(jLabelSubject,          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		// ipady 7 makes the subject area 7 pixels taller than its preferred height. The issuer
		// area below gets 2.
		jPanelDetail.add(jTextSubject,          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(28, 10, 0, 10), 0, 7));
   		jPanelDetail.add(jLabelIssuer,           new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
   		jPanelDetail.add(jTextIssuer,           new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(28, 10, 0, 10), 0, 2));
		jPanelDetail.add(jLabelSerialNumber,           new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		jPanelDetail.add(jLabelSerialNumberValue,        new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(28, 10, 0, 10), 0, 0));
		 jPanelDetail.add(jLabelValidity,         new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
                 ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		 jPanelDetail.add(jLabelValidityDate,         new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
                 ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(28, 10, 0, 10), 0, 0));
		
		// The tab pane spans both columns at the top with 17 extra pixels of height. The status
		// texts stack in column 0 under it, and the icon takes column 1 across rows 1 to 3.
		this.add(jTabbedPaneDetail,         new GridBagConstraints( 0, 0, 2, 1, 0.0, 0.0
                                  		,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                  		new Insets(10, 10, 0, 11), 0, 17));
		this.add(jLabelStatus,       new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
		        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 20, 0, 0), 0, 0));
		// The status value is anchored SOUTHWEST and the CRL line NORTHWEST, so within their
		// weighted rows the two lines meet at the boundary between rows 2 and 3.
		this.add(jLabelStatusValue,      new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0
                          		,GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                          		new Insets( 0, 20, 0, 0), 0, 0));
		this.add(jLabelCRLStatusValue,      new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0
                		,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                		new Insets( 0, 20, 0, 0), 0, 0));

		// SOUTHEAST with no fill keeps the icon at its natural size in the lower right of its
		// three-row span.
		this.add(jLabelIcon,         new GridBagConstraints(1, 1, 1, 3, 0.0, 0.0
                                 	,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                                 	new Insets(10, 5, 0, 15), 0, 0));
	}
	
	/**
	 * Writes the value unparsed over the filler and changes no tab state.
	 */
	public void setIssuer(String value)
	{
		this.jTextIssuer.setText(value);
	}
	
	/**
	 * Splits the subject with Utils.parseDN and hands the parts out: dn[1] fills the CN tab and
	 * dn[2] the Descr tab. A NullPointerException anywhere inside is printed and ends the method,
	 * and fields set before it keep their new values.
	 */
	public void setSubject(String value)
	{
		String[] dn;
		
		try
		{
			// dn is assigned inside the condition and then tested. A null or empty split returns
			// before any field changes, including the subject text.
			if(((dn= Utils.parseDN(value))==null)||(dn.length==0))
				return;
			
			// Shows the full subject as given, not rebuilt from its parts. With exactly one part
			// the method stops here and no extra tab is enabled.
			this.jTextSubject.setText(value);
			if(dn.length<=1)
				return;
			
			// A parsable CN goes through Utils.parseCN, and its first four entries fill the four
			// CN fields. Otherwise the raw CN goes in the first field, that caption takes the CN
			// tab title, and the other three pairs are hidden. No method here makes them visible
			// again.
			if(Utils.isParsableCN(dn[1]))
			{
				String[] cn= Utils.parseCN(dn[1]);
				this.jTextAreaFirstName.setText(cn[0]);
				this.jTextAreaLastName.setText(cn[1]);
				this.jTextAreaVAT.setText(cn[2]);
				this.jTextAreaCertNum.setText(cn[3]);
			}
			else
			{
				jLabelFirstName.setText(FPMainFrame.dictionary.getString("ShowCertDialog.TabPanel.CN.label"));
				jTextAreaFirstName.setText(dn[1]);
				this.jLabelLastName.setVisible(false);
				this.jTextAreaLastName.setVisible(false);
				this.jLabelVAT.setVisible(false);
				this.jTextAreaVAT.setVisible(false);
				this.jLabelCertNum.setVisible(false);
				this.jTextAreaCertNum.setVisible(false);
			}
			trace("Dn.length = "+dn.length);
			// Reached in both branches, so the CN tab becomes selectable whenever the split has at
			// least two parts.
			this.jTabbedPaneDetail.setEnabledAt(this.jTabbedPaneDetail.indexOfComponent(this.jPanelCN), true);
			
			// The Descr tab is filled and enabled only when the split has a third part.
			if(dn.length>=3)
			{
				trace("Description = "+dn[2]);
				trace("is parsable? "+Utils.isParsableDescription(dn[2]));
				// The log text says null, but it prints the parse result itself: string
				// concatenation shows null as the word null and otherwise shows the array's
				// default text.
				trace("is null? "+Utils.parseDescription(dn[2]));
				// Needs both a positive check and a non-null result. parseDescription runs again
				// to get the values, and the first three entries fill the first name, last name
				// and birthday fields.
				if(Utils.isParsableDescription(dn[2])&&(Utils.parseDescription(dn[2])!=null))
				{
					String[] descr= Utils.parseDescription(dn[2]);
					trace("Description.length = "+descr.length);
					this.jTextAreaFullFirstName.setText(descr[0]);
					this.jTextAreaFullLastName.setText(descr[1]);
					this.jTextAreaBirthday.setText(descr[2]);
				    // A fourth entry, when present, is shown as the role. Without one, the role
				    // pair is hidden.
				    if(descr.length>3)
				    	this.jTextAreaRole.setText(descr[3]);
				    else
				    {
						this.jLabelRole.setVisible(false);
						this.jTextAreaRole.setVisible(false);
				    }
				}
				else
				{
					// Same fallback as for the CN: the raw description goes in the first field
					// under the tab's own title, and the other three pairs are hidden.
					jLabelFullFirstName.setText(FPMainFrame.dictionary.getString("ShowCertDialog.TabPanel.Descr.label"));
					jTextAreaFullFirstName.setText(dn[2]);
					this.jLabelFullLastName.setVisible(false);
					this.jTextAreaFullLastName.setVisible(false);
					this.jLabelBirthday.setVisible(false);
					this.jTextAreaBirthday.setVisible(false);
					this.jLabelRole.setVisible(false);
					this.jTextAreaRole.setVisible(false);
				}
				// Enabled after either branch, so any three-part subject makes Descr selectable.
				this.jTabbedPaneDetail.setEnabledAt(this.jTabbedPaneDetail.indexOfComponent(this.jPanelDescr), true);
			}
			
		}
		catch(NullPointerException npe)
		{
			npe.printStackTrace();
		}
	}
	
	public void setValidity(String value)
	{
		this.jLabelValidityDate.setText(value);
	}
	
	public void setSerialNumber(String value)
	{
		this.jLabelSerialNumberValue.setText(value);
	}
	
	/**
	 * result always replaces the main status text, while a null CRLresult keeps the previous CRL
	 * line. For example, setStatus(msg, null, CHECK_OK) shows msg with the ok image and leaves the
	 * CRL line as it was.
	 */
	public void setStatus(String result,String CRLresult,int icon)
	{
		this.jLabelStatusValue.setText(result);
		if(CRLresult!=null)
		  this.jLabelCRLStatusValue.setText(CRLresult);
		
		// Values outside the three CHECK_ constants match no case and keep the current icon.
		switch(icon)
		{
			case CHECK_ERROR:
				jLabelIcon.setIcon(imageCheckError);
			break;
			
			case CHECK_OK:
				jLabelIcon.setIcon(imageCheckOk);
			break;
			
			case CHECK_WORK:
				jLabelIcon.setIcon(imageCheckInProgress);
			break;
		}
		// Makes the panel visible after every status update.
		this.setVisible(true);
	}
	
	/**
	 * Only this CRL setter enables the CRL tab. The other CRL setters just write text, so call
	 * this one for the tab to become selectable.
	 */
	public void setCRLIssuer(String result)
	{
		this.jTabbedPaneDetail.setEnabledAt(this.jTabbedPaneDetail.indexOfComponent(this.jPanelCRL), true);
		this.jTextAreaCRLIssuer.setText(result);
	}
	
	public void setCRLDate(String result)
	{
		this.jTextAreaCRLDate.setText(result);
	}
	
	public void setCRLVerifyMethod(String result)
	{
		this.jTextAreaCRLVerifyMethod.setText(result);
	}
	
	public void setCRLValidity(String result)
	{
		this.jTextAreaCRLValidity.setText(result);
	}
	
	/**
	 * Writes debug lines through SaveOutput with a fixed [ShowCertDialog] prefix. setSubject uses
	 * it to log part counts and description checks.
	 */
	private void trace(String msg)
	{
		SaveOutput.println("[ShowCertDialog]"+msg);
	}
}
