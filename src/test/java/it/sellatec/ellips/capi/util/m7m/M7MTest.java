/*
 * Round-trips M7M envelopes through files: GenerateM7M.generate builds the .m7m next to the .p7m,
 * then ParseM7M.parse reads it from a stream, writes each part into a target folder and returns an
 * array indexed by M7MComponent.IDX_TST and IDX_P7M. Hand-built MIME text from mime() also drives
 * the parser, checking base64 decoding and the default extension. It also checks that a truncated
 * base64 part, or an envelope with no attachment, makes the parse throw.
 */
package it.sellatec.ellips.capi.util.m7m;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The M7M tools on files: GenerateM7M packs a signed envelope and its time-stamp reply into a
 * MIME multipart, ParseM7M (the parser the desktop program's "open .m7m" job calls) writes both
 * back out.
 */
class M7MTest {

	@TempDir
	Path dir;

	/**
	 * Fills 3000 bytes from the seed so the two parts differ, and plants a newline and two dashes
	 * at bytes 10 to 12, so the data holds the start of a boundary-like line that the parser must
	 * not split on. For seed 7, byte 8 is 8*7 + (8>>3) = 57.
	 */
	private static byte[] binary(int seed) {
		byte[] b = new byte[3000];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * seed + (i >> 3));
		b[10] = '\n';
		b[11] = '-';
		b[12] = '-';
		return b;
	}

	@Test
	void generatedEnvelopeParsesBackToItsComponents() throws Exception {
		byte[] p7m = binary(7);
		byte[] tsr = binary(13);
		File p7mFile = dir.resolve("contratto.pdf.p7m").toFile();
		File tsrFile = dir.resolve("contratto.tsr").toFile();
		Files.write(p7mFile.toPath(), p7m);
		Files.write(tsrFile.toPath(), tsr);

		File m7m = GenerateM7M.generate(p7mFile, tsrFile);
		// The name loses its .p7m suffix and keeps .pdf, so contratto.pdf.p7m becomes
		// contratto.pdf.m7m.
		assertEquals("contratto.pdf.m7m", m7m.getName());

		File out = Files.createDirectory(dir.resolve("out")).toFile();
		M7MComponent[] parts;
		try (InputStream in = new FileInputStream(m7m)) {
			parts = ParseM7M.parse(in, out);
		}
		// The time-stamp part is written into out under the name of the .tsr file given to
		// generate.
		assertEquals(new File(out, "contratto.tsr"), parts[M7MComponent.IDX_TST].getTargetFile());
		assertEquals("contratto.pdf.p7m", parts[M7MComponent.IDX_P7M].getEnvName());
		assertArrayEquals(tsr, Files.readAllBytes(parts[M7MComponent.IDX_TST].toPath()));
		assertArrayEquals(p7m, Files.readAllBytes(parts[M7MComponent.IDX_P7M].toPath()));
	}

	private static InputStream mime(String... parts) {
		// Headers and the boundary B use bare line feeds. Each part is written as --B, its headers
		// and its body, and the text ends with the closing --B--, encoded as ISO-8859-1 so each
		// character is one byte.
		StringBuilder sb = new StringBuilder("Mime-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"B\"\n\n");
		for (String p : parts)
			sb.append("--B\n").append(p).append('\n');
		sb.append("--B--");
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void base64PartIsDecodedAndNameDefaultsTheExtension() throws Exception {
		byte[] tsr = binary(5);
		M7MComponent[] parts = ParseM7M.parse(mime(
				"Content-Type: application/timestamp-reply\nContent-Transfer-Encoding: base64\n"
						+ "Content-Disposition: attachment; filename=\"marca\"\n\n"
						+ Base64.getMimeEncoder().encodeToString(tsr)),
				dir.toFile());
		// For a time-stamp part, a filename with no extension gets .tsr, so marca becomes
		// marca.tsr.
		assertEquals("marca.tsr", parts[M7MComponent.IDX_TST].getEnvName());
		assertArrayEquals(tsr, Files.readAllBytes(parts[M7MComponent.IDX_TST].toPath()));
	}

	@Test
	void truncatedBase64PartIsAnError() {
		// The plain encoder writes no line breaks: 3000 bytes give 4000 characters, and dropping
		// the last two leaves 3998, which is not a multiple of four, so the parser must reject it.
		String b64 = Base64.getEncoder().encodeToString(binary(5));
		assertThrows(Exception.class, () -> ParseM7M.parse(mime(
				"Content-Type: application/timestamp-reply\nContent-Transfer-Encoding: base64\n"
						+ "Content-Disposition: attachment; filename=\"marca.tsr\"\n\n"
						+ b64.substring(0, b64.length() - 2)),
				dir.toFile()));
	}

	@Test
	void envelopeWithoutAttachmentsIsRejected() {
		// The first envelope has no part at all and the second has only an inline pkcs7-mime part,
		// so neither one carries an attachment.
		assertThrows(Exception.class, () -> ParseM7M.parse(mime(), dir.toFile()));
		assertThrows(Exception.class, () -> ParseM7M.parse(mime(
				"Content-Type: application/pkcs7-mime\nContent-Transfer-Encoding: binary\n"
						+ "Content-Disposition: inline\n\nxx"),
				dir.toFile()));
	}
}
