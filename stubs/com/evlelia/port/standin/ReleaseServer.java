package com.evlelia.port.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the update server that Updates.check asks. It serves, for GET of any path on 127.0.0.1,
 * the newest release record among the *.json files of a folder (read at each request, so a test can add
 * one), newest meaning the highest versionCode. A record is one JSON object:
 * {"versionCode": 2, "versionName": "1.1", "apkUrl": "...", "size": 123, "notes": "Markdown",
 *  "page": "...", "signer": "SHA-256 of the signing certificate, hex"}.
 * With no record it answers 404. Point the app at it with -Dport.updates.url=<url()>.
 *
 * Run: java com.evlelia.port.standin.ReleaseServer <folder> [port]
 */
public final class ReleaseServer {
    private final HttpServer server;
    private final File folder;

    private ReleaseServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
    }

    /** Starts serving the folder's records; port 0 takes any free port. */
    public static ReleaseServer start(File folder, int port) throws IOException {
        ReleaseServer release = new ReleaseServer(folder, port);
        release.server.start();
        return release;
    }

    /** The address to give the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The newest record's text, or null when the folder holds none. */
    String newest() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        String newest = null;
        long newestCode = Long.MIN_VALUE;
        for (File file : files == null ? new File[0] : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                long code = new JSONObject(text).getLong("versionCode");
                if (code > newestCode) {
                    newest = text;
                    newestCode = code;
                }
            } catch (JSONException malformed) {
                System.err.println("release server: skipped " + file + ": " + malformed.getMessage());
            }
        }
        return newest;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String record = "GET".equals(exchange.getRequestMethod()) ? newest() : null;
            byte[] body = (record == null ? "" : record).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(!"GET".equals(exchange.getRequestMethod()) ? 405
                : record == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] arguments) throws IOException {
        if (arguments.length < 1) {
            System.err.println("usage: ReleaseServer <folder> [port]");
            System.exit(2);
        }
        ReleaseServer release = start(new File(arguments[0]), arguments.length > 1 ? Integer.parseInt(arguments[1]) : 0);
        System.out.println(release.url());
    }
}
