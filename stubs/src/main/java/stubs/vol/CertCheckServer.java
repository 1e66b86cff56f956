/*
 * STAND-IN for the remote certificate check that vol.Validator asks through
 * it.sellatec.vol.VolProxyClient (validator settings verify.proxycertverify=true and
 * verify.proxycertverify.endpoint=<this server's URL>). It answers a JSON POST
 * {"certificate": <base64 DER>, "date": "dd/MM/yyyy HH:mm:ss zzz"} by checking the certificate
 * against a folder, read at each request: its validity at the date, whether one of the CA
 * certificates in the folder (any file but *.crl) signed it, and whether a CRL file (*.crl) of
 * that CA lists it as revoked at the date. The answer names the outcome as CertificateBean does.
 * HTTP on 127.0.0.1. Start: java -cp target/classes:target/lib/* stubs.vol.CertCheckServer <port> <CA folder>
 */
package stubs.vol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CertCheckServer implements Closeable {

	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";

	private final File folder;

	private HttpServer server;

	public CertCheckServer(File folder) {
		this.folder = folder;
	}

	/** Starts on 127.0.0.1 and the given port (0: a free one); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** The address to give as verify.proxycertverify.endpoint. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/certcheck";
	}

	@Override
	public void close() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JsonObject answer;
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			// the library's client GETs the address first (redirect check): say what it serves
			answer = new JsonObject();
			answer.addProperty("usage", "POST {\"certificate\": <base64 DER>, \"date\": \"" + DATE_FORMAT + "\"}");
		} else {
			try (InputStream in = ex.getRequestBody()) {
				JsonObject req = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(Base64.getDecoder().decode(req.get("certificate").getAsString())));
				Date at = new SimpleDateFormat(DATE_FORMAT).parse(req.get("date").getAsString());
				answer = check(cert, at);
			} catch (Exception e) {
				code = 400;
				answer = error("bad request: " + e);
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The check of cert at the date against the folder's CA certificates and CRLs. */
	JsonObject check(X509Certificate cert, Date at) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<String> reasons = new ArrayList<String>();
		JsonObject a = new JsonObject();
		a.addProperty("cert_valfrom", df.format(cert.getNotBefore()));
		a.addProperty("cert_valuntil", df.format(cert.getNotAfter()));

		boolean timeValid = true;
		try {
			cert.checkValidity(at);
		} catch (CertificateExpiredException e) {
			timeValid = false;
			reasons.add("Expired");
		} catch (CertificateNotYetValidException e) {
			timeValid = false;
			reasons.add("Not yet valid");
		}

		X509Certificate ca = null;
		List<X509CRL> crls = new ArrayList<X509CRL>();
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (!f.isFile()) {
				continue;
			}
			try (InputStream in = new FileInputStream(f)) {
				if (f.getName().toLowerCase().endsWith(".crl")) {
					crls.add((X509CRL) cf.generateCRL(in));
				} else {
					X509Certificate c = (X509Certificate) cf.generateCertificate(in);
					if (ca == null && c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						cert.verify(c.getPublicKey());
						ca = c;
					}
				}
			} catch (Exception e) {
				// not a certificate or CRL, or not the issuer's key: not this certificate's CA
			}
		}
		boolean trusted = ca != null;

		boolean revoked = false;
		String crlStatus = "NOT FOUND";
		X509CRL crl = null;
		for (X509CRL c : crls) {
			if (trusted && c.getIssuerX500Principal().equals(ca.getSubjectX500Principal())
					&& (crl == null || c.getThisUpdate().after(crl.getThisUpdate()))) {
				try {
					c.verify(ca.getPublicKey());
					crl = c;
				} catch (Exception e) {
					// a CRL with the CA's name that its key did not sign
				}
			}
		}
		if (!trusted) {
			reasons.add("Untrusted");
		} else if (crl == null) {
			reasons.add("Unknown revocation status");
		} else {
			crlStatus = "VALID";
			X509CRLEntry entry = crl.getRevokedCertificate(cert);
			if (entry != null && !entry.getRevocationDate().after(at)) {
				revoked = true;
				crlStatus = "REVOKED";
				int reason = entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal();
				a.addProperty("revocationDate", df.format(entry.getRevocationDate()));
				a.addProperty("revocationReason", String.valueOf(reason));
				reasons.add(reason == 6 ? "Suspended" : "Revoked");
			}
		}

		a.addProperty("certValid", timeValid && trusted && crl != null && !revoked);
		a.addProperty("certTimeValid", timeValid);
		a.addProperty("cerTrust", trusted);
		a.addProperty("certRevoked", revoked);
		a.addProperty("crlStatus", crlStatus);
		a.addProperty("invalidityReason", String.join("\n", reasons));
		return a;
	}

	private static JsonObject error(String message) {
		JsonObject e = new JsonObject();
		e.addProperty("error", message);
		return e;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: CertCheckServer <port> <CA folder>");
			System.exit(1);
		}
		CertCheckServer s = new CertCheckServer(new File(args[1]));
		s.start(Integer.parseInt(args[0]));
		System.out.println("certificate check " + s.getUrl() + " over " + new File(args[1]).getAbsolutePath());
	}
}
