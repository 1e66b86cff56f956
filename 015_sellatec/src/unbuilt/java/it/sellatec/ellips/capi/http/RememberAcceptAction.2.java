/*
 * Button listener that traces when debug is on, marks the adapter as confirmed but not accepted,
 * then hides the adapter and disposes its owner window.
 */
package it.sellatec.ellips.capi.http;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RememberAcceptAction implements ActionListener {
  final HttpsTrustManagerAdapter adapter;
  private static String traceText = "".toString();

  RememberAcceptAction(HttpsTrustManagerAdapter adapter) {
    this.adapter = adapter;
  }

  public void actionPerformed(ActionEvent e) {
    if (HttpsTrustManagerAdapter.debug)
      HttpsTrustManagerAdapter.traceMessage(traceText);

    HttpsTrustManagerAdapter.setUserConfirmed(adapter, true);
    // Unlike the plain accept listener, confirmed is true here while accepted is set to false.
    HttpsTrustManagerAdapter.setUserAccepted(adapter, false);
    adapter.setVisible(false);
    HttpsTrustManagerAdapter.getOwner(adapter).dispose();
  }
}
