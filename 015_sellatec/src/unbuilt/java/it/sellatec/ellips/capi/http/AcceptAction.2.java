/*
 * Button listener that marks the adapter as both confirmed and accepted, traces when debug is on,
 * then hides the adapter and disposes its owner window.
 */
package it.sellatec.ellips.capi.http;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AcceptAction implements ActionListener {
  final HttpsTrustManagerAdapter adapter;
  private static String traceText = "".toString();

  AcceptAction(HttpsTrustManagerAdapter adapter) {
    this.adapter = adapter;
  }

  public void actionPerformed(ActionEvent e) {
    HttpsTrustManagerAdapter.setUserConfirmed(adapter, true);

    if (HttpsTrustManagerAdapter.debug)
      HttpsTrustManagerAdapter.traceMessage(traceText);

    HttpsTrustManagerAdapter.setUserAccepted(adapter, true);

    // Both flags are set before the adapter is hidden and its owner disposed.
    adapter.setVisible(false);
    HttpsTrustManagerAdapter.getOwner(adapter).dispose();
  }
}
