/*
 * Stand-in for the tracking server that LocateA reports to (LoginV1, UpdateV1, LogV1, AdV1).
 * Not part of the MIDlet; the start command runs it on 127.0.0.1, ports 80 and 443.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: TrackerServer USERS_FILE [KEYSTORE STOREPASS]. Each line of the users file is
 * "uid password [waiting messages]"; blank lines and lines starting with # are passed over.
 * With a key store it serves https on port 443 as well as http on port 80. The reply to a good
 * login or update asks for the next update after tracker.update seconds (default 10); the banner
 * comes from tracker.bannerText and tracker.bannerUrl.
 */
public class TrackerServer {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> waitingMessages = new HashMap<>();
    private final PrintStream out;

    public TrackerServer(Path usersFile, PrintStream out) throws IOException {
        this.out = out;
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 2 && !fields[0].startsWith("#")) {
                passwords.put(fields[0], fields[1]);
                waitingMessages.put(fields[0], fields.length > 2 ? Integer.parseInt(fields[2]) : 0);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TrackerServer tracker = new TrackerServer(Paths.get(args[0]), System.out);
        tracker.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        System.out.println("Tracking server listening on http://127.0.0.1:80/");
        if (args.length > 2) {
            tracker.listen(httpsServer(443, args[1], args[2]));
            System.out.println("Tracking server listening on https://127.0.0.1:443/");
        }
    }

    /** An https server on 127.0.0.1 with the key pair of the given key store. */
    public static HttpsServer httpsServer(int port, String keyStore, String storePass) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, storePass.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, storePass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** Serves the tracker's paths on the server and starts it. */
    public void listen(HttpServer server) {
        server.createContext("/LoginV1/", exchange -> update(exchange, "login:"));
        server.createContext("/UpdateV1/", exchange -> update(exchange, "update:"));
        server.createContext("/LogV1/", this::log);
        server.createContext("/AdV1/", this::banner);
        server.start();
    }

    private boolean knownUser(Map<String, String> form) {
        String password = passwords.get(form.get("uid"));
        return password != null && password.equals(form.get("pwd"));
    }

    private synchronized void update(HttpExchange exchange, String prefix) throws IOException {
        Map<String, String> form = readForm(exchange);
        String uid = form.get("uid");
        StringBuilder reply = new StringBuilder(prefix);
        if (knownUser(form)) {
            reply.append("ok=1,upd=").append(System.getProperty("tracker.update", "10"));
            int waiting = waitingMessages.get(uid);
            for (int i = 0; i < waiting; i++) {
                reply.append(",msg=1");
            }
            waitingMessages.put(uid, 0);
        } else {
            reply.append("ok=0");
        }
        if (form.containsKey("lat")) {
            out.println("position uid=" + uid + " lat=" + form.get("lat") + " lng=" + form.get("lng") + " spd=" + form.get("spd")
                    + " trk=" + form.get("trk") + " clk=" + form.get("clk"));
        }
        out.println("status uid=" + uid + " msg=" + form.get("msg") + " over " + (exchange instanceof HttpsExchange ? "https" : "http") + " -> " + reply);
        reply(exchange, 200, reply + "\n");
    }

    private void log(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        out.println("log uid=" + form.get("uid") + ":\n" + form.get("log"));
        reply(exchange, 200, "");
    }

    private void banner(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (knownUser(form)) {
            reply(exchange, 200, "ad:txt=" + System.getProperty("tracker.bannerText", "Track your fleet with LocateA") + ",url="
                    + System.getProperty("tracker.bannerUrl", "http://www.tracker.example/fleet/") + "\n");
        } else {
            reply(exchange, 403, "");
        }
    }

    /** The form of a POST; LocateA escapes single-byte characters, so they decode as ISO-8859-1. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = exchange.getRequestBody().read(buffer)) != -1;) {
            bytes.write(buffer, 0, read);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "ISO-8859-1"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
