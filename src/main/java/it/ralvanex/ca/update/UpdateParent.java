package it.ralvanex.ca.update;

import javax.swing.JFrame;

/**
 * The window of a program that the Updater updates: the Updater shows its dialogs over it and
 * closes the program through exit() before the updater process takes over.
 */
public abstract class UpdateParent extends JFrame {

	public abstract void exit();
}
