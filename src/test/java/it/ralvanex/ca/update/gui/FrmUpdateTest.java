/*
 * Prepares an update image with UpdaterUtils and the stub server, then starts FrmUpdate in a child
 * JVM and polls the installed files until they match the served ones. Polling stops when the files
 * match, when the child exits or after a minute. The final assertions decide the result, so a
 * timeout shows up as a failed comparison.
 */
package it.ralvanex.ca.update.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.update.UpdaterUtils;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import stubs.update.UpdateServer;

/**
 * FrmUpdate ends its JVM (System.exit after its closing dialog), so it runs here as the updater
 * script starts it: a child JVM with the install's apps folder as its argument.
 */
class FrmUpdateTest {

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * b is checked to be a file before it is read, so polling before the update lands returns
     * false instead of throwing.
     */
    private static boolean same(File a, File b) throws IOException {
        return b.isFile() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
    }

    @Test
    void appliesTheServedUpdateToTheInstallFolder(@TempDir File dir) throws Exception {
        // FrmUpdate receives only the apps path, and the prepared image sits beside it under the
        // same install folder.
        File served = new File(dir, "server"), apps = new File(dir, "install/apps"), update = new File(dir, "install/update");
        write(new File(served, "app.jar"), "version 2");
        write(new File(served, "lib/dep.jar"), "dependency");
        write(new File(apps, "app.jar"), "version 1");
        UpdateServer server = new UpdateServer(served, 0);
        try {
            UpdaterUtils.prepareImage(apps.getPath(), update.getPath(), "http://127.0.0.1:" + server.getPort() + "/",
                    new ConfigParameter(1, LoggerFactory.getLogger("test"), dir));
        } finally {
            // The server is stopped before the child starts, so the child must apply the already
            // prepared image without it.
            server.stop();
        }

        // The child uses the same java binary and classpath as this JVM. Its user.home points into
        // the temporary folder, and all its output goes to child.log there.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + dir.getPath(), "-cp", System.getProperty("java.class.path"),
                FrmUpdate.class.getName(), apps.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "child.log")).start();
        try {
            // The deadline is 60000 ms, checked every 200 ms.
            long end = System.currentTimeMillis() + 60000;
            while (!(same(new File(served, "app.jar"), new File(apps, "app.jar"))
                    && same(new File(served, "lib/dep.jar"), new File(apps, "lib/dep.jar")))
                    && p.isAlive() && System.currentTimeMillis() < end)
                Thread.sleep(200);
        } finally {
            // the child waits on its "restart?" dialog once the update is applied
            p.destroyForcibly().waitFor();
        }
        assertArrayEquals(Files.readAllBytes(new File(served, "app.jar").toPath()), Files.readAllBytes(new File(apps, "app.jar").toPath()));
        assertTrue(same(new File(served, "lib/dep.jar"), new File(apps, "lib/dep.jar")));
    }
}
