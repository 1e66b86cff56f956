/*
 * Loads the recipient list once, in the constructor, into two parallel arrays of display names and
 * decoded certificates, and shows the names in a multi-select list. When the user encrypts, the
 * selected positions are read back from the list and used to index the certificate array, so the
 * list model's order must stay the same as the array order. Each click builds one CiphEnvelope,
 * feeds it the chosen file and every selected certificate, saves it beside the source file and
 * frees it whatever the outcome.
 */
package zalmeno.verencrypt.gui;

import it.sellatec.ellips.fp.CiphEnvelope;
import it.sellatec.ellips.fp.FPConfigFile;
import it.sellatec.ellips.fp.FPMainFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Encrypts a file for recipients taken from a list published by a REST service. The service
 * answers a GET on its URL with a JSON array of recipients, each {"name": ..., "certificate":
 * base64 DER}. The user picks recipients and a file; the envelope is written next to the file
 * with the ciphered extension.
 */
public class VerEncryptUI extends JDialog {

    /**
     * These start empty so the fields are never null. loadRecipients replaces both with arrays
     * sized to the service's answer, so names[i] and certificates[i] describe the same recipient.
     */
    private String[] names = new String[0];
    private byte[][] certificates = new byte[0][];
    private JList<String> recipientList;

    public VerEncryptUI(JFrame parent, String url) throws Exception {
        super(parent, FPMainFrame.dictionary.getString("VerEncryptUI.title"));
        // This runs before the list model is built, so the model sees the loaded names. A network,
        // JSON or Base64 failure propagates, and the dialog is not constructed.
        loadRecipients(url);
        DefaultListModel<String> model = new DefaultListModel<String>();
        // Names are added in array order, which keeps list index i equal to array index i.
        // encryptFile depends on this.
        for (int i = 0; i < names.length; i++)
            model.addElement(names[i]);
        recipientList = new JList<String>(model);
        recipientList.setFont(FPMainFrame.currentFont);
        JLabel label = new JLabel(FPMainFrame.dictionary.getString("VerEncryptUI.recipients.label"));
        label.setFont(FPMainFrame.currentFont);
        JButton encrypt = new JButton(FPMainFrame.dictionary.getString("VerEncryptUI.encrypt.button"));
        encrypt.addActionListener(e -> encryptFile());
        JButton close = new JButton(FPMainFrame.dictionary.getString("VerEncryptUI.close.button"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(encrypt);
        buttons.add(close);
        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(label, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(recipientList), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(420, 320);
        setLocationRelativeTo(parent);
    }

    private void loadRecipients(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The response must be a JSON array, and each element must be an object with string
            // members name and certificate.
            JsonArray array = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            names = new String[array.size()];
            certificates = new byte[array.size()][];
            int i = 0;
            for (JsonElement element : array) {
                JsonObject recipient = element.getAsJsonObject();
                names[i] = recipient.get("name").getAsString();
                // The MIME decoder tolerates line breaks inside the Base64 text.
                certificates[i] = Base64.getMimeDecoder().decode(recipient.get("certificate").getAsString());
                i++;
            }
        }
    }

    private void encryptFile() {
        // This list is only used to refuse an empty selection. The certificates come from
        // getSelectedIndices below, so two recipients with the same name stay distinct.
        List<String> selected = recipientList.getSelectedValuesList();
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerEncryptUI.noRecipient.message"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser(FPMainFrame.LAST_SIGN_OPEN_PATH);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File file = chooser.getSelectedFile();
        // The output path is the full source path plus a dot and the configured extension. For
        // example, with extension enc, C:\docs\a.pdf becomes C:\docs\a.pdf.enc in the same folder.
        String out = file.getPath() + "." + FPMainFrame.cfg.getElement(FPConfigFile.CIPHERED_EXTENSION, FPConfigFile.DEF_CIPHERED_EXTENSION);
        CiphEnvelope envelope = new CiphEnvelope();
        try {
            envelope.setData(file.getPath());
            // The setting is read on every click, so a configuration change applies to the next
            // encryption. The same value is passed to each addRecipient call.
            boolean useSubjectKeyId = FPMainFrame.cfg.getBinElement(FPConfigFile.CIPH_USE_SUBJECT_KEY_ID_FOR_RECIPIENT, false);
            int[] indices = recipientList.getSelectedIndices();
            for (int i = 0; i < indices.length; i++)
                envelope.addRecipient(certificates[indices[i]], useSubjectKeyId);
            envelope.save(out, false);
            JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerEncryptUI.done.message") + " " + out,
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // A failure while reading the file, adding a recipient or saving is shown as its
            // message, and the success message is then skipped.
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            // This runs after success and after failure, so the envelope made for this click is
            // freed before the method returns.
            envelope.free();
        }
    }
}
