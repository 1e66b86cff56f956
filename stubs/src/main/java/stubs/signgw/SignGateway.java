package stubs.signgw;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN (stubs/): a local replacement for the remote signing gateway (JSON posted to
 * base/op, as GwClientGson sends it) and for the HSM back end (base/HsmBEService/webresources/
 * hsmutils/op, as HsmLigthwareClient sends it) and the ARSS REST calls of the ARSS tokens
 * (base/rest/ArubaSignService/op). Own code written from those callers, not the
 * real service. It keeps one user (user, domain, password, static OTP) with a software RSA key
 * and a self-signed certificate, and does the work each call asks for: checks the password and
 * OTP, hands out temporary passwords and sessions, signs digests, decrypts and changes the
 * password. On the loopback address, plain HTTP (the tokens accept http://localhost when their
 * enforce mode is off, token argument 10 not "S") or HTTPS (startHttps).
 *
 * Start: java -cp target/classes:target/lib/* [-Dsigngw.truststore=file] stubs.signgw.SignGateway
 * [port] [user] [domain] [password] [otp]; with signgw.truststore it serves HTTPS and writes its
 * TLS certificate there. It prints its base URL, which goes into remote.sign.server1/server2.
 */
public class SignGateway {

	public static final String CERT_ID = "A1";

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final String user;
	private final String domain;
	private volatile String password;
	private final String otp;
	private final KeyPair keyPair;
	private final X509Certificate certificate;
	private final Set<String> tempPasswords = ConcurrentHashMap.newKeySet();
	private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
	private HttpServer server;

