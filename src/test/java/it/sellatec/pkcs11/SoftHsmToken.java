package it.sellatec.pkcs11;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The SoftHSM2 token the PKCS#11 tests use: stubs/softhsm/setup-token.sh creates it once per run
 * in the folder that surefire's SOFTHSM2_CONF names (target/softhsm), before the module is loaded.
 */
public final class SoftHsmToken {

	public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String PIN = "12345678";
	public static final String SO_PIN = "87654321";
	public static final String LABEL = "Firma";

	private static boolean ready;

	private SoftHsmToken() {
	}

	public static synchronized void setUp() throws Exception {
		if (ready) {
			return;
		}
		String conf = System.getenv("SOFTHSM2_CONF");
		if (conf == null) {
			throw new IllegalStateException("SOFTHSM2_CONF is not set (surefire sets it)");
		}
		File dir = new File(conf).getParentFile();
		Process p = new ProcessBuilder("bash", "stubs/softhsm/setup-token.sh", dir.getPath(), PIN, SO_PIN, LABEL)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0 || !new File(conf).isFile()) {
			throw new IllegalStateException("token set-up failed: " + out);
		}
		ready = true;
	}
}
