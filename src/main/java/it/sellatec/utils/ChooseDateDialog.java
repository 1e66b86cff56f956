/*
 * Shows a modal dialog where the user picks a day on a calendar and an hour and minute on a
 * spinner, then hands the combined date and time to the DBCertPanelGeneral given at construction.
 * The constructor builds the widgets through jbInit and packs them, and setVisible packs again and
 * centers the dialog each time it is shown. OK merges the spinner's hour and minute into the
 * calendar's chosen day, hides the dialog and calls performedDateChoose on the caller. Cancel only
 * hides it, and the Today button only moves the calendar to the current date.
 */
package it.sellatec.utils;

import com.toedter.calendar.JCalendar;

import it.sellatec.ellips.fp.DBCertPanelGeneral;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.SaveOutput;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * <p>Title: ChooseDateDialog</p>
 * <p>Description: gets a date from user furnishing a calendar to him.</p>
 */
public class ChooseDateDialog extends JDialog {

  /**
   * Built in jbInit and read by setDateOperation for its hour and minute; it stays null if jbInit
   * fails before creating it.
   */
  JSpinner spinner = null;
  /**
   * Supplies the day; setDateOperation writes the spinner's hour and minute into this calendar's
   * Calendar before returning the result.
   */
  JCalendar cal = new JCalendar();
  /**
   * Receives the chosen date through performedDateChoose; it is not checked, so pressing OK with a
   * null caller throws after the dialog is already hidden.
   */
  DBCertPanelGeneral caller=null;

