/*
 * Launches FileProtector after narrowing keyboard focus traversal for the whole session: the
 * current focus manager's default forward keys become plain TAB only, backward keys become shift
 * TAB only, and the command-line arguments then pass unchanged to FileProtector.main.
 */
package it.ralvanex.securelauncherapp.gui;

import it.sellatec.ellips.fp.FileProtector;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.util.Collections;
import java.util.Set;

import javax.swing.KeyStroke;

public class FileProtectorMainForm {

    public final static String NOME_APP = "FileProtector";

    /***********************************************************************************************
     * MAIN
     *
     * @param args  Argomenti provenienti dalla CLI
     **********************************************************************************************/
    public static void main(String[] args) {

        KeyboardFocusManager currentKb = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Set<AWTKeyStroke> forwardKeys = currentKb.getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set<AWTKeyStroke> newForwardKeys = Collections.singleton(KeyStroke.getKeyStroke("TAB"));

        // Replaces the whole default set rather than adding to it, so any other forward keystroke
        // stops moving focus in components that use the defaults.
        currentKb.setDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

        Set<AWTKeyStroke> newBackwardKeys = Collections.singleton(KeyStroke.getKeyStroke("shift TAB"));
        currentKb.setDefaultFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);

        forwardKeys = currentKb.getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);

        // Called after the key setup so the launched program's windows already see these traversal
        // defaults.
        FileProtector.main(args);
    }

}
