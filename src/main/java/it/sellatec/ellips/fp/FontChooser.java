/*
 * Builds a family combo box, a size spinner and a preview label, and wires both controls to redraw
 * the preview through selected. It then shows them in an OK/Cancel option pane. After the pane
 * closes, selected rebuilds the result from the controls' state, so the font is always plain.
 * Closing the window counts as cancel.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog to pick a font family and size, with a preview line.
 */
public class FontChooser
{
  /**
   * Shows the dialog starting from the given font. Returns the chosen plain font, or null when
   * the dialog is cancelled.
   */
  public static Font showDialog(Component parent, String title, Font initial)
  {
    if (initial == null)
      initial = new Font("Dialog", Font.PLAIN, 12);
    String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    final JComboBox<String> family = new JComboBox<String>(families);
    // If the family is not installed, the non-editable combo box keeps its first entry selected.
    family.setSelectedItem(initial.getFamily());
    // The starting value is clamped into the model's 6 to 72 range, because SpinnerNumberModel
    // rejects an initial value outside its bounds. A 96 point font starts at 72 and a 4 point one
    // at 6.
    final JSpinner size = new JSpinner(new SpinnerNumberModel(Math.max(6, Math.min(72, initial.getSize())), 6, 72, 1));
    final JLabel preview = new JLabel("AaBbCc 123", SwingConstants.CENTER);
    preview.setFont(initial.deriveFont(Font.PLAIN));

    JPanel top = new JPanel(new BorderLayout(5, 5));
    top.add(family, BorderLayout.CENTER);
    top.add(size, BorderLayout.EAST);
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.add(top, BorderLayout.NORTH);
    panel.add(preview, BorderLayout.CENTER);

    ActionListener update = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        preview.setFont(selected(family, size));
      }
    };
    family.addActionListener(update);
    size.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        preview.setFont(selected(family, size));
      }
    });

    int ret = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE);
    if (ret != JOptionPane.OK_OPTION)
      return null;
    return selected(family, size);
  }

  private static Font selected(JComboBox<String> family, JSpinner size)
  {
    // Spinner values are Numbers, and intValue gives the point size.
    return new Font((String) family.getSelectedItem(), Font.PLAIN, ((Number) size.getValue()).intValue());
  }
}
