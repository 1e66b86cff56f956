/*
 * Handles the trust dialog's abort button. It records the choice as confirmed but not accepted,
 * hides the dialog and disposes its owner, so the loop in canGoOn stops and returns false.
 */
package it.sellatec.ellips.capi.http;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RememberAcceptAction implements ActionListener {

  final HttpsTrustManagerAdapter adapter;

  RememberAcceptAction(HttpsTrustManagerAdapter adapter) {
    this.adapter = adapter;
  }

  public void actionPerformed(ActionEvent e) {
    if (HttpsTrustManagerAdapter.httpdebug) {
      HttpsTrustManagerAdapter.traceMessage("User abort untrusted communication");
    }
    // Confirming first ends the loop in canGoOn once the dialog hides.
    HttpsTrustManagerAdapter.setUserConfirmed(adapter, true);
    HttpsTrustManagerAdapter.setUserAccepted(adapter, false);
    adapter.setVisible(false);
    HttpsTrustManagerAdapter.getOwner(adapter).dispose();
  }

}
