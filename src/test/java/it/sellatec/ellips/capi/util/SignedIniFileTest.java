/*
 * Checks the round trip of a signed ini store: values saved with store(file, pin) load back
 * through the two-argument constructor, and a wrong pin or an edited value makes loading throw
 * UnrecoverableKeyException. Another test keeps a trailing backslash in a value apart from a line
 * continuation, and a third checks that a header cut short throws IniFileException. Each test
 * writes its files under the JUnit temporary folder held in dir.
 */
package it.sellatec.ellips.capi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.ellips.capi.util.ini.IniStringHashMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.UnrecoverableKeyException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An ini file stored under an HMAC of its pin loads back with that pin only. */
class SignedIniFileTest {

	@TempDir
	Path dir;

	@Test
	void storesSignedAndVerifiesOnLoad() throws Exception {
		String file = dir.resolve("test.ini").toString();
		// The pin is turned into bytes as ISO-8859-1, the charset used for every pin and file
		// rewrite in this class, so each character becomes one byte.
		byte[] pin = "passchv2".getBytes(StandardCharsets.ISO_8859_1);
		SignedIniFile ini = new SignedIniFile("testLabel");
		ini.setProperty("section", "key", "value");
		ini.store(file, pin);

		assertEquals("value", new SignedIniFile(file, pin).getProperty("section", "key"));
		assertThrows(UnrecoverableKeyException.class,
				() -> new SignedIniFile(file, "wrong".getBytes(StandardCharsets.ISO_8859_1)));

		// a changed value breaks the HMAC
		Files.write(dir.resolve("test.ini"), new String(Files.readAllBytes(dir.resolve("test.ini")),
				StandardCharsets.ISO_8859_1).replace("value", "other").getBytes(StandardCharsets.ISO_8859_1));
		// Loading with the right pin must now fail in the same way as a wrong pin, so the check
		// covers the stored content and not only the pin.
		assertThrows(UnrecoverableKeyException.class, () -> new SignedIniFile(file, pin));
	}

	/** A value ending with a backslash (a folder) reads back as stored; a continued line still joins the next. */
	@Test
	void valueEndingWithBackslashReadsBackUnchanged() throws Exception {
		String file = dir.resolve("dirs.ini").toString();
		byte[] pin = "passchv2".getBytes(StandardCharsets.ISO_8859_1);
		SignedIniFile ini = new SignedIniFile("testLabel");
		ini.setProperty("dirs", "temp", "C:\\temp\\");
		ini.setProperty("dirs", "next", "x");
		ini.store(file, pin);

		SignedIniFile loaded = new SignedIniFile(file, pin);
		assertEquals("C:\\temp\\", loaded.getProperty("dirs", "temp"));
		assertEquals("x", loaded.getProperty("dirs", "next"));
		// load parses raw bytes rather than a file, with IniStringHashMap as the map type. Here a
		// backslash at the end of a line, followed by CRLF, continues the value, so ml reads back
		// as a, CRLF, b, unlike the stored folder path above.
		loaded.load("[s]\r\nml=a\\\r\nb\r\n".getBytes(StandardCharsets.ISO_8859_1), IniStringHashMap.class);
		assertEquals("a\r\nb", loaded.getProperty("s", "ml"));
	}

	@Test
	void truncatedHeaderIsReportedAsMissingHmac() throws Exception {
		Path file = dir.resolve("cut.ini");
		// Only four bytes, ending in a lone carriage return, so the header line is never finished;
		// the constructor has to report an IniFileException rather than a key error.
		Files.write(file, "#tk\r".getBytes(StandardCharsets.ISO_8859_1));
		assertThrows(IniFileException.class,
				() -> new SignedIniFile(file.toString(), "passchv2".getBytes(StandardCharsets.ISO_8859_1)));
	}
}
