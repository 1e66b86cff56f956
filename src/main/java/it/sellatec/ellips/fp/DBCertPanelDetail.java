/*
 * Shows a list of attribute names above a read-only text area that displays the value of the
 * selected name. A button appears only for the certificate-policies entry when its value holds a
 * CPS URI containing an http or https address. Callers clear the panel with removeAllData and fill
 * it with add(name, value). These keep infoListModel and infoListValues parallel by index, and
 * changeInfo relies on that to look up the value for a selected row. The button hands the URL
 * stored in CPSUri to Utils.runPreview.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DBCertPanelDetail extends JPanel {
  /**
   * Two rows of equal height: the name list on top and the value area below, with a 10-pixel gap
   * set in jbInit.
   */
  GridLayout gridLayoutDetail = new GridLayout(2, 1);
  JTextArea jTextDetail = new JTextArea();
  JList jInfoList = new JList();
  DefaultListModel infoListModel = new DefaultListModel();
  /**
   * Entry i holds the value for name i in infoListModel. add and removeAllData always change both
   * together.
   */
  Vector infoListValues = new Vector();
  JScrollPane jInfoScrollPane = new JScrollPane();
  JScrollPane jDetailScrollPane = new JScrollPane();
  InfoRenderer infoRenderer = new InfoRenderer();
  JButton jButtonCPSView = new JButton();
  /**
   * Holds the URL the button opens. It is reset to null on each selection and set only when a
   * matching link is found.
   */
  String CPSUri=null;
  private final String FILLER = "                                                                                                                                              ";

  public DBCertPanelDetail() {
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Gives a 13-pixel margin on every side, which the layout applies around the content.
   */
  public Insets getInsets() {
    return (new Insets(13, 13, 13, 13));
  }

  void jbInit() throws Exception {
    gridLayoutDetail.setVgap(10);
    JPanel p0 = new JPanel();
    p0.setLayout(gridLayoutDetail);
    this.setLayout(new BorderLayout());
    //rendering della lista
    infoRenderer.setFont(FPMainFrame.currentFont);
    jInfoList.setCellRenderer(infoRenderer);
    jInfoList.setModel(infoListModel);
    jInfoList.setVisibleRowCount(5);
    jInfoList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // JList reports -1 when nothing is selected, and changeInfo returns early in that case.
    jInfoList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        changeInfo(jInfoList.getSelectedIndex());
      }
     });
    //area informativa sulla singola voce
    jTextDetail.setFont(FPMainFrame.currentFont);
    jTextDetail.setLineWrap(true);
    jTextDetail.setWrapStyleWord(true);
    jTextDetail.setEditable(false);
    jTextDetail.setBackground(Color.white);
    jTextDetail.setBorder(BorderFactory.createLoweredBevelBorder());
    jInfoScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jInfoScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    jDetailScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jDetailScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jInfoScrollPane.getViewport().add(jInfoList, null);
    jDetailScrollPane.getViewport().add(jTextDetail, null);
    //Bottone Vedi PDC (CPS)
    jButtonCPSView.setText(FPMainFrame.dictionary.getString("ShowCertDialog.CPSView.button"));
    jButtonCPSView.setFont(FPMainFrame.currentFont);
    jButtonCPSView.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
          jButtonCPSView_actionPerformed(ae);
      }
    });

      // Stays hidden until changeInfo finds a usable URL for the selected entry.
      jButtonCPSView.setVisible(false);

      // The 8-pixel top inset separates the button from the lists; LINE_END puts it at the
      // trailing edge.
      JPanel p1 = new JPanel(){
          public Insets getInsets() {
              return (new Insets(8, 0, 0, 0));
          }
      };
      p1.setLayout(new BorderLayout());
      p1.add(jButtonCPSView, BorderLayout.LINE_END);
      //inserisco nel pannello
    p0.add(jInfoScrollPane, null);
    p0.add(jDetailScrollPane, null);
    this.add(p0, BorderLayout.CENTER);
      this.add(p1, BorderLayout.PAGE_END);
  }

    /**
     * Any exception from the preview is traced and printed rather than passed on to the Swing
     * event thread.
     */
    void jButtonCPSView_actionPerformed(ActionEvent e) {
        try {
            trace("Going to show CPS URI :"+CPSUri);
            Utils.runPreview(CPSUri);
        } catch (Exception ex) {
            trace("Exception showing CPS URI :"+ex.getMessage());
            ex.printStackTrace();
        }
    }
  //rimozione di tutti i dati dell'elenco
  void removeAllData(){
    infoListModel.clear();
    infoListValues.clear();
    jTextDetail.setText("");
  }

  //aggiunta di un'attributo ed il relativo valore
  void add(String attribute, String value){
    trace("Adding prop: "+attribute);
    // The name and the value are appended in the same call, so their indexes stay matched for
    // changeInfo.
    infoListModel.addElement(attribute);
    trace("Adding value: "+value);
    infoListValues.add(value);
  }

  //scambio di informazioni a partire da un elemento della lista
  void changeInfo(int index){
    // nessuna voce selezionata
    if (index < 0) return;
    CPSUri = null;
    // The selected name is compared, ignoring case, with the localized certificate-policies label;
    // only that entry can show the button.
    if(((String)infoListModel.elementAt(index)).compareToIgnoreCase(FPMainFrame.dictionary.getString("ShowDBCertWK.certPolicies.label")) == 0) {
        String[] policies = ((String)infoListValues.elementAt(index)).split(";");
        String resultUrl = null;
        String resultString = null;
        int cut = -1;
        for (int kPolicy=0; kPolicy < policies.length; kPolicy++) {
            if ((cut = policies[kPolicy].indexOf("CPS URI: ")) >= 0) resultUrl = policies[kPolicy].substring(cut + "CPS URI: ".length());             
        }
        if (resultUrl !=null) {
            if ((resultString = isPolicyHttps (resultUrl)) != null) {
                CPSUri = resultString;
                jButtonCPSView.setVisible(true);
            } else  jButtonCPSView.setVisible(false);
        } else jButtonCPSView.setVisible(false);
    } else jButtonCPSView.setVisible(false);
    // The value text is updated on every selection, whether or not the button is shown.
    jTextDetail.setText((String)infoListValues.elementAt(index));
  }
  
  String isPolicyHttps (CharSequence sourceText) {
    Pattern httpsPattern = null;
    Matcher httpsMatcher = null;
    String patternString =  "https?://([-\\w\\.]+)+(:\\d+)?(/([\\w/_\\.]*(\\?\\S+)?)?)?";
    httpsPattern = Pattern.compile(patternString);
    httpsMatcher = httpsPattern.matcher(sourceText);
    if(httpsMatcher.find()) return httpsMatcher.group();
    return null;
  }
  
  ////// DIAGNOSTIC //////
  private void trace(String str) {
    SaveOutput.println("[DBCertPanelDetail]" + str);
  }
  ////// DIAGNOSTIC //////
}
