/*
 * Listener that passes each click to ShowCert.showDetails for the view it was built with.
 */
package it.sellatec.ellips.capi.http;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CertDetailsAction implements ActionListener {
  final ShowCert cert;

  CertDetailsAction(ShowCert cert) {
    this.cert = cert;
  }

  public void actionPerformed(ActionEvent e) {
    ShowCert.showDetails(cert);
  }
}
