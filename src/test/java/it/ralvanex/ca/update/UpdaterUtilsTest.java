/*
 * Exercises the update cycle against a local stub server that serves a folder. The installed
 * folder is compared with the served one, a download image is prepared in a separate folder, and
 * that image is then applied over the installed folder. Each test works under a JUnit temporary
 * folder and stops the server in finally, so a failed assertion still releases it.
 */
package it.ralvanex.ca.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import stubs.update.UpdateServer;

class UpdaterUtilsTest {

    /**
     * Missing parent folders are created first, so nested paths such as lib/dep.jar can be
     * written.
     */
    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    void findsTheNewVersionDownloadsAndAppliesIt(@TempDir File dir) throws Exception {
        File served = new File(dir, "server"), apps = new File(dir, "apps"), download = new File(dir, "update");
        write(new File(served, "app.jar"), "version 2");
        write(new File(served, "lib/dep.jar"), "dependency");
        write(new File(apps, "app.jar"), "version 1");
        ConfigParameter conf = new ConfigParameter(1, LoggerFactory.getLogger("test"), dir);
        // The URL is built from getPort, so the test uses whatever port the server reports instead
        // of a fixed one.
        UpdateServer server = new UpdateServer(served, 0);
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/";
            // The installed app.jar holds version 1 and the served one holds version 2, so an
            // update must be found.
            assertTrue(UpdaterUtils.haveNewVersion(apps.getPath(), url, conf, null));

            UpdaterUtils.prepareImage(apps.getPath(), download.getPath(), url, conf);
            // lib/dep.jar exists only on the server, so the checks below show that applying adds
            // missing files as well as replacing changed ones.
            assertTrue(UpdaterUtils.applyUpdate(apps.getPath(), download.getPath(), null));

            assertArrayEquals(Files.readAllBytes(new File(served, "app.jar").toPath()), Files.readAllBytes(new File(apps, "app.jar").toPath()));
            assertTrue(new File(apps, "lib/dep.jar").isFile());
            // After applying, the installed and served files match, so no update remains.
            assertFalse(UpdaterUtils.haveNewVersion(apps.getPath(), url, conf, null));

            write(new File(apps, "app.jar"), "patched by hand");
            // app.jar differs again, but naming it in the fourth argument makes haveNewVersion
            // ignore that difference.
            assertFalse(UpdaterUtils.haveNewVersion(apps.getPath(), url, conf, Collections.singletonList("app.jar")));
        } finally {
            server.stop();
        }
    }

    @Test
    void aDownloadThatDiffersFromTheListIsNotKept(@TempDir File dir) throws Exception {
        File served = new File(dir, "server"), apps = new File(dir, "apps"), download = new File(dir, "update");
        write(new File(served, "app.jar"), "version 2");
        ConfigParameter conf = new ConfigParameter(1, LoggerFactory.getLogger("test"), dir);
        UpdateServer server = new UpdateServer(served, 0);
        try {
            // The file is rewritten after the server was created, so the served bytes no longer
            // match what the server listed. prepareImage must throw and must not keep the
            // mismatched file.
            write(new File(served, "app.jar"), "version 3, not the listed one");
            String url = "http://127.0.0.1:" + server.getPort() + "/";
            assertThrows(IOException.class, () -> UpdaterUtils.prepareImage(apps.getPath(), download.getPath(), url, conf));
            assertFalse(new File(download, "app.jar").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    void anUnreachableServerIsAnError(@TempDir File dir) {
        ConfigParameter conf = new ConfigParameter(1, LoggerFactory.getLogger("test"), dir);
        // Nothing is expected to answer on this local port, so the check must throw rather than
        // report that there is no update.
        assertThrows(IOException.class, () -> UpdaterUtils.haveNewVersion(dir.getPath(), "http://127.0.0.1:9/", conf, null));
    }
}
