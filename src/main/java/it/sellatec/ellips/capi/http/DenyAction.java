/*
 * Listener for the deny button that clears the confirmed flag on the adapter, then calls
 * showCertificateFor on it.
 */
package it.sellatec.ellips.capi.http;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DenyAction implements ActionListener {
  final HttpsTrustManagerAdapter adapter;

  DenyAction(HttpsTrustManagerAdapter adapter) {
    this.adapter = adapter;
  }

  public void actionPerformed(ActionEvent e) {
    HttpsTrustManagerAdapter.setUserConfirmed(adapter, false);
    HttpsTrustManagerAdapter.showCertificateFor(adapter);
  }
}
