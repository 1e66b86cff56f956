package stubs.ca;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Stand-in for the CA's service portal that the key manager's online request talks to
 * ({@code it.sellatec.utils.SellatecServicePortal}, XML-RPC). It is written from the callers
 * (SPLoginWorker, SPPersCardWK, SPCertificateDialog): an Apache xmlrpc-server WebServer on
 * 127.0.0.1 answering Login_User, Get_Subject_DN_Fields, Send_Card_SN, Request_Certificate,
 * P10_Renew_Certificate, Retrieve_Certificate and Logout_User (the last part of the method name is
 * the command). Each call takes one struct and answers a struct with ErrorCode ("0" = no error),
 * ErrorMsg, ErrorExtCode, ErrorExtMsg and the command's fields. Users are registered with
 * {@link #addUser}; a request is a PKCS#10 whose signature is checked and for which a certificate
 * is issued at once, signed by the CA given to the constructor (see stubs.pki.OcspCrlServer.newCa).
 * By hand: see {@link #main}.
 */
public class ServicePortalServer implements Closeable {

	/** One certificate a user is authorised to request. */
	static class Enrolment {
		String id, authWord, status = "AUT", cardSerial, reference, pem, revocationCode;
		Map<String, String> subject;
	}

	private final X509Certificate caCert;
	private final PrivateKey caKey;
	private final Map<String, String> passwordHashes = new ConcurrentHashMap<>();
	private final Map<String, List<Enrolment>> enrolments = new ConcurrentHashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private WebServer server;

	public ServicePortalServer(X509Certificate caCert, PrivateKey caKey) {
		this.caCert = caCert;
		this.caKey = caKey;
	}

	/**
	 * Registers the user (fiscal code cf and password) with one certificate to request: its id,
	 * its authorisation word (hex) and the subject fields Get_Subject_DN_Fields returns
	 * (ra_subject_cn, ra_org, ra_org_unit1, ra_org_unit2, ra_org_country, ra_description).
	 */
	public void addUser(String cf, String password, String certificateId, String authWord, Map<String, String> subject)
			throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
		passwordHashes.put(cf.toUpperCase(), org.bouncycastle.util.encoders.Hex.toHexString(h).toUpperCase());
		Enrolment e = new Enrolment();
		e.id = certificateId;
		e.authWord = authWord;
		e.subject = new HashMap<>(subject);
		enrolments.computeIfAbsent(cf.toUpperCase(), k -> new ArrayList<>()).add(e);
	}

	/** Starts on 127.0.0.1 and the given port (0: a free one); returns the port. */
	public int start(int port) throws IOException {
		server = new WebServer(port, InetAddress.getLoopbackAddress());
		server.getXmlRpcServer().setHandlerMapping(name -> (XmlRpcHandler) this::execute);
		server.start();
		return server.getPort();
	}

	/** The address to set as the program's portal address (prefs.service.portal). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getPort() + "/xmlrpc";
	}

	@Override
	public void close() {
		if (server != null) {
			server.shutdown();
		}
	}

	private Object execute(XmlRpcRequest request) throws XmlRpcException {
		String name = request.getMethodName();
		String cmd = name.substring(name.lastIndexOf('.') + 1);
		Map<?, ?> p = (Map<?, ?>) request.getParameter(0);
		try {
			if (cmd.equals("Login_User")) {
				return login((String) p.get("ra_cf"), (String) p.get("ra_hcrp"));
			}
			String cf = sessions.get(String.valueOf(p.get("AuthToken")));
			if (cf == null) {
				return error(1, "Session not valid", 11, "Unknown or expired AuthToken");
			}
			if (cmd.equals("Logout_User")) {
				sessions.remove(p.get("AuthToken"));
				return ok();
			}
			if (cmd.equals("Retrieve_Certificate")) {
				return retrieve(cf, (String) p.get("ra_reference_number"), (String) p.get("ra_serial_number"));
			}
			Enrolment e = find(cf, (String) p.get("ra_certificate_id"));
			if (e == null) {
				return error(1, "Certificate not found", 99, "No certificate " + p.get("ra_certificate_id"));
			}
			switch (cmd) {
			case "Get_Subject_DN_Fields": {
				Map<String, Object> r = ok();
				r.putAll(e.subject);
				return r;
			}
			case "Send_Card_SN":
				e.cardSerial = (String) p.get("ra_serial_number");
				return ok();
			case "Request_Certificate":
			case "P10_Renew_Certificate":
				return issue(e, (String) p.get("Pkcs10"), cmd.startsWith("P10") ? "PUB" : "AUT");
			default:
				throw new XmlRpcException("No such method " + name);
			}
		} catch (XmlRpcException ex) {
			throw ex;
		} catch (Exception ex) {
			return error(1, "Request refused", 99, String.valueOf(ex.getMessage()));
		}
	}

	private Map<String, Object> login(String cf, String hcrp) {
		String key = cf == null ? null : cf.toUpperCase();
		if (key == null || hcrp == null || !hcrp.equalsIgnoreCase(passwordHashes.get(key))) {
			return error(1, "Login refused", 3, "Wrong fiscal code or password");
		}
		String token = new BigInteger(128, random).toString(16);
		sessions.put(token, key);
		List<Object> list = new ArrayList<>();
		for (Enrolment e : enrolments.get(key)) {
			Map<String, Object> m = new HashMap<>();
			m.put("ra_certificate_id", e.id);
			m.put("ra_auth_word", e.authWord);
			m.put("ra_cert_status", e.status);
			if (e.cardSerial != null) {
				m.put("ra_serial_number", e.cardSerial);
			}
			list.add(m);
		}
		Map<String, Object> r = ok();
		r.put("AuthToken", token);
		r.put("ra_auth_word_array", list.toArray());
		return r;
	}

	/** Issues the certificate for the PKCS#10 (PEM or Base64) if the enrolment is in the state required. */
	private Map<String, Object> issue(Enrolment e, String pkcs10, String required) throws Exception {
		if (!required.equals(e.status)) {
			return error(1, "Certificate status " + e.status, 99, "Request not allowed in status " + e.status);
		}
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(
				Base64.getMimeDecoder().decode(pkcs10.replaceAll("-----[A-Z #0-9]*-----", "")));
		if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()))) {
			return error(1, "Request refused", 99, "PKCS#10 signature not valid");
		}
		Date now = new Date();
		BigInteger serial = new BigInteger(64, random);
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(
				org.bouncycastle.asn1.x500.X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), serial,
				new Date(now.getTime() - 60000L), new Date(now.getTime() + 365L * 86400000L), req.getSubject(),
				req.getSubjectPublicKeyInfo());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		X509CertificateHolder cert = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey));
		e.pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		e.reference = serial.toString(16).toUpperCase();
		e.revocationCode = String.format("%08d", random.nextInt(100000000));
		e.status = "PUB";
		Map<String, Object> r = ok();
		r.put("ra_reference_number", e.reference);
		return r;
	}

	/** The issued certificate by reference number, or by the card serial number it was sent with. */
	private Map<String, Object> retrieve(String cf, String reference, String cardSerial) {
		for (Enrolment e : enrolments.get(cf)) {
			if (e.pem != null && (reference != null ? reference.equals(e.reference) : cardSerial != null && cardSerial.equals(e.cardSerial))) {
				Map<String, Object> r = ok();
				r.put("cert", e.pem);
				r.put("ra_revocation_code", e.revocationCode);
				return r;
			}
		}
		return error(1, "Certificate not found", 99, "No certificate for " + (reference != null ? reference : cardSerial));
	}

	private Enrolment find(String cf, String id) {
		for (Enrolment e : enrolments.get(cf)) {
			if (e.id.equals(id)) {
				return e;
			}
		}
		return null;
	}

	private static Map<String, Object> ok() {
		return error(0, "", 0, "");
	}

	private static Map<String, Object> error(int code, String msg, int extCode, String extMsg) {
		Map<String, Object> r = new HashMap<>();
		r.put("ErrorCode", Integer.toString(code));
		r.put("ErrorMsg", msg);
		r.put("ErrorExtCode", Integer.toString(extCode));
		r.put("ErrorExtMsg", extMsg);
		return r;
	}

	/**
	 * Run by hand: {@code ServicePortalServer <port> <users.properties> [ca.cer]} makes a test CA
	 * (writes its certificate, DER, to ca.cer if given), registers the users of the file and serves
	 * until stopped. Each user is a group of keys under its fiscal code: cf.password,
	 * cf.certificate (the certificate id), cf.authword (hex) and the subject fields cf.ra_subject_cn,
	 * cf.ra_org, cf.ra_org_unit1, cf.ra_org_unit2, cf.ra_org_country, cf.ra_description.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: ServicePortalServer <port> <users.properties> [ca.cer]");
			System.exit(1);
		}
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			users.load(in);
		}
		Object[] ca = stubs.pki.OcspCrlServer.newCa("CN=Portal Test CA,O=Stand-in,C=IT");
		ServicePortalServer s = new ServicePortalServer((X509Certificate) ca[0], (PrivateKey) ca[1]);
		for (String key : users.stringPropertyNames()) {
			if (key.endsWith(".password")) {
				String cf = key.substring(0, key.length() - ".password".length());
				Map<String, String> subject = new HashMap<>();
				for (String k : users.stringPropertyNames()) {
					if (k.startsWith(cf + ".ra_")) {
						subject.put(k.substring(cf.length() + 1), users.getProperty(k));
					}
				}
				s.addUser(cf, users.getProperty(key), users.getProperty(cf + ".certificate"), users.getProperty(cf + ".authword"), subject);
			}
		}
		if (args.length > 2) {
			Files.write(Paths.get(args[2]), ((X509Certificate) ca[0]).getEncoded());
		}
		s.start(Integer.parseInt(args[0]));
		System.out.println("Service portal stand-in: " + s.getUrl());
	}
}
