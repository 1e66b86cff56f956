/*
 * Opens the Settings window on the shared session's frame, sets fields in several tabs on the
 * event thread and calls okOperation, then reads fp.cfg back from disk to see what was written.
 * Each test first takes a copy of the live user settings and afterwards puts them back and saves
 * them, so the job tests sharing this session keep their profile. The refusal test runs
 * okOperation from a pool thread, because the modal error message blocks it until the test thread
 * answers through PaneAnswerer.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Settings: each tab saves what the user set to the profile's fp.cfg. */
@Timeout(90)
class SettingsJobsTest {
	private FPMainFrame frame;
	private Properties saved;

	/**
	 * Returns the Properties object that cfg itself holds, not a copy, so clearing or filling it
	 * changes the settings in memory at once.
	 */
	private static Properties userSettings() throws Exception {
		Field f = ConfigFile.class.getDeclaredField("usrConfigdb");
		f.setAccessible(true);
		return (Properties) f.get(FPMainFrame.cfg);
	}

	@BeforeEach
	void keepSettings() throws Exception {
		frame = StartDriver.session();
		// The copy is restored by refilling the same Properties object rather than replacing it,
		// since cfg keeps its own reference to it.
		saved = (Properties) userSettings().clone();
	}

	@AfterEach
	void restoreSettings() throws Exception { // the session is shared with the other job tests
		Properties p = userSettings();
		p.clear();
		p.putAll(saved);
		FPMainFrame.cfg.saveConfigFile();
		// Rebuilds the signing library's configuration from the restored settings, since the proxy
		// password is read back through it.
		FPMainFrame.updateArubaSignConf();
	}

	/**
	 * Loaded fresh from the profile folder, so the assertions see what was written to disk rather
	 * than what is held in memory.
	 */
	private static Properties fpCfg() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(FPMainFrame.user_home, "fp.cfg"))) {
			p.load(in);
		}
		return p;
	}

	private Settings open() throws Exception {
		Settings[] s = {null};
		SwingUtilities.invokeAndWait(() -> s[0] = new Settings(frame));
		return s[0];
	}

	@Test
	void okSavesEveryTabToTheProfile() throws Exception {
		Settings s = open();
		// These two fields are private to their panels and are read by reflection through field.
		javax.swing.JComboBox<?> alg = (javax.swing.JComboBox<?>) field(s.jPanelCipher, "jComboBoxAlg");
		javax.swing.JTextField server1 = (javax.swing.JTextField) field(s.jPanelRemoteSig, "jTextFieldServer1");
		SwingUtilities.invokeAndWait(() -> {
			s.jPanelCRL.checkBoxOnline.setSelected(true);
			s.jPanelCRL.jCheckBoxHttp.setSelected(true);
			s.jPanelCRL.jCheckBoxLdap.setSelected(false);
			s.jPanelProxy.checkManualProxy.setSelected(true);
			s.jPanelProxy.jTFAddress.setText("127.0.0.1:3128");
			s.jPanelProxy.jTFUser.setText("proxyuser");
			s.jPanelProxy.jPasswordField.setText("proxypass");
			s.jPanelDTS.jTFAddress.setText("http://127.0.0.1:8318/tsa");
			s.jPanelSign.jCheckBoxDetached.setSelected(true);
			alg.setSelectedIndex(2);
			server1.setText("http://127.0.0.1:8443/gw");
			s.okOperation();
		});
		Properties p = fpCfg();
		assertEquals("3", p.getProperty("prefs.crl.accessMode"));
		assertEquals("127.0.0.1:3128", p.getProperty(FPConfigFile.PROXY_ADDRESS));
		assertEquals("proxyuser", p.getProperty(FPConfigFile.PROXY_USER));
		// The proxy password is checked through the signing library's configuration rather than
		// through fp.cfg.
		assertEquals("proxypass", FPMainFrame.getArubaSignConf().getPasswordProxy()); // as config.properties reads back
		assertEquals("http://127.0.0.1:8318/tsa", p.getProperty(FPConfigFile.DTS_ADDRESS));
		assertEquals("SHA-256", p.getProperty(FPConfigFile.DTS_HASH_FUNC)); // kept, not turned into SHA-1
		assertTrue(FPMainFrame.cfg.getBinElement("prefs.p7Envelope.generate.detached", false));
		assertEquals("2", p.getProperty(FPConfigFile.CONTENT_ENC_ALG));
		assertEquals("http://127.0.0.1:8443/gw", p.getProperty(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1));
		assertFalse(s.isVisible());
		SwingUtilities.invokeAndWait(s::dispose);
	}

	@Test
	void onlineCrlWithoutAProtocolIsRefusedAndNothingSaved() throws Exception {
		Settings s = open();
		String before = FPMainFrame.cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1, "");
		javax.swing.JTextField server1 = (javax.swing.JTextField) field(s.jPanelRemoteSig, "jTextFieldServer1");
		// The modal error window blocks okOperation until it is answered, so the test thread stays
		// free to find that window and answer it.
		Future<?> ok = PaneAnswerer.start(() -> {
			SwingUtilities.invokeAndWait(() -> {
				s.jPanelCRL.checkBoxOnline.setSelected(true);
				s.jPanelCRL.jCheckBoxHttp.setSelected(false);
				s.jPanelCRL.jCheckBoxLdap.setSelected(false);
				server1.setText("http://127.0.0.1:1/x");
				s.okOperation();
			});
			return null;
		});
		assertEquals(FPMainFrame.dictionary.getString("Settings.ErrorCRL.text"), PaneAnswerer.answer(JOptionPane.OK_OPTION, 10_000));
		// Waits for okOperation to return after the answer and rethrows anything it threw.
		ok.get(10, TimeUnit.SECONDS);
		// The address typed before the refusal must not have reached the file on disk.
		assertEquals(before, fpCfg().getProperty(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1, ""));
		SwingUtilities.invokeAndWait(s::dispose);
	}

	/**
	 * Looks the field up only in o's own class, so a field declared in a superclass is not found.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
