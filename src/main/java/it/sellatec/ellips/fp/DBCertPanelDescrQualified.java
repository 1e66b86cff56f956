/*
 * Lists a certificate's subject attributes, qualified-certificate statement data and directory
 * attributes as lines of one scrolling list. setDescription builds a fresh DefaultListModel on
 * each call and swaps it in at the end. It adds, in order, the DN attributes translated through
 * "DBCertPanelDescrQualified.Subject.<type>" keys, then the semantics identifier and name
 * registration authorities of PkixQCSyntaxv1 and v2 statements, then directory properties
 * translated through "dirAttr.<type>" keys and formatted by attrParse. Any attribute without a
 * dictionary entry is collected in a separate group and appended untranslated after everything
 * else. jbInit builds the layout once, using FPMainFrame's static font and dictionary.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.qc.PkixQCSyntaxv1;
import it.sellatec.ellips.capi.core.qc.PkixQCSyntaxv2;
import it.sellatec.ellips.capi.core.qc.QcStatement;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class DBCertPanelDescrQualified extends JPanel {
	GridBagLayout gridBagLayoutDescr = new GridBagLayout();
	JPanel jPanelDescr = new JPanel();
	JLabel jLabelDescr = new JLabel();
	JList jListDescr = new JList();
	JScrollPane jScrollPaneDescr = new JScrollPane();

	public DBCertPanelDescrQualified() {
		try {
			jbInit();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		this.setLayout(gridBagLayoutDescr);

		jLabelDescr.setFont(FPMainFrame.currentFont);
		jLabelDescr.setText(FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.jLabelDescr.label"));

		jListDescr.setVisibleRowCount(10);
		jListDescr.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The selection colours equal the normal colours, so clicking a row shows no highlight and
		// the list acts as a read-only display.
		jListDescr.setSelectionBackground(jListDescr.getBackground());
		jListDescr.setSelectionForeground(jListDescr.getForeground());
		jListDescr.setFont(FPMainFrame.currentFont);

		jScrollPaneDescr.setMaximumSize(new Dimension(10, 80));
		jScrollPaneDescr.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jScrollPaneDescr.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jScrollPaneDescr.getViewport().add(jListDescr, null);
		
		this.add(jLabelDescr, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 2, 10), 0, 0));
		// The scroll pane fills both directions with weight 1.0 and takes all spare space, while
		// the label keeps its natural size.
		this.add(jScrollPaneDescr, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(1, 10, 10, 10), 0, 0));
	}

	public void setDescription(String desc, List<QcStatement> arrSANDNS, Hashtable dirProps) {
		DefaultListModel jDescritpionList = new DefaultListModel();
		String singleElem = null;
		String attributeType = null;
		Vector others = new Vector();
		StringTokenizer stRDN = new StringTokenizer(desc, ",", false);
		while (stRDN.hasMoreTokens()){
			singleElem = stRDN.nextToken();
			// The text before the first '=' becomes attributeType and the rest becomes the value.
			// With no '=' (or '=' at index 0), attributeType keeps the previous RDN's type, or
			// null for the first, and the whole token is the value: in "CN=A,B", B is listed under
			// CN.
			int equalIndx = singleElem.indexOf("=");
			if (equalIndx > 0) {
				attributeType = singleElem.substring(0, equalIndx);
				singleElem = singleElem.substring(equalIndx +1);
			}

			boolean multiValue = false;
			// The delimiter string holds the two characters '\' and '+', so values split on either
			// one. For "SN=Rossi+GN=Mario", type SN is taken first and the value "Rossi+GN=Mario"
			// splits into "Rossi" (type SN) and "GN=Mario" (type GN).
			StringTokenizer stRDNMultiVal = new StringTokenizer(singleElem, "\\+", false);
			while (stRDNMultiVal.hasMoreElements()) {
				// Set for any value that yields a token, so the single-value path below runs only
				// for an empty value or one made only of '+' and '\' characters.
				multiValue = true;
				String attrTypeLocal = attributeType;
				String sSingleElem = stRDNMultiVal.nextToken();
				int eqIndx = sSingleElem.indexOf("=");
				if (eqIndx > 0) {
					attrTypeLocal = sSingleElem.substring(0, eqIndx);
					sSingleElem = sSingleElem.substring(eqIndx +1);
				}
				try { jDescritpionList.addElement(FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.Subject."+attrTypeLocal)+": "+sSingleElem);}
				catch (MissingResourceException mre) { others.addElement(attrTypeLocal+": "+sSingleElem);}
			}
			if (!multiValue)
				try { jDescritpionList.addElement(FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.Subject."+attributeType)+": "+singleElem);}
				catch (MissingResourceException mre) { others.addElement(attributeType+": "+singleElem);}
		}

		// Directory properties are nested in this block, so they are listed only when the
		// statement list is non-null.
		if (arrSANDNS != null) {
			for (QcStatement qc : arrSANDNS) {
				String qcSemantics = null;
				String qcNameRegAuth = null;
				// the semantics statements (id-qcs-pkixQCSyntax-v1/v2) carry these two values
				if (qc instanceof PkixQCSyntaxv1) {
					qcSemantics = ((PkixQCSyntaxv1) qc).getSemanticsIdentifier();
					// String.join gives "" for an empty authority list. The check below turns that
					// into null so no blank row is added. Statements of any other type leave both
					// values null and add nothing.
					qcNameRegAuth = String.join(", ", ((PkixQCSyntaxv1) qc).getNameRegistrationAuthorities());
				} else if (qc instanceof PkixQCSyntaxv2) {
					qcSemantics = ((PkixQCSyntaxv2) qc).getSemanticsIdentifier();
					qcNameRegAuth = String.join(", ", ((PkixQCSyntaxv2) qc).getNameRegistrationAuthorities());
				}
				if (qcNameRegAuth != null && qcNameRegAuth.isEmpty()) qcNameRegAuth = null;
				if (qcSemantics != null) jDescritpionList.addElement(qcSemantics);
				if (qcNameRegAuth != null) jDescritpionList.addElement(qcNameRegAuth);
			}
			if (dirProps != null) {
				// Hashtable enumeration order is unspecified, so the order of directory rows need
				// not match insertion order. For each value, only the part after its first '=' is
				// kept.
				Enumeration keys = dirProps.keys();
				while (keys.hasMoreElements()) {
					String attrTypeLocal = (String) keys.nextElement();
					String sSingleElem = (String)dirProps.get(attrTypeLocal);
					int eqIndx = sSingleElem.indexOf("=");
					if (eqIndx > 0) {
						sSingleElem = sSingleElem.substring(eqIndx +1);
					}
					try { jDescritpionList.addElement(FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.dirAttr."+attrTypeLocal)+": "+attrParse(sSingleElem, attrTypeLocal));}
					catch (MissingResourceException mre) { others.addElement(attrTypeLocal+"-> "+attrParse(sSingleElem, attrTypeLocal));}
				}
			}
		}

		// Attributes with no dictionary entry come last, in the order they were found.
		for (int i = 0; i < others.size(); i++) jDescritpionList.addElement((String)others.elementAt(i));
		jListDescr.setModel(jDescritpionList);
	}

	/**
	 * For dateOfBirth, the first 10 characters after trimming are parsed as dd-MM-yyyy and shown
	 * as dd/MM/yyyy: "25-12-1980..." becomes "25/12/1980". SimpleDateFormat is lenient by default,
	 * so "32-01-1980" becomes "01/02/1980". Input shorter than 10 characters or unparsable falls
	 * back to the generic form. In that form, double quotes become spaces and the ends are
	 * trimmed.
	 */
	private String attrParse (String data, String type) {
		if (type.equalsIgnoreCase("dateOfBirth")) {
		   try {
			   trace("[attrParse] birthDate: " + " data=" + data + " type=" + type);
				SimpleDateFormat inputDF = new SimpleDateFormat("dd-MM-yyyy");
				Date parsedDate = inputDF.parse(data.trim().substring(0, 10));
				SimpleDateFormat outputDF = new SimpleDateFormat("dd/MM/yyyy");
				return outputDF.format(parsedDate);
			} catch (ParseException | StringIndexOutOfBoundsException pe) {
				trace("[attrParse] unable to parse birthDate: " + pe.getMessage());
				return (data.replace('"',' ')).trim();
			}	
		} else if (type.equalsIgnoreCase("gender")) {
			// A case-insensitive "M" maps to the male label; every other value, including an empty
			// one, maps to the other label key.
			if (data.equalsIgnoreCase("M")) return FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.dirAttr.male");
			else return FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.dirAttr.famle");
		} else return (data.replace('"',' ')).trim();
	}
	
	////// DIAGNOSTIC //////
	private void trace(String str) {
		SaveOutput.println("[DBCertPanelDescrQualified]" + str);
	}
	////// DIAGNOSTIC //////
	
}
