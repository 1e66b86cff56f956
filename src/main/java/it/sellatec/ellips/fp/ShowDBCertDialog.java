/*
 * Hosts a ShowDBCertPanel of certificate tabs. Above it is a status row with an operation label
 * and a progress bar, and below it one button that hides the dialog. The constructors differ only
 * in the owner and whether an FPWorker is passed. The worker must be stored before jbInit, so that
 * the panel is created with it, and once set it also freezes the title. A Swing Timer built in
 * jbInit animates the progress bar after playProgressBar starts it, until pauseProgressBar stops
 * it. The wizard-style methods (next and the Next, Cancel and Done enablers) all map onto the
 * status field or that one button.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ShowDBCertDialog
    extends EscapeDialog
    implements FPWizard {
  /**
   * Last value passed to setStatus or next. It starts at 0, which equals CHECK_TOKEN_STATUS.
   */
  int status = 0;
  /**
   * Progress counter that incrementProgressBar moves through 0..99 in steps of 3.
   */
  int val = 0;
  public Timer timer;
  public String currentFileName = null;

  BorderLayout borderLayoutCertDetail = new BorderLayout();
  CardLayout cardLayoutOperation = new CardLayout();
  JButton jButtonCancel = new JButton();
  JButton jButtonForward = new JButton();
  JPanel jPanelButton = new JPanel();
  JLabel jLabelOperation = new JLabel();
  FlowLayout flowLayoutShowCertDialog = new FlowLayout();
  private JProgressBar jProgressBarRunning = new JProgressBar();
  JPanel jPanelStatus = new JPanel();
  JPanel jPanelDefault = new JPanel() {
    public Insets getInsets() {
      return new Insets(0, 5, 0, 5);
    }
  };
  ShowDBCertPanel jPanelCertDetail;

  /**
   * Status codes for setStatus and next; the dialog itself only stores them.
   */
  public final int CHECK_TOKEN_STATUS = 0;
  public final int SIGNER_DATA = 1;
  public boolean showCertificates = false;

  private String PIN = null;

  private int CRLVerifyMode;
  private FPWorker worker = null;

  /**
   * Modal or modeless dialog owned by a frame, with the localized title and a panel built without
   * a worker.
   */
  public ShowDBCertDialog(JFrame f,
                          boolean modal) {
    super(f, FPMainFrame.dictionary.getString("ShowDBCertDialog.title"), modal);
    try {
      jbInit();
      pack();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Same as the frame constructor but owned by another dialog.
   */
  public ShowDBCertDialog(JDialog d,
                          boolean modal) {
    super(d, FPMainFrame.dictionary.getString("ShowDBCertDialog.title"), modal);
    try {
      jbInit();
      pack();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  public ShowDBCertDialog(JDialog d,
                          boolean modal,
                          FPWorker wk,
                          String title) {
    super(d, title, modal);
    // Assigned after super and before jbInit, so jbInit sees the worker and builds the
    // two-argument panel.
    worker = wk;

    try {
      jbInit();
      pack();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * When a worker is present, every later title change is ignored, so the title given to the
   * worker constructor stays.
   */
  public void setTitle(String t) {
    if (worker != null) {
      return;
    }
    else {
      super.setTitle(t);
    }
  }

  /**
   * Packs before centring so that content added since the last show is counted in the size; it
   * then places the window in the middle of the screen.
   */
  public void setVisible(boolean b) {
    if (b) {
      pack();
      int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() /
                        2.0) -
          getWidth() / 2;
      int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() /
                        2.0) -
          getHeight() / 2;
      setLocation(new Point(xPos, yPos));
    }
    super.setVisible(b);
  }

  /**
   * Creates the detail panel (with the worker if there is one), lays out the status row, detail
   * panel and button, and prepares the progress timer without starting it.
   */
  void jbInit() throws Exception {
    if (worker != null) {
      jPanelCertDetail = new ShowDBCertPanel(this, worker);
    }
    else {
      jPanelCertDetail = new ShowDBCertPanel(this);
    }
    setResizable(false);
    setFont(FPMainFrame.currentFont);
    jButtonCancel.setEnabled(true);
    jButtonCancel.setFont(FPMainFrame.currentFont);
    // The single button uses the OK label and, through cancelOperation, only hides the dialog.
    jButtonCancel.setText(FPMainFrame.dictionary.getString(
        "ShowDBCertDialog.okButton.label"));
    jButtonCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelOperation();
      }
    });
    jLabelOperation.setFont(FPMainFrame.currentFont);
    jLabelOperation.setText("");
    flowLayoutShowCertDialog.setAlignment(FlowLayout.RIGHT);
    flowLayoutShowCertDialog.setHgap(0);
    jProgressBarRunning.setValue(0);
    jPanelStatus.setLayout(flowLayoutShowCertDialog);
    jPanelButton.add(jButtonCancel, null);
    jPanelStatus.add(jLabelOperation, null);
    jPanelStatus.add(jProgressBarRunning, null);
    jPanelDefault.setLayout(new BorderLayout());

    jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
    jPanelDefault.add(jPanelStatus, BorderLayout.NORTH);
    jPanelDefault.add(jPanelCertDetail, BorderLayout.CENTER);

    getContentPane().add(jPanelDefault);
    getRootPane().setDefaultButton(jButtonCancel);
    // Fires every 100 ms on the event thread; it only runs between playProgressBar and
    // pauseProgressBar.
    timer = new Timer(100,
                      new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        incrementProgressBar();
      }
    });
  }

  public Timer getTimer() {
    return timer;
  }

  /**
   * Clears only the displayed value. The val counter keeps its count, so the next tick resumes
   * from it.
   */
  public void resetProgressBar() {
    jProgressBarRunning.setValue(0);
  }

  /**
   * Cycles the bar as a busy indicator: 0, 3, ... 99, and then 102 exceeds 100 and wraps to 0.
   * That is 34 ticks, about 3.4 s per sweep.
   */
  public void incrementProgressBar() {
    val += 3;

    if (val > 100) {
      val = 0;
    }

    jProgressBarRunning.setValue(val);
  }

  public void pauseProgressBar() {
    timer.stop();
  }

  public void playProgressBar() {
    timer.start();
  }

  public void resetOperation() {
    setOperation(null);
  }

  //set the operation label
  public void setOperation(String operation) {
    // Null or empty text becomes two spaces, so the label is blank but still takes up a line of
    // text in the status row.
    if ( (operation == null) || (operation.length() < 1)) {
      operation = "  ";
    }
    jLabelOperation.setText(operation);
  }

  public void setStatus(int newStatus) {
    status = newStatus;
  }

  public ShowDBCertPanel getCertPanel() {
    return (jPanelCertDetail);
  }

  /**
   * Hides the dialog; jbInit binds the button to this, and it is also the default button for
   * Enter.
   */
  void cancelOperation() {
    setVisible(false);
  }

  public void enableDoneOperation() {
    jButtonCancel.setEnabled(true);
  }

  public void disableDoneOperation() {
    jButtonCancel.setEnabled(false);
  }

  /**
   * Only records the new status; no panel or button changes here.
   */
  public void next(int s) {
    setStatus(s);
  }

  /**
   * Cancel, Next and Done all control the same button, so enabling or disabling any of them
   * affects the others.
   */
  public void enableCancelOperation() {
    enableDoneOperation();
  }

  public void enableNextOperation() {
    enableDoneOperation();
  }

  public void disableNextOperation() {
    disableDoneOperation();
  }

  private void trace(String text) {
    SaveOutput.println("[ShowDBCertDialog]" + text);
  }

}
