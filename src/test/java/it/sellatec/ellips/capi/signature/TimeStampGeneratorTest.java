/*
 * Checks TimeStampGenerator.timestamp with a zalmeno.dts Client talking TCP to a local TsaServer.
 * The returned bytes must parse as a TimeStampToken that carries the requested policy, embeds the
 * server's certificate, verifies, and matches the original data but not an altered copy. A second
 * test points the client at a port with nothing listening and expects a TSAException.
 */
package it.sellatec.ellips.capi.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import stubs.tsa.TsaServer;
import zalmeno.dts.Client;
import zalmeno.dts.TimeStampToken;

/** TimeStampGenerator with the RFC 3161 TCP client of zalmeno.dts, against the TSA stand-in. */
class TimeStampGeneratorTest {

    private static final byte[] DOC = "invoice 2026/117".getBytes(StandardCharsets.UTF_8);

    /**
     * Asking for the certificate makes the TSA embed it in the token, which the first test
     * compares with tsa.getCertificate().
     */
    private static TimeStampOptions options(Client client) {
        TimeStampOptions opts = new TimeStampOptions();
        opts.setTSAClient(client);
        opts.setTSAPolicy(TsaServer.DEFAULT_POLICY);
        opts.setTSADigestAlgorithm(DigestAlgorithm.SHA256);
        opts.setTSACertReq(true);
        return opts;
    }

    @Test
    void generatorReturnsTokenOverTheData() throws Exception {
        // try-with-resources closes the server once the assertions have run, even if one fails.
        try (TsaServer tsa = new TsaServer(-1, 0)) {
            Client client = new Client();
            client.setServer("localhost", tsa.getTcpPort());
            TimeStampToken tk = new TimeStampToken(TimeStampGenerator.timestamp(options(client), new ByteArrayInputStream(DOC)));
            assertEquals(0, tk.getStatus());
            assertEquals(TsaServer.DEFAULT_POLICY, tk.getPolicyId());
            assertArrayEquals(tsa.getCertificate().getEncoded(), tk.getTSACert().getInternalCert().getEncoded());
            assertTrue(tk.verifySignature());
            assertTrue(tk.compare(DOC, false));
            // The same comparison has to fail for data one character apart, so the match above is
            // not trivially true.
            assertFalse(tk.compare("invoice 2026/118".getBytes(StandardCharsets.UTF_8), false));
        }
    }

    @Test
    void unreachableTsaIsATsaException() throws Exception {
        int port;
        // Binding port 0 takes a free port that is released when the block ends, so nothing is
        // expected to be listening there when the client connects.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Client client = new Client();
        client.setServer("localhost", port);
        assertThrows(TSAException.class, () -> TimeStampGenerator.timestamp(options(client), new ByteArrayInputStream(DOC)));
    }
}
