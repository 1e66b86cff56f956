package it.sellatec.ellips.capi.dts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.tsa.TimeStampAndCRL;
import it.sellatec.ellips.capi.tsa.TimeStampedData;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tsa.TsaServer;
import zalmeno.dts.util.ApiGeneralException;

/** Time-stamp requests through the library client, against the TSA stand-in on localhost. */
class TimeStampRequestTest {

    private static TsaServer tsa;
    private static final byte[] DOC = "contract: 10 crates of apples".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void startTsa() throws Exception {
        tsa = new TsaServer(-1, 0);
    }

    @AfterAll
    static void stopTsa() throws Exception {
        tsa.close();
    }

    private static TimeStampToken request(byte[] data, BigInteger nonce) throws Exception {
        Client client = new Client();
        client.setServer("localhost", tsa.getTcpPort());
        return client.timeStamp(null, "SHA-256", new ByteArrayInputStream(data), nonce, true);
    }

    /** Request over TCP, save an RFC 5544 envelope, read it back and verify it as the program does. */
    @Test
    void tokenSavedInTsdEnvelopeVerifies(@TempDir Path dir) throws Exception {
        TimeStampToken tk = request(DOC, BigInteger.valueOf(4242));
        assertEquals(0, tk.getStatus());
        assertEquals(BigInteger.valueOf(4242), tk.getNonce());
        // the token carries the TSA certificate, handed out base64-encoded
        assertArrayEquals(tsa.getCertificate().getEncoded(), Base64.getMimeDecoder().decode(tk.getTSACert()));

        TimeStampedData td = new TimeStampedData();
        td.setFileName("contract.txt");
        td.setHashProtected(false);
        td.setMediaType("text/plain");
        td.setContent(new ByteArrayInputStream(DOC));
        TimeStampAndCRL[] tsc = {new TimeStampAndCRL()};
        tsc[0].setTimeStampToken(tk.toByteArray(false, true));
        td.setTstEvidence(tsc);
        Path tsd = dir.resolve("contract.txt.tsd");
        try (FileOutputStream out = new FileOutputStream(tsd.toFile())) {
            td.writeTo(out);
        }

        TimeStampedData back;
        try (InputStream in = new FileInputStream(tsd.toFile())) {
            back = new TimeStampedData(in);
        }
        assertEquals("contract.txt", back.getFileName());
        byte[] content = back.getContent().readAllBytes();
        assertArrayEquals(DOC, content);
        TimeStampToken saved = new TimeStampToken(back.getTstEvidence()[0].getTimeStampToken());
        assertTrue(saved.verifySignature(tsa.getCertificate().getEncoded()));
        assertTrue(saved.compare(content, false, "SHA-256"));
        // verify(issuer certificate, data): the stand-in's certificate is self-signed
        assertTrue(saved.verify(tsa.getCertificate().getEncoded(), content));
    }

    /** A token over other data, or signed by another TSA, does not verify. */
    @Test
    void tokenDoesNotVerifyOtherDataOrAnotherTsa() throws Exception {
        TimeStampToken tk = request(DOC, null);
        byte[] other = "contract: 11 crates of apples".getBytes(StandardCharsets.UTF_8);
        assertFalse(tk.compare(other, false, "SHA-256"));
        assertFalse(tk.verify(tsa.getCertificate().getEncoded(), other));
        try (TsaServer otherTsa = new TsaServer(-1, -1)) {
            assertThrows(ApiGeneralException.class, () -> tk.verifySignature(otherTsa.getCertificate().getEncoded()));
        }
    }

    /** The same request posted over HTTP, the program's way to a TSA URL. */
    @Test
    void requestOverHttp() throws Exception {
        try (TsaServer web = new TsaServer(0, -1)) {
            Client client = new Client();
            client.setServer(web.getUrl(), new HTTP());
            TimeStampToken tk = client.timeStamp(null, "SHA-256", new ByteArrayInputStream(DOC), null, true);
            assertEquals(0, tk.getStatus());
            assertTrue(tk.compare(DOC, false, "SHA-256"));
        }
    }

    /** A client moved from a TSA URL back to a host and port asks that host over TCP. */
    @Test
    void hostAndPortAfterUrlGoesOverTcp() throws Exception {
        int closed;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Client client = new Client();
        client.setServer("http://localhost:" + closed + "/tsa", new HTTP());
        client.setServer("localhost", tsa.getTcpPort());
        TimeStampToken tk = client.timeStamp(null, "SHA-256", new ByteArrayInputStream(DOC), null, true);
        assertTrue(tk.compare(DOC, false, "SHA-256"));
    }

    /** A token whose time-stamp content is a BER (indefinite-length) octet string is read too. */
    @Test
    void berEncodedTokenIsRead() throws Exception {
        ContentInfo ci = ContentInfo.getInstance(request(DOC, null).toByteArray(false, true));
        SignedData sd = SignedData.getInstance(ci.getContent());
        ContentInfo enc = sd.getEncapContentInfo();
        byte[] tstInfo = ASN1OctetString.getInstance(enc.getContent()).getOctets();
        SignedData ber = new SignedData(sd.getDigestAlgorithms(),
                new ContentInfo(enc.getContentType(), new BEROctetString(tstInfo)),
                sd.getCertificates(), sd.getCRLs(), sd.getSignerInfos());
        TimeStampToken tk = new TimeStampToken(new ContentInfo(ci.getContentType(), ber).getEncoded());
        assertTrue(tk.compare(DOC, false, "SHA-256"));
        assertTrue(tk.verifySignature(tsa.getCertificate().getEncoded()));
    }

    /** Only a token with the ETSI qualified time-stamp statement counts as eIDAS compliant. */
    @Test
    void eidasComplianceFollowsTheQcStatement() throws Exception {
        assertFalse(request(DOC, null).isEIDASCompliance());
        tsa.setQualified(true);
        try {
            TimeStampToken tk = request(DOC, null);
            assertTrue(tk.isEIDASCompliance());
            assertTrue(new zalmeno.dts.TimeStampToken(tk.toByteArray(false, true)).isEIDASCompliance());
        } finally {
            tsa.setQualified(false);
        }
    }

    /** The XML and CAdES signers pass a null policy for an empty setting: no policy is asked for. */
    @Test
    void nullPolicyAsksForNone() throws Exception {
        String req = new zalmeno.dts.Client().getRequest(null, "SHA-256", DOC, false, BigInteger.ONE, true);
        org.bouncycastle.tsp.TimeStampRequest parsed = new org.bouncycastle.tsp.TimeStampRequest(Base64.getMimeDecoder().decode(req));
        assertEquals(null, parsed.getReqPolicy());
        assertTrue(parsed.getCertReq());
    }

    /** The TSA's rejection of a request it cannot read is read with its status (2, rejection). */
    @Test
    void rejectionIsReadWithItsStatus() throws Exception {
        byte[] resp = tsa.respond("not a request".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, new it.sellatec.dts.draft15_rfc.client.TimeStampToken(resp).getStatus());
    }

    /** An unreachable server is reported, not hidden behind an empty token. */
    @Test
    void unreachableServerFails() throws Exception {
        Client client = new Client();
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        client.setServer("localhost", port);
        assertThrows(java.io.IOException.class,
                () -> client.timeStamp(null, "SHA-256", new ByteArrayInputStream(DOC), null, true));
    }
}
