/*
 * Panel tied to a ShowCert view, with 5-pixel insets on the left and right and none at the top or
 * bottom.
 */
package it.sellatec.ellips.capi.http;

import java.awt.Insets;

import javax.swing.JPanel;

class HorizontalPaddedPanel extends JPanel {
  final ShowCert cert;
  
  HorizontalPaddedPanel(ShowCert cert) {
    this.cert = cert;
  }
  
  @Override
  public Insets getInsets() {
    return new Insets(0, 5, 0, 5);
  }
}
