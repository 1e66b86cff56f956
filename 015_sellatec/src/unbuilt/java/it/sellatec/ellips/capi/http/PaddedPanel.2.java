/*
 * Panel that keeps its adapter and reports a fixed 5-pixel inset on all four sides, so child
 * components lay out 5 pixels from each edge.
 */
package it.sellatec.ellips.capi.http;

import java.awt.Insets;

import javax.swing.JPanel;

class PaddedPanel extends JPanel {
  final HttpsTrustManagerAdapter adapter;
  
  PaddedPanel(HttpsTrustManagerAdapter adapter) {
    this.adapter = adapter;
  }
  
  @Override
  public Insets getInsets() {
    return new Insets(5, 5, 5, 5);
  }
}
