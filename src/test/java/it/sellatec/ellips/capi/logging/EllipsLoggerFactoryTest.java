/*
 * Checks the static logger factory against real files in a JUnit temporary directory. One test
 * makes a master logger and checks that level filtering, the layout pattern and a logger fetched
 * later through Trace all end up in the master's file. The other checks size-based rolling into a
 * numbered backup.
 */
package it.sellatec.ellips.capi.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

import it.sellatec.ellips.capi.core.Trace;

class EllipsLoggerFactoryTest {

	@TempDir
	Path dir;

	/**
	 * The factory is used only through static calls, so it is reset after every test to keep one
	 * test's master logger and appenders out of the next.
	 */
	@AfterEach
	void cleanup() {
		EllipsLoggerFactory.reset();
	}

	@Test
	void loggerWritesItsLevelsToItsFileAndNewLoggersFollowTheMaster() throws Exception {
		File log = dir.resolve("app.log").toFile();
		LoggerConfig config = new LoggerConfig();
		config.setFileAppender(log);
		// In the pattern, %p is the level, %C{1} the last part of the class name, %M the method
		// and %m%n the message and a newline, which gives the expected line in the first
		// assertion.
		EllipsLogger master = EllipsLoggerFactory.createLogger("test.master", "[%p] %C{1}.%M - %m%n", LoggerLevel.INFO, config);
		EllipsLoggerFactory.setMasterLogger(master.getName());

		master.info("hello {}", "world");
		// The threshold is INFO, so this DEBUG call must not reach the file, as the assertFalse
		// below checks.
		master.debug("not written");
		// This logger is fetched after setMasterLogger and is expected to write its WARN line to
		// the master's file.
		Logger other = Trace.getLogger("test.other");
		other.warn("from other");

		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("[INFO] EllipsLoggerFactoryTest.loggerWritesItsLevelsToItsFileAndNewLoggersFollowTheMaster - hello world"), text);
		assertFalse(text.contains("not written"));
		assertTrue(text.contains("[WARN] EllipsLoggerFactoryTest"), text);
		assertTrue(text.contains("from other"), text);
		// The count is 2 because the master and test.other both refer to the same absolute path.
		assertEquals(2, EllipsLoggerFactory.countFileAppenderReferences(log.getAbsolutePath()));
	}

	@Test
	void spaceRollingMovesTheFullLogIntoANumberedBackup() throws Exception {
		File log = dir.resolve("roll.log").toFile();
		LoggerConfig config = new LoggerConfig();
		config.setFileAppender(log);
		// With a space limit of 1 and no compression, a single message of 1024 * 1024 characters
		// is enough for the next write to roll the file.
		config.setSpaceRolling(1);
		config.setRollingCompressed(false);
		EllipsLogger logger = EllipsLoggerFactory.createLogger("test.roll", "%m%n", LoggerLevel.DEBUG, config);

		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 1024 * 1024; i++)
			big.append('x');
		logger.info(big.toString());
		logger.info("after roll");

		// The backup keeps the base name and extension with an index inserted, so roll.log becomes
		// roll-0.log.
		File backup = dir.resolve("roll-0.log").toFile();
		assertTrue(backup.exists());
		assertTrue(backup.length() > 1024 * 1024);
		// After the roll the live file holds only the second message, because the big one moved
		// into the backup.
		assertEquals("after roll" + System.lineSeparator(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}
}
