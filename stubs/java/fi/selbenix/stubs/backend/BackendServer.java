// Stands in for the app's servers (distribution service, feeds, editions, ads, analytics, sign-in and
// entitlements, ...) in tests and local runs. Everything it serves comes from its data folder;
// nothing is canned here. Its sign-in service knows the users of users.properties; its tokens are
// unsigned JWTs (alg none) naming the user ("sub") and the products of the user's rights ("ent").
package fi.selbenix.stubs.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final File DEFAULT_DATA_DIR = new File("stubs/backend/data");

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** The issue-metadata service's requests: /editions/metadata/<token>/<edition id>.json. */
    private static final Pattern ISSUE_METADATA = Pattern.compile("/editions/metadata/([^/]+)/([^/]+\\.json)");
    private static final Pattern SUB = Pattern.compile("\"sub\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private static final Pattern ENT = Pattern.compile("\"ent\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern STRING = Pattern.compile("\"([^\"\\\\]*)\"");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s\"\\\\]+@[^@\\s\"\\\\]+");
    /** A list of the list server (`.../lists/<list id>/items`), or one item of it (`.../items/<item id>`). */
    private static final Pattern LIST_ITEMS = Pattern.compile("(.*/lists/[^/]+/items)(?:/([^/]+))?");
    private static final Pattern ITEM_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    /** A POST, PUT or DELETE the server received, or a request of an impression beacon (news/beacons/). */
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
    /** The users registered while the server runs: e-mail to password. */
    private final Map<String, String> registered = new ConcurrentHashMap<>();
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

    /** Every POST, PUT, DELETE and beacon request so far, oldest first. */
    public List<Request> posted() {
        return new ArrayList<>(posted);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
            Matcher issueMetadata = ISSUE_METADATA.matcher(path);
            Matcher list = LIST_ITEMS.matcher(path);
            Path listFile = list.matches() ? dataDir.resolve(list.group(1).replaceFirst("^/+", "")).normalize() : null;
            if (!file.startsWith(dataDir)) {
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("POST") && (path.equals("/account/sign-in") || path.equals("/account/register"))) {
                signIn(exchange, path.equals("/account/register"));
            } else if (path.equals("/entitlements.json")) {
                entitlements(exchange);
            } else if (issueMetadata.matches()) {
                issueMetadata(exchange, issueMetadata.group(1), issueMetadata.group(2));
            } else if (listFile != null && Files.isRegularFile(listFile)) {
                handleList(exchange, method, path, listFile, list.group(2));
            } else if (method.equals("POST") || method.equals("PUT") || path.startsWith("/news/beacons/")) {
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
     * The sign-in service: a form post of "email" and "password" (to /account/register: a new
     * user's, who has no rights) is answered with {"token": the user's JWT}; a wrong password with
     * 401, a taken or malformed e-mail with 409. Pages of the app's asset pack post here, so any
     * origin may read it.
     */
    private void signIn(HttpExchange exchange, boolean register) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String email = form.getOrDefault("email", "");
        String password = form.getOrDefault("password", "");
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if (register && (!EMAIL.matcher(email).matches() || user(email) != null || registered.putIfAbsent(email, password) != null)) {
            exchange.sendResponseHeaders(409, -1);
            return;
        }
        String[] user = user(email);
        if (user == null || !user[0].equals(password)) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            sendJson(exchange, "{\"token\": \"" + jwt(email) + "\"}");
        }
    }

    /**
     * The entitlements service: the JWT of the rights of the user that the bearer token names; a
     * token naming no user, or no token, gets the JWT of no rights; one that isn't the service's JWT
     * or names an unknown user gets 401.
     */
    private void entitlements(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String claims = authorization == null ? "{\"ent\":[]}" : claims(authorization.replaceFirst("^Bearer ", ""));
        Matcher sub = claims == null ? null : SUB.matcher(claims);
        String email = sub != null && sub.find() ? sub.group(1) : null;
        if (claims == null || (email != null && user(email) == null)) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            sendJson(exchange, "{\"token\": \"" + jwt(email) + "\"}");
        }
    }

    /**
     * The issue-metadata service: the answer is editions/metadata/<product>/<edition id>.json for the
     * first product of the JWT's rights that has the edition; 403 when none has, 401 for a token
     * that isn't the service's JWT.
     */
    private void issueMetadata(HttpExchange exchange, String token, String edition) throws IOException {
        String claims = claims(token);
        if (claims == null) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        Path metadata = dataDir.resolve("editions/metadata");
        for (String product : products(claims)) {
            Path answer = metadata.resolve(product).resolve(edition).normalize();
            if (answer.startsWith(metadata) && Files.isRegularFile(answer)) {
                serveFile(exchange, answer);
                return;
            }
        }
        exchange.sendResponseHeaders(403, -1);
    }

    /** The password and then the products of a listed or registered user; null for anyone else. */
    private String[] user(String email) throws IOException {
        if (registered.containsKey(email)) {
            return new String[] {registered.get(email)};
        }
        Properties users = new Properties();
        Path file = dataDir.resolve("users.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                users.load(reader);
            }
        }
        String user = users.getProperty(email);
        return user == null ? null : user.trim().split("\\s+");
    }

    /** An unsigned JWT naming the user and the user's products; with no user, one of no rights. */
    private String jwt(String email) throws IOException {
        StringBuilder claims = new StringBuilder("{");
        if (email != null) {
            claims.append("\"sub\":\"").append(email).append("\",");
        }
        claims.append("\"ent\":[");
        String[] user = email == null ? new String[1] : user(email);
        for (int i = 1; i < user.length; i++) {
            claims.append(i > 1 ? "," : "").append('"').append(user[i]).append('"');
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.append("]}").toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The claims of a JWT that holds rights ("ent"); null for any other token. */
    private static String claims(String token) {
        String[] parts = token.split("\\.");
        try {
            String claims = parts.length < 2 ? "" : new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return ENT.matcher(claims).find() ? claims : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<String> products(String claims) {
        Matcher ent = ENT.matcher(claims);
        ent.find();
        List<String> products = new ArrayList<>();
        for (Matcher product = STRING.matcher(ent.group(1)); product.find(); ) {
            products.add(product.group(1));
        }
        return products;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, body, 0, body.length);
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
