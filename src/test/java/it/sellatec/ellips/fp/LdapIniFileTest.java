/*
 * Checks how LdapIniFile parses, looks up, renames and stores a sectioned server list. Each test
 * works on a file in a temporary folder. Expected values are read back either from the same
 * instance or from a fresh one loaded from disk.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP server list of a profile (ldap.db), as the program reads and writes it.
 */
class LdapIniFileTest {

	@TempDir
	Path dir;

	@Test
	void readsTheServerListANewProfileGets() throws Exception {
		Path db = dir.resolve("ldap.db");
		// The bundled default list is copied to a real file, because LdapIniFile is built from a
		// path.
		try (InputStream in = LdapIniFile.class.getResourceAsStream("default_ldap.db")) {
			Files.copy(in, db);
		}
		LdapIniFile ldap = new LdapIniFile(db.toString());
		assertArrayEquals(new String[] { "localhost" }, ldap.getObjectList2Sorted());
		assertEquals("ldap://localhost", ldap.getProperty("localhost", LdapIniFile.SERVER_URL));
		assertEquals(LdapIniFile.DEFAULT_PORT, ldap.getProperty("localhost", LdapIniFile.SERVER_PORT));
		assertEquals(LdapIniFile.DEFAULT_PATH, ldap.getProperty("localhost", LdapIniFile.SERVER_PATH));
	}

	@Test
	void parsingRules() throws Exception {
		Path db = dir.resolve("ldap.db");
		// Written as ISO-8859-1. The lines cover a key before any section, two comment styles, a
		// line without "=", spaces around "=", an empty value, a repeated key, a value continued
		// with a trailing backslash, and section [a] given twice.
		Files.write(db, ("before=header\n" + "[b]\n" + "# comment\n" + "; comment\n" + "no equals sign\n"
				+ "a = b\n" + "empty=\n" + "k=1\n" + "k=2\n" + "ml=x\\\n" + "y\n" + "[a]\n" + "url=one\n"
				+ "[a]\n" + "port=2\n").getBytes(StandardCharsets.ISO_8859_1));
		LdapIniFile ldap = new LdapIniFile(db.toString());

		assertArrayEquals(new String[] { "a", "b" }, ldap.getObjectList2Sorted());
		// Keys before the first section and lines without "=" are dropped.
		assertNull(ldap.getProperty("b", "before"));
		assertNull(ldap.getProperty("b", "no equals sign"));
		// Spaces around "=" stay in both the key and the value.
		assertEquals(" b", ldap.getProperty("b", "a "));
		assertEquals("", ldap.getProperty("b", "empty"));
		// For a repeated key the last value wins, so k=1 then k=2 gives "2".
		assertEquals("2", ldap.getProperty("b", "k"));
		// The trailing backslash joins "x" and "y" with CRLF.
		assertEquals("x\r\ny", ldap.getProperty("b", "ml"));
		// a repeated section replaces the earlier one
		assertNull(ldap.getProperty("a", "url"));
		assertEquals("2", ldap.getProperty("a", "port"));
		// Filters section names by a property value.
		assertArrayEquals(new String[] { "a" }, ldap.getObjectList2("port", "2"));
	}

	@Test
	void storeAndLoadKeepSectionsAndMultiLineValues() throws Exception {
		Path db = dir.resolve("sub").resolve("ldap.db");
		// The parent folder must exist before store writes the file.
		Files.createDirectories(db.getParent());
		LdapIniFile ldap = new LdapIniFile(db.toString());
		// A file that does not exist yet gives an empty list.
		assertEquals(0, ldap.getObjectList2().length);
		ldap.setProperty("srv", LdapIniFile.SERVER_URL, "ldap://localhost");
		ldap.setProperty("srv", "note", "first\r\nsecond");
		ldap.setProperty("old", "group", "g");
		ldap.renameObject("old", "new");
		ldap.store();

		LdapIniFile again = new LdapIniFile(db.toString());
		assertArrayEquals(new String[] { "new", "srv" }, again.getObjectList2Sorted());
		assertEquals("first\r\nsecond", again.getProperty("srv", "note"));
		assertEquals("g", again.getProperty("new", "group"));
		// removeProperty returns the removed value, then null once the key is gone.
		assertEquals("first\r\nsecond", again.removeProperty("srv", "note"));
		assertNull(again.removeProperty("srv", "note"));
	}
}
