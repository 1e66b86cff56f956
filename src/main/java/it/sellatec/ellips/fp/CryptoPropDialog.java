package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Property dialog for a token node that adds a fingerprint panel and a key-information panel to
 * the general panel of DefaultPropDialog.
 */
class CryptoPropDialog
	extends DefaultPropDialog {

	JPanel jPanelFinger = new JPanel();

	JPanel jPanelCryptoInfo = new JPanel();
	JLabel jLabelFinger = new JLabel();
	JTextArea jTextAreaFinger = new JTextArea();
	JLabel jLabelKeysLength = new JLabel();
	JLabel jLabelCredUsage = new JLabel();

	/** costruttore per le chiavi e per i certificati
	 * @param caller - KeyManager che ha richiesto il dialog
	 * @param tk - nodo dal token
	 */
	CryptoPropDialog(KeyManager caller, TokenNode tk) {
		super(caller, tk);
		// Runs after super and after this class's field initialisers, so tkNode from the
		// superclass and the panels declared here already exist.
		cryptoInit();
	}

	/** Inizializzazione JPanelFinger, JPanelCryptoInfo e il resto dei componenti
	 */
	void cryptoInit() {
		jPanelFinger.setLayout(new GridBagLayout());
		jPanelFinger.setBorder(downBorder);

		jPanelCryptoInfo.setLayout(new GridLayout(2, 1));
		jPanelCryptoInfo.setBorder(downBorder);

		jLabelFinger.setFont(FPMainFrame.currentFont);
		jLabelFinger.setText(FPMainFrame.dictionary.getString("CryptoPropDialog.jLabelFinger.label"));

		jTextAreaFinger.setFont(FPMainFrame.currentFont);
		jTextAreaFinger.setEditable(false);
		// The same background as the panel makes the read-only fingerprint look like label text
		// while still wrapping long values.
		jTextAreaFinger.setBackground(jPanelFinger.getBackground());
		jTextAreaFinger.setColumns(15);
		jTextAreaFinger.setLineWrap(true);

		jLabelKeysLength.setFont(FPMainFrame.currentFont);
		jLabelKeysLength.setText(FPMainFrame.dictionary.getString("CryptoPropDialog.jLabelKeysLength.label"));

		jLabelCredUsage.setFont(FPMainFrame.currentFont);
		jLabelCredUsage.setText(FPMainFrame.dictionary.getString("CryptoPropDialog.jLabelCredUsage.label"));

		jPanelFinger.add(jLabelFinger,
						 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
												, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
												, new Insets(2, 0, 0, 1), 0, 0));
		// A weightx of 1.0 gives all spare width to the fingerprint text, so the label keeps its
		// natural width.
		jPanelFinger.add(jTextAreaFinger,
						 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
												, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL
												, new Insets(2, 1, 0, 0), 0, 0));

		jPanelCryptoInfo.add(jLabelKeysLength);
		jPanelCryptoInfo.add(jLabelCredUsage);

		// i pannelli si mostrano secondo il tipo di oggetto del token
		if (tkNode.getTokenObjectType() != 8) {
			jPanelGeneral.add(jPanelFinger);
		}

		if (tkNode.getTokenObjectType() != 2) {
			jPanelGeneral.add(jPanelCryptoInfo);
		}
	}

	/** Imposto la fingerprint nel campo jTextAreaFinger
	 * @param finger - valore da inserire in jTextAreaFinger
	 */
	void setFinger(String finger) {
		jTextAreaFinger.setText(finger);
	}

	/** Imposto la lunghezza della chiave nel filed KeysLength
	 * @param keyLength - valore relativo alla lunghezza della chiave
	 */
	void setKeyLength(String keyLength) {
		// The text is rebuilt from the dictionary label on every call, so repeated calls replace
		// the value instead of appending to it.
		jLabelKeysLength.setText(FPMainFrame.dictionary.getString("CryptoPropDialog.jLabelKeysLength.label")
								 + " " + keyLength);
	}

	/** Imposto l'utilizzo destinato per la chiave nel field CredUasage
	 * @param keyUsage - valore relativo all'utilizzo destinato della chiave
	 */
	void setKeyUsage(String keyUsage) {
		jLabelCredUsage.setText(FPMainFrame.dictionary.getString("CryptoPropDialog.jLabelCredUsage.label")
								+ " " + keyUsage);
	}

}
