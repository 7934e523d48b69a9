// Stand-in for the data-collection server (restapi.php), which can't be had here: it takes the events
// that DataSender posts, one JSON object a line, prints each and answers 200. Run: java stubs/DcServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DcServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // a request in proxy form (POST http://host/restapi.php) is routed by its path too
        server.createContext("/restapi.php", DcServer::handle);
        server.start();
        System.out.println("DcServer listening on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> events = new ArrayList<>();
        boolean valid = exchange.getRequestMethod().equals("POST");
        for (String line : body.split("\n")) {
            if (!line.isBlank()) {
                valid &= isObject(line.trim());
                events.add(line.trim());
            }
        }
        valid &= !events.isEmpty();
        if (valid) {
            for (String event : events) {
                System.out.println("received event: " + event);
            }
        }
        exchange.sendResponseHeaders(valid ? 200 : 400, -1);
        exchange.close();
    }

    /** Whether text is one JSON object, as org.json's JSONObject.toString() writes it. */
    static boolean isObject(String text) {
        int[] at = {0};
        return text.startsWith("{") && value(text, at) && at[0] == text.length();
    }

    private static boolean value(String s, int[] at) {
        if (at[0] >= s.length()) {
            return false;
        }
        char c = s.charAt(at[0]);
        if (c == '"') {
            for (at[0]++; at[0] < s.length(); at[0]++) {
                if (s.charAt(at[0]) == '\\') {
                    at[0]++;
                } else if (s.charAt(at[0]) == '"') {
                    at[0]++;
                    return true;
                }
            }
            return false;
        }
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            at[0]++;
            if (at[0] < s.length() && s.charAt(at[0]) == close) {
                at[0]++;
                return true;
            }
            while (true) {
                if (c == '{' && !(value(s, at) && s.startsWith(":", at[0]) && ++at[0] > 0)) {
                    return false;
                }
                if (!value(s, at) || at[0] >= s.length()) {
                    return false;
                }
                char next = s.charAt(at[0]++);
                if (next == close) {
                    return true;
                }
                if (next != ',') {
                    return false;
                }
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "-+.eE0123456789truefalsn".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        return at[0] > start;
    }
}
