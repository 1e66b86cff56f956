package it.sellatec.ellips.capi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResettableFileInputStreamTest {

    @Test
    void resetGoesBackToTheMarkedPosition(@TempDir File dir) throws Exception {
        File f = new File(dir, "data.bin");
        Files.write(f.toPath(), "0123456789".getBytes("US-ASCII"));
        try (ResettableFileInputStream in = new ResettableFileInputStream(f)) {
            // how the validator peeks at the first byte: mark(0) names the position to go back to
            assertEquals('0', in.read());
            in.mark(0);
            in.reset();
            assertEquals('0', in.read());

            // mark() keeps the current position
            assertEquals('1', in.read());
            in.mark();
            byte[] b = new byte[3];
            assertEquals(3, in.read(b));
            assertEquals("234", new String(b, "US-ASCII"));
            assertEquals(5, in.available());
            in.reset();
            assertEquals('2', in.read());
        }
    }
}
