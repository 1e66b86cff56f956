package zalmeno.capi.gui.utils;

import it.sellatec.ellips.fp.VerifyDirDialog;
import it.sellatec.vol.EventFileSelector;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Chooses the document that a detached time-stamp (.tsr) refers to, during the verification of a
 * folder: the file beside it with the time-stamp's name less its extension, when that is asked for
 * and exists, else the one the user picks.
 */
public class EventFileSelectorCapi implements EventFileSelector {

	private final VerifyDirDialog parent;
	private final File timeStampFile;
	private final String title;
	private final boolean lookBeside;

	public EventFileSelectorCapi(VerifyDirDialog parent, File timeStampFile, String title, boolean lookBeside) {
		this.parent = parent;
		this.timeStampFile = timeStampFile;
		this.title = title;
		this.lookBeside = lookBeside;
	}

	@Override
	public File[] SelectFile() {
		String name = timeStampFile.getName();
		if (lookBeside && name.lastIndexOf('.') > 0) {
			File beside = new File(timeStampFile.getParentFile(), name.substring(0, name.lastIndexOf('.')));
			if (beside.isFile())
				return new File[] { beside };
		}
		JFileChooser chooser = new JFileChooser(timeStampFile.getParentFile());
		chooser.setDialogTitle(title);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return new File[] { chooser.getSelectedFile() };
	}
}
