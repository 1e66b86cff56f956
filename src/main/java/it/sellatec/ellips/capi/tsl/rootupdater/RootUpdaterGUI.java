package it.sellatec.ellips.capi.tsl.rootupdater;

/**
 * The window that shows the progress of a RootUpdater (set with RootUpdater.setGUI).
 */
public interface RootUpdaterGUI {

	void updateTitle(String title);

	void showGUI();

	void closeGUI();

	/** @param stepRatio the part of the update done, from 0 to 1 */
	void updateProgress(double stepRatio);

	void updateDetailArea(String detail);

	void updateStatus(String status);
}
