/*
 * Builds and reads RFC 5544 TimeStampedData envelopes whose time-stamps come over HTTP from a
 * local TsaServer. createTsd runs on a file, and the written envelope is parsed back so its file
 * name, content and token can be checked against the server certificate and the document bytes.
 * Other tests fill envelopes directly through the TimeStampedData setters, with evidence obtained
 * through TSAUtil, to cover a dataUri on a closed port, metadata holding only other attributes,
 * and no metadata at all. Failing to reach the TSA must surface as a TSAException.
 */
package it.sellatec.ellips.capi.tsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.FileOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tsa.TsaServer;
import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.utils.ParserUtils;

/** An RFC 5544 envelope made by TSDUtils through the HTTP DTS client (TSAUtil), from the TSA stand-in. */
class TSDUtilsTest {

    private static final byte[] DOC = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);

    /**
     * Only the URL changes between calls; the last argument names the client class by its fully
     * qualified name.
     */
    private static TSAData tsaData(String url) {
        return new TSAData(url, "", TsaServer.DEFAULT_POLICY, "user", "secret", "", "",
                ArubaDTSClient.class.getName());
    }

    /** One time-stamp of DOC from the TSA stand-in, as a TimeStampedData's evidence. */
    private static TimeStampAndCRL[] evidence(TsaServer tsa) throws Exception {
        // The request is built from DOC, so the token matches the content each envelope sets, and
        // only the encoded token is kept as evidence.
        TimeStampAndCRL[] evidence = { new TimeStampAndCRL() };
        evidence[0].setTimeStampToken(TSAUtil.getMarkFromRequest(TSAUtil.generateMarkRequest(new ByteArrayInputStream(DOC),
                null, true), tsaData(tsa.getUrl()), new NetworkConfig()).getTimeStampToken().getEncoded());
        return evidence;
    }

    @Test
    void createTsdOverHttpAndVerify(@TempDir Path dir) throws Exception {
        Path doc = Files.write(dir.resolve("minutes.txt"), DOC);
        Path tsd = dir.resolve("minutes.txt.tsd");
        try (TsaServer tsa = new TsaServer(0, -1)) {
            FileOutputHandler out = new FileOutputHandler(tsd.toFile());
            TSDUtils.createTsd(new FileInputHandler(doc.toFile()), out, tsaData(tsa.getUrl()),
                    "minutes.txt", "text/plain", new NetworkConfig(), false);
            // The handler is closed before the file is opened for reading, so the whole envelope
            // has been written by then.
            out.close();

            TimeStampedData back;
            try (InputStream in = new FileInputStream(tsd.toFile())) {
                back = new TimeStampedData(in);
            }
            assertEquals("minutes.txt", back.getFileName());
            byte[] content = back.getContent().readAllBytes();
            assertArrayEquals(DOC, content);
            // Only the first evidence entry is checked, since createTsd was given one TSA.
            TimeStampToken tk = new TimeStampToken(back.getTstEvidence()[0].getTimeStampToken());
            assertArrayEquals(tsa.getCertificate().getEncoded(), tk.getTSACert().getInternalCert().getEncoded());
            assertTrue(tk.verifySignature());
            // The token is compared with the content read back from the envelope, which ties the
            // stamp to the stored data and not just to the DOC array.
            assertTrue(tk.compare(content, false));
            assertFalse(tk.compare("minutes of another meeting".getBytes(StandardCharsets.UTF_8), false));
        }
    }

    @Test
    void unreachableTsaIsATsaException(@TempDir Path dir) throws Exception {
        Path doc = Files.write(dir.resolve("minutes.txt"), DOC);
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The output file handler is created before the call and closed after the expected
        // failure.
        FileOutputHandler out = new FileOutputHandler(dir.resolve("x.tsd").toFile());
        assertThrows(TSAException.class, () -> TSDUtils.createTsd(new FileInputHandler(doc.toFile()), out,
                tsaData("http://localhost:" + port + "/tsa"), "minutes.txt", "text/plain", new NetworkConfig(), false));
        out.close();
    }

    /** InfoCertDTSClient.timeStamp of a document's bytes: the token covers the document. */
    @Test
    void infoCertClientStampsTheDocument() throws Exception {
        try (TsaServer tsa = new TsaServer(0, -1)) {
            // The token is requested straight from the client, with SHA-256 and the default
            // policy, and no envelope around it.
            TimeStampToken tk = new InfoCertDTSClient(tsaData(tsa.getUrl())).timeStamp(TsaServer.DEFAULT_POLICY, "SHA-256", DOC);
            assertTrue(tk.compare(DOC, false));
        }
    }

    /** A .tsd whose dataUri names where the data was published is read, offline, from its own content. */
    @Test
    void envelopeWithDataUriIsParsedFromItsContent() throws Exception {
        // The dataUri names a port freed on close, so the parse below can succeed only from the
        // embedded content.
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TsaServer tsa = new TsaServer(0, -1)) {
            TimeStampedData td = new TimeStampedData();
            td.setDataURI("http://localhost:" + port + "/minutes.txt");
            td.setFileName("minutes.txt");
            td.setHashProtected(false);
            td.setContent(DOC);
            td.setTstEvidence(evidence(tsa));
            td.writeTo(out);
        }
        // ParserUtils reads the envelope from memory under a .tsd name, and must report it as
        // signed, with a time-stamp tied to the document.
        TransientDocument doc = ParserUtils.parseDoc(new ByteInputHandler(out.toByteArray(), "minutes.txt.tsd"), null, new NetworkConfig());
        assertTrue(doc.isSigned());
        assertTrue(doc.getSignerInfo().get(0).getTstSpecific().isRelatedToDoc());
    }

    /** RFC 5544 lets metaData hold only hashProtected and other attributes: such an envelope is read back. */
    @Test
    void envelopeWithOnlyOtherMetaDataIsReadBack() throws Exception {
        try (TsaServer tsa = new TsaServer(0, -1)) {
            TimeStampedData td = new TimeStampedData();
            td.setHashProtected(false);
            // The map key and the attribute both use the contentType OID, with the data OID as its
            // value; the read-back checks that exactly this one entry survives.
            td.setOtherMetaData(Collections.singletonMap(PKCSObjectIdentifiers.pkcs_9_at_contentType,
                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data))));
            td.setContent(DOC);
            td.setTstEvidence(evidence(tsa));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            td.writeTo(out);

            // Reads the envelope through the byte-array constructor, where the first test read it
            // from a stream.
            TimeStampedData back = new TimeStampedData(out.toByteArray());
            assertEquals(1, back.getOtherMetaData().size());
            assertArrayEquals(DOC, back.getContent().readAllBytes());
        }
    }

    /** metaData is OPTIONAL: an envelope with only content and a time-stamp is written and read back. */
    @Test
    void envelopeWithoutMetaDataIsWrittenAndReadBack() throws Exception {
        try (TsaServer tsa = new TsaServer(0, -1)) {
            // Only content and evidence are set, so none of the file name, dataUri or
            // hashProtected setters runs before writeTo.
            TimeStampedData td = new TimeStampedData();
            td.setContent(DOC);
            td.setTstEvidence(evidence(tsa));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            td.writeTo(out);
            assertArrayEquals(DOC, new TimeStampedData(out.toByteArray()).getContent().readAllBytes());
        }
    }
}
