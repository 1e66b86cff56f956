/*
 * Handles the force-continue button of the trust dialog. It records the choice as confirmed and
 * accepted, hides the dialog and disposes its owner, so the loop in canGoOn ends and returns true.
 */
package it.sellatec.ellips.capi.http;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AcceptAction implements ActionListener {

  final HttpsTrustManagerAdapter adapter;

  AcceptAction(HttpsTrustManagerAdapter adapter) {
    this.adapter = adapter;
  }

  public void actionPerformed(ActionEvent e) {
    // userConfirmed must be true before the dialog hides, or canGoOn shows it again.
    HttpsTrustManagerAdapter.setUserConfirmed(adapter, true);
    if (HttpsTrustManagerAdapter.httpdebug) {
    	HttpsTrustManagerAdapter.traceMessage("User force to continue");
    }
    HttpsTrustManagerAdapter.setUserAccepted(adapter, true);
    adapter.setVisible(false);
    HttpsTrustManagerAdapter.getOwner(adapter).dispose();
  }

}
