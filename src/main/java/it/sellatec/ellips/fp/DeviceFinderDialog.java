/*
 * Shows a modal, fixed-size dialog with an animated seeking image while a PSChooser looks for a
 * device, and lets the search code act on that chooser. setDeviceIndex selects a matching entry in
 * the chooser's jComboBoxPKCS11 list, and activeChoosedPS passes control back to the chooser. The
 * window close button does nothing, so only code hides the dialog.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

class DeviceFinderDialog extends JDialog {

    JLabel jLabelInfo = new JLabel(FPMainFrame.dictionary.getString("DeviceFinderDialog.Operation.seeking"));
    /**
     * Loaded from the classpath when the dialog is built, so the image must exist at this path.
     */
    ImageIcon seekingImage = new ImageIcon(this.getClass().getResource("/images/kman_seek_anim.gif"));
    protected PSChooser caller = null;
    

    public DeviceFinderDialog(PSChooser caller) {
        super(caller, FPMainFrame.dictionary.getString("DeviceFinderDialog.Dialog.title"), true);
        this.setResizable(false);
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.caller = caller;


        JPanel infoPanel = new JPanel() {

            @Override
            public Insets getInsets() {
                return new Insets(10, 10, 10, 10);
            }
        };

        infoPanel.setLayout(new BorderLayout());
        infoPanel.add(jLabelInfo);
        getContentPane().add(infoPanel);

        jLabelInfo.setFont(FPMainFrame.currentFont);
        jLabelInfo.setIcon(seekingImage);
        jLabelInfo.setIconTextGap(20);        

    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Packs so the centring uses the packed size, then centres on the whole screen rather
            // than over the chooser.
            this.pack();
            int xPos = ((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth()) / 2) - (this.getWidth() / 2);
            int yPos = ((int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight()) / 2) - (this.getHeight() / 2);
            this.setLocation(new Point(xPos, yPos));
        }

        super.setVisible(visible);
    }
    
    public void setDeviceIndex(String atrdesc) {
        // Compares each entry with equals and selects the first exact match. A null atrdesc or no
        // match leaves the selection unchanged. Every entry is cast to String, so the combo box
        // must hold only strings or nulls.
        final int max = caller.jComboBoxPKCS11.getItemCount();
        for (int i = 0; i < max; i++) {
        String item = (String)caller.jComboBoxPKCS11.getItemAt(i);
        if(item != null && item.equals(atrdesc)) {
            caller.jComboBoxPKCS11.setSelectedIndex(i);
            break;
            }
        }
    }
    
    public void activeChoosedPS() {
        caller.activeChoosedPS();
    }
}
