/*
 * Tests a configuration reader that merges a start-up file with a profile file, both written as
 * ISO-8859-1 into a fresh folder for each test. Every test goes through load, which reads the
 * start-up file first and the profile file second. The tests then check that profile values win,
 * that "@" values are followed to other keys, that typed reads fall back to defaults, and that
 * each save writes only its own file.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * fp_init.cfg and a profile's fp.cfg: the profile file overrides the start-up file, "@key" names
 * another key, and each file is written back on its own.
 */
class ConfigFileTest {

	/**
	 * JUnit gives each test its own folder, so files written by one test are never read by
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * The start-up file is loaded before the profile file, and the override assertions depend on
	 * that order.
	 */
	private ConfigFile load(String init, String user) throws Exception {
		Path initFile = dir.resolve("fp_init.cfg");
		Path userFile = dir.resolve("fp.cfg");
		Files.write(initFile, init.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(userFile, user.getBytes(StandardCharsets.ISO_8859_1));
		ConfigFile cfg = new ConfigFile(initFile.toString());
		cfg.loadConfigFile();
		cfg.loadUsrConfigFile(userFile.toString());
		return cfg;
	}

	@Test
	void profileValuesOverrideAndLinksAreFollowed() throws Exception {
		// The trace runs as follows: b=@a reads a, which the profile sets to "user"; d=@b goes
		// through b to a, so "user" wins over the default "x"; c=@missing finds nothing, so the
		// default is returned.
		ConfigFile cfg = load("a=init\nb=@a\nc=@missing\nonly.init=1\n", "a=user\nd=@b\n");
		assertEquals("user", cfg.getElement("a"));
		assertEquals("user", cfg.getElement("b"));
		assertEquals("user", cfg.getElement("d", "x"));
		assertEquals("dflt", cfg.getElement("c", "dflt"));
		assertEquals("1", cfg.getElement("only.init"));
		assertNull(cfg.getElement("absent"));
	}

	@Test
	void typedReads() throws Exception {
		// Only a true value reads as true here: "TRUE" does, "yes" does not, and "5x" is not a
		// number, so 7 is returned; srv2 is absent, so its slot in the array gets "-".
		ConfigFile cfg = load("t=TRUE\ny=yes\nn=5x\nsrv1=a\nsrv3=c\n", "");
		assertTrue(cfg.getBinElement("t", false));
		assertFalse(cfg.getBinElement("y", true));
		assertTrue(cfg.getBinElement("absent", true));
		assertEquals(7, cfg.getIntElement("n", 7));
		assertEquals(7, cfg.getIntElement("absent", 7));
		assertArrayEquals(new String[] { "a", "-", "c" }, cfg.getElements("srv", "-", 3));
	}

	@Test
	void eachFileIsSavedOnItsOwn() throws Exception {
		// setElement and setBinElement go to the profile file and setInitIntElement to the
		// start-up file, while keys already in each file must survive the save.
		ConfigFile cfg = load("keep=1\n", "old=1\n");
		cfg.setElement("user.key", "u");
		cfg.setBinElement("flag", true);
		cfg.setInitIntElement("init.key", 3);
		assertTrue(cfg.saveConfigFile());
		assertTrue(cfg.saveInitFile());

		// The files are read back with plain Properties, so both saves must write properties
		// format.
		Properties user = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("fp.cfg").toFile())) {
			user.load(in);
		}
		Properties init = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("fp_init.cfg").toFile())) {
			init.load(in);
		}
		assertEquals("u", user.getProperty("user.key"));
		assertEquals("true", user.getProperty("flag"));
		assertEquals("1", user.getProperty("old"));
		assertNull(user.getProperty("init.key"));
		assertEquals("3", init.getProperty("init.key"));
		assertEquals("1", init.getProperty("keep"));
		assertNull(init.getProperty("user.key"));
	}
}
