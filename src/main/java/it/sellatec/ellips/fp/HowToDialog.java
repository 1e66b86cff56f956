/*
 * Shows a fixed-size hint dialog, centered on screen, with a localized message, a "do not show
 * again" checkbox and an OK button. Clicking OK calls performOk, and so does the VK_ACCEPT key
 * handler. performOk stores the inverse of the checkbox as the HOWTO_ACTIVE setting, saves the
 * configuration and hides the dialog. The window's close button is set to do nothing.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class HowToDialog extends EscapeDialog 
{  

  JPanel panelMain = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JLabel jLabelPassword = new JLabel();
  /**
   * Overriding getInsets gives the button row fixed padding of 10 top, 20 sides and 15 bottom,
   * whatever the layout computes.
   */
  JPanel jPanelButtons = new JPanel()
  {
    public Insets getInsets()
    {
      return new Insets(10, 20, 15, 20);
    }
  };
  JButton jButtonOK = new JButton()
  {
    public Insets getInsets()
    {
      return new Insets(5, 5, 5, 5);
    }
  };
  
  JFrame parentFrame = null;
  private FileProtector fp = null;
  
  private boolean kMan = false;
  
  private boolean operatioInProgress = false;
  
  JPanel jPanelCenter = new JPanel();
  GridBagLayout gridBagLayoutMain = new GridBagLayout();
  FlowLayout flowLayoutButtons = new FlowLayout();
  GridLayout gridLayoutButtons = new GridLayout(1, 3, 7, 10);
   
  JCheckBox jCheckBoxDoNotShowAgain = new JCheckBox();
  

  private KeyAdapter kaOk = new KeyAdapter() {
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ACCEPT) 
      {
          performOk();
      }
    }
  };
  

  public HowToDialog(JFrame parentFrame, boolean modal, String title,FileProtector fp)
  throws Exception
  {
	
    super(parentFrame, modal);
    setTitle(title);
    this.parentFrame = parentFrame;
    this.fp = fp;
    
    trace("[HowToDialog] Create dialog...");
    jbInit();
  }

  
  
  /**
   * The size is set first because the centering step reads getSize; for example, 400x160 on a
   * 1920x1080 screen gives a location of (760, 460). The message sits in the NORTH panel, and the
   * checkbox and OK button sit in the SOUTH panel.
   */
  void jbInit() throws Exception 
  {
    
    setSize(400, 160);
    setResizable(false);
      
    // Closing from the title bar does nothing, so the user must answer through the dialog's own
    // controls.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    
   
    trace("jbiniting ...");
     jLabelPassword.setText(FPMainFrame.dictionary.getString("HowToDialog.sign.message"));
     getContentPane().add(panelMain);

     jCheckBoxDoNotShowAgain.setText(FPMainFrame.dictionary.getString("HowToDialog.doNotShow.label"));
     jCheckBoxDoNotShowAgain.setEnabled(true);
         
     jPanelCenter.add(jLabelPassword);
     jPanelButtons.add(jCheckBoxDoNotShowAgain);
     jPanelButtons.add(jButtonOK);
     
     jButtonOK.setFont(FPMainFrame.currentFont);
     jButtonOK.setText(FPMainFrame.dictionary.getString("HowToDialog.buttonOK.label"));
     
     jButtonOK.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            performOk();
        }
     });
    
     panelMain.setLayout(borderLayout1);
     panelMain.add(jPanelCenter, BorderLayout.NORTH);
     panelMain.add(jPanelButtons, BorderLayout.SOUTH);

     Dimension dlgSize = getSize();
     Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
     Point loc = new Point(0,0);
     setLocation((scrSize.width - dlgSize.width) / 2 + loc.x, (scrSize.height - dlgSize.height) / 2 + loc.y);   

    trace("jbinit ...end");
  }

  /**
   * The stored value is the inverse of the checkbox: if "do not show again" is ticked,
   * HOWTO_ACTIVE is saved as false. If setting or saving throws, the dialog stays visible and the
   * exception is only traced and printed.
   */
  void performOk()
  {
	trace("[jButtonOK_actionPerformed] saving cfg Do not show again: ..." + jCheckBoxDoNotShowAgain.isSelected());
    
    try
    {
      // the checkbox is reversed
      FPMainFrame.cfg.setBinElement(FPConfigFile.HOWTO_ACTIVE, !jCheckBoxDoNotShowAgain.isSelected() );
      FPMainFrame.cfg.saveConfigFile();
      setVisible(false);
    }
    catch(Exception c)
    {
      trace("[HowToDialog] Exception: " + c.getMessage());
      c.printStackTrace();
    }
  }
  
  private void trace(String msg)
  {
  	SaveOutput.println("[HowToDialog]" + msg);
  }
}
