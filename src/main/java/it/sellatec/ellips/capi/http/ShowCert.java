/*
 * Builds a modal, non-resizable Swing dialog that shows a certificate's fields as read-only,
 * word-wrapped text. The constructor calls jbInit, which lays out the panels and fills the text
 * area once from getText, so the text is not refreshed afterwards. getText reads each field from
 * the Certificate and puts a localized label from the shared resource bundle before it. Optional
 * extension sections are added only when they have content, and a localized tag marks those that
 * isCritical reports. setVisible re-packs the dialog and centers it on screen each time it is
 * shown, and the Cancel button only hides it.
 */
package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent.KeyBinding;

/**
 * Modal dialog showing the details of a certificate.
 *
 * @see it.sellatec.ellips.capi.Certificate
 */
public class ShowCert extends JDialog {
    /**
     * Set by the constructor; the same owner is also passed to the JDialog superclass.
     */
    JDialog parent = null;
    Certificate cert;
    String title = null;

    JLabel jLabelOperation = new JLabel();
    JPanel jPanelStatus = new JPanel();
    JTextArea jTextArea = new JTextArea();

    JScrollPane jScrollPane = new JScrollPane();

    JPanel jPanelButton = new JPanel();
    /**
     * Overriding getInsets gives the content panel a fixed 5-pixel margin on the left and right
     * and none on the top or bottom, whatever border it is given.
     */
    JPanel jPanelDefault = new JPanel() {
        public Insets getInsets() {
            return new Insets(0, 5, 0, 5);
        }
    };
    JButton jButtonCancel = new JButton();

    /**
     * Labels come from the same bundle as HttpsTrustManagerAdapter, so every key read in this
     * class must exist there, because ResourceBundle.getString throws MissingResourceException for
     * an absent key.
     */
    private static ResourceBundle dictionary = HttpsTrustManagerAdapter.dictionary;

    /**
     * When true, getText logs each CRL distribution point URL both before and after it is decoded,
     * through print.
     */
    static boolean httpdebug = false;

