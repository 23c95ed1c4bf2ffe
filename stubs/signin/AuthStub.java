/*
 * Stand-in for the carrier's sign-in API (not the real service): serves /api/auth/login and
 * /api/auth/verify on localhost for the app's AuthRepository, with the e-mail/password pairs of a
 * small users file (one "email password" pair a line) and the random tokens it issued itself.
 * Run: java stubs/signin/AuthStub.java [users file] [port]
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthStub {
    private final Map<String, String> users = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public AuthStub(Path usersFile, int port) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            String[] pair = line.trim().split("\\s+");
            if (pair.length == 2) users.put(pair[0], pair[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/auth/login", this::login);
        server.createContext("/api/auth/verify", this::verify);
        server.start();
    }

    /** The base URL to give the app as its belrofen.api.url setting. */
    public String apiUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String password = users.get(field(body, "email"));
        if (!"POST".equals(exchange.getRequestMethod()) || password == null || !password.equals(field(body, "password"))) {
            send(exchange, 401, "{\"message\":\"E-mail sau parolă greșită\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private void verify(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7))) {
            send(exchange, 200, "{\"valid\":true}");
        } else {
            send(exchange, 401, "{\"message\":\"Sesiune expirată\"}");
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AuthStub stub = new AuthStub(Path.of(args.length > 0 ? args[0] : "stubs/signin/users.txt"), args.length > 1 ? Integer.parseInt(args[1]) : 8099);
        System.out.println("Sign-in stand-in: " + stub.apiUrl());
    }
}