  /**
   * The dialog has no owner frame and no title, and it is modal, so showing it blocks the caller
   * until OK or Cancel hides it. Exceptions from jbInit are printed and swallowed, so a failed
   * build still yields a dialog.
   */
  public ChooseDateDialog(DBCertPanelGeneral caller) {
    super((Frame)null,null,true);
    try {
  this.caller=caller;
      jbInit();
      pack();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    JButton jButtonOk = new JButton();
    JButton jButtonCancel = new JButton();
    JButton jButtonGoToday = new JButton();
    JPanel jPanelCalendar = new JPanel();
    JPanel jPanelButton = new JPanel(){public Insets getInsets(){ return new Insets(0,0,5,0);}};
    JPanel jPanelDefault = new JPanel() {public Insets getInsets(){ return new Insets(0,5,0,5);}};

        // Clicks on the window's close button are ignored, so the dialog can only be left through
        // OK or Cancel.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setTitle(FPMainFrame.dictionary.getString("ChooseDateDialog.title"));
    this.setResizable(false);

    // The spinner starts at the current time with no lower or upper bound, and its arrows step the
    // HOUR_OF_DAY field, so each click moves one hour.
    SpinnerDateModel model = new SpinnerDateModel(new Date(), null, null, Calendar.HOUR_OF_DAY);
    spinner = new JSpinner(model);
    JFormattedTextField textField = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
    DefaultFormatterFactory dff = (DefaultFormatterFactory)textField.getFormatterFactory();
    DateFormatter formatter = (DateFormatter)dff.getDefaultFormatter();
    // Change the date format to only show hours and minutes
    formatter.setFormat(new SimpleDateFormat("HH:mm "));
    // This editor replaces the default one and shows only hours and minutes. setDateOperation
    // reads whichever editor is current when OK is pressed.
    spinner.setEditor(new JSpinner.DateEditor(spinner, "HH:mm "));

    jButtonOk.setFont(FPMainFrame.currentFont);
    jButtonOk.setText(FPMainFrame.dictionary.getString("ChooseDateDialog.button.ok"));
    jButtonOk.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e) {
            setDateOperation();
        }
    });

    jButtonCancel.setFont(FPMainFrame.currentFont);
    jButtonCancel.setText(FPMainFrame.dictionary.getString("ChooseDateDialog.button.cancel"));
    jButtonCancel.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e) {
            cancelOperation();
        }
    });

    jButtonGoToday.setFont(FPMainFrame.currentFont);
    jButtonGoToday.setText(FPMainFrame.dictionary.getString("ChooseDateDialog.button.goToday"));
    jButtonGoToday.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e) {
            goTodayOperation();
        }
    });

    // Adding order sets the left-to-right order of the buttons: Today, OK, Cancel.
    jPanelButton.add(jButtonGoToday);
    jPanelButton.add(jButtonOk);
    jPanelButton.add(jButtonCancel);

    TitledBorder tb=BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),FPMainFrame.dictionary.getString("ChooseDateDialog.border.label"));
    tb.setTitleFont(FPMainFrame.currentFont);
    tb.setTitlePosition(TitledBorder.TOP);
    jPanelCalendar.setBorder(tb);
    jPanelCalendar.add(cal);

    /////// SETTO LINGUA SU CALENDARIO
    String currentLan = FPMainFrame.cfg.getElement("prefs.gui.language","IT");
    trace("current LANGUAGE: "+currentLan);
    // Only EN and DE are matched, ignoring case; any other value, including the IT default, sets
    // Italian.
    if((currentLan!=null)&&(currentLan.compareToIgnoreCase("EN")==0))
      cal.setLocale(Locale.ENGLISH);
    else if((currentLan!=null)&&(currentLan.compareToIgnoreCase("DE")==0))
      cal.setLocale(Locale.GERMAN);
    else
      cal.setLocale(Locale.ITALIAN);

    JPanel jPanelHour = new JPanel();
    jPanelHour.add(new JLabel(FPMainFrame.dictionary.getString("ChooseDateDialog.label.time")));
    jPanelHour.add(spinner);

    JPanel jPanCenter = new JPanel();
    jPanCenter.setLayout(new GridBagLayout());

    // The grid has three rows in column 0, for the calendar, the time and a separator, each
    // stretched horizontally.
    jPanCenter.add(jPanelCalendar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    jPanCenter.add(jPanelHour, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    jPanCenter.add(new JSeparator(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

    jPanelDefault.setLayout(new BorderLayout());
    jPanelDefault.add(jPanCenter,BorderLayout.CENTER);
    jPanelDefault.add(jPanelButton,BorderLayout.SOUTH);
    this.getContentPane().add(jPanelDefault);
    this.setResizable(false);
  }

  /**
   * Only showing repacks and recenters; hiding goes straight to the superclass. For example, a
   * 1920-pixel-wide screen and a 400-pixel dialog give x = 960 - 200 = 760.
   */
  public void setVisible(boolean visible) {
    if(visible) {
      pack();
      int xPos=(int)(java.awt.Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2.0)-(getWidth()/2);
      int yPos=(int)(java.awt.Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2.0)-(getHeight()/2);
      setLocation(new Point(xPos,yPos));
    }
    super.setVisible(visible);
  }

  /**
   * Handles OK. The day comes from the calendar and the hour and minute from the spinner's model.
   * Seconds and milliseconds stay as the calendar holds them.
   */
  private void setDateOperation(){
    Date date = cal.getDate();
    trace("Selected date is: "+date.toString());
    JFormattedTextField textField = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
    trace("Selected time is: "+textField.getText());

    SpinnerModel dateModel = spinner.getModel();
    Date spinDate = ((SpinnerDateModel)dateModel).getDate();
    Calendar c = Calendar.getInstance();
    c.setTime(spinDate);

    Calendar selectedCal=cal.getCalendar();
    selectedCal.set(Calendar.HOUR_OF_DAY,c.get(Calendar.HOUR_OF_DAY));
    selectedCal.set(Calendar.MINUTE,c.get(Calendar.MINUTE));
    trace("Selected Date-Time is: "+selectedCal.getTime().toString());

    // The dialog is hidden before the caller is notified, so a modal show call can return as soon
    // as this handler ends.
    this.setVisible(false);
    caller.performedDateChoose(selectedCal.getTime());
  }

  /**
   * Only the calendar moves to today; the time in the spinner is left as it is.
   */
  private void goTodayOperation(){
    cal.setDate(new Date());
  }

  /**
   * Hides the dialog without calling the caller, so a cancelled choice produces no callback.
   */
  private void cancelOperation(){
    this.setVisible(false);
  }

  /**
   * Every trace line carries the [ChooseDateDialog] prefix and goes through SaveOutput.
   */
  private void trace(String msg){
    SaveOutput.println("[ChooseDateDialog]"+msg);
  }

}
