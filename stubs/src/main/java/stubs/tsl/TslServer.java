/*
 * STAND-IN for the trusted-list servers the library names (TSL.URL_DSList, the national list, and
 * TSL.URL_ListOfList, the list of lists). Over local HTTP (127.0.0.1) it serves
 *  - GET/HEAD /TSL-IT.xml: a national trusted list naming every CA certificate of a folder (DER or
 *    PEM files) as a granted qualified CA service (Svctype/CA/QC);
 *  - GET/HEAD /eu-lotl.xml: a list of lists whose one pointer is that national list.
 * Each points at the other, at the address the request came to, with the list signer's certificate
 * (a national list's pointer certificates are what the library trusts for the list of lists).
 * Each list is built from the folder at each request and signed (XAdES enveloped, as TSL checks)
 * with a list-signing key made at start; its self-signed certificate (RSA 2048, CA flag, so that a
 * certificate store takes it) is written as PEM to a file. Last-Modified is the start time or the
 * newest file of the folder, whichever is later.
 * Start: java -cp target/classes:target/lib/* stubs.tsl.TslServer <port> <folder> [tsl-signer.pem]
 */
package stubs.tsl;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TslServer {

    private final KeyPair keys;
    private final X509Certificate cert;
    private final File folder;
    private final long started = System.currentTimeMillis();
    private final HttpServer server;

    public TslServer(int port, File folder, File signerFile) throws Exception {
        this.folder = folder;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Trusted list signer (stand-in),O=localhost,C=IT");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(started),
                new Date(started - 3600_000L), new Date(started + 3650L * 86400_000L), name, keys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyCertSign));
        cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        Files.write(signerFile.toPath(), ("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean lotl = path.equals("/eu-lotl.xml");
            byte[] body = new byte[0];
            int code = 404;
            if (lotl || path.equals("/TSL-IT.xml")) {
                try {
                    if (!"HEAD".equals(ex.getRequestMethod()))
                        body = xades(list(lotl, "http://" + ex.getRequestHeaders().getFirst("Host") + "/"),
                                keys.getPrivate(), cert);
                    code = 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    code = 500;
                }
                SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                http.setTimeZone(TimeZone.getTimeZone("GMT"));
                ex.getResponseHeaders().add("Last-Modified", http.format(new Date(lastModified())));
                ex.getResponseHeaders().add("Content-Type", "application/vnd.etsi.tsl+xml");
            }
            ex.sendResponseHeaders(code, code != 200 || body.length == 0 ? -1 : body.length);
            if (code == 200 && body.length > 0)
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            ex.close();
        });
        server.start();
    }

    /** http://127.0.0.1:port/ */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public X509Certificate getSignerCertificate() {
        return cert;
    }

    public void stop() {
        server.stop(0);
    }

    private long lastModified() {
        long last = started;
        for (File f : folder.listFiles())
            last = Math.max(last, f.lastModified());
        return last / 1000 * 1000;
    }

    /**
     * The list of lists or the national list of the folder's CAs, each pointing at the other (at
     * base), with the signer's certificate as the pointer's: the national list's pointer is how the
     * library comes to trust the signer of the list of lists.
     */
    private String list(boolean lotl, String base) throws Exception {
        SimpleDateFormat xml = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        xml.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The issue time is taken at each request, so every fetch gives a newly dated and newly
        // signed list; a published list keeps one ListIssueDateTime until it is reissued.
        long now = System.currentTimeMillis();
        // TSLSequenceNumber stays 1 on every issue here, while published trusted lists raise it
        // with each new issue.
        StringBuilder s = new StringBuilder("<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\">"
                + "<SchemeInformation><TSLVersionIdentifier>5</TSLVersionIdentifier>"
                + "<TSLSequenceNumber>1</TSLSequenceNumber>"
                + "<TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/" + (lotl ? "EUlistofthelists" : "EUgeneric")
                + "</TSLType><SchemeOperatorName><Name xml:lang=\"en\">Trusted-list stand-in</Name></SchemeOperatorName>"
                + "<SchemeName><Name xml:lang=\"en\">" + (lotl ? "EU: list of lists" : "IT: trusted list") + " (stand-in)</Name></SchemeName>"
                + "<ListIssueDateTime>" + xml.format(new Date(now)) + "</ListIssueDateTime>"
                + "<NextUpdate><dateTime>" + xml.format(new Date(now + 180L * 86400_000L)) + "</dateTime></NextUpdate>");
        s.append("<PointersToOtherTSL><OtherTSLPointer><ServiceDigitalIdentities><ServiceDigitalIdentity>"
                + "<DigitalId><X509Certificate>" + Base64.getEncoder().encodeToString(cert.getEncoded())
                + "</X509Certificate></DigitalId></ServiceDigitalIdentity></ServiceDigitalIdentities>"
                + "<TSLLocation>" + base + (lotl ? "TSL-IT.xml" : "eu-lotl.xml") + "</TSLLocation>"
                + "<AdditionalInformation><OtherInformation><MimeType>application/vnd.etsi.tsl+xml</MimeType>"
                + "</OtherInformation></AdditionalInformation></OtherTSLPointer></PointersToOtherTSL>");
        if (lotl)
            return s.append("</SchemeInformation></TrustServiceStatusList>").toString();
        s.append("</SchemeInformation><TrustServiceProviderList><TrustServiceProvider><TSPInformation><TSPName>"
                + "<Name xml:lang=\"en\">Stand-in trust service provider</Name></TSPName></TSPInformation><TSPServices>");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (File f : folder.listFiles()) {
            X509Certificate ca;
            try (FileInputStream in = new FileInputStream(f)) {
                ca = (X509Certificate) cf.generateCertificate(in);
            } catch (Exception notACertificate) {
                continue;
            }
            if (ca.getBasicConstraints() < 0 || ca.equals(cert))
                continue;
            s.append("<TSPService><ServiceInformation>"
                    + "<ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/QC</ServiceTypeIdentifier>"
                    + "<ServiceName><Name xml:lang=\"en\">" + ca.getSubjectX500Principal().getName()
                            .replace("&", "&amp;").replace("<", "&lt;") + "</Name></ServiceName>"
                    + "<ServiceDigitalIdentity><DigitalId><X509Certificate>"
                    + Base64.getEncoder().encodeToString(ca.getEncoded())
                    + "</X509Certificate></DigitalId></ServiceDigitalIdentity>"
                    + "<ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</ServiceStatus>"
                    + "</ServiceInformation></TSPService>");
        }
        return s.append("</TSPServices></TrustServiceProvider></TrustServiceProviderList></TrustServiceStatusList>")
                .toString();
    }

    /**
     * An enveloped XAdES-BES signature of xml made with key, whose certificate is cert: references
     * to the document and to the signed properties (signing time, signing certificate v2).
     */
    public static byte[] xades(String xml, PrivateKey key, X509Certificate cert) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        String xadesNs = "http://uri.etsi.org/01903/v1.3.2#";
        String dsNs = XMLSignature.XMLNS;
        Element qp = doc.createElementNS(xadesNs, "xades:QualifyingProperties");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xadesNs);
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", dsNs);
        qp.setAttribute("Target", "#sig-1");
        Element sp = doc.createElementNS(xadesNs, "xades:SignedProperties");
        sp.setAttribute("Id", "sp-1");
        sp.setIdAttribute("Id", true);
        qp.appendChild(sp);
        Element ssp = doc.createElementNS(xadesNs, "xades:SignedSignatureProperties");
        sp.appendChild(ssp);
        Element time = doc.createElementNS(xadesNs, "xades:SigningTime");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTextContent(df.format(new Date()));
        ssp.appendChild(time);
        Element scv2 = doc.createElementNS(xadesNs, "xades:SigningCertificateV2");
        ssp.appendChild(scv2);
        Element certEl = doc.createElementNS(xadesNs, "xades:Cert");
        scv2.appendChild(certEl);
        Element certDigest = doc.createElementNS(xadesNs, "xades:CertDigest");
        certEl.appendChild(certDigest);
        Element dm = doc.createElementNS(dsNs, "ds:DigestMethod");
        dm.setAttribute("Algorithm", DigestMethod.SHA256);
        certDigest.appendChild(dm);
        Element dv = doc.createElementNS(dsNs, "ds:DigestValue");
        dv.setTextContent(Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
        certDigest.appendChild(dv);

        DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
        Reference docRef = fac.newReference("", sha256,
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        Reference propsRef = fac.newReference("#sp-1", sha256, null, "http://uri.etsi.org/01903#SignedProperties",
                null);
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Arrays.asList(docRef, propsRef));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
        XMLObject obj = fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null);
        XMLSignature signature = fac.newXMLSignature(si, ki, Collections.singletonList(obj), "sig-1", null);
        DOMSignContext signContext = new DOMSignContext(key, doc.getDocumentElement());
        signContext.putNamespacePrefix(dsNs, "ds");
        signature.sign(signContext);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        File signer = new File(args.length > 2 ? args[2] : "tsl-signer.pem");
        TslServer s = new TslServer(Integer.parseInt(args[0]), new File(args[1]), signer);
        System.out.println("trusted lists at " + s.getUrl() + "TSL-IT.xml and " + s.getUrl()
                + "eu-lotl.xml, signer certificate in " + signer.getAbsolutePath());
    }
}
