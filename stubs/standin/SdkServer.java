// STAND-IN: a local replacement for the SDK's remote server, used only for tests and the example.
// It serves real files (settings JSON, assets) from a data folder and records every registration
// post and every goal/poll zip upload it really received, so a run can inspect them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in HTTP server on 127.0.0.1 for the SDK's settings, asset and upload addresses. */
public final class SdkServer {

    /** One POST the server received: the path, selected headers (lower-case names) and the raw body. */
    public static final class Received {
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;

        Received(String path, Map<String, String> headers, byte[] body) {
            this.path = path;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        @Override
        public String toString() {
            return "Received{" + path + ", " + headers + ", " + body.length + " bytes}";
        }
    }

    private static final String[] RECORDED_HEADERS = {"username", "appcode", "encryption", "content-type"};

    private final int requestedPort;
    private final File dataDir;
    private final List<Received> received = new ArrayList<>();
    private volatile boolean printReceived;
    private HttpServer server;
    private ExecutorService executor;

    public SdkServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-standin-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The port actually bound (useful when constructed with port 0), or the requested one if not started. */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** A copy of everything POSTed so far, in arrival order. */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if ("GET".equals(method) || "HEAD".equals(method)) {
                serveFile(ex, path, "HEAD".equals(method));
            } else if ("POST".equals(method)) {
                handlePost(ex, path);
            } else {
                send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8), false);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String urlPath, boolean headOnly) throws IOException {
        String rel = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
        Path root = dataDir.toPath().toAbsolutePath().normalize();
        Path target = root.resolve(rel).normalize();
        if (!target.startsWith(root) || rel.contains("\\")) {
            send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8), headOnly);
            return;
        }
        if (!Files.isRegularFile(target)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), headOnly);
            return;
        }
        send(ex, 200, contentType(target.getFileName().toString()), Files.readAllBytes(target), headOnly);
    }

    private void handlePost(HttpExchange ex, String path) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (!"/user".equals(path) && !"/polls".equals(path) && !"/goals".equals(path)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : RECORDED_HEADERS) {
            String value = ex.getRequestHeaders().getFirst(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        Received r = new Received(path, headers, body);
        synchronized (received) {
            received.add(r);
        }
        if (printReceived) {
            printReceived(r);
        }
        send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8), false);
    }

    private static void printReceived(Received r) {
        StringBuilder sb = new StringBuilder();
        sb.append("POST ").append(r.path).append(' ').append(r.headers)
                .append(' ').append(r.body.length).append(" bytes");
        String ct = r.headers.get("content-type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).contains("json")) {
            sb.append(": ").append(new String(r.body, StandardCharsets.UTF_8));
        } else if (r.body.length >= 2 && r.body[0] == 'P' && r.body[1] == 'K') {
            sb.append(" (zip)");
        }
        System.out.println(sb);
        System.out.flush();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean headOnly)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headOnly) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Args: [port (default 18089)] [data folder (default stubs/data)]. Prints each POST as it arrives. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        SdkServer s = new SdkServer(port, dir);
        s.printReceived = true;
        s.start();
        System.out.println("Stand-in SDK server on http://127.0.0.1:" + s.getPort() + "/ serving "
                + dir.getAbsolutePath());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
