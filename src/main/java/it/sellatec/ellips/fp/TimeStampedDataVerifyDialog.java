package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Finestra che viene mostrata durante l'operazione di verifica di un documento marcato temporalmente (.tsd)
 */
public class TimeStampedDataVerifyDialog extends EscapeDialog {

  /** Pannello contenente i controlli relativi all'operazione in corso. */
  JPanel jPanelOperation = new JPanel() {

    // Fixed 8-pixel margin on every side.
    public Insets getInsets() {
      return new Insets(8, 8, 8, 8);
    }

  };

  JPanel jPanelButton = new JPanel();
  GridBagLayout gridBagLayoutOper = new GridBagLayout();
  JLabel jLabelImportStatus = new JLabel();
  JLabel jLabelImportImage = new JLabel();
  JButton jButtonCancel = new JButton();

  JFrame parent = null;

  /** Icona per la modalita` di corretto su jLabelImportImage. */
  ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
  /** Icona per la modalita` di errore su jLabelImportImage. */
  ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
  /** Icona per la modalita` 'work' su jLabelImportImage. */
  ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));

  /** File .tsd da verificare. */
  protected String fileName = null;

  /** true: verifica automatica. */
  protected boolean autoVerify = false;  

  /**
   * Costruisce la finestra.
   * @param parent finestra chiamante
   */
  public TimeStampedDataVerifyDialog(JFrame parent) {
    // Modal: the caller blocks while the dialog is shown.
    super(parent, true);
    this.parent = parent;
    try {
      jbInit();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  void jbInit() throws Exception {
    jPanelOperation.setLayout(gridBagLayoutOper);
    setTitle(FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.Title.text"));
    setResizable(false);
    // Closing the window does nothing; the dialog is closed only from code.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    jLabelImportStatus.setFont(FPMainFrame.currentFont);
    jLabelImportStatus.setText(FPMainFrame.dictionary.getString("TimestampVerifyDialog.jLabelImportStatus.gettingfile"));
    jLabelImportImage.setIcon(imageWork);

    getContentPane().add(jPanelOperation);
    jPanelOperation.add(jLabelImportImage, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
    jPanelOperation.add(jLabelImportStatus, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 80, 20));    
  }

  /**
   * {@inheritDoc}
   */
  public void setVisible(boolean visible) {
    // Packs and centres again on every show, so the size follows the current label. On a
    // 1920-pixel-wide screen, a 400-pixel dialog is placed at x = 760.
    if (visible) {
      pack();
      int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - getWidth() / 2;
      int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - getHeight() / 2;
      setLocation(new Point(xPos, yPos));
    }
    super.setVisible(visible);
  }

  /**
   * Imposta se si deve partire subito con l'operazione di verifica oppure no.
   * @param cmd true: verifica automatica alla visualizzazione
   */
  protected void setAutoverify(boolean cmd) {
    autoVerify = cmd;
  }

  /**
   * Imposta il testo dell'operazione in corso.
   * @param label il testo da visualizzare
   */
  protected void setOperation(String label) {
    // null is shown as an empty label.
    jLabelImportStatus.setText(label == null ? "" : label);
  }

  /**
   * Indica il risultato finale dell'operazione (corretto/errore).
   * @param success true se l'operazione e' andata a buon fine
   */
  protected void setResult(boolean success) {
    if (success)
      jLabelImportImage.setIcon(imageSuccess);
    else
      jLabelImportImage.setIcon(imageError);
  }

  /**
   * Mostra una finestra di dialogo per scegliere un file .tsd da verificare.
   */
  void browseFile() {

    // Nimbus is applied only while the chooser is open, and the previous look is restored after
    // showOpenDialog returns. If switching fails, the chooser keeps the current look.
    LookAndFeel previousLF = UIManager.getLookAndFeel();
    JFileChooser fd = new JFileChooser() {

      // A path that does not exist keeps the chooser open with a warning instead of closing it.
      public void approveSelection() {
        File f = new File(getSelectedFile().getAbsolutePath());
        if (!f.exists()) {
          JOptionPane.showMessageDialog(
            this,
            FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound"),
            FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.Error"),
            JOptionPane.WARNING_MESSAGE);
        } else {
          super.approveSelection();
        }
      }

    };

    try {
      fd.updateUI();	          
      UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
      FileProtector.refreshUI(fd,false);	                    
    } catch(ClassNotFoundException cn) {
    } catch(InstantiationException ie) {
    } catch(IllegalAccessException ia) {
    } catch(UnsupportedLookAndFeelException pe) {
    }

    // The stored path ends with a separator, which is stripped before use: "/home/u/docs/" becomes
    // "/home/u/docs".
    String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;
    if (fileSearchPath.endsWith(File.separator))
      fileSearchPath = fileSearchPath.substring(0, fileSearchPath.lastIndexOf(File.separator));
    FPFileFilter filter = new FPFileFilter();
    // The extension comes from the "tsd.extension" setting, with "tsd" as the default.
    filter.addExtension(FPMainFrame.cfg.getElement("tsd.extension", "tsd"));
    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.TsdExtension.label"));
    fd.addChoosableFileFilter(filter);
    fd.setDialogTitle(FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.FileDialog.title"));
    fd.setFont(FPMainFrame.currentFont);
    fd.setCurrentDirectory(new File(fileSearchPath));
    int returnVal = 0;
    returnVal = fd.showOpenDialog(this);
    try {
      UIManager.setLookAndFeel(previousLF);
    } catch(UnsupportedLookAndFeelException pe) {
    }
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      setFilename(fd.getSelectedFile().getAbsolutePath());
      FPMainFrame.LAST_DTS_OPEN_PATH = fd.getSelectedFile().getParent();
      // Stored with a trailing separator, which browseFile strips on its next run.
      if (!FPMainFrame.LAST_DTS_OPEN_PATH.endsWith(File.separator))
        FPMainFrame.LAST_DTS_OPEN_PATH = FPMainFrame.LAST_DTS_OPEN_PATH + File.separator;
    } else {
      // A cancel clears the previous choice, so getFilename returns null.
      fileName = null;
    }

  }

  /**
   * Restituisce il nome del file .tsd da verificare.
   * @return path del file da verificare
   */
  protected String getFilename() {
    return fileName;
  }

  /**
   * Imposta il nome del file da verificare.
   * @param filename path del file
   */
  protected void setFilename(String filename) {
    // Also writes a progress line to the main window; parent must be an FPMainFrame.
    fileName = filename;
    ((FPMainFrame) parent).appendToMsgArea(FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.VerifyInProgress") + " " + SignDialog.getNameOfFile(fileName) + "...");
  }

  // ====================== DEBUG PRINT ========================

  private void trace(String msg) {
    SaveOutput.println("[TimeStampedDataVerifyDialog]" + msg);
  }

}
