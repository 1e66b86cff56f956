/*
 * Drives the Help menu of the shared session frame. About is opened behind a Future while the test
 * polls Swing's windows for it. The update check runs against two local servers, one for an apps
 * folder and one for an updater folder. Each update test builds a served tree and an installed
 * tree in a temporary folder, writes update.conf with both server URLs, points CompilationOption
 * at the installed jar, and answers the check's message panes in the order they appear. Static
 * flags, user.home and the servers are reset in finally, because the session frame and these
 * statics outlive each test.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.update.Updater;
import it.ralvanex.ca.utils.CompilationOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.update.UpdateServer;

/** Help: About, and the update check (menu Help > Updates) against the update stand-in. */
@Timeout(90)
class HelpJobsTest {

	/**
	 * Creates any missing parent folders first, so one call can lay out the nested server and
	 * install trees.
	 */
	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	void aboutShowsTheVersionAndCloses() throws Exception {
		FPMainFrame frame = StartDriver.session();
		// The action is run behind a Future so the test thread stays free to find and close the
		// dialog; get on the Future below waits until the action returns.
		Future<?> about = PaneAnswerer.start(() -> {
			frame.helpAbout_actionPerformed(null);
			return null;
		});
		// A one-element array, because the lambda run on the event thread can only write through
		// an effectively final variable.
		FPAbout[] shown = {null};
		// Polls every 200 ms for up to 20 s, reading the window list on the event thread because
		// it is Swing state.
		for (long end = System.currentTimeMillis() + 20_000; shown[0] == null && System.currentTimeMillis() < end; Thread.sleep(200))
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w.isShowing() && w instanceof FPAbout) shown[0] = (FPAbout) w;
			});
		org.junit.jupiter.api.Assertions.assertNotNull(shown[0], "About did not open");
		org.junit.jupiter.api.Assertions.assertTrue(shown[0].jTextAreaApplication.getText().endsWith(it.sellatec.utils.Version.getVersion()));
		javax.swing.SwingUtilities.invokeAndWait(shown[0].jButtonOk::doClick);
		// Only after OK is the About action expected to return, so this waits on the Future before
		// checking the window is gone.
		about.get(20, TimeUnit.SECONDS);
		assertFalse(shown[0].isShowing());
	}

	@Test
	void updatesFindsTheNewerVersionAndNoneWhenCurrent(@TempDir File dir) throws Exception {
		FPMainFrame frame = StartDriver.session();
		File served = new File(dir, "server/apps"), servedUpdater = new File(dir, "server/updater");
		File apps = new File(dir, "install/apps"), updater = new File(dir, "install/updater");
		// The served jar differs from the installed one ("version 2" against "version 1"), while
		// the updater scripts are equal. So only the jar should be downloaded, as the assertions
		// after the check show.
		write(new File(served, "FileProtector.jar"), "version 2");
		write(new File(servedUpdater, "updater.sh"), "updater 1");
		write(new File(apps, "FileProtector.jar"), "version 1");
		write(new File(updater, "updater.sh"), "updater 1");
		// Port 0 lets each server take a free port, which getPort then reports for update.conf.
		UpdateServer appsServer = new UpdateServer(served, 0), updaterServer = new UpdateServer(servedUpdater, 0);
		write(new File(apps, "update.conf"), "http://127.0.0.1:" + appsServer.getPort() + "/\n"
				+ "http://127.0.0.1:" + updaterServer.getPort() + "/\nprofile=0\n");
		CompilationOption.test = true;
		CompilationOption.testUpdatePath = new File(apps, "FileProtector.jar").getPath();
		try {
			Future<Updater.UpdateResult> check = PaneAnswerer.start(() -> frame.checkUpdateFP(true));
			PaneAnswerer.answer(JOptionPane.YES_OPTION, 20_000); // update now?
			PaneAnswerer.answer(JOptionPane.NO_OPTION, 20_000); // downloaded: restart now?
			assertEquals(Updater.UpdateResult.UPD_DONE, check.get(20, TimeUnit.SECONDS));
			assertArrayEquals(Files.readAllBytes(new File(served, "FileProtector.jar").toPath()),
					Files.readAllBytes(new File(dir, "install/update/FileProtector.jar").toPath()));
			assertFalse(new File(dir, "install/update/updater.sh").exists());

			// With the served jar copied over the installed one both sides match, so the second
			// check must find nothing to update.
			Files.copy(new File(served, "FileProtector.jar").toPath(), new File(apps, "FileProtector.jar").toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			check = PaneAnswerer.start(() -> frame.checkUpdateFP(true));
			assertEquals(FPMainFrame.dictionary.getString("UpdateListener.no.need.update"),
					PaneAnswerer.answer(JOptionPane.OK_OPTION, 20_000));
			assertEquals(Updater.UpdateResult.UPD_NONE, check.get(20, TimeUnit.SECONDS));

			// the update server down: an error result
			appsServer.stop();
			// With no answered pane before it, this check is expected to end on its own with
			// UPD_ERROR once the apps server stops answering.
			check = PaneAnswerer.start(() -> frame.checkUpdateFP(false));
			assertEquals(Updater.UpdateResult.UPD_ERROR, check.get(20, TimeUnit.SECONDS));
		} finally {
			CompilationOption.test = false;
			CompilationOption.testUpdatePath = null;
			appsServer.stop();
			updaterServer.stop();
		}
	}

	@Test
	void aFailedInstallerDownloadLeavesTheHomeFolderAlone(@TempDir File dir) throws Exception {
		FPMainFrame frame = StartDriver.session();
		File served = new File(dir, "server/apps"), servedUpdater = new File(dir, "server/updater");
		File apps = new File(dir, "install/apps"), updater = new File(dir, "install/updater"), home = new File(dir, "home");
		write(new File(served, "FileProtector.jar"), "version 1");
		// The list names an installer the server does not hold, so its download fails.
		write(new File(served, "installer.lst"), "setup.exe=00;10\n"); // listed but not served
		write(new File(servedUpdater, "updater.sh"), "updater 1");
		write(new File(apps, "FileProtector.jar"), "version 1");
		write(new File(updater, "updater.sh"), "updater 1");
		write(new File(home, "notes.txt"), "the user's own file");
		UpdateServer appsServer = new UpdateServer(served, 0), updaterServer = new UpdateServer(servedUpdater, 0);
		write(new File(apps, "update.conf"), "http://127.0.0.1:" + appsServer.getPort() + "/\n"
				+ "http://127.0.0.1:" + updaterServer.getPort() + "/\nprofile=0\n");
		CompilationOption.test = true;
		CompilationOption.testUpdatePath = new File(apps, "FileProtector.jar").getPath();
		String userHome = System.getProperty("user.home");
		// Saved above and restored in finally, because user.home is a JVM-wide property that later
		// tests read.
		System.setProperty("user.home", home.getPath()); // the installer is downloaded into the home folder
		try {
			Future<Updater.UpdateResult> check = PaneAnswerer.start(() -> frame.checkUpdateFP(false));
			PaneAnswerer.answer(JOptionPane.YES_OPTION, 20_000); // update now?
			PaneAnswerer.answer(JOptionPane.NO_OPTION, 30_000); // download failed: try again?
			Updater.UpdateResult ret = check.get(20, TimeUnit.SECONDS);
			assertTrue(new File(home, "notes.txt").isFile());
			// The user's own file survives the failed download, and the check still reports
			// UPD_DONE.
			assertEquals(Updater.UpdateResult.UPD_DONE, ret);
		} finally {
			System.setProperty("user.home", userHome);
			CompilationOption.test = false;
			CompilationOption.testUpdatePath = null;
			appsServer.stop();
			updaterServer.stop();
		}
	}
}
