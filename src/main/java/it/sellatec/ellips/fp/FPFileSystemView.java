/*
 * A FileSystemView that forwards almost every query to the platform view returned by the static
 * getFileSystemView(), so a file chooser sees the usual roots, children, icons, hidden flags and
 * home and default directories. The type description is the one exception. It is answered by the
 * shared FPMainFrame.fileSelector, after that selector has been pointed at the platform view and
 * at the file in question. This class keeps no state of its own; its only dependency is that
 * static selector.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class FPFileSystemView extends FileSystemView{

	@Override
	public boolean isRoot(File f) {
		return getFileSystemView().isRoot(f);
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		return getFileSystemView().createNewFolder(containingDir);
	}

	@Override
	public Boolean isTraversable(File f) {
		return getFileSystemView().isTraversable(f);
	}

	@Override
	public String getSystemDisplayName(File f) {
		return getFileSystemView().getSystemDisplayName(f);
	}

	@Override
	public String getSystemTypeDescription(File f) {
		// Order matters here: the selector answers about the file set most recently, so the view
		// and then the file must be set before getCurrentTypeDescription is read. Because
		// fileSelector is one static instance, each call replaces the file that any earlier caller
		// left in it.
		FPMainFrame.fileSelector.setFileSystemView(this.getFileSystemView());
		FPMainFrame.fileSelector.setFile(f);
		return FPMainFrame.fileSelector.getCurrentTypeDescription();
	}

	@Override
	public Icon getSystemIcon(File f) {
		return getFileSystemView().getSystemIcon(f);
	}

	@Override
	public boolean isParent(File folder, File file) {
		return getFileSystemView().isParent(folder, file);
	}

	@Override
	public File getChild(File parent, String fileName) {
		return getFileSystemView().getChild(parent, fileName);
	}

	@Override
	public boolean isFileSystem(File f) {
		return getFileSystemView().isFileSystem(f);
	}

	@Override
	public boolean isHiddenFile(File f) {
		return getFileSystemView().isHiddenFile(f);
	}

	@Override
	public boolean isFileSystemRoot(File dir) {
		return getFileSystemView().isFileSystemRoot(dir);
	}

	@Override
	public boolean isDrive(File dir) {
		return getFileSystemView().isDrive(dir);
	}

	@Override
	public boolean isFloppyDrive(File dir) {
		return getFileSystemView().isFloppyDrive(dir);
	}

	@Override
	public boolean isComputerNode(File dir) {
		return getFileSystemView().isComputerNode(dir);
	}

	@Override
	public File[] getRoots() {
		return getFileSystemView().getRoots();
	}

	@Override
	public File getHomeDirectory() {
		return getFileSystemView().getHomeDirectory();
	}

	@Override
	public File getDefaultDirectory() {
		return getFileSystemView().getDefaultDirectory();
	}

	@Override
	public File createFileObject(File dir, String filename) {
		return getFileSystemView().createFileObject(dir, filename);
	}

	@Override
	public File createFileObject(String path) {
		return getFileSystemView().createFileObject(path);
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		return getFileSystemView().getFiles(dir, useFileHiding);
	}

	@Override
	public File getParentDirectory(File dir) {
		return getFileSystemView().getParentDirectory(dir);
	}

	
	/******************private methods******************/
	
	private void trace(String msg) {
		SaveOutput.println("[FPFileSystemView]" + msg);
	}



}
