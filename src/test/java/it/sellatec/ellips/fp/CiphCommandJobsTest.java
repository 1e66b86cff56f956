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
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -CIPH command: the program started on the session's profile (in another JVM, as it ends with
 * System.exit), with encryption for directory recipients shown and the cipher LDAP server set as
 * LdapCipherJobsTest sets it; the wizard is answered as a user would (search, add the recipient,
 * keep the original, save) and the program exits once the envelope is saved.
 */
class CiphCommandJobsTest {

	@TempDir
	Path dir;

	@Test
	void ciphCommandEncryptsTheFileForTheDirectoryRecipientAndExits() throws Exception {
		LdapCipherJobsTest.directory();
		CipherJobsTest.releaseToken(); // the other program opens the device itself
		String shown = FPMainFrame.cfg.getElement(FPConfigFile.SHOW_CIPH_LDAP);
		try {
			// the profile on disk, as the settings dialogs save it
			FPMainFrame.ldapdb.store();
			FPMainFrame.cfg.setBinElement(FPConfigFile.SHOW_CIPH_LDAP, true);
			FPMainFrame.cfg.saveConfigFile();
			byte[] data = "contratto da cifrare".getBytes(StandardCharsets.UTF_8);
			File plain = dir.resolve("contratto.txt").toFile();
			Files.write(plain.toPath(), data);

			File log = dir.resolveSibling(dir.getFileName() + ".log").toFile();
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
					"--add-exports=java.base/sun.security.util=ALL-UNNAMED",
					"--add-exports=java.base/sun.net.www=ALL-UNNAMED",
					"-Djava.library.path=" + System.getProperty("java.library.path"),
					"-DalternateUserHome=" + System.getProperty("alternateUserHome"), "-Dpopup.dismissione=false",
					"-cp", System.getProperty("java.class.path"), CiphCommandJobsTest.class.getName(), plain.getPath())
					.redirectErrorStream(true).redirectOutput(log).start();
			if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
			String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			assertEquals(0, p.exitValue(), out);
			assertTrue(out.contains("MESSAGE " + FPMainFrame.dictionary.getString("CipherList.Saving.ok")), out);

			CMSEnvelopedData env = new CMSEnvelopedData(Files.readAllBytes(dir.resolve("contratto.txt.p7e")));
			assertArrayEquals(data, env.getRecipientInfos().get(new JceKeyTransRecipientId(LdapCipherJobsTest.recipient))
					.getContent(new JceKeyTransEnvelopedRecipient(LdapCipherJobsTest.recipientKeys.getPrivate())));
			assertArrayEquals(data, Files.readAllBytes(plain.toPath())); // "delete original" was unticked
		} finally {
			LdapCipherJobsTest.stop();
			FPMainFrame.ldapdb.store();
			FPMainFrame.cfg.setElement(FPConfigFile.SHOW_CIPH_LDAP, shown == null ? "false" : shown);
			FPMainFrame.cfg.saveConfigFile();
		}
	}

	static int step;

	/**
	 * Runs the program with -CIPH on the file given and answers its windows: the profile login, the
	 * wizard (search "Verdi", add the entry found, untick "delete original", save) and the messages
	 * (printed, then OK).
	 */
	public static void main(String[] args) throws Exception {
		PrintStream out = System.out; // the program sends System.out to its log
		Thread program = new Thread(() -> FileProtector.main(new String[] { "-CIPH", args[0] }));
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
					JOptionPane pane = w instanceof JDialog ? StartDriver.find(w, JOptionPane.class) : null;
					if (pane != null && StartDriver.find(w, JProgressBar.class) == null) {
						out.println("MESSAGE " + String.valueOf(pane.getMessage()).replace("\n", " ").trim());
						out.flush();
						SwingUtilities.invokeLater(StartDriver.find(pane, AbstractButton.class)::doClick);
						return;
					}
					if (!(w instanceof CiphDialogLDAP)) continue;
					CiphDialogLDAP wizard = (CiphDialogLDAP) w;
					CipherListLDAP list = wizard.jPanelRecipientsList;
					if (step == 0 && list.jTextFieldSEPath.getText().endsWith(".p7e") && list.jButtonFind.isEnabled()) {
						step = 1;
						list.jComboBoxCondition1.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN"));
						list.jTextFieldCondition1.setText("Verdi");
						SwingUtilities.invokeLater(list.jButtonFind::doClick);
						return;
					} else if (step == 1 && list.jTableEntries.getRowCount() == 1) {
						step = 2;
						list.jTableEntries.setRowSelectionInterval(0, 0);
						list.jButtonAddLDAP.doClick();
						if (wizard.jCheckBoxDeleteOrig.isSelected()) wizard.jCheckBoxDeleteOrig.doClick();
						out.println("RECIPIENTS " + list.countRecipients() + " DELETE " + wizard.jCheckBoxDeleteOrig.isSelected());
						out.flush();
						SwingUtilities.invokeLater(wizard.jButtonSave::doClick);
						return;
					}
				}
			});
		}
		out.println("the program did not end");
		System.exit(9);
	}
}
