package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.utils.RemoteSignatureCredDialog;
import stubs.signgw.SignGateway;

/**
 * Remote signing: the gateway stand-in over HTTPS on localhost (remote.sign.server1/2),
 * trusted through the JSSE trust store settings the program reads for the remote services.
 */
class RemoteSignJobsTest {
	static final String USER = "user1", GW_PASSWORD = "password1", OTP = "123456";
	static final String[] TRUST = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };
	static FPMainFrame frame;
	static SignGateway gw;
	static File dir, trust;
	static String[] saved = new String[TRUST.length];
	static String server1, server2;

	@BeforeAll
	static void gateway() throws Exception {
		frame = StartDriver.session();
		SSLContext.getDefault(); // the other tests' default context stays on cacerts
		dir = Files.createTempDirectory("remotesign").toFile();
		trust = new File(dir, "signgw.jks");
		gw = new SignGateway(USER, "demo", GW_PASSWORD, OTP).startHttps(0, trust);
		for (int i = 0; i < TRUST.length; i++) saved[i] = System.getProperty(TRUST[i]);
		System.setProperty(TRUST[0], trust.getPath());
		System.setProperty(TRUST[1], "changeit");
		server1 = FPMainFrame.cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1);
		server2 = FPMainFrame.cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2);
		FPMainFrame.cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1, gw.getBaseUrl());
		FPMainFrame.cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2, gw.getBaseUrl());
		FPMainFrame.cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_DOMAIN, "demo");
	}

	@AfterAll
	static void stop() {
		for (int i = 0; i < TRUST.length; i++) {
			if (saved[i] == null) System.clearProperty(TRUST[i]);
			else System.setProperty(TRUST[i], saved[i]);
		}
		FPMainFrame.cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1, server1);
		FPMainFrame.cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2, server2);
		FPMainFrame.cfg.saveConfigFile();
		if (gw != null) gw.stop();
	}

	/**
	 * Answers the windows as a user would until done holds: the file chooser gets doc (the
	 * save chooser its .p7m), the credentials dialog the user and password, the OTP prompt the
	 * OTP, each message OK. Returns the messages.
	 */
	static List<String> drive(Predicate<List<String>> done, File doc, String password) throws Exception {
		List<String> messages = new ArrayList<>();
		boolean[] added = { false, false };
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(300);
			boolean[] over = { false };
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof DBLogin) { // the command's start
						((DBLogin) w).jPasswordField.setText(StartDriver.PASSWORD);
						SwingUtilities.invokeLater(((DBLogin) w).jButtonOK::doClick);
						return;
					}
					if (!w.isShowing() || !(w instanceof JDialog)) continue;
					if (w instanceof RemoteSignatureCredDialog) {
						List<JTextField> fields = new ArrayList<>();
						collect(w, fields);
						for (JTextField f : fields) f.setText(f instanceof JPasswordField ? password : USER);
						SwingUtilities.invokeLater(((JDialog) w).getRootPane().getDefaultButton()::doClick);
						return;
					}
					JOptionPane pane = StartDriver.find(w, JOptionPane.class);
					if (pane != null) {
						if (pane.getMessage() instanceof JPasswordField) { // the OTP
							((JPasswordField) pane.getMessage()).setText(OTP);
							pane.setValue(JOptionPane.OK_OPTION);
						} else {
							messages.add(String.valueOf(pane.getMessage()));
							SwingUtilities.invokeLater(StartDriver.find(pane, AbstractButton.class)::doClick);
						}
						return;
					}
					JFileChooser chooser = StartDriver.find(w, JFileChooser.class);
					if (chooser != null) {
						chooser.setSelectedFile(chooser.getDialogType() == JFileChooser.SAVE_DIALOG
								? new File(doc.getPath() + ".p7m") : doc);
						chooser.approveSelection();
						return;
					}
				}
				SignMultiDialog multi = SignJobsTest.showing(SignMultiDialog.class);
				if (multi != null && !added[0] && multi.buttonSign.isEnabled()) {
					added[0] = true; // the remote credentials are loaded: the user starts the signing
					multi.buttonSign.doClick();
					return;
				} else if (multi != null && added[0] && !added[1] && multi.okButton.isEnabled()
						&& new File(FPMainFrame.user_home, "report.multisign.log").isFile()) {
					added[1] = true; // done: the user closes the dialog
					multi.okButton.doClick();
					return;
				}
				SignDialog d = SignJobsTest.showing(SignDialog.class);
				if (d != null && !added[0] && d.getPanelSignersList().jButtonAddSigner.isEnabled()
						&& d.getPanelSignersList().credentials.contains(SignGateway.CERT_ID)) {
					added[0] = true; // the gateway's certificate is listed: the user adds the signer
					d.getPanelSignersList().jButtonAddSigner.doClick();
				} else if (d != null && added[0] && !added[1] && d.jButtonSave.isEnabled()) {
					added[1] = true; // signed: the user saves the envelope
					d.jButtonSave.doClick();
				} else if (done.test(messages)) over[0] = true;
			});
			if (over[0]) return messages;
		}
		fail("the job did not end; messages: " + messages);
		return messages;
	}

	static void collect(Component c, List<JTextField> fields) {
		if (c instanceof JTextField && ((JTextField) c).isEditable()) fields.add((JTextField) c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) collect(child, fields);
	}

	static boolean noDialog() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog) return false;
		return true;
	}

	static File text(String name) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Remote signing from the menu: the chosen file is signed by the gateway's key into a .p7m. */
	@Test
	void remoteSignP7m() throws Exception {
		File doc = text("remote.txt");
		File p7m = new File(dir, "remote.txt.p7m");
		SwingUtilities.invokeLater(() -> frame.signRemoteWizard(FPMainFrame.RemoteSignType.CADES)); // as the menu item does
		List<String> messages = drive(m -> p7m.isFile() && noDialog(), doc, GW_PASSWORD);
		assertEquals(1, messages.size(), messages.toString());
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), (byte[]) cms.getSignedContent().getContent());
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(gw.getCertificate())));
	}

	/**
	 * A wrong password: the gateway refuses the certificate list, the program says so, signs
	 * nothing and sets its own device up again.
	 */
	@Test
	void wrongPasswordIsRefused() throws Exception {
		File doc = text("refused.txt");
		SwingUtilities.invokeLater(() -> frame.signRemoteWizard(doc.getPath(), false)); // as a drop does: the dialog works unseen
		List<String> messages = drive(m -> !m.isEmpty() && noDialog(), doc, "wrong");
		assertEquals(List.of(ApiMessages.getMsg(2012, "Invalid Credentials")), messages);
		assertFalse(new File(dir, "refused.txt.p7m").exists());
		long end = System.currentTimeMillis() + 10_000;
		while (true) { // the dialog, closing, lets the remote token go and sets the local device up again
			try {
				FPMainFrame.cps.isLogged();
				break;
			} catch (it.sellatec.ellips.capi.core.CapiException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * -P7REMOTESIGN: the program started with the command on the profile (in another JVM, as it
	 * ends with System.exit; the trust store on its command line) signs the file through the
	 * gateway and exits with 0.
	 */
	@Test
	void p7RemoteSignCommandSignsAndExits() throws Exception {
		File doc = text("command.txt"), p7m = new File(dir, "command.txt.p7m");
		assertEquals(0, command("-P7REMOTESIGN", doc.getPath()));
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
		assertTrue(cms.getSignerInfos().getSigners().iterator().next()
				.verify(new JcaSimpleSignerInfoVerifierBuilder().build(gw.getCertificate())));
	}

	/**
	 * -REMOTESIGNMULTI: the folder's files are signed through the gateway into the output folder;
	 * the exit code is the number of files signed.
	 */
	@Test
	void remoteSignMultiCommandSignsTheFolder() throws Exception {
		File in = new File(dir, "multi"), out = new File(dir, "multiout");
		assertTrue(in.mkdir() && out.mkdir());
		File a = new File(in, "a.txt");
		Files.write(a.toPath(), "multi remote".getBytes(StandardCharsets.UTF_8));
		new File(FPMainFrame.user_home, "report.multisign.log").delete(); // the other program writes it when done
		assertEquals(1, command("-REMOTESIGNMULTI", "-I", in.getPath(), "-O", out.getPath()));
		File[] signed = out.listFiles();
		assertEquals(1, signed.length);
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(signed[0].toPath()));
		assertArrayEquals(Files.readAllBytes(a.toPath()), (byte[]) cms.getSignedContent().getContent());
		assertTrue(cms.getSignerInfos().getSigners().iterator().next()
				.verify(new JcaSimpleSignerInfoVerifierBuilder().build(gw.getCertificate())));
	}

	/** Runs the program with the command line given in another JVM on the profile; its exit code. */
	static int command(String... commandLine) throws Exception {
		assertTrue(FPMainFrame.cfg.saveConfigFile()); // the other program reads the gateway's address from the profile
		File log = File.createTempFile("command", ".log", dir);
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
				"--add-exports=java.base/sun.security.util=ALL-UNNAMED",
				"--add-exports=java.base/sun.net.www=ALL-UNNAMED",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djavax.net.ssl.trustStoreType=JKS", "-Djavax.net.ssl.trustStore=" + trust,
				"-Djavax.net.ssl.trustStorePassword=changeit",
				"-DalternateUserHome=" + System.getProperty("alternateUserHome"), "-Dpopup.dismissione=false",
				"-cp", System.getProperty("java.class.path"), RemoteSignJobsTest.class.getName()));
		cmd.addAll(List.of(commandLine));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
		assertFalse(p.isAlive(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		return p.exitValue();
	}

	/** Runs the program with the command line given and answers its windows. */
	public static void main(String[] args) throws Exception {
		java.io.PrintStream out = System.out; // the program sends System.out to its log
		Thread program = new Thread(() -> FileProtector.main(args));
		program.setDaemon(true);
		program.start();
		File doc = new File(args[args.length - 1]);
		try {
			drive(m -> false, doc, GW_PASSWORD); // the program ends the JVM when done
		} finally {
			for (Window w : Window.getWindows())
				if (w.isShowing()) out.println("WINDOW " + w.getClass().getName() + (w instanceof JDialog ? " " + ((JDialog) w).getTitle() : ""));
			out.flush();
			System.exit(9);
		}
	}
}
