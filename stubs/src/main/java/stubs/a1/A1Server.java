package stubs.a1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.signgw.SignGateway;

/**
 * Stand-in for the A1 signing server the network token (capi.A1, provider.A1ServerKey) talks to,
 * over HTTP (or HTTPS, which the desktop program's network device setting requires) on localhost.
 * It answers the line-based A1 REQUEST that A1Connection posts, after HTTP
 * Basic authentication with the user and password it was given:
 * SIG_DOC signs the DATA (Base64, deflated when compression="INF") with the private key of the
 * CREDENTIAL alias (RSA, PKCS#1 v1.5 padding), GET_CERT_INFO returns the alias's certificate.
 * Answers are a RESPONSE with res="0", or res="1" and a resmessage for an unknown alias or action.
 * <p>
 * Run by hand: {@code A1Server <port> <user> <password> <alias> <cert file>} makes an RSA key and a
 * certificate for alias, writes the certificate (DER) to the file and serves until stopped; with
 * {@code -Da1.truststore=file} it serves HTTPS and writes its TLS certificate to that JKS file
 * (password changeit).
 */
public class A1Server implements Closeable {

	private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final String user;
	private final String password;
	private final Map<String, PrivateKey> keys = new ConcurrentHashMap<String, PrivateKey>();
	private final Map<String, X509Certificate> certs = new ConcurrentHashMap<String, X509Certificate>();
	private HttpServer server;

	public A1Server(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void addCredential(String alias, PrivateKey key, X509Certificate cert) {
		keys.put(alias, key);
		certs.put(alias, cert);
	}

	/** Starts on localhost (port 0: a free one) and gives the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Starts over HTTPS on localhost with the server key, certificate and settings of tls; gives the port. */
	public int startHttps(int port, HttpsConfigurator tls) throws IOException {
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		https.setHttpsConfigurator(tls);
		server = https;
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String expected = "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"A1\"");
				ex.sendResponseHeaders(401, -1);
				return;
			}
			byte[] body = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
					.getBytes(StandardCharsets.ISO_8859_1);
			ex.getResponseHeaders().add("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} finally {
			ex.close();
		}
	}

	private String answer(String req) {
		Map<String, String> head = attributes(tagLine(req, "<REQUEST "));
		String id = head.getOrDefault("id", "");
		Matcher cred = Pattern.compile("<CREDENTIAL>([^<]*)</CREDENTIAL>").matcher(req);
		String alias = cred.find() ? cred.group(1).trim() : null;
		if (alias == null || !keys.containsKey(alias))
			return error(id, "unknown credential");
		try {
			if ("SIG_DOC".equals(head.get("action"))) {
				String dataLine = tagLine(req, "<DATA ");
				Map<String, String> data = attributes(dataLine);
				int from = req.indexOf(dataLine) + dataLine.length();
				String b64 = req.substring(from, req.indexOf("</DATA>", from)).replaceAll("\\s", "");
				byte[] in = Base64.getDecoder().decode(b64);
				if ("INF".equals(data.get("compression")))
					in = new InflaterInputStream(new ByteArrayInputStream(in)).readAllBytes();
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, keys.get(alias));
				return ok(id, "signature", rsa.doFinal(in));
			}
			if ("GET_CERT_INFO".equals(head.get("action")))
				return ok(id, alias + ".cer", certs.get(alias).getEncoded());
			return error(id, "unsupported action");
		} catch (Exception e) {
			return error(id, e.toString());
		}
	}

	private static String tagLine(String req, String tag) {
		int i = req.indexOf(tag);
		if (i < 0)
			return "";
		int end = req.indexOf('\n', i);
		return req.substring(i, end < 0 ? req.length() : end + 1);
	}

	private static Map<String, String> attributes(String line) {
		Map<String, String> m = new ConcurrentHashMap<String, String>();
		Matcher a = ATTR.matcher(line);
		while (a.find())
			m.put(a.group(1), a.group(2));
		return m;
	}

	private static String ok(String id, String name, byte[] data) {
		return "<RESPONSE id=\"" + id + "\" res=\"0\">\r\n<DOCUMENT type=\"CLR\">\r\n<DATA name=\"" + name
				+ "\" encoding=\"B64\" compression=\"CLR\" size=\"" + data.length + "\">\r\n"
				+ Base64.getEncoder().encodeToString(data) + "</DATA>\r\n</DOCUMENT>\r\n</RESPONSE>\r\n";
	}

	private static String error(String id, String msg) {
		return "<RESPONSE id=\"" + id + "\" res=\"1\" resmessage=\"" + msg.replace('"', '\'') + "\">\r\n</RESPONSE>\r\n";
	}

	public static void main(String[] args) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=" + args[3] + ",O=A1 stand-in,C=IT");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 365L * 86400000L), name, kp.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		Files.write(Paths.get(args[4]), cert.getEncoded());
		A1Server s = new A1Server(args[1], args[2]);
		s.addCredential(args[3], kp.getPrivate(), cert);
		String trustStore = System.getProperty("a1.truststore");
		if (trustStore == null)
			System.out.println("A1 stand-in on port " + s.start(Integer.parseInt(args[0])));
		else
			System.out.println("A1 stand-in: https://127.0.0.1:" + s.startHttps(Integer.parseInt(args[0]), SignGateway.tls(kp, "A1 stand-in", new File(trustStore), "a1")) + "/a1");
	}
}
