package it.sellatec.ellips.fp;

import it.sellatec.utils.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FPAbout extends JDialog
{
	JPanel panelAbout = new JPanel();
	ImageIcon imageIcon;
	BorderLayout borderLayoutAbout = new BorderLayout();
	JLabel jLabelLogo = new JLabel();
	JPanel jPanelButton = new JPanel();
	JButton jButtonOk = new JButton();
	/**
	 * Replaces the insets that the etched border set in jbInit would report, keeping 5 pixels left
	 * and right and none at top and bottom.
	 */
	JPanel jPanelInformation = new JPanel() {
		public Insets getInsets() { return new Insets(0,5,0,5); }
	};
	JTextArea jTextAreaApplication = new JTextArea();
	GridBagLayout gridBagLayoutInformation = new GridBagLayout();
	FlowLayout flowLayoutButton = new FlowLayout();
	JTextArea jTextAreaDescr = new JTextArea();
	JTextArea jTextAreaCopyright = new JTextArea();
	JTextArea jTextAreaOthersCopyright = new JTextArea();
	JTextField jContact = new JTextField();
	JLabel jLabelJavaVersion = new JLabel();
	JLabel jLabelCAPIVersion = new JLabel();

	/**
	 * Hides the dialog on Escape. jbInit attaches this one listener to the dialog, the OK button
	 * and three text areas, so Escape works when any of them has focus; the link fields and labels
	 * do not react to it.
	 */
	private java.awt.event.KeyAdapter kaEscape = new java.awt.event.KeyAdapter()
	{
		public void keyPressed(KeyEvent e)
		{
			if(e.getKeyCode() == KeyEvent.VK_ESCAPE) setVisible(false);
		}
	};

	//Costruttore
	public FPAbout(Frame parent, boolean modal)
	{
		// An exception from jbInit is only printed, so the dialog can exist partly built and
		// unpacked; setVisible packs again before showing.
		super(parent,modal);
		try
		{
			jbInit();
			this.pack();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		setTitle(FPMainFrame.dictionary.getString("MainFrame.menuHelpAbout.label"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		panelAbout.setLayout(borderLayoutAbout);

		// The default logo is loaded first. An FP_ABOUT configuration entry names another image
		// under /images, and any exception while loading that image falls back to the default
		// logo.
		imageIcon = new ImageIcon(getClass().getResource("/images/fp_about.gif"));
		String about = FPMainFrame.cfg.getElement(FPConfigFile.FP_ABOUT,null);
		if (about != null){
			try{
				imageIcon = new ImageIcon(getClass().getResource("/images/"+about));
			}catch(Exception e){
				imageIcon = new ImageIcon(getClass().getResource("/images/fp_about.gif"));	
			}	
		}
		
		jLabelLogo.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelLogo.setIcon(imageIcon);
		jLabelLogo.setIconTextGap(0);
		jButtonOk.setText("OK");
		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setActionCommand("Ok");
		jButtonOk.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonOk_actionPerformed(e);
			}
		});
		jPanelInformation.setLayout(gridBagLayoutInformation);
		jPanelInformation.setBorder(BorderFactory.createEtchedBorder());

		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		gEnv.getAvailableFontFamilyNames();

		// The text areas take the panel's background so they read as plain text rather than input
		// boxes.
		jTextAreaApplication.setBackground(jPanelInformation.getBackground());
		jTextAreaApplication.setFont(FPMainFrame.currentFont);
		jTextAreaApplication.setEditable(false);
		jTextAreaApplication.setText("Vendor File Protector\u2122 "+Version.getVersion());

		jTextAreaDescr.setBackground(jPanelInformation.getBackground());
		jTextAreaDescr.setFont(FPMainFrame.currentFont.deriveFont(Font.ITALIC,10));
		jTextAreaDescr.setText("File signing and encryption utility");
		jTextAreaDescr.setEditable(false);

		jTextAreaCopyright.setEditable(false);
		jTextAreaCopyright.setMargin(new Insets(0,0,0,0));
		jTextAreaCopyright.setFont(FPMainFrame.currentFont.deriveFont(Font.PLAIN,10));
		jTextAreaCopyright.setBackground(jPanelInformation.getBackground());
		jTextAreaCopyright.setText(FPMainFrame.dictionary.getString("Mainframe.copyright")+"  "+FPMainFrame.dictionary.getString("Mainframe.all.right"));
		
		// One underlined copy of the 10-point plain font is derived here and shared by the three
		// link fields. With blue text, no border and no editing, these fields look like
		// hyperlinks.
		Map<TextAttribute,Object> map = new Hashtable<TextAttribute,Object>();
		map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

		Font fnt = FPMainFrame.currentFont.deriveFont(Font.PLAIN,10);
		Font unfont = fnt.deriveFont(map);
		


		jContact.setFont(unfont);
		jContact.setForeground(Color.BLUE);
		jContact.setBackground(jPanelInformation.getBackground());
		jContact.setText("www.vendor.example");
		jContact.setBorder(BorderFactory.createEmptyBorder());
		jContact.setEditable(false);
		// A click opens the address through Utils.runPreview; a failure is only traced and
		// printed, and the dialog stays open.
		jContact.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				try
				{
					Utils.runPreview("http://www.vendor.example");
				}
				catch (Exception ex)
				{
					trace("Exception showing http://www.vendor.example: "+ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
		
		JTextField jBC = new JTextField();		
		jBC.setFont(unfont);
		jBC.setForeground(Color.BLUE);
		jBC.setBackground(jPanelInformation.getBackground());
		jBC.setText("www.bouncycastle.org");
		jBC.setBorder(BorderFactory.createEmptyBorder());
		jBC.setEditable(false);
		jBC.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				try
				{
					Utils.runPreview("http://www.bouncycastle.org");
				}
				catch (Exception ex)
				{
					trace("Exception showing http://www.bouncycastle.org: "+ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
		
		JTextField jApache = new JTextField();	
		jApache.setFont(unfont);
		jApache.setForeground(Color.BLUE);
		jApache.setBackground(jPanelInformation.getBackground());
		jApache.setText("www.apache.org");
		jApache.setBorder(BorderFactory.createEmptyBorder());
		jApache.setEditable(false);
		jApache.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				try
				{
					Utils.runPreview("http://www.apache.org/");
				}
				catch (Exception ex)
				{
					trace("Exception showing http://www.apache.org/ "+ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
		

		jTextAreaOthersCopyright.setEditable(false);
		jTextAreaOthersCopyright.setFont(FPMainFrame.currentFont.deriveFont(Font.PLAIN,10));
		jTextAreaOthersCopyright.setForeground(Color.DARK_GRAY);
		jTextAreaOthersCopyright.setMargin(new Insets(0,0,0,0));
		jTextAreaOthersCopyright.setBackground(jPanelInformation.getBackground());
		jTextAreaOthersCopyright.setAlignmentX(Component.LEFT_ALIGNMENT);
		jTextAreaOthersCopyright.append(FPMainFrame.dictionary.getString("Mainframe.others.sw")+"\n");
		jTextAreaOthersCopyright.append("The Legion Of The Bouncy Castle\n");
		jTextAreaOthersCopyright.append("The Apache Software Foundation");

		jLabelJavaVersion.setFont(FPMainFrame.currentFont.deriveFont(Font.PLAIN,10));
		jLabelJavaVersion.setText(FPMainFrame.dictionary.getString("Mainframe.java.running")+" "+System.getProperty("java.version"));

		jLabelCAPIVersion.setFont(FPMainFrame.currentFont.deriveFont(Font.PLAIN,10));
		// Joins major and minor with a dot and appends the release, so 3, 2 and 5 give a line
		// ending in "3.2 release 5".
		jLabelCAPIVersion.setText("Ellips CryptoAPI Version: "+it.sellatec.ellips.capi.core.Version.getMajor()+"."+it.sellatec.ellips.capi.core.Version.getMinor()+" release "+it.sellatec.ellips.capi.core.Version.getRelease());

		this.getContentPane().setLayout(borderLayoutAbout);
		this.getContentPane().add(jPanelButton,BorderLayout.SOUTH);
		this.getContentPane().add(jPanelInformation,BorderLayout.CENTER);
		jButtonOk.setEnabled(true);
		jPanelButton.add(jButtonOk,null);
		// The logo sits in column 0 with gridheight 9, matching rows 0 to 8 filled in column 1. It
		// alone has non-zero weights, so it takes any spare space.
		jPanelInformation.add(jLabelLogo,new GridBagConstraints(0,0,1,9,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(12,10,2,10),0,0));
		jPanelInformation.add(jTextAreaApplication,new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(12,10,0,10),0,0));
		jPanelInformation.add(jTextAreaDescr,new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,0,10),0,0));
		jPanelInformation.add(jLabelCAPIVersion,new GridBagConstraints(1,2,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,0,10),0,0));
		jPanelInformation.add(jTextAreaCopyright,new GridBagConstraints(1,3,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,10,0,10),0,0));
		jPanelInformation.add(jContact,new GridBagConstraints(1,4,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,2,10),0,0));
		jPanelInformation.add(jTextAreaOthersCopyright,new GridBagConstraints(1,5,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(4,10,0,10),0,0));
		
		jPanelInformation.add(jBC,new GridBagConstraints(1,6,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,0,10),0,0));
		jPanelInformation.add(jApache,new GridBagConstraints(1,7,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,10,2,10),0,0));
		jPanelInformation.add(jLabelJavaVersion,new GridBagConstraints(1,8,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(4,10,6,10),0,0));
		// Making OK the root pane's default button lets Enter trigger it.
		this.getRootPane().setDefaultButton(jButtonOk);
		this.addKeyListener(kaEscape);
		jButtonOk.addKeyListener(kaEscape);
		jTextAreaApplication.addKeyListener(kaEscape);
		jTextAreaCopyright.addKeyListener(kaEscape);
		jTextAreaDescr.addKeyListener(kaEscape);
	}

	void cancel()
	{
		setVisible(false);
	}

	void jButtonOk_actionPerformed(ActionEvent e)
	{
		// The command compared here is the literal "Ok" given to the button in jbInit. cancel then
		// hides the dialog rather than disposing it.
		if(e.getActionCommand()=="Ok")
		{
			cancel();
		}
	}

	/**
	 * Reports a fixed 20-pixel top inset and none on the other sides, in place of the window's own
	 * insets.
	 */
	public Insets getInsets()
	{
		return new Insets(20,0,0,0);
	}

	/**
	 * Packs and centres on every show. For a 1920x1080 screen and a 400x300 dialog, the location
	 * is (960-200, 540-150) = (760, 390). Hiding skips both steps.
	 */
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			this.pack();

			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2) - (this.getWidth()/2);
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2) - (this.getHeight()/2);
			this.setLocation(new Point(xPos,yPos));
		}
		super.setVisible(visible);
	}

	private void trace(String msg)
	{
		// Writes through SaveOutput with a [FPAbout] prefix; the callers pass the failing address
		// and the exception message.
		SaveOutput.println("[FPAbout]"+msg);
	}
}
