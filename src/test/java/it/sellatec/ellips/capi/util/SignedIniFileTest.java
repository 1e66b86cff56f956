package it.sellatec.ellips.capi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
		assertThrows(UnrecoverableKeyException.class, () -> new SignedIniFile(file, pin));
	}

	@Test
	void truncatedHeaderIsReportedAsMissingHmac() throws Exception {
		Path file = dir.resolve("cut.ini");
		Files.write(file, "#tk\r".getBytes(StandardCharsets.ISO_8859_1));
		assertThrows(IniFileException.class,
				() -> new SignedIniFile(file.toString(), "passchv2".getBytes(StandardCharsets.ISO_8859_1)));
	}
}
