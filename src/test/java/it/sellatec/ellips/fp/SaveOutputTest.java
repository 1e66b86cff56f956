/*
 * Checks that the per-user log started by SaveOutput.startUserLog receives two kinds of line: a
 * trace printed through SaveOutput.print once tracing is on, tagged with its caller's class,
 * method and line, and a line from a library logger taken from Trace.getLogger. After each test
 * the trace switch and both logging back ends are reset.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.ralvanex.ca.utils.logging.ArubaSignLogger;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;

class SaveOutputTest {

	@TempDir
	Path dir;

	@AfterEach
	void cleanup() throws Exception {
		SaveOutput.setTrace(false);
		ArubaSignLogger.release();
		EllipsLoggerFactory.reset();
	}

	@Test
	void userLogReceivesTheTracesAndTheLibraryLoggers() throws Exception {
		// The users subfolder does not exist in the fresh temporary folder, so the later read only
		// succeeds if startUserLog creates it.
		File log = dir.resolve("users").resolve("fp.log").toFile();
		SaveOutput.startUserLog(log.getAbsolutePath(), "mario");
		SaveOutput.setTrace(true);
		SaveOutput.print("trace line");
		Trace.getLogger("HTTP").info("library line");

		assertTrue(ArubaSignLogger.isInitialized());
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("[INFO] SaveOutput.print(SaveOutput.java:"), text);
		assertTrue(text.contains("trace line"), text);
		assertTrue(text.contains("library line"), text);
	}
}
