/*
 * Stand-in for the ITSM document API and its token URL, for trying the module on this machine.
 * JDK only, on loopback:  java stubs/DocumentApiStub.java PORT [USER PASSWORD]
 *   GET  /api/token      {"access_token": "<new random token>"} when the userId and password headers
 *                        match USER and PASSWORD, 401 otherwise
 *   POST /api/documents  stores each document of the posted JSON list; when started with
 *                        credentials, only with an issued token in Authorization, 401 otherwise
 *   GET  /api/documents  the stored documents as a JSON list
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentApiStub {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final List<String> documents = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String user = args.length > 2 ? args[1] : null;
        String password = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/api/token", exchange -> {
            if (user == null || !user.equals(exchange.getRequestHeaders().getFirst("userId"))
                    || !password.equals(exchange.getRequestHeaders().getFirst("password"))) {
                send(exchange, 401, "{\"error\": \"invalid credentials\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"access_token\": \"" + token + "\"}");
        });

        server.createContext("/api/documents", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "[" + String.join(",", documents) + "]");
                return;
            }
            if (user != null && !tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                send(exchange, 401, "{\"error\": \"invalid token\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> posted = splitList(body);
            if (posted == null) {
                send(exchange, 400, "{\"error\": \"a JSON list of documents is expected\"}");
                return;
            }
            documents.addAll(posted);
            System.out.println("Stored " + posted.size() + " document(s), " + documents.size() + " in all");
            send(exchange, 201, "{\"stored\": " + posted.size() + "}");
        });

        server.start();
        System.out.println("Document API stand-in on http://localhost:" + port + "/api");
    }

    /** The top-level elements of a JSON list as text, or null when the body is not a list. */
    private static List<String> splitList(String body) {
        String text = body.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) return null;
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                elements.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start, text.length() - 1).trim();
        if (!last.isEmpty()) elements.add(last);
        return elements;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
