/*
 * STAND-IN for the encryption recipients service of the desktop program (setting
 * encrypt.recipient.rest.url, read by zalmeno.verencrypt.gui.VerEncryptUI): answers a GET on any
 * path with a JSON array of the certificates found in a folder (*.cer, *.crt, *.der; DER or PEM),
 * each {"name": <subject CN, else the subject>, "certificate": <base64 DER>}, read at each request.
 * Start: java -cp target/classes stubs.recipients.RecipientServer <folder> [port]
 */
package stubs.recipients;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class RecipientServer {

    private final HttpServer server;

    public RecipientServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            byte[] body;
            int status = 200;
            try {
                body = list(folder).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                status = 500;
            }
            ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
            ex.close();
        });
        server.start();
    }

    static String list(File folder) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        File[] files = folder.listFiles((d, n) -> n.matches("(?i).*\\.(cer|crt|der)"));
        if (files == null)
            throw new IOException(folder + " is not a folder");
        Arrays.sort(files);
        JsonArray array = new JsonArray();
        for (File f : files) {
            X509Certificate c;
            try (InputStream in = new FileInputStream(f)) {
                c = (X509Certificate) cf.generateCertificate(in);
            }
            String name = c.getSubjectX500Principal().getName();
            for (Rdn rdn : new LdapName(name).getRdns())
                if (rdn.getType().equalsIgnoreCase("CN"))
                    name = String.valueOf(rdn.getValue());
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("certificate", Base64.getEncoder().encodeToString(c.getEncoded()));
            array.add(o);
        }
        return array.toString();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RecipientServer s = new RecipientServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("recipients on http://127.0.0.1:" + s.getPort() + "/encryptorinfo/recipients.json");
    }
}
