package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop program starts on an empty user home (under the build's virtual display), creates a
 * profile with a certificate-store password and shows its main window; a second start logs in with
 * that password, a wrong one is refused, and the launcher opens the same window. Each start runs
 * in its own JVM (the program ends with System.exit), answered by {@link StartDriver}.
 */
class FileProtectorStartTest {

	@TempDir
	Path home;

	private String start(String mainClass, String password) throws Exception {
		File log = home.resolve("driver.log").toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
				"--add-exports=java.base/sun.security.util=ALL-UNNAMED",
				"--add-exports=java.base/sun.net.www=ALL-UNNAMED",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Duser.home=" + home, "-Dpopup.dismissione=false",
				"-cp", System.getProperty("java.class.path"), StartDriver.class.getName(), mainClass, password)
				.redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(150, TimeUnit.SECONDS)) p.destroyForcibly();
		String out = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		return p.exitValue() + "\n" + out;
	}

	@Test
	void firstStartCreatesProfileThenLoginAndLauncher() throws Exception {
		String first = start(FileProtector.class.getName(), "password123");
		assertTrue(first.startsWith("0\n") && first.contains("CREATE PROFILE") && first.contains("MAIN WINDOW"), first);
		File profile = home.resolve("fp.users/test").toFile();
		assertTrue(new File(profile, "test.cdb").isFile() && new File(profile, "fp.cfg").isFile());

		String second = start(FileProtector.class.getName(), "password123");
		assertTrue(second.startsWith("0\n") && second.contains("LOGIN test") && second.contains("MAIN WINDOW"), second);

		String wrong = start(FileProtector.class.getName(), "wrong-password");
		assertEquals("5", wrong.substring(0, wrong.indexOf('\n')), wrong);

		String launcher = start("it.ralvanex.securelauncherapp.gui.FileProtectorMainForm", "password123");
		assertTrue(launcher.startsWith("0\n") && launcher.contains("MAIN WINDOW"), launcher);
	}
}
