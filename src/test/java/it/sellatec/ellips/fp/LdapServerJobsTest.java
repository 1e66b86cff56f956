/*
 * Drives the LDAP manager dialog of the shared session frame through its buttons on the event
 * thread. It checks the result twice: in FPMainFrame's list and config, and in ldap.db reloaded
 * from disk. Each message pane is answered through CipherJobsTest. The manager is disposed in
 * finally, so a failed assertion does not leave it open for the next test in the session.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The LDAP server list of the session's profile (LdapMgrDialog, LdapServerPropDialog): a server
 * added through the dialogs is written to the profile's ldap.db, a bad port is refused, and a
 * deleted one is gone from the file.
 */
class LdapServerJobsTest {

	/**
	 * A fresh instance on each call reads what was actually stored, not FPMainFrame.ldapdb's copy
	 * in memory.
	 */
	private static LdapIniFile onDisk() throws Exception {
		return new LdapIniFile(FPMainFrame.user_home + File.separator + "ldap.db");
	}

	/**
	 * Waits for the open properties dialog, so calling it again after a refused OK refills the
	 * same dialog.
	 */
	private static LdapServerPropDialog fill(String descr, String server, String port) throws Exception {
		LdapServerPropDialog prop = CipherJobsTest.await(LdapServerPropDialog.class, w -> true);
		SwingUtilities.invokeAndWait(() -> {
			prop.jTextFieldDescr.setText(descr);
			prop.jTextFieldServer.setText(server);
			prop.jTextFieldIniPath.setText("o=Stand-in,c=IT");
			prop.jTextFieldPort.setText(port);
		});
		// invokeLater, because OK may raise a modal message that would block invokeAndWait on the
		// test thread.
		SwingUtilities.invokeLater(prop.jButtonOk::doClick);
		return prop;
	}

	@Test
	void serverAddedThroughTheDialogsIsStoredAndDeleted() throws Exception {
		FPMainFrame frame = StartDriver.session();
		SwingUtilities.invokeLater(frame::manageLdap);
		LdapMgrDialog mgr = CipherJobsTest.await(LdapMgrDialog.class, w -> true);
		try {
			SwingUtilities.invokeLater(mgr.addButton::doClick);
			// 70000 is above the highest TCP port, 65535, so OK is refused with the PortMiss
			// message.
			LdapServerPropDialog prop = fill("Rubrica locale", "127.0.0.1", "70000");
			assertEquals(FPMainFrame.dictionary.getString("LdapServerPropDialog.PortMiss.message"), CipherJobsTest.answer());
			fill("Rubrica locale", "127.0.0.1", "1389");
			CipherJobsTest.await(LdapMgrDialog.class, w -> !prop.isShowing() && mgr.serversListModel.contains("Rubrica locale"));
			assertEquals("ldap://127.0.0.1", onDisk().getProperty("Rubrica locale", "url"));
			assertEquals("1389", onDisk().getProperty("Rubrica locale", "port"));

			SwingUtilities.invokeAndWait(() -> mgr.serversList.setSelectedValue("Rubrica locale", false));
			SwingUtilities.invokeLater(mgr.delButton::doClick);
			// The delete confirmation shows the server's url, and answering it lets the delete go
			// ahead.
			assertTrue(CipherJobsTest.answer().contains("ldap://127.0.0.1"));
			CipherJobsTest.await(LdapMgrDialog.class, w -> !mgr.serversListModel.contains("Rubrica locale"));
			// The server must be gone both from the file and from the session's in-memory list.
			assertNull(onDisk().getObject("Rubrica locale"));
			assertFalse(FPMainFrame.ldapdb.containsObject("Rubrica locale"));
		} finally {
			SwingUtilities.invokeAndWait(mgr::dispose);
		}
	}

	@Test
	void newServerTickedForCipherSearchBecomesTheCipherServer() throws Exception {
		FPMainFrame frame = StartDriver.session();
		SwingUtilities.invokeLater(frame::manageLdap);
		LdapMgrDialog mgr = CipherJobsTest.await(LdapMgrDialog.class, w -> true);
		try {
			SwingUtilities.invokeLater(mgr.addButton::doClick);
			LdapServerPropDialog prop = CipherJobsTest.await(LdapServerPropDialog.class, w -> true);
			// Ticked before fill, which then finds this same dialog and clicks OK.
			SwingUtilities.invokeAndWait(() -> prop.jCheckBoxIsCipherLDAP.setSelected(true));
			fill("Rubrica cifratura", "127.0.0.1", "1389");
			CipherJobsTest.await(LdapMgrDialog.class, w -> !prop.isShowing() && mgr.serversListModel.contains("Rubrica cifratura"));
			// The cipher-search setting holds the server's description.
			assertEquals("Rubrica cifratura", FPMainFrame.cfg.getElement("ldap.cipher.certificates.server", null));

			SwingUtilities.invokeAndWait(() -> mgr.serversList.setSelectedValue("Rubrica cifratura", false));
			SwingUtilities.invokeLater(mgr.delButton::doClick);
			// Answers the delete confirmation without checking its text.
			CipherJobsTest.answer();
			CipherJobsTest.await(LdapMgrDialog.class, w -> !mgr.serversListModel.contains("Rubrica cifratura"));
		} finally {
			SwingUtilities.invokeAndWait(mgr::dispose);
		}
	}
}
