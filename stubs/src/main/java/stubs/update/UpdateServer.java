/*
 * STAND-IN for the update server: serves a folder over local HTTP, with the update list
 * (update.lst: <relative path>=<SHA-256 hex>;<size>) made from the folder's files at start.
 * A file named installer.lst in the folder is served as it is.
 * Start: java -cp target/classes stubs.update.UpdateServer <folder> [port]
 */
package stubs.update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.util.encoders.Hex;

public class UpdateServer {

    private final HttpServer server;

    public UpdateServer(File folder, int port) throws IOException {
        Path root = folder.toPath();
        StringBuilder list = new StringBuilder();
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            String name = root.relativize(f).toString().replace(File.separatorChar, '/');
            if (name.equals("installer.lst") || name.equals("update.lst"))
                continue;
            byte[] data = Files.readAllBytes(f);
            list.append(name).append('=').append(sha256(data)).append(';').append(data.length).append('\n');
        }
        byte[] listBytes = list.toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().substring(1);
            Path f = root.resolve(name).normalize();
            byte[] body = name.equals("update.lst") ? listBytes
                    : f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
            ex.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String sha256(byte[] data) {
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer s = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8085);
        System.out.println("update server on http://127.0.0.1:" + s.getPort() + "/");
    }
}
