/*
 * Exercises SimpleRest against a JDK HttpServer bound to loopback, started once before all tests
 * and stopped after them. The echo handler answers 401 with a Basic challenge when no
 * Authorization header arrives, so the user reaches the answer only if the client sends the given
 * credentials, up front or on the challenge. It then returns the posted JSON with the user name
 * inserted. The fail handler returns 500 with a JSON body, which the client must turn into a
 * RestException carrying the status code and the raw body.
 */
package zalmeno.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

/**
 * JSON calls through SimpleRest to a small local HTTP handler: /echo asks for Basic credentials,
 * then answers with the posted body and the user, /fail with status 500 and an error body.
 */
class SimpleRestTest {

	static HttpServer server;

	static String base;

	/**
	 * Request and response shape: the request sets identity only, and user is filled from the
	 * echoed answer.
	 */
	public static class Msg {
		String identity;
		String user;
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound, so parallel runs do not clash.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", ex -> {
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"rs\"");
				// A length of -1 sends the 401 with no body.
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			// The first 6 characters are "Basic "; the rest decodes to "user:password", and the
			// part before the first colon is the user.
			String user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":")[0];
			// Every closing brace gets the user field in front of it, so a flat object such as
			// {"identity":"A1"} comes back with a "user" member added before its brace.
			byte[] out = body.replace("}", ",\"user\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.createContext("/fail", ex -> {
			byte[] out = "{\"return_code\":\"0002\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies until end of stream, so the request body is fully drained before the response
		// headers are sent.
		in.transferTo(out);
		return out.toByteArray();
	}

	@Test
	void postsJsonWithBasicAuthAndReadsTheAnswer() throws Exception {
		Msg m = new Msg();
		m.identity = "A1";
		SimpleRest rest = new SimpleRest(new UrlClient(new NetworkConfig()), LoggerFactory.getLogger("test"));
		Msg back = rest.post(base + "/echo").body(m, "application/json").auth(new URLCredentials("mario", "pw", null, null)).asObject(Msg.class);
		assertEquals("A1", back.identity);
		assertEquals("mario", back.user);
	}

	@Test
	void serverErrorIsRestExceptionWithCodeAndBody() {
		SimpleRest rest = new SimpleRest(new UrlClient(new NetworkConfig()), LoggerFactory.getLogger("test"));
		// No credentials are set here, and /fail never asks for them, so the 500 reaches the
		// client directly.
		RestException e = assertThrows(RestException.class, () -> rest.post(base + "/fail").body(new Msg(), "application/json").asObject(Msg.class));
		assertEquals(500, e.getStatusCode());
		assertEquals("KO", e.getStatus());
		assertArrayEquals("{\"return_code\":\"0002\"}".getBytes(StandardCharsets.UTF_8), e.getErrorData());
	}
}