	public SignGateway(String user, String domain, String password, String otp) throws Exception {
		this.user = user;
		this.domain = domain;
		this.password = password;
		this.otp = otp;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		keyPair = kpg.generateKeyPair();
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=" + user + ",O=Sign gateway stand-in");
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 3600_000L), new Date(now + 365L * 86400_000L), name, keyPair.getPublic());
		b.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		certificate = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	/** Starts plain HTTP on the loopback address; port 0 takes a free port. */
	public SignGateway start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/**
	 * Starts HTTPS instead, with a TLS certificate for localhost made from the same key; the
	 * certificate is written to trustStore (JKS, password "changeit", which a PKCS#12 key store
	 * also reads), for the clients' javax.net.ssl.trustStore, which ArubaTrustStore.getTSRS reads.
	 * JKS: with BouncyCastle first among the providers, the JDK's PKCS#12 store fails to protect
	 * entries.
	 */
	public SignGateway startHttps(int port, File trustStore) throws Exception {
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		https.setHttpsConfigurator(tls(keyPair, "Sign gateway stand-in", trustStore, "signgw"));
		server = https;
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/**
	 * HTTPS settings with a TLS certificate for localhost and 127.0.0.1 made from the key (organisation
	 * org); the certificate is written to trustStore under alias (JKS, password "changeit").
	 */
	public static HttpsConfigurator tls(KeyPair keyPair, String org, File trustStore, String alias) throws Exception {
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=localhost,O=" + org);
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now + 1),
				new Date(now - 3600_000L), new Date(now + 365L * 86400_000L), name, keyPair.getPublic());
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate tls = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		char[] pwd = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("tls", keyPair.getPrivate(), pwd, new Certificate[] { tls });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pwd);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		KeyStore ts = KeyStore.getInstance("JKS");
		ts.load(null, null);
		ts.setCertificateEntry(alias, tls);
		try (OutputStream os = new FileOutputStream(trustStore)) {
			ts.store(os, pwd);
		}
		return new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				// TLS 1.2 with RSA key exchange: the server signs no handshake message (with
				// BouncyCastle first among the providers, the JDK's TLS server fails to sign with
				// RSASSA-PSS)
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setProtocols(new String[] { "TLSv1.2" });
				p.setCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_GCM_SHA256" });
				params.setSSLParameters(p);
			}
		};
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseUrl() {
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/gw";
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	private void handle(HttpExchange ex) throws IOException {
		Object reply;
		int status = 200;
		try (InputStream in = ex.getRequestBody()) {
			String path = ex.getRequestURI().getPath();
			String op = path.substring(path.lastIndexOf('/') + 1);
			JsonNode body = mapper.readTree(in.readAllBytes());
			reply = path.contains("/hsmutils/") ? hsm(op, body)
					: path.contains("/rest/ArubaSignService/") ? arss(op, body) : gateway(op, body);
			if (reply == null) {
				status = 404;
				reply = "unknown operation " + op;
			}
		} catch (Exception e) {
			status = 500;
			reply = e.toString();
		}
		byte[] out = reply instanceof String ? ((String) reply).getBytes("UTF-8") : mapper.writeValueAsBytes(reply);
		ex.getResponseHeaders().add("Content-Type", reply instanceof String ? "text/plain" : "application/json");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	// ---- gateway operations (GwClientGson) ----

	private Object gateway(String op, JsonNode body) throws Exception {
		JsonNode id = body.path("identity");
		switch (op) {
		case "certlistop":
			return certList(checkUser(id));
		case "certlistopauth":
			return certList("0000");
		case "auth_methods": {
			// the body is the identity itself
			ArrayNode methods = mapper.createArrayNode();
			if ("0000".equals(checkUser(body)))
				methods.add("OTP");
			return methods;
		}
		case "temppwd":
		case "temppwd_ext": {
			ObjectNode r = mapper.createObjectNode();
			String code = checkUser(id);
			if ("0000".equals(code) && !otp.equals(text(id, "otpPwd")))
				code = "0003";
			if (!"0000".equals(code)) {
				r.put("status", "0003".equals(code) ? "KO-3" : "KO-2");
				return r;
			}
			String tmp = newSecret();
			tempPasswords.add(tmp);
			r.put("status", "OK").put("description", "Success").put("tmppwd", tmp);
			if (op.equals("temppwd_ext"))
				r.put("cns_session", newSecret());
			return r;
		}
		case "create_session": {
			String code = checkUser(id);
			if ("0000".equals(code) && !otp.equals(text(body, "value")) && !otp.equals(text(id, "otpPwd")))
				code = "0003";
			ObjectNode r = mapper.createObjectNode().put("return_code", code);
			if ("0000".equals(code)) {
				String session = newSecret();
				sessions.put(session, Boolean.TRUE);
				r.put("sessionId", session);
			}
			return r;
		}
		case "close_session": {
			String code = checkUser(id);
			if ("0000".equals(code) && sessions.remove(text(body, "session_id")) == null)
				code = "0001";
			return result(code);
		}
		case "signop":
			return sign(body, false);
		case "signop2":
			return sign(body.path("request"), sessions.containsKey(text(body, "session")));
		case "decrypt": {
			String code = checkUser(id);
			if ("0000".equals(code) && !sessions.containsKey(text(body, "sessionId"))
					&& !tempPasswords.contains(text(id, "otpPwd")))
				code = "0003";
			ObjectNode r = mapper.createObjectNode().put("return_code", code);
			if ("0000".equals(code)) {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
				r.put("decryptedValue", Base64.getEncoder().encodeToString(c.doFinal(body.path("encryptedValue").binaryValue())));
			}
			return r;
		}
		case "change_password": {
			JsonNode cred = body.path("credential");
			String code = checkUser(cred.path("identity"));
			if ("0000".equals(code) && !otp.equals(text(cred, "value")))
				code = "0003";
			String newPassword = text(body, "newpassword");
			if ("0000".equals(code) && (newPassword == null || newPassword.isEmpty()))
				code = "0001";
			if ("0000".equals(code))
				password = newPassword;
			return result(code);
		}
		case "send_credential":
			return checkUser(id);
		case "verify_otp": {
			String code = checkUser(id);
			return "0000".equals(code) && !otp.equals(text(body, "value")) ? "0003" : code;
		}
		default:
			return null;
		}
	}

	/** "0000" for the known user and password, "0002" otherwise. */
	private String checkUser(JsonNode id) {
		boolean ok = user.equals(text(id, "user")) && password.equals(text(id, "userPWD"))
				&& (domain == null || domain.equals(text(id, "domain")));
		return ok ? "0000" : "0002";
	}

	private ObjectNode certList(String code) throws Exception {
		ObjectNode r = result(code);
		if ("0000".equals(code)) {
			ObjectNode c = mapper.createObjectNode();
			c.put("id", CERT_ID).put("content", certificate.getEncoded());
			r.putArray("certlist").add(c);
		} else {
			r.put("description", "Invalid Credentials");
		}
		return r;
	}

	/**
	 * signop: the temporary password from temppwd (or an open session for signop2) stands in the
	 * identity's otpPwd. Without signMech, dataToSign is a bare digest, signed as a DigestInfo of
	 * the hash its length names; with P7M_SINFO/XML_SINFO the data itself is signed with SHA-256.
	 */
	private ObjectNode sign(JsonNode req, boolean sessionOpen) throws Exception {
		JsonNode id = req.path("identity");
		String code = checkUser(id);
		if ("0000".equals(code) && !sessionOpen && !tempPasswords.contains(text(id, "otpPwd")))
			code = "0003";
		if ("0000".equals(code) && !CERT_ID.equals(text(req, "certID")))
			code = "0001";
		ObjectNode r = result(code);
		if (!"0000".equals(code))
			return r;
		byte[] data = req.path("dataToSign").binaryValue();
		String mech = text(req, "signMech");
		Signature s;
		if (mech == null || mech.isEmpty()) {
			s = Signature.getInstance("NONEwithRSA");
			data = digestInfo(data);
		} else {
			s = Signature.getInstance("SHA256withRSA");
		}
		s.initSign(keyPair.getPrivate());
		s.update(data);
		r.put("signData", s.sign()).put("cert_id", CERT_ID);
		return r;
	}

	private static byte[] digestInfo(byte[] digest) throws IOException {
		AlgorithmIdentifier alg;
		switch (digest.length) {
		case 20: alg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE); break;
		case 32: alg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE); break;
		case 48: alg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, DERNull.INSTANCE); break;
		case 64: alg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE); break;
		default: throw new IOException("digest length " + digest.length);
		}
		return new DigestInfo(alg, digest).getEncoded("DER");
	}

	// ---- ARSS REST (the ARSS tokens when their URL holds /rest/ArubaSignService) ----

	private Object arss(String op, JsonNode body) throws Exception {
		JsonNode id = "signhash".equals(op) ? body.path("request").path("identity") : body.path("identity");
		// the ARSS identity carries no domain
		boolean ok = user.equals(text(id, "user")) && password.equals(text(id, "userPWD"));
		switch (op) {
		case "listCert": {
			ObjectNode r = mapper.createObjectNode();
			ArrayNode app1 = r.putArray("app1");
			r.putArray("app2");
			if (ok)
				app1.addObject().put("id", CERT_ID).put("value", Base64.getEncoder().encodeToString(certificate.getEncoded()));
			return r;
		}
		case "authMethods": {
			ObjectNode r = mapper.createObjectNode().put("return_code", ok ? "0000" : "0002");
			if (ok)
				r.putArray("methods").add("OTP");
			return r;
		}
		case "opensession": {
			// plain text: the session id, or KO-code
			if (!ok)
				return "KO-0002";
			if (!otp.equals(text(id, "otpPwd")))
				return "KO-0001";
			String session = newSecret();
			sessions.put(session, Boolean.TRUE);
			return session;
		}
		case "signhash": {
			JsonNode req = body.path("request");
			String code = ok ? "0000" : "0002";
			if (ok && !sessions.containsKey(text(req, "session_id")) && !otp.equals(text(id, "otpPwd")))
				code = "0003";
			if ("0000".equals(code) && !CERT_ID.equals(text(req, "certID")))
				code = "0001";
			ObjectNode r = result(code);
			if ("0000".equals(code)) {
				Signature s = Signature.getInstance("NONEwithRSA");
				s.initSign(keyPair.getPrivate());
				s.update(digestInfo(Base64.getDecoder().decode(text(req, "hash"))));
				r.put("signature", Base64.getEncoder().encodeToString(s.sign())).put("certID", CERT_ID);
			}
			return r;
		}
		case "sendCredential":
			return mapper.createObjectNode().put("status", ok ? "0000" : "0002");
		default:
			return null;
		}
	}

	// ---- HSM back end (HsmLigthwareClient) ----

	private Object hsm(String op, JsonNode body) throws Exception {
		boolean ok = user.equals(text(body, "userid")) && password.equals(text(body, "password"));
		ObjectNode r = mapper.createObjectNode().put("code", ok ? "0000" : "0002");
		if (!ok && !op.equals("close_session"))
			return op.equals("token_certs") ? mapper.createArrayNode() : r.put("msg", "Invalid Credentials");
		switch (op) {
		case "validate_credentials":
			return r;
		case "token_certs": {
			ArrayNode a = mapper.createArrayNode();
			a.addObject().put("id", CERT_ID).put("certificate", certificate.getEncoded());
			return a;
		}
		case "open_session": {
			String session = newSecret();
			sessions.put(session, Boolean.TRUE);
			return r.put("sessionid", session);
		}
		case "close_session":
			return mapper.createObjectNode().put("code", sessions.remove(text(body, "sessionid")) != null ? "0000" : "0001");
		case "decrypt": {
			// the signing path: byteToDecrypt is a DigestInfo, answered with the raw RSA signature
			if (!sessions.containsKey(text(body, "sessionid")))
				return r.put("code", "0001").put("msg", "Session not open");
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initSign(keyPair.getPrivate());
			s.update(body.path("byteToDecrypt").binaryValue());
			return r.put("decryptedData", s.sign());
		}
		default:
			return null;
		}
	}

	// ---- helpers ----

	private ObjectNode result(String code) {
		return mapper.createObjectNode().put("return_code", code).put("status", "0000".equals(code) ? "OK" : "KO");
	}

	private static String text(JsonNode n, String field) {
		JsonNode v = n.get(field);
		return v == null || v.isNull() ? null : v.asText();
	}

	private String newSecret() {
		return UUID.randomUUID().toString() + Long.toHexString(random.nextLong());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		SignGateway gw = new SignGateway(args.length > 1 ? args[1] : "user1", args.length > 2 ? args[2] : "demo",
				args.length > 3 ? args[3] : "password1", args.length > 4 ? args[4] : "123456");
		String trustStore = System.getProperty("signgw.truststore");
		if (trustStore != null)
			gw.startHttps(port, new File(trustStore));
		else
			gw.start(port);
		System.out.println("Sign gateway stand-in: " + gw.getBaseUrl());
	}
}