    /**
     * The third superclass argument makes the dialog modal, so setVisible(true) blocks the caller
     * until Cancel hides it. cert is assigned before jbInit because jbInit reads it through
     * getText. Any exception from building the layout is printed and swallowed.
     */
    public ShowCert(JDialog parent, String title, Certificate cert) {
        super(parent, title, true);
        this.parent = parent;
        this.cert = cert;
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pack runs first so that the size reflects the current content. The dialog is then placed at
     * the screen center minus half its size: on a 1920x1080 screen, a 400x500 dialog lands at
     * x=760, y=290.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            pack();
            int x = (int) (Toolkit.getDefaultToolkit().getScreenSize()
                    .getWidth() / 2)
                    - this.getWidth() / 2;
            int y = (int) (Toolkit.getDefaultToolkit().getScreenSize()
                    .getHeight() / 2)
                    - this.getHeight() / 2;
            this.setLocation(new Point(x, y));
        }
        super.setVisible(visible);
    }

    private void jbInit() throws Exception {
        this.setResizable(false);
        // With DO_NOTHING_ON_CLOSE the window's close control is ignored, so the Cancel button,
        // which calls setVisible(false), is the way the user dismisses the dialog.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        jButtonCancel.setEnabled(true);
        jButtonCancel.setDoubleBuffered(true);
        jButtonCancel.setText(dictionary
                .getString("ShowCert.jButtonCancel.label"));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelOperation();
            }
        });

        jPanelDefault.setLayout(new BorderLayout());

        jPanelButton.add(jButtonCancel, null);
        KeyBinding myBindings[] = new KeyBinding[] {
                new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                        InputEvent.CTRL_MASK), DefaultEditorKit.copyAction),
                new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                        InputEvent.CTRL_MASK), DefaultEditorKit.beepAction),
                new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                        InputEvent.CTRL_MASK), DefaultEditorKit.beepAction),
        };
        // With line wrap at word boundaries and a fixed 20x40 preferred size, pack gives a stable
        // dialog size, and long values such as distinguished names wrap instead of widening the
        // window.
        jTextArea.setLineWrap(true);
        jTextArea.setWrapStyleWord(true);
        jTextArea.setEditable(false);
        jTextArea.setBackground(Color.white);
        Border border = BorderFactory.createLoweredBevelBorder();
        jTextArea.setBorder(border);
        // The certificate text is built exactly once, here, and the text area keeps it for the
        // dialog's lifetime.
        jTextArea.setText(getText());
        jTextArea.setRows(20);
        jTextArea.setColumns(40);

        jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // The caret is put at the start so that the scroll pane opens showing the top of the text.
        jTextArea.setCaretPosition(0);
        jScrollPane.getViewport().add(jTextArea, null);

        jPanelDefault.add(jPanelStatus, BorderLayout.NORTH);
        jPanelDefault.add(jScrollPane, BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
        getContentPane().add(jPanelDefault);
    }
    
    /**
     * The dialog is hidden rather than disposed, so the same instance can be shown again with the
     * same text.
     */
    private void cancelOperation() {
        setVisible(false);
    }

    /**
     * The three notEmpty overloads treat null and zero length alike, so a section is omitted in
     * either case.
     */
    private boolean notEmpty(byte[] a) {
        return a != null && a.length > 0;
    }

    private boolean notEmpty(String a) {
        return a != null && a.length() > 0;
    }

    private boolean notEmpty(String[] a) {
        return a != null && a.length > 0;
    }

    /**
     * Each element is preceded by a newline, so the first item starts on the line after its label.
     * For example, {"a","b"} gives "\na\nb", and an empty array gives "".
     */
    private String toLines(String[] list) {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        for (int i = 0; i < list.length; i++) {
            sb.append("\n");
            sb.append(list[i]);
        }
        return sb.toString();
    }

    private static String byteArrayToString(byte[] hash) {
        return byteArrayToString(hash, 0, hash.length);
    }

    /**
     * If offset+len runs past the array, len is clipped to what remains: with length 4, offset 1
     * and len 10, three bytes are written. Bytes are joined by colons, so {0x0A, 0xFF} gives
     * "0A:FF".
     */
    private static String byteArrayToString(byte[] hash, int offset, int len) {
        if (hash.length < offset + len) {
            len = hash.length - offset;
        }
        StringBuffer b = new StringBuffer(2 * len);
        boolean first = true;
        for (int i = 0; i < len; i++) {
            if (first) {
                first = false;
            } else {
                b.append(':');
            }
            b.append(byteToString(hash[offset + i]));
        }
        return b.toString();
    }

    /**
     * Masking with 0xF0 before the shift keeps negative bytes from sign-extending. (byte)0xB4
     * gives hi=11, which maps to 'B', and lo=4, which maps to '4', so the result is "B4". Output
     * is always two uppercase hex digits.
     */
    private static String byteToString(byte b) {
        StringBuffer buf = new StringBuffer(2);
        int hi = (b & 0xF0) >> 4;
        int lo = (b & 0x0F);
        buf.append(new Character((char) (hi <= 9 ? '0' + hi : 'A' + hi - 10)));
        buf.append(new Character((char) (lo <= 9 ? '0' + lo : 'A' + lo - 10)));
        return buf.toString();
    }

    /**
     * Sections are separated by blank lines. The fixed fields come first: version, issuer,
     * subject, validity dates in dd/MM/yyyy, hex serial, and the SHA-1 and SHA-256 fingerprints.
     * The optional ones follow. A CapiException from any getter stops the build, and the error is
     * appended after whatever text was already collected.
     */
    private String getText() {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        try {
            sb.append(dictionary.getString("ShowCert.Version.label")
                    + "V"
                    + cert.getVersion());
            sb.append("\n");
            sb.append("\n");
            sb.append(dictionary.getString("ShowCert.Issuer.label")
                    + "\n"
                    + cert.getIssuerDN());
            sb.append("\n");
            sb.append("\n");
            sb.append(dictionary.getString("ShowCert.Subject.label")
                    + "\n"
                    + cert.getSubjectDN());
            sb.append("\n");
            sb.append("\n");
            sb.append(dictionary.getString("ShowCert.Validity.label")
                    + " "
                    + dictionary.getString("ShowCert.CertValidityFrom.label")
                    + " "
                    + cert.getValidityNotBefore("dd/MM/yyyy")
                    + " "
                    + dictionary.getString("ShowCert.CertValidityTo.label")
                    + " "
                    + cert.getValidityNotAfter("dd/MM/yyyy"));
            sb.append("\n");
            sb.append("\n");
            sb.append(dictionary.getString("ShowCert.SerialNumber.label")
                    + " "
                    + Util.bigIntToHexStr(cert.getSerialNumber()));
            sb.append("\n");
            sb.append("\n");
            sb.append(dictionary.getString("ShowCert.Fingerprint.label")
                    + "\n"
                    + cert.getFingerprint("SHA-1"));
            sb.append("\n");
            sb.append("\n");
            sb.append(dictionary.getString("ShowCert.Fingerprint256.label")
                    + "\n"
                    + cert.getFingerprint("SHA-256"));
            String s;

            // Retrieve the public key information
            s = cert.getSubjectPublicKeyInfo();
            if (notEmpty(s)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.PubKeyInfo.label")
                        + "\n"
                        + s);
            }

            // Appended after a section's label only when cert.isCritical returns true for that
            // section; otherwise an empty string is added.
            String cts = dictionary.getString("ShowCert.CriticalTag.value");

            // Retrieve basic constraints
            if (cert.hasBasicConstraints()) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.BasicConst.label")
                        + " "
                        + (cert.isCritical(2)
                        ? cts
                        : ""));
                sb.append("\n");
                if (cert.getBasicConstraints()) {
                    // CA role
                    sb.append(dictionary
                            .getString("ShowCert.BasicConstCA.label"));
                    sb.append("\n");
                    // A negative path length is shown as the localized "not specified" text;
                    // otherwise the number itself is shown, so 0 prints as "0".
                    int pathlen = cert.getBasicConstraintsPathLen();
                    String plen =
                            pathlen < 0
                            ? dictionary
                            .getString("ShowCert.BasicConstPL.NotSpec")
                            : "" + pathlen;
                    sb.append(dictionary
                            .getString("ShowCert.BasicConstPL.label") + plen);
                } else {
                    // End-entity role
                    sb.append(dictionary
                            .getString("ShowCert.BasicConstEE.label"));
                }
            }

            // Retrieve key usage
            int ku = cert.getKeyUsage();
            // A key usage of zero means the section is left out; otherwise keyUsageToString
            // renders the value on the line after the label.
            if (ku != 0) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.KeyUsage.label")
                        + " "
                        + (cert.isCritical(6)
                        ? cts
                        : "")
                        + "\n"
                        + cert.keyUsageToString(ku));
            }

            // Retrieve extended key usage
            s = null;
            String[] eku = cert.getExtendedKeyUsage();
            if (notEmpty(eku)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.ExtKeyUsage.label")
                        + " "
                        + (cert.isCritical(30)
                        ? cts
                        : "")
                        + toLines(eku));
            }

            // Retrieve the CRL distribution points

            String ss[] = cert.getCdpURLs();

            // The loop reads ss.length before the notEmpty check below, so it expects a non-null
            // array from getCdpURLs. Each URL is decoded in place with the platform default
            // charset, so "%20" and '+' both become a space, and the decoded form is what gets
            // displayed.
            for (int i = 0; i < ss.length; i++) {
                if (httpdebug) {
                    print(i + ":CdpURL orig.  :" + ss[i]);
                }
                ss[i] = URLDecoder.decode(ss[i]);
                if (httpdebug) {
                    print(i + ":CdpURL decoded:" + ss[i]);
                }
            }

            if (notEmpty(ss)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.CRLDistPoint.label")
                        + " "
                        + (cert.isCritical(4)
                        ? cts
                        : "")
                        + toLines(ss));
            }

            // Retrieve the certificate policies
            ss = cert.getPolicies(';');
            if (notEmpty(ss)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.CertPolicies.label")
                        + " "
                        + (cert.isCritical(3)
                        ? cts
                        : "") + toLines(ss));
            }

            // Retrieve the subject key identifier
            byte b[] = cert.getSubjectKeyIdentifier();
            if (notEmpty(b)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.KeyIdentifier.label")
                        + " "
                        + (cert.isCritical(12)
                        ? cts
                        : "")
                        + "\n"
                        + byteArrayToString(b));
            }

            // Retrieve the authority key identifier
            b = cert.getAuthorityKeyIdentifier();
            if (notEmpty(b)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary
                        .getString("ShowCert.AuthKeyIdentifier.label")
                        + " "
                        + (cert.isCritical(1)
                        ? cts
                        : "")
                        + "\n"
                        + byteArrayToString(b));
            }

            // Retrieve the authority info access
            ss = cert.getAuthorityInfoAccess();
            if (notEmpty(ss)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.AuthInfoAccess.label")
                        + " "
                        + (cert.isCritical(14)
                        ? cts
                        : "") + toLines(ss));
            }

            // Retrieve the subject alternative name
            ss = cert.getSubjectAltName();
            if (notEmpty(ss)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.SubAltName.label")
                        + " "
                        + (cert.isCritical(11)
                        ? cts
                        : "") + toLines(ss));
            }

            // Retrieve the issuer alternative name
            ss = cert.getIssuerAltName();
            if (notEmpty(ss)) {
                sb.append("\n");
                sb.append("\n");
                sb.append(dictionary.getString("ShowCert.IssAltName.label")
                        + " "
                        + (cert.isCritical(5)
                        ? cts
                        : "") + toLines(ss));
            }
        } catch (CapiException e) {
            // The error code and message are appended without a preceding newline, directly after
            // the last text built.
            sb.append("CAPI error " + e.getErrorCode() + " : " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Writes at debug level to the "HTTP" logger, prefixed with the class name in brackets.
     */
    private static void print(String s) {
        Trace.getLogger("HTTP").debug("[ShowCert] " + s);
    }
}
