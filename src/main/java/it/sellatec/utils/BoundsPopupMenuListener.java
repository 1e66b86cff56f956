package it.sellatec.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Popup listener for a JComboBox: when popupWider is set, the drop-down list is made as wide as
 * its widest item (never narrower than the combo box); when popupAbove is set, it opens above the
 * combo box.
 */
public class BoundsPopupMenuListener implements PopupMenuListener
{
  private boolean popupWider;
  private boolean popupAbove;

  public BoundsPopupMenuListener(boolean popupWider, boolean popupAbove)
  {
    this.popupWider = popupWider;
    this.popupAbove = popupAbove;
  }

  public void setPopupWider(boolean popupWider)
  {
    this.popupWider = popupWider;
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent e)
  {
    // called before the popup sizes its scroll pane, so the width is applied once the popup is shown
    final JComboBox<?> comboBox = (JComboBox<?>) e.getSource();
    Object child = comboBox.getAccessibleContext().getAccessibleChild(0);
    if (!(child instanceof BasicComboPopup))
      return;
    final BasicComboPopup popup = (BasicComboPopup) child;
    final JList<?> list = popup.getList();
    final Component c = SwingUtilities.getAncestorOfClass(JScrollPane.class, list);
    if (popupWider && c instanceof JScrollPane)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          JScrollPane scrollPane = (JScrollPane) c;
          Dimension size = scrollPane.getPreferredSize();
          int width = list.getPreferredSize().width + scrollPane.getVerticalScrollBar().getPreferredSize().width;
          size.width = Math.max(width, comboBox.getWidth());
          scrollPane.setPreferredSize(size);
          scrollPane.setMaximumSize(size);
          popup.pack();
        }
      });
    }
    if (popupAbove)
    {
      // the location is set once the popup is shown and its height is known
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          if (comboBox.isShowing() && popup.isShowing())
          {
            Point p = comboBox.getLocationOnScreen();
            popup.setLocation(p.x, p.y - popup.getHeight());
          }
        }
      });
    }
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
  {
  }

  public void popupMenuCanceled(PopupMenuEvent e)
  {
  }
}
