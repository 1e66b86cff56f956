package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -DECIPHDIR command: the program started on the session's profile (in another JVM, as it ends
 * with System.exit) with a folder of envelopes for the user, whose key the profile's token holds;
 * the login and the token PIN are answered as a user would, and the program exits when the folder
 * is done.
 */
class DecryptCommandJobsTest {

	@TempDir
	Path dir;

	@AfterAll
	static void release() throws Exception {
		CipherJobsTest.releaseToken();
	}

	@Test
	void decipherDirCommandDecryptsTheFolderAndExits() throws Exception {
		CipherJobsTest.recipientInStoreAndToken();
		FPMainFrame.cps.logout(); // the other program logs in itself
		byte[] data = "da riga di comando".getBytes(StandardCharsets.UTF_8);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(CipherJobsTest.recipient));
		Files.write(dir.resolve("ordine.txt.p7e"), gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());

		File log = dir.resolveSibling(dir.getFileName() + ".log").toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
				"--add-exports=java.base/sun.security.util=ALL-UNNAMED",
				"--add-exports=java.base/sun.net.www=ALL-UNNAMED",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-DalternateUserHome=" + System.getProperty("alternateUserHome"), "-Dpopup.dismissione=false",
				"-cp", System.getProperty("java.class.path"), DecryptCommandJobsTest.class.getName(), dir.toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains(FPMainFrame.dictionary.getString("DecryptDirDialog.TotalOutput.message") + " 1"), out);
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("ordine.txt")));
	}

	/**
	 * Runs the program with -DECIPHDIR on the folder given and answers its windows: the profile
	 * login, the token PIN and the messages (printed, then OK).
	 */
	public static void main(String[] args) throws Exception {
		PrintStream out = System.out; // the program sends System.out to its log
		Thread program = new Thread(() -> FileProtector.main(new String[] { "-DECIPHDIR", args[0] }));
		program.setDaemon(true);
		program.start();
		long end = System.currentTimeMillis() + 100_000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (!w.isShowing()) continue;
					if (w instanceof DBLogin) {
						DBLogin d = (DBLogin) w;
						d.jPasswordField.setText(StartDriver.PASSWORD);
						SwingUtilities.invokeLater(d.jButtonOK::doClick);
						return;
					}
					if (w instanceof TokenLogin) {
						StartDriver.find(w, JPasswordField.class).setText(CipherJobsTest.PIN);
						SwingUtilities.invokeLater(((TokenLogin) w).jButtonOK::doClick);
						return;
					}
					JOptionPane pane = w instanceof JDialog ? StartDriver.find(w, JOptionPane.class) : null;
					if (pane == null || StartDriver.find(w, JProgressBar.class) != null) continue;
					out.println("MESSAGE " + String.valueOf(pane.getMessage()).replace("\n", " ").trim());
					out.flush();
					SwingUtilities.invokeLater(StartDriver.find(pane, AbstractButton.class)::doClick);
					return;
				}
			});
		}
		out.println("the program did not end");
		System.exit(9);
	}
}
