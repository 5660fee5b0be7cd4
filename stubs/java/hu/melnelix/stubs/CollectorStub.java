/*
 * Stand-in for the two event-ingest services the app posts to: Sentry (the feedback form's bug
 * reports, ideas and messages, as envelopes to /api/<project>/envelope/) and Aptabase (the
 * anonymous usage statistics, as a JSON array of events to /api/v0/events). Each request body is
 * stored as one file under the given folder (sentry/ or stats/ inside it), so what arrived can be
 * read; Sentry gets back the event id it sent, Aptabase an empty 200.
 */
package hu.melnelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class CollectorStub {

    private final File dir;
    private final HttpsServer server;
    private final AtomicInteger n = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : "127.0.0.2";
        String dir = args.length > 1 ? args[1] : "stubs/received";
        new CollectorStub(ip, 443, dir, args.length > 2 ? args[2] : "target/stubs.p12");
        System.out.println("Sentry and Aptabase stand-in on https://" + ip + ", storing into " + dir);
    }

    public CollectorStub(String ip, int port, String dir, String keyStore) throws Exception {
        this.dir = new File(dir);
        server = Tls.server(ip, port, keyStore);
        server.createContext("/api/v0/events", x -> Tls.handle(x, e -> store(e, "stats", "{}")));
        server.createContext("/api/", x -> Tls.handle(x, e -> store(e, "sentry", null)));
        server.start();
    }

    public void stop() { server.stop(0); }

    private void store(HttpExchange x, String kind, String answer) throws Exception {
        if (!"POST".equals(x.getRequestMethod())) { Tls.send(x, 405, "text/plain", new byte[0]); return; }
        byte[] body = x.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) { body = in.readAllBytes(); }
        }
        File d = new File(dir, kind);
        d.mkdirs();
        Files.write(new File(d, System.currentTimeMillis() + "-" + n.incrementAndGet() + ".txt").toPath(), body);
        if (answer == null) {
            // a Sentry envelope's first line is its header with the event id
            String head = new String(body, StandardCharsets.UTF_8).split("\n", 2)[0];
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"event_id\"\\s*:\\s*\"([0-9a-f]+)\"").matcher(head);
            answer = "{\"id\":\"" + (m.find() ? m.group(1) : "") + "\"}";
        }
        Tls.send(x, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** What arrived of a kind ("sentry" or "stats"), oldest first. */
    public List<String> received(String kind) throws Exception {
        File[] fs = new File(dir, kind).listFiles();
        List<String> out = new ArrayList<>();
        if (fs == null) return out;
        Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : fs) out.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return out;
    }
}
