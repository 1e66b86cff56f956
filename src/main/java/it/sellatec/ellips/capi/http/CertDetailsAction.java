/*
 * Handles the show-certificate button. Clearing userConfirmed makes the loop in canGoOn show the
 * trust dialog again after the certificate viewer, instead of returning.
 */
package it.sellatec.ellips.capi.http;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CertDetailsAction implements ActionListener {

  final HttpsTrustManagerAdapter cert;

  CertDetailsAction(HttpsTrustManagerAdapter cert) {
    this.cert = cert;
  }


  public void actionPerformed(ActionEvent e) {
    HttpsTrustManagerAdapter.setUserConfirmed(cert, false);
    HttpsTrustManagerAdapter.showCertificateFor(cert);
  }

}
