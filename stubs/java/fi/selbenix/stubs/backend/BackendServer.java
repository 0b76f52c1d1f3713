// Stands in for the app's servers (distribution service, feeds, editions, ads, analytics, ...) in
// tests and local runs. Everything it serves comes from its data folder; nothing is canned here.
package fi.selbenix.stubs.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final File DEFAULT_DATA_DIR = new File("stubs/backend/data");

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** A list of the list server (`.../lists/<list id>/items`), or one item of it (`.../items/<item id>`). */
    private static final Pattern LIST_ITEMS = Pattern.compile("(.*/lists/[^/]+/items)(?:/([^/]+))?");
    private static final Pattern ITEM_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    /** A POST, PUT or DELETE the server received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.headers.putAll(headers);
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final int requestedPort;
    private final Path dataDir;
    private final List<Request> posted = new CopyOnWriteArrayList<>();
    /** The lists as changed since the start, by the path of their items file. */
    private final Map<Path, Set<String>> lists = new HashMap<>();
    private HttpServer server;

    public BackendServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
    }

    public BackendServer(int port) {
        this(port, DEFAULT_DATA_DIR);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Every POST, PUT and DELETE so far, oldest first. */
    public List<Request> posted() {
        return new ArrayList<>(posted);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
            Matcher list = LIST_ITEMS.matcher(path);
            Path listFile = list.matches() ? dataDir.resolve(list.group(1).replaceFirst("^/+", "")).normalize() : null;
            if (!file.startsWith(dataDir)) {
                exchange.sendResponseHeaders(404, -1);
            } else if (listFile != null && Files.isRegularFile(listFile)) {
                handleList(exchange, method, path, listFile, list.group(2));
            } else if (method.equals("POST") || method.equals("PUT")) {
                posted.add(new Request(method, path, exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
                Path answer = file.resolveSibling(file.getFileName() + ".response.json");
                byte[] body = Files.isRegularFile(answer) ? Files.readAllBytes(answer) : "{}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 200, body, 0, body.length);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                serveFile(exchange, file);
            }
        }
    }

    /**
     * The list server: its file lists the items at the start ({"items":[{"id":..},..]}); a POST of
     * {"id":..} to the list adds one, a DELETE of `<list>/<item id>` removes one. Both are recorded.
     */
    private void handleList(HttpExchange exchange, String method, String path, Path file, String itemId) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        synchronized (lists) {
            Set<String> items = lists.get(file);
            if (items == null) {
                items = new LinkedHashSet<>();
                Matcher ids = ITEM_ID.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (ids.find()) items.add(ids.group(1));
                lists.put(file, items);
            }
            if (method.equals("POST") && itemId == null) {
                Matcher id = ITEM_ID.matcher(new String(request, StandardCharsets.UTF_8));
                if (id.find()) items.add(id.group(1));
            } else if (method.equals("DELETE") && itemId != null) {
                items.remove(itemId);
            } else if (!method.equals("GET") || itemId != null) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!method.equals("GET")) posted.add(new Request(method, path, exchange.getRequestHeaders(), request));
            StringBuilder body = new StringBuilder("{\"items\":[");
            for (String item : items) {
                body.append(body.charAt(body.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(item).append("\"}");
            }
            byte[] answer = body.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, answer, 0, answer.length);
        }
    }

    private void serveFile(HttpExchange exchange, Path file) throws IOException {
        byte[] content = Files.readAllBytes(file);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(content)) + "\"";
        Headers headers = exchange.getResponseHeaders();
        headers.set("ETag", etag);
        headers.set("Content-Type", contentType(file.getFileName().toString()));
        headers.set("Accept-Ranges", "bytes");
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null && (ifNoneMatch.trim().equals("*")
                || Arrays.asList(ifNoneMatch.trim().split("\\s*,\\s*")).contains(etag))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(exchange, 200, content, 0, content.length);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? content.length - 1 : Math.min(Long.parseLong(m.group(2)), content.length - 1);
        if (start >= content.length || start > end) {
            headers.set("Content-Range", "bytes */" + content.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        headers.set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        send(exchange, 206, content, (int) start, (int) (end - start + 1));
    }

    private static void send(HttpExchange exchange, int code, byte[] body, int offset, int length) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, offset, length);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    /** Args: port [data folder]; serves until the process ends. */
    public static void main(String[] args) throws IOException {
        File dataDir = args.length > 1 ? new File(args[1]) : DEFAULT_DATA_DIR;
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), dataDir);
        server.start();
        System.out.println("Serving " + dataDir + " at " + server.baseUrl());
    }
}
