/*
 * STAND-IN, not part of the product: a small local RFC 3161 time-stamp server for the tests and
 * the README example, in place of the TSA servers the code names. It signs real tokens with
 * BouncyCastle's TimeStampResponseGenerator and a test TSA key made at start (RSA 2048, self-signed
 * certificate with the critical timeStamping extended key usage). It answers
 *  - HTTP POST (application/timestamp-query -> application/timestamp-reply) on the HTTP port;
 *  - the RFC 3161 TCP transport on the TCP port: a 4-byte big-endian length (flag + value), a flag
 *    byte (0x00 tsaMsg in a request; 0x05 finalMsgRep or 0x06 errorMsgRep in the reply), the DER.
 * GET /crl on the HTTP port gives the TSA's current CRL (DER, signed by the TSA key, no entries),
 * the CRL distribution point its certificate names (only when the HTTP port is on).
 * Start: java -cp target/classes:target/lib/* stubs.tsa.TsaServer [-http port] [-tcp port]
 *        [-cert tsa.pem] [-qualified]   (port 0 = any free port; -cert writes the TSA certificate
 *        as PEM; -qualified puts the ETSI EN 319 422 qcStatements extension, esi4-qtstStatement-1,
 *        in the tokens, as a qualified TSA does)
 * Only localhost is bound.
 */
package stubs.tsa;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TsaServer implements Closeable {

    /** Policy put in tokens whose request names none. */
    public static final String DEFAULT_POLICY = "1.3.6.1.4.1.99999.3161.1";

    private final KeyPair keyPair;
    private final X509Certificate cert;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private final HttpServer http;
    private final ServerSocket tcp;
    private volatile Extensions qualifiedExtensions;

    /** Starts both listeners on localhost; a port of 0 takes any free port, -1 leaves it off. */
    public TsaServer(int httpPort, int tcpPort) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keyPair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Test TSA (stand-in),O=localhost");
        Date now = new Date();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                new Date(now.getTime() - 3600_000L), new Date(now.getTime() + 3650L * 86400_000L), name, keyPair.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = httpPort >= 0 ? HttpServer.create(new InetSocketAddress(lo, httpPort), 0) : null;
        if (http != null) {
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(
                            new GeneralName(GeneralName.uniformResourceIdentifier, getCrlUrl()))), null, null) }));
        }
        cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        if (http != null) {
            http.createContext("/crl", ex -> {
                byte[] out;
                try {
                    out = crl();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                ex.getResponseHeaders().set("Content-Type", "application/pkix-crl");
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            });
            http.createContext("/", ex -> {
                byte[] out;
                int code = 200;
                try (InputStream in = ex.getRequestBody()) {
                    byte[] body = in.readAllBytes();
                    if ("base64".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Transfer-Encoding"))) {
                        body = Base64.getMimeDecoder().decode(body);
                    }
                    out = "POST".equals(ex.getRequestMethod()) ? respond(body) : null;
                } catch (Exception e) {
                    out = null;
                }
                if (out == null) {
                    code = 400;
                    out = "bad time-stamp query".getBytes(StandardCharsets.US_ASCII);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                }
                ex.sendResponseHeaders(code, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            });
            http.start();
        }
        if (tcpPort >= 0) {
            tcp = new ServerSocket(tcpPort, 50, lo);
            Thread t = new Thread(this::acceptLoop, "tsa-tcp");
            t.setDaemon(true);
            t.start();
        } else {
            tcp = null;
        }
    }

    /** With true, tokens carry the qcStatements extension of a qualified time-stamp. */
    public void setQualified(boolean qualified) throws IOException {
        qualifiedExtensions = !qualified ? null : new Extensions(new Extension(Extension.qCStatements, false,
                new DEROctetString(new DERSequence(new DERSequence(new ASN1ObjectIdentifier("0.4.0.19422.1.1"))))));
    }

    public X509Certificate getCertificate() {
        return cert;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public String getUrl() {
        return "http://localhost:" + getHttpPort() + "/tsa";
    }

    /** The CRL distribution point named in the TSA certificate. */
    public String getCrlUrl() {
        return "http://localhost:" + getHttpPort() + "/crl";
    }

    /** The TSA's CRL now: signed by its key, no entries, next update in one day. */
    public byte[] crl() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), now);
        b.setNextUpdate(new Date(now.getTime() + 86400_000L));
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
    }

    /** Answers one DER TimeStampReq with a DER TimeStampResp (a rejection for a bad request). */
    public byte[] respond(byte[] request) throws Exception {
        TimeStampTokenGenerator tokGen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(
                        new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier(DEFAULT_POLICY));
        tokGen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        tokGen.setAccuracySeconds(1);
        TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokGen, TSPAlgorithms.ALLOWED);
        TimeStampResponse resp;
        try {
            TimeStampRequest req = new TimeStampRequest(request);
            // generate() checks the digest algorithm and answers a rejection when it is not accepted
            Extensions exts = qualifiedExtensions;
            if (exts == null) {
                resp = gen.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date());
            } else {
                req.validate(TSPAlgorithms.ALLOWED, null, null);
                resp = gen.generateGrantedResponse(req, BigInteger.valueOf(serial.incrementAndGet()), new Date(), null, exts);
            }
        } catch (Exception e) {
            resp = gen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, String.valueOf(e.getMessage()));
        }
        return resp.getEncoded();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                Thread t = new Thread(() -> serveTcp(s), "tsa-tcp-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveTcp(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (EOFException eof) {
                    return;
                }
                if (len < 1 || len > 1 << 20) {
                    return;
                }
                int flag = in.readUnsignedByte();
                byte[] value = new byte[len - 1];
                in.readFully(value);
                byte[] answer;
                int rflag = 0x05;
                try {
                    if (flag != 0x00) {
                        throw new IOException("unexpected flag " + flag);
                    }
                    answer = respond(value);
                } catch (Exception e) {
                    rflag = 0x06;
                    answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                }
                out.writeInt(answer.length + 1);
                out.writeByte(rflag);
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    @Override
    public void close() throws IOException {
        if (http != null) {
            http.stop(0);
        }
        if (tcp != null) {
            tcp.close();
        }
    }

    /** The certificate as PEM text. */
    public String getCertificatePem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public static void main(String[] args) throws Exception {
        int httpPort = 8318, tcpPort = 3318;
        String certFile = null;
        boolean qualified = false;
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "-http": httpPort = Integer.parseInt(args[i + 1]); break;
                case "-tcp": tcpPort = Integer.parseInt(args[i + 1]); break;
                case "-cert": certFile = args[i + 1]; break;
                case "-qualified": qualified = true; i--; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        TsaServer srv = new TsaServer(httpPort, tcpPort);
        srv.setQualified(qualified);
        if (certFile != null) {
            Files.write(Paths.get(certFile), srv.getCertificatePem().getBytes(StandardCharsets.US_ASCII));
        }
        System.out.println("TSA stand-in: HTTP " + (srv.http != null ? srv.getUrl() : "off")
                + ", TCP " + (srv.tcp != null ? "localhost:" + srv.getTcpPort() : "off"));
        Thread.currentThread().join();
    }
}
