/*
 * Shared by the stand-ins: an HTTPS server on one loopback address and port with the stand-ins'
 * certificate (target/stubs.p12, made by stubs/cert.sh), and small request/response helpers. Each
 * stand-in has its own loopback address, so all of them can listen on port 443 at once; stubs/hosts
 * maps the host names the app calls to these addresses.
 */
package hu.melnelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {
    private Tls() {}

    static HttpsServer server(String ip, int port, String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(ip, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());
        return s;
    }

    interface Handler { void run(HttpExchange x) throws Exception; }

    /** Runs h; an exception answers 500 with its text. */
    static void handle(HttpExchange x, Handler h) throws IOException {
        try {
            h.run(x);
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
