/*
 * A FileView that asks the shared FPMainFrame.fileSelector for each file's icon and returns null
 * for name, description, type description and traversability. Under the Swing FileView contract,
 * those null answers fall back to the look and feel.
 */
package it.sellatec.ellips.fp;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

public class FPFileView extends FileView{
	
	public FPFileView(){
		trace("Initializing icons...");
		// The icons live on the shared selector, so these checks load each image only once; any
		// later FPFileView reuses the icons already set.
		if (FPMainFrame.fileSelector.iconSessionSignedDocument == null) {
			FPMainFrame.fileSelector.iconSessionSignedDocument = new ImageIcon(getClass().getResource("/images/iconSessionSignedDocument.gif"));
		}
		if (FPMainFrame.fileSelector.iconSessionCipheredDocument == null) {
			FPMainFrame.fileSelector.iconSessionCipheredDocument = new ImageIcon(getClass().getResource("/images/iconSessionCipheredDocument.gif"));
		}
		trace("...done!");
	}

	@Override
	public Icon getIcon(File f) {
		// The selector reports the icon of the file set last, so setFile must come before
		// getCurrentIcon.
		FPMainFrame.fileSelector.setFile(f);
		return  FPMainFrame.fileSelector.getCurrentIcon();
	}

	@Override
	public String getTypeDescription(File f) {
		return null;
	}

	@Override
	public String getDescription(File f) {
		return null;
	}

	@Override
	public String getName(File f) {
		trace("getting default name");
		return null;
	}

	@Override
	public Boolean isTraversable(File f) {
		trace("getting default name");
		return null;
	}	
	
	/********************private methods***********************/
	
	private void trace(String msg) {
		SaveOutput.println("[SessionList]" + msg);
	}


}
