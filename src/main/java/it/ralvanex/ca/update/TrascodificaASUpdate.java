package it.ralvanex.ca.update;

import java.util.ResourceBundle;

/**
 * Messages of the update flow.
 */
public class TrascodificaASUpdate {

	public static final ResourceBundle bundle = ResourceBundle.getBundle("it/ralvanex/arubasign/gui/resource/lang/ArubaSignUpdate");
}
