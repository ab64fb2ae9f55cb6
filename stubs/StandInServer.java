/*
 * Stand-in for the update server and the stat server, which can't be had here. JDK only:
 *
 *     java stubs/StandInServer.java FILE [PORT]
 *
 * It listens on 127.0.0.1:PORT (8765 by default, the port the app's settings name) and answers:
 * - GET /update: the download information of FILE as JSON (id, title, url, checksum), computed once at
 *   start: id is its CRC32 in hex, title its name without the extension, url where /files serves it,
 *   checksum its CRC32 in decimal. A FILE changed after the start no longer matches its checksum.
 * - GET /files/NAME: the bytes of FILE as they are now.
 * - GET /report: logs the report's query.
 * - POST /stat/tokens (form fields token and hw): accepts the token.
 * - POST /stat/data (header token): refuses an unknown token with 403; else splits the body (4-byte
 *   length, gzip header, gzip events) and logs the header and the events it decoded.
 * Each request is logged on standard output, a line each.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        final Path file = Paths.get(args[0]);
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        final String name = file.getFileName().toString();
        final CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file));
        final String info = "{\"id\":\"" + Long.toHexString(crc.getValue()) + "\",\"title\":\""
                + (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + "\",\"url\":\"http://127.0.0.1:"
                + port + "/files/" + name + "\",\"checksum\":\"" + crc.getValue() + "\"}";

        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", exchange -> {
            log("update: " + info);
            reply(exchange, 200, info.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            log("file: " + exchange.getRequestURI().getPath());
            reply(exchange, 200, Files.readAllBytes(file));
        });
        server.createContext("/report", exchange -> {
            log("report: " + exchange.getRequestURI().getQuery());
            reply(exchange, 200, new byte[0]);
        });
        server.createContext("/stat/tokens", exchange -> {
            final Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            final String token = form.get("token");
            if (token == null || token.isEmpty()) {
                log("token refused: none given");
                reply(exchange, 400, new byte[0]);
                return;
            }
            tokens.add(token);
            log("token accepted: " + token + " hw=" + decodeBase64(form.get("hw")));
            reply(exchange, 200, new byte[0]);
        });
        server.createContext("/stat/data", exchange -> {
            final String header = exchange.getRequestHeaders().getFirst("token");
            final String token = header == null ? null
                    : decodeBase64(URLDecoder.decode(header, StandardCharsets.UTF_8));
            if (token == null || !tokens.contains(token)) {
                log("data refused: unknown token " + token);
                reply(exchange, 403, new byte[0]);
                return;
            }
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final int length = ((body[0] & 0xff) << 24) | ((body[1] & 0xff) << 16) | ((body[2] & 0xff) << 8)
                    | (body[3] & 0xff);
            final String head = gunzip(body, 4, length);
            final String events = gunzip(body, 4 + length, body.length - 4 - length);
            log("data header: " + head);
            log("data events: " + events);
            final Matcher ids = Pattern.compile("\"k\":\"([^\"]*)\"").matcher(events);
            while (ids.find()) {
                log("event: " + decodeBase64(ids.group(1).replace("\\/", "/")));
            }
            reply(exchange, 200, new byte[0]);
        });
        server.start();
        log("listening on 127.0.0.1:" + port + ", serving " + file);
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        final Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String decodeBase64(String text) {
        return text == null ? null : new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String gunzip(byte[] bytes, int offset, int length) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes, offset, length))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
