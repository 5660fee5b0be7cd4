/*
 * Stand-in for the servers the app only reads files from: the update server (latest.json and the
 * package it names, from a folder a user fills, stubs/updates/) and Discord's invite lookup
 * (GET /api/v10/invites/<code> answered from <code>.json in stubs/discord/). A path is served
 * from the folder as is; a missing file is a 404.
 */
package hu.melnelix.stubs;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

public final class FileStub {

    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        String ip = args[0], dir = args[1], prefix = args.length > 2 ? args[2] : "/";
        new FileStub(ip, 443, dir, prefix, args.length > 3 ? args[3] : "target/stubs.p12");
        System.out.println("File stand-in on https://" + ip + prefix + " serving " + dir);
    }

    /** Serves dir under the path prefix; for Discord "/api/v10/invites/" maps a code to code.json. */
    public FileStub(String ip, int port, String dir, String prefix, String keyStore) throws Exception {
        server = Tls.server(ip, port, keyStore);
        server.createContext(prefix, x -> Tls.handle(x, e -> {
            String name = e.getRequestURI().getPath().substring(prefix.length());
            if (prefix.contains("invites") && !name.endsWith(".json")) name += ".json";
            File f = new File(dir, name);
            if (name.contains("..") || !f.isFile()) { Tls.send(e, 404, "application/json", "{}".getBytes()); return; }
            Tls.send(e, 200, name.endsWith(".json") ? "application/json" : "application/octet-stream",
                    Files.readAllBytes(f.toPath()));
        }));
        server.start();
    }

    public void stop() { server.stop(0); }
}
