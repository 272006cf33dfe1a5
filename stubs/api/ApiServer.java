// Stand-in for the VPN provider's API server, a single-file program on the JDK's HttpServer:
//   java stubs/api/ApiServer.java PORT FOLDER
// Every answer is computed from the .ovpn files in FOLDER and from the server's own state:
//   GET  /files                          the file list, with a version that changes with any file
//   GET  /files/{name}                   one file
//   GET  /pins/{pin}                     the PIN check: refused (403) unless the PIN was registered
//   PUT  /pins/{pin}?expiry=YYYY-MM-DD   registers a PIN; only tests and tries call it
//   POST /logout?pin={pin}               ends the PIN's session
// A file's VPN user name and password are the two lines of its <auth-user-pass> block.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApiServer {
    private static final Map<String, LocalDate> PINS = new ConcurrentHashMap<>();
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    private static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("API server on port " + args[0] + " serving " + folder);
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getQuery();
        String value = query != null && query.contains("=") ? query.substring(query.indexOf('=') + 1) : null;
        if (path[0].equals("files") && path.length == 1) {
            send(exchange, 200, json(filesJson(exchange.getRequestHeaders().getFirst("Host"))));
        } else if (path[0].equals("files") && path.length == 2 && ovpnFiles().contains(path[1])) {
            send(exchange, 200, Files.readAllBytes(folder.resolve(path[1])));
        } else if (path[0].equals("pins") && path.length == 2 && method.equals("PUT")) {
            PINS.put(path[1], LocalDate.parse(value));
            send(exchange, 200, json("{\"registered\":true}"));
        } else if (path[0].equals("pins") && path.length == 2) {
            LocalDate expiry = PINS.get(path[1]);
            if (expiry == null) {
                send(exchange, 403, json("{\"expired\":true}"));
                return;
            }
            boolean expired = expiry.isBefore(LocalDate.now());
            if (!expired) {
                SESSIONS.add(path[1]);
            }
            send(exchange, 200, json("{\"expiryDate\":\"" + expiry + "\",\"expired\":" + expired + "}"));
        } else if (path[0].equals("logout") && method.equals("POST")) {
            send(exchange, 200, json("{\"loggedOut\":" + SESSIONS.remove(value) + "}"));
        } else {
            send(exchange, 404, json("{}"));
        }
    }

    private static List<String> ovpnFiles() throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".ovpn"))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static String filesJson(String host) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder files = new StringBuilder();
        for (String name : ovpnFiles()) {
            byte[] content = Files.readAllBytes(folder.resolve(name));
            digest.update(name.getBytes(StandardCharsets.UTF_8));
            digest.update(content);
            String text = new String(content, StandardCharsets.UTF_8);
            int auth = text.indexOf("<auth-user-pass>");
            String[] credentials = auth < 0 ? new String[] {"", "", ""}
                    : text.substring(auth).split("\\R", 4);
            StringBuilder country = new StringBuilder();
            for (String word : name.substring(0, name.length() - 5).split("[_-]")) {
                country.append(country.length() > 0 ? " " : "")
                        .append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            files.append(files.length() > 0 ? "," : "")
                    .append("{\"country\":\"").append(country)
                    .append("\",\"fileName\":\"").append(name)
                    .append("\",\"downloadUrl\":\"http://").append(host).append("/files/").append(name)
                    .append("\",\"userName\":\"").append(credentials[1].trim())
                    .append("\",\"password\":\"").append(credentials[2].trim()).append("\"}");
        }
        StringBuilder version = new StringBuilder();
        for (byte b : digest.digest()) {
            version.append(String.format("%02x", b));
        }
        return "{\"version\":\"" + version.substring(0, 16) + "\",\"files\":[" + files + "]}";
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
