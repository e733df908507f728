package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's upload server, which can't be reached from here. Plain JDK, on a port
 * of 127.0.0.1: it takes POST /api/v1/tm/update_picks with a JSON array of
 * {id, mac, picktime, tempera}, prints each pick and appends it to a file, and answers
 * {"code":-2,...}, a MAC that it does not accept, as it accepts none. Any other body gets HTTP 400.
 * Run: java stubs/uploadserver/UploadServer.java [port [file]]  (defaults: 20001, uploads.txt)
 */
public class UploadServer {
    private static final Pattern OBJECT = Pattern.compile("\\s*\\{([^{}]*)\\}\\s*");
    private static final Pattern MEMBER = Pattern.compile(
            "\\s*\"(\\w+)\"\\s*:\\s*(\"[^\"\\\\]*\"|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?)\\s*");
    private static final Set<String> KEYS = Set.of("id", "mac", "picktime", "tempera");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20001;
        start(port, Paths.get(args.length > 1 ? args[1] : "uploads.txt"));
        System.out.println("upload server on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/tm/update_picks", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> picks = "POST".equals(exchange.getRequestMethod()) ? picks(body) : null;
            if (picks == null) {
                answer(exchange, 400, "{\"code\":-1,\"msg\":\"expected a JSON array of picks\"}");
                return;
            }
            synchronized (UploadServer.class) {
                picks.forEach(pick -> System.out.println("pick " + pick));
                Files.write(file, picks, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(exchange, 200, "{\"code\":-2,\"msg\":\"mac not accepted\"}");
        });
        server.start();
        return server;
    }

    /** The picks of a JSON array of {id, mac, picktime, tempera}, each as its text; else null. */
    static List<String> picks(String body) {
        String text = body.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return null;
        }
        String inner = text.substring(1, text.length() - 1);
        List<String> picks = new ArrayList<>();
        for (String object : inner.isBlank() ? new String[0] : inner.split(",(?=\\s*\\{)")) {
            Matcher members = OBJECT.matcher(object);
            if (!members.matches()) {
                return null;
            }
            Set<String> keys = new HashSet<>();
            for (String member : members.group(1).split(",(?=\\s*\")")) {
                Matcher m = MEMBER.matcher(member);
                if (!m.matches() || !keys.add(m.group(1))) {
                    return null;
                }
            }
            if (!keys.equals(KEYS)) {
                return null;
            }
            picks.add(object.trim());
        }
        return picks;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
