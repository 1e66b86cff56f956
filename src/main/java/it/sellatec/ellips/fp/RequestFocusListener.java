package it.sellatec.ellips.fp;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives the focus to a component as soon as it is shown, e.g. the password field placed in a
 * JOptionPane, then removes itself so it acts only once.
 */
public class RequestFocusListener implements AncestorListener
{
  public void ancestorAdded(AncestorEvent e)
  {
    JComponent component = e.getComponent();
    component.requestFocusInWindow();
    component.removeAncestorListener(this);
  }

  public void ancestorMoved(AncestorEvent e)
  {
  }

  public void ancestorRemoved(AncestorEvent e)
  {
  }
}
