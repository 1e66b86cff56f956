/*
 * Collects one certificate's details into a tabbed pane that callers fill piece by piece. Each
 * setter forwards its value to the General tab, to the Detail tab's label/value list, or to a
 * specialised tab, and several setters also enable their tab. Only General starts enabled. The
 * description slot holds either the plain or the qualified description panel, and setSubject swaps
 * them in place depending on whether QC statements are given. When built with an FPWorker,
 * setStatus also copies the status type into the worker's certStatus field.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.qc.QcStatement;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ShowDBCertPanel
    extends JPanel {
  DBCertPanelGeneral jPanelGeneral = null;
  DBCertPanelDetail jPanelDetail = null;
  DBCertPanelCertificateChain jPanelCertChain = null;
  DBCertPanelDescr jPanelDescr = null;
  DBCertPanelDescrQualified jPanelDescrQual = null;
  DBCertPanelProperties jPanelProp = null;
  DBCertPanelCRL jPanelCRL = null;

  JTabbedPane jTabbedPaneDetail = null;
  ShowDBCertDialog certDialog = null;
  FPWorker worker = null;

  /**
   * Creates every sub-panel, including the qualified description panel, which is kept off the tab
   * pane, and then lays out the tabs.
   */
  public ShowDBCertPanel(ShowDBCertDialog certDialog) {
    this.certDialog = certDialog;
    try {
      jPanelGeneral = new DBCertPanelGeneral(this);
      jPanelDetail = new DBCertPanelDetail();
      jPanelCertChain = new DBCertPanelCertificateChain();
      jPanelDescr = new DBCertPanelDescr();
      jPanelDescrQual = new DBCertPanelDescrQualified();
      jPanelProp = new DBCertPanelProperties();
      jPanelCRL = new DBCertPanelCRL();
      jTabbedPaneDetail = new JTabbedPane();
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public ShowDBCertPanel(ShowDBCertDialog certDial, FPWorker wk) {
    // worker stays null while the delegated constructor runs and is set only afterwards.
    this(certDial);
    worker = wk;
  }

  /**
   * Adds the tabs in the order General, Detail, Chain, Description, CRL, Properties. The qualified
   * description panel is added only later by setSubject.
   */
  void jbInit() throws Exception {
    this.setLayout(new BorderLayout());
    jTabbedPaneDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.jPanelGeneral.text"), jPanelGeneral);
    jTabbedPaneDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.jPanelDetail.text"), jPanelDetail);
    jTabbedPaneDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.jPanelCertChain.text"), jPanelCertChain);
    jTabbedPaneDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.jPanelDescr.text"), jPanelDescr);

    jTabbedPaneDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.jPanelCRL.text"), jPanelCRL);
    jTabbedPaneDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.jPanelProp.text"), jPanelProp);

    //disable all panels but the "General" one
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelDetail), false);
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelProp), false);
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelCRL), false);
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelDescr), false);
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelCertChain), false);

    jTabbedPaneDetail.setFont(FPMainFrame.currentFont);
    add(jTabbedPaneDetail, BorderLayout.CENTER);
  }

  /**
   * Fixed padding of 2 pixels at top and bottom and 5 at the sides around the tab pane.
   */
  public Insets getInsets() {
    return new Insets(2, 5, 2, 5);
  }

  /**
   * Passes the flag to the tab pane as well, because enabling a JPanel does not cascade to its
   * children.
   */
  public void setEnabled(boolean b) {
    jTabbedPaneDetail.setEnabled(b);
    super.setEnabled(b);
  }

  public void setVersion(int value) {
    // Shows the version with a V prefix, for example 3 becomes "V3".
    jPanelDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.version.label"), "V" + value);
  }

  public void setIssuer(String value) {
    jPanelGeneral.setIssuer(value);
    jPanelDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.issuer.label"), value);
  }

  /**
   * Sets the subject on General and Detail and enables Detail. A non-null qcStat fills the
   * qualified description panel; otherwise the plain one is filled.
   */
  public void setSubject(String value, List<QcStatement> qcStat,
                         Hashtable subjAttrs) {
    jPanelGeneral.setSubject(value);
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelDetail), true);
    jPanelDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.subject.label"), value);

    if (qcStat != null) {
      // Swaps the qualified panel into the plain panel's tab position. For example, with tabs
      // General 0, Detail 1, Chain 2, Descr 3, the qualified panel takes index 3. If the plain
      // panel is absent, it is appended at the end.
      if (jTabbedPaneDetail.indexOfComponent(jPanelDescrQual) < 0) {
        int position = jTabbedPaneDetail.indexOfComponent(jPanelDescr);
        if (position >= 0) {
          jTabbedPaneDetail.remove(jPanelDescr);
          jTabbedPaneDetail.add(jPanelDescrQual, position);
        }
        else {
          jTabbedPaneDetail.add(jPanelDescrQual);
          position = jTabbedPaneDetail.indexOfComponent(jPanelDescrQual);
        }
//add the title again to the pane
        jTabbedPaneDetail.setTitleAt(position,
                                     FPMainFrame.dictionary.getString(
            "ShowDBCertPanel.jPanelDescr.text"));
      }
      jTabbedPaneDetail.setEnabledAt(
          jTabbedPaneDetail.indexOfComponent(jPanelDescrQual), true);
      jPanelDescrQual.setDescription(value, qcStat, subjAttrs);
    }
    else {
      // Mirror of the qualified branch: the plain panel takes back the qualified panel's position.
      if (jTabbedPaneDetail.indexOfComponent(jPanelDescr) < 0) {
        int position = jTabbedPaneDetail.indexOfComponent(jPanelDescrQual);
        if (position >= 0) {
          jTabbedPaneDetail.remove(jPanelDescrQual);
          jTabbedPaneDetail.add(jPanelDescr, position);
        }
        else {
          jTabbedPaneDetail.add(jPanelDescr);
          position = jTabbedPaneDetail.indexOfComponent(jPanelDescr);
        }
//add the title again to the pane
        jTabbedPaneDetail.setTitleAt(position,
                                     FPMainFrame.dictionary.getString(
            "ShowDBCertPanel.jPanelDescr.text"));
      }

      // The tab is enabled only when setDescription reports true for this subject; otherwise it is
      // disabled.
      if (jPanelDescr.setDescription(value)) {
        jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
            jPanelDescr), true);
      }
      else {
        jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
            jPanelDescr), false);
      }
    }
  }

  public void setType(int value) {
    jPanelGeneral.setType(value);
  }

  public void setValidity(String value) {
    jPanelGeneral.setValidity(value);
    jPanelDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.validity.label"), value);
  }

  public void setSerialNumber(String value) {
    jPanelGeneral.setSerialNumber(value);
    jPanelDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.serialNr.label"), value);
  }

  /**
   * A detail text, if given, is shown on a new line below the status. The type goes to General and
   * is copied into the worker's certStatus.
   */
  public void setStatus(String value, String valueDet, int type) {
    if (valueDet != null) {
      value += "\n" + valueDet;
    }
    jPanelGeneral.setStatus(value, type);
    if (worker != null) {
      worker.certStatus = type;
    }
  }

  public void setQualified(boolean value, boolean warning) {
    jPanelGeneral.setQualified(value, warning);
  }

  public void setEkuWithNonRepudiation(boolean test) {
    jPanelGeneral.setEkuWithNonRepudiation(test);
  }

  /**
   * Setting the method is what enables the CRL tab; the other CRL setters only fill fields.
   */
  public void setCRLVerifyMethod(String value) {
    jPanelCRL.setCRLVerifyMethod(value);
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelCRL), true);
  }

  public void setCRLIssuer(String value) {
    jPanelCRL.setCRLIssuer(value);
  }

  public void setCRLDate(String value) {
    jPanelCRL.setCRLDate(value);
  }

  public void setCRLValidity(String value) {
    jPanelCRL.setCRLValidity(value);
  }

  public void setCertificate(Certificate cert) {
    jPanelGeneral.setCertificate(cert);

  }

  public void setCF(String cf) {
    jPanelGeneral.setCF(cf);
  }

  public void setCPSURI(String cpsUri) {
    jPanelGeneral.setCPSURI(cpsUri);
  }

  public void setDisplayText(String string) {
    jPanelGeneral.setDisplayText(string);
  }

  /**
   * Passes the chain and its per-item validation statuses to the chain tab and enables that tab.
   */
  public void setChain(CertDBItem[] chain, int[] valStatus, Certificate cert,
                       int certStatus) {
    jPanelCertChain.setChain(chain, valStatus, cert, certStatus);
    jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
        jPanelCertChain), true);
  }

  public void clearProps() {
    jPanelDetail.removeAllData();
  }

  /**
   * Adds both fingerprints and the signature algorithm, then one row per props entry, using [0] as
   * the label and [1] as the value. props must be non-null, with at least two elements per row,
   * and rows with a null or empty value are skipped.
   */
  public void setProps(String fingerPrint, String fingerPrint256,
                       String sigAlgName, String[][] props) {
    jPanelDetail.add("Fingerprint SHA1", fingerPrint);
    jPanelDetail.add("Fingerprint SHA256", fingerPrint256);
    jPanelDetail.add(FPMainFrame.dictionary.getString(
        "ShowDBCertPanel.sigAlgName"), sigAlgName);
    for (int i = 0; i < props.length; i++) {
      if (props[i][1] != null && props[i][1].length() != 0) { //include only non-empty props
        jPanelDetail.add(props[i][0], props[i][1]);
      }
    }
  }

  /**
   * Import is offered only for certificates that are not in the database. Database certificates
   * instead get the Properties tab filled and enabled with name, trust value, root flag and item.
   */
  public void setDbProps(boolean isDb, String name, int val, CertDBItem item,
                         boolean isRoot) {

    jPanelGeneral.setImportable(!isDb);
    if (isDb) {
      jPanelProp.setRoot(isRoot);
      jPanelProp.setNameFromCert(name);
      jPanelProp.setTrust(val);
      // A failure reading the CDP is traced and skipped, so the name, trust and item are still set
      // and the tab is still enabled.
      try {
        if (item != null) {
          jPanelProp.setCRLAddressFromCert(item.getCDP());
        }
      }
      catch (Exception e) {
        trace("Exception retrieving CDP from cert: " + e.getMessage());
      }
      jPanelProp.setItem(item);
      jTabbedPaneDetail.setEnabledAt(jTabbedPaneDetail.indexOfComponent(
          jPanelProp), true);
    }
  }

  /**
   * Writes a message to SaveOutput, prefixed with a fixed tag.
   */
  private void trace(String s) {
    SaveOutput.println("[ShowCertDialog]" + s);
  }

}
