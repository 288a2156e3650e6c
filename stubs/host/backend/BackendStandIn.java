/*
 * Stand-in for the company portal and the push server, which cannot be had here. It listens on
 * 127.0.0.1 on a free port and does their work from its own data (/backend/data.json: countries,
 * users, barcodes, link tokens, the latest app version, notification texts), checking what it is
 * sent. Every "{base}" in the data becomes its own address, so the countries, menus, links and
 * token URLs it hands out point back at it. Start it in the same JVM before the app's first call:
 *
 *     BackendStandIn backend = BackendStandIn.start();
 *     backend.pointAt(Server.getInstance());
 *     ...
 *     backend.stop();
 */
package backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibebex.ovbtools.Server;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStandIn {
    private static final String BAD_LOGIN = "Wrong user name or password";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
    private final Map<String, String> availableTimes = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> documents = new ConcurrentHashMap<String, byte[]>();
    private final List<String> logs = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private String base;
    private JsonNode data;

    public static BackendStandIn start() {
        final BackendStandIn backend = new BackendStandIn();
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend/data.json")) {
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            backend.base = "http://127.0.0.1:" + backend.server.getAddress().getPort();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            backend.data = backend.mapper.readTree(text.replace("{base}", backend.base));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.handle(exchange);
            }
        });
        backend.server.start();
        return backend;
    }

    public String url(String path) {
        return base + path;
    }

    public void pointAt(Server server) {
        server.setActionURL(Server.ACTION_COUNTRIES, url("/countries.php"));
        server.setActionURL(Server.ACTION_GCM_REG, url("/register.php?type=android"));
        server.setActionURL(Server.ACTION_UPDATE_AVAIL_TIME, url("/settings.php"));
        server.setActionURL(Server.ACTION_GET_AVAIL_TIME, url("/settings.php?user_id="));
        server.setActionURL(Server.ACTION_SEND_LOGS, url("/logs.php"));
        server.setActionURL(Server.ACTION_VERSION, url("/version.php?type=android&version=%s"));
        server.setActionURL(Server.ACTION_NOTIFICATIONS, url("/notifications.php?user_id="));
    }

    public void stop() {
        server.stop(0);
    }

    public String registration(String userId) {
        return registrations.get(userId);
    }

    public List<String> logs() {
        return new ArrayList<String>(logs);
    }

    public byte[] stored(String documentId, int page) {
        return documents.get(documentId + "/" + page);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        Object answer;
        try {
            Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
            JsonNode country = null;
            for (JsonNode candidate : data.get("countries")) {
                if (candidate.get("listing").get("country_code").asText().equals(query.get("code"))) {
                    country = candidate;
                }
            }
            switch (exchange.getRequestMethod() + " " + path) {
                case "POST /countries.php": answer = countries(); break;
                case "POST /login.php": answer = login(country, decode(body)); break;
                case "POST /barcode.php": answer = barcode(country, decode(body)); break;
                case "POST /upload.php": answer = upload(country, decode(body)); break;
                case "POST /register.php": answer = register(decode(body)); break;
                case "POST /settings.php": answer = settings(query, decode(body)); break;
                case "POST /logs.php": answer = appendLogs(body); break;
                case "POST /version.php": answer = version(required(query, "version")); break;
                case "POST /link.php": answer = link(required(query, "token"), decode(body)); break;
                case "GET /notifications.php": answer = notifications(required(query, "user_id")); break;
                default: answer = null;
            }
        } catch (IllegalArgumentException | JsonProcessingException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
            return;
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "Not found");
        } else if (answer instanceof JsonNode) {
            send(exchange, 200, "application/json", mapper.writeValueAsString(answer));
        } else {
            send(exchange, 200, answer.toString().startsWith("<") ? "text/html" : "text/plain", answer.toString());
        }
    }

    private JsonNode countries() {
        ObjectNode answer = mapper.createObjectNode().put("success", true);
        ArrayNode list = answer.putArray("countries");
        for (JsonNode country : data.get("countries")) {
            list.add(country.get("listing"));
        }
        return answer.put("countries_text", data.get("countries_text").asText());
    }

    private JsonNode login(JsonNode country, Map<String, String> form) {
        if (!loggedIn(country, form)) {
            return reply(false, BAD_LOGIN);
        }
        ObjectNode answer = reply(true, country.get("text").asText());
        answer.set("terms", country.get("terms"));
        answer.set("maxresolution", country.get("maxresolution"));
        answer.set("menuitems", country.get("menuitems"));
        return answer;
    }

    private JsonNode barcode(JsonNode country, Map<String, String> form) {
        if (!loggedIn(country, form)) {
            return reply(false, BAD_LOGIN);
        }
        JsonNode found = country.get("barcodes").get(required(form, "barcode"));
        if (found == null) {
            return reply(false, "Unknown barcode " + form.get("barcode"));
        }
        return mapper.createObjectNode().put("success", true).setAll((ObjectNode) found);
    }

    private JsonNode upload(JsonNode country, Map<String, String> form) {
        if (!loggedIn(country, form)) {
            return reply(false, BAD_LOGIN);
        }
        String id = form.get("document_id");
        String page = form.get("page_number");
        if (id == null || id.isEmpty() || page == null || !page.matches("\\d+")) {
            return reply(false, "Document id or page number missing");
        }
        byte[] image;
        try {
            image = Base64.getDecoder().decode(form.getOrDefault("document", ""));
        } catch (IllegalArgumentException e) {
            return reply(false, "The document is not Base64");
        }
        if (image.length == 0) {
            return reply(false, "The document is empty");
        }
        int number = Integer.parseInt(page);
        documents.put(id + "/" + number, image);
        return reply(true, "Stored page " + number + " of document " + id + " (" + image.length + " bytes)");
    }

    private String register(Map<String, String> form) {
        registrations.put(required(form, "user_id"), required(form, "gcm_reg_id"));
        return "OK";
    }

    private String settings(Map<String, String> query, Map<String, String> form) {
        if (query.containsKey("user_id")) {
            String user = required(query, "user_id");
            return "available_time of " + user + "\n" + availableTimes.getOrDefault(user, "ALWAYS");
        }
        availableTimes.put(required(form, "user_id"), required(form, "available_time"));
        return "OK";
    }

    private JsonNode appendLogs(String body) throws JsonProcessingException {
        JsonNode entries = mapper.readTree(body);
        if (entries == null || !entries.isArray()) {
            throw new IllegalArgumentException("logs must be a JSON array");
        }
        for (JsonNode entry : entries) {
            logs.add(mapper.writeValueAsString(entry));
        }
        return reply(true, entries.size() + " log entries stored");
    }

    private String version(String version) {
        String latest = data.get("latest_version").asText();
        String[] sent = version.split("\\.");
        String[] have = latest.split("\\.");
        int order = 0;
        for (int i = 0; order == 0 && i < Math.max(sent.length, have.length); i++) {
            order = Integer.compare(i < sent.length ? Integer.parseInt(sent[i]) : 0,
                    i < have.length ? Integer.parseInt(have[i]) : 0);
        }
        return (order < 0 ? "NOT_LATEST" : "OK") + "\nlatest: " + latest;
    }

    private JsonNode link(String token, Map<String, String> form) {
        for (JsonNode country : data.get("countries")) {
            if (country.get("tokens").has(token)) {
                if (!loggedIn(country, form)) {
                    return reply(false, BAD_LOGIN);
                }
                return reply(true, "OK").put("link", country.get("tokens").get(token).asText());
            }
        }
        return null;
    }

    private String notifications(String user) {
        StringBuilder html = new StringBuilder("<html><body><h1>Notifications</h1><ul>");
        for (JsonNode text : data.get("notifications").path(user)) {
            html.append("<li>").append(text.asText().replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;")).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private boolean loggedIn(JsonNode country, Map<String, String> form) {
        if (country == null || form.get("user") == null) {
            return false;
        }
        JsonNode password = country.get("users").get(form.get("user"));
        return password != null && password.asText().equals(form.get("password"));
    }

    private ObjectNode reply(boolean success, String text) {
        return mapper.createObjectNode().put("success", success).put("text", text);
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " missing");
        }
        return value;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
