/*
 * Runs a shell script through CapiProcess from a folder whose name contains a space, passing one
 * parameter that also contains a space. startAndWait returns the script's exit code.
 */
package it.ralvanex.ca.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CapiProcessTest {

    @Test
    void aProgramPathAndAParameterWithSpacesArePassedWhole(@TempDir File dir) throws Exception {
        File program = new File(new File(dir, "install dir"), "updater.sh");
        program.getParentFile().mkdirs();
        // The script exits 7 only for exactly one argument equal to one arg, and 1 otherwise.
        Files.write(program.toPath(), "#!/bin/sh\n[ \"$#\" = 1 ] && [ \"$1\" = \"one arg\" ] && exit 7\nexit 1\n".getBytes("UTF-8"));
        program.setExecutable(true);

        assertEquals(7, new CapiProcess(program.getPath(), Collections.singletonList("one arg")).startAndWait());
    }
}
