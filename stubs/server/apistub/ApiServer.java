// Stand-in for the tournament platform's JSON API server, which is not part of this project: a
// small working replacement on 127.0.0.1 (com.sun.net.httpserver) that serves every endpoint
// ApiConfig names, with state kept in memory and seeded from stubs/server/seed.json.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ApiServer {

    /** The JVM system property that ApiConfig.BASE_DOMAIN reads. */
    public static final String BASE_DOMAIN_PROPERTY = "snbattlezone.base_domain";

    private static HttpServer server;
    private static Platform platform;

    private ApiServer() {}

    /**
     * Starts the server once per JVM on a free port, points the app's setting at it and returns
     * its base address. Later calls return the same address.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            reset();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ApiServer::handle);
            server.start();
            System.setProperty(BASE_DOMAIN_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty(BASE_DOMAIN_PROPERTY);
    }

    /** Drops every change and reloads the seed data. */
    public static synchronized void reset() throws IOException {
        try {
            platform = new Platform(new JSONObject(Files.readString(Path.of("stubs/server/seed.json"))));
        } catch (JSONException e) {
            throw new IOException("bad seed data", e);
        }
    }

    public static synchronized Platform platform() {
        return platform;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        String type = "application/json";
        int status = 200;
        try {
            JSONObject request = readRequest(exchange);
            if (path.equals("/page.php")) {
                type = "text/html";
                out = platform().htmlPage(request.optString("page")).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/api/") && path.endsWith(".php")) {
                String endpoint = path.substring(5, path.length() - 4);
                JSONObject reply;
                synchronized (ApiServer.class) {
                    reply = platform.call(endpoint, request);
                }
                if (reply == null) {
                    status = 404;
                    reply = Platform.fail("Unknown endpoint");
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                out = Platform.fail("Not found").toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            out = Platform.fail("Bad request").toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Query parameters and a JSON body, merged into one object. */
    private static JSONObject readRequest(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject request = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                request.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return request;
    }
}
