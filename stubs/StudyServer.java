/*
 * Stand-in for the study server, for trying the app and for its tests; not the real service.
 * Run as: java stubs/StudyServer.java PORT FOLDER. It listens on 127.0.0.1 only.
 *  - POST to a path that the app's request bridge allows: 200 with the path, whether a Bearer
 *    token came, and the JSON object received.
 *  - GET /content/files/<name> and /releases/<name>: the file of FOLDER of that name, or else the
 *    one whose content hash and extension make that name.
 *  - Anything else: 404 with a JSON error.
 */
package cn.elnonex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class StudyServer {
    static final String PATHS = "/api/(enroll|events|bind-code|plan|progress|profile|content|media-ticket|materials/tasks|materials/complete|app-update|assessments|activities/events|activities/progress|growth|engagement|learning-extra|pronunciation|foundations|account/login|account/logout|school-progress|playtime)";

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Port 0 takes a free port; the tests start it this way. */
    public static HttpServer start(int port, File folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try { answer(exchange, folder); } catch (Exception error) { send(exchange, 500, "{\"error\":\"server error\"}".getBytes()); }
        });
        server.start();
        System.out.println("study server on http://127.0.0.1:" + server.getAddress().getPort());
        for (File file : listed(folder)) System.out.println(path(file) + "  size " + file.length() + "  sha256 " + sha256(file));
        return server;
    }

    static File[] listed(File folder) {
        File[] files = folder.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /** The path under which the app asks for a file: its content hash and its extension. */
    public static String path(File file) throws Exception {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return (ext.equals("apk") ? "/releases/" : "/content/files/") + sha256(file) + "." + ext;
    }

    public static String sha256(File file) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    static void answer(HttpExchange exchange, File folder) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + path + "  " + body.length + " bytes received");
        if (method.equals("POST") && path.matches(PATHS)) {
            String json = new String(body, StandardCharsets.UTF_8).trim();
            if (!json.startsWith("{") || !json.endsWith("}")) { send(exchange, 400, "{\"error\":\"body is not a JSON object\"}".getBytes()); return; }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean bearer = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
            send(exchange, 200, ("{\"path\":\"" + path + "\",\"bearer\":" + bearer + ",\"received\":" + json + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (method.equals("GET") && (path.startsWith("/content/files/") || path.startsWith("/releases/")))
            for (File file : listed(folder)) if (path.endsWith("/" + file.getName()) || path(file).equals(path)) { send(exchange, 200, Files.readAllBytes(file.toPath())); return; }
        send(exchange, 404, "{\"error\":\"not found\"}".getBytes());
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
