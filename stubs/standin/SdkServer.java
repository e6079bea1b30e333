// STAND-IN: a local replacement for the SDK's remote server, used only for tests and the example.
// It serves real files (settings JSON, assets) from a data folder and records every registration
// post and every goal/poll zip upload it really received, so a run can inspect them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in HTTP server on 127.0.0.1 for the SDK's settings, asset and upload addresses. */
public final class SdkServer {

    /** One POST the server received: the path and the raw body. */
    public static final class Received {
        public final String path;
        public final byte[] body;

        Received(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }
    }

    private final int port;
    private final File dataDir;
    private final List<Received> received = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public SdkServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
        }
    }

    /** A copy of everything POSTed so far, in arrival order. */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (!"/user".equals(path) && !"/polls".equals(path) && !"/goals".equals(path)) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                    return;
                }
                synchronized (received) {
                    received.add(new Received(path, body));
                }
                send(ex, 200, "application/json", "{}".getBytes());
            } else {
                Path target = dataDir.toPath().resolve(path.substring(1));
                if (!Files.isRegularFile(target)) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                    return;
                }
                send(ex, 200, contentType(target.getFileName().toString()), Files.readAllBytes(target));
            }
        } finally {
            ex.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
