/*
 * Stand-in for the KRÉTA identity server and the student API, which can't be had here. One HTTPS
 * server (default port 443; the hosts file points the KRÉTA names at this machine) serves:
 *   GET/POST /connect/authorize  a login page; a right user name and password redirect to the
 *                                redirect_uri with a one-time code and the state,
 *   POST /connect/token          authorization_code (checks the PKCE S256 verifier) and
 *                                refresh_token grants, issuing JWT-shaped access tokens,
 *   GET /ellenorzo/V3/Sajat/X    the signed-in student's "X" array/object from the data file,
 *                                refused with 401 for a bad or expired token.
 * The data file (stubs/kreta/data.json) holds the users and their data; it is read on every
 * request, so edits show at once. Start: see the README.
 */
package hu.melnelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KretaStub {

    private final String dataFile;
    private final HttpsServer server;
    private final SecureRandom rnd = new SecureRandom();
    /** code → {user, challenge, redirect} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token → {user, expiry ms} */
    private final Map<String, Object[]> access = new ConcurrentHashMap<>();
    /** refresh token → user */
    private final Map<String, String> refresh = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String data = args.length > 1 ? args[1] : "stubs/kreta/data.json";
        String ks = args.length > 2 ? args[2] : "target/stubs.p12";
        new KretaStub(port, data, ks);
        System.out.println("KRÉTA stand-in on https://127.0.0.1:" + port + " with " + data);
    }

    public KretaStub(int port, String dataFile, String keyStore) throws Exception {
        this.dataFile = dataFile;
        server = Tls.server("127.0.0.1", port, keyStore);
        server.createContext("/connect/authorize", x -> Tls.handle(x, this::authorize));
        server.createContext("/connect/token", x -> Tls.handle(x, this::token));
        server.createContext("/ellenorzo/V3/", x -> Tls.handle(x, this::api));
        server.start();
    }

    /** Refuses every token issued so far, access and refresh alike, as a revoked session would. */
    public void revokeTokens() { access.clear(); refresh.clear(); }

    public void stop() { server.stop(0); }

    private JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    private JSONObject user(String name) throws Exception {
        JSONArray us = data().optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++)
            if (us.getJSONObject(i).optString("username").equals(name)) return us.getJSONObject(i);
        return null;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        Tls.send(x, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private String random() {
        byte[] b = new byte[24];
        rnd.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private void authorize(HttpExchange x) throws Exception {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        String error = "";
        if ("POST".equals(x.getRequestMethod())) {
            q.putAll(form(body(x)));
            JSONObject u = user(q.getOrDefault("username", ""));
            if (u != null && u.optString("password").equals(q.get("password"))) {
                String code = random();
                codes.put(code, new String[]{u.getString("username"), q.getOrDefault("code_challenge", ""),
                        q.getOrDefault("redirect_uri", "")});
                x.getResponseHeaders().set("Location", q.getOrDefault("redirect_uri", "") + "?code=" + code
                        + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
                send(x, 302, "text/plain", "");
                return;
            }
            error = "<p style=color:red>Hibás felhasználónév vagy jelszó.</p>";
        }
        StringBuilder hidden = new StringBuilder();
        for (String k : new String[]{"client_id", "redirect_uri", "state", "code_challenge", "code_challenge_method", "scope"})
            hidden.append("<input type=hidden name=").append(k).append(" value=\"").append(esc(q.getOrDefault(k, ""))).append("\">");
        send(x, 200, "text/html", "<html><body><h1>KRÉTA belépés (stand-in)</h1>" + error
                + "<form method=post action=\"/connect/authorize\">" + hidden
                + "<input name=username placeholder=Felhasználónév><input name=password type=password placeholder=Jelszó>"
                + "<button>Belépés</button></form></body></html>");
    }

    private void token(HttpExchange x) throws Exception {
        // client_id is never read, so any client can redeem any code or refresh token, unlike
        // OAuth 2.0, which ties a code to the client it was issued to.
        Map<String, String> f = form(body(x));
        String user = null;
        if ("authorization_code".equals(f.get("grant_type"))) {
            // Codes have no lifetime here; one stays redeemable until it is used or the server
            // stops.
            String[] c = codes.remove(f.getOrDefault("code", ""));
            // Only S256 is checked and code_challenge_method is ignored, so a login made with the
            // plain method or with no challenge never gets a token; a token request without
            // redirect_uri passes, though OAuth 2.0 requires it when the login sent one.
            if (c != null && c[1].equals(s256(f.getOrDefault("code_verifier", "")))
                    && c[2].equals(f.getOrDefault("redirect_uri", c[2]))) user = c[0];
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            user = refresh.remove(f.getOrDefault("refresh_token", ""));
        }
        JSONObject u = user == null ? null : user(user);
        if (u == null) {
            send(x, 400, "application/json", new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "A kód vagy a token érvénytelen").toString());
            return;
        }
        long secs = data().optLong("tokenSeconds", 1800);
        String payload = new JSONObject().put("kreta:institute_code", u.optString("institute"))
                .put("kreta:user_name", user).put("name", u.optString("name", user))
                .put("exp", System.currentTimeMillis() / 1000 + secs).toString();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The header claims alg none and the third part is random bytes that sign nothing, so
        // nothing can verify the token against a key; the stub accepts it only by finding the
        // whole string in access.
        String at = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + random();
        String rt = random();
        access.put(at, new Object[]{user, System.currentTimeMillis() + secs * 1000});
        refresh.put(rt, user);
        send(x, 200, "application/json", new JSONObject().put("access_token", at).put("refresh_token", rt)
                .put("expires_in", secs).put("token_type", "Bearer").toString());
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void api(HttpExchange x) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Object[] t = auth == null || !auth.startsWith("Bearer ") ? null : access.get(auth.substring(7));
        if (t == null || (long) t[1] < System.currentTimeMillis()) {
            send(x, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        JSONObject u = user((String) t[0]);
        String name = x.getRequestURI().getPath().replaceFirst("^/ellenorzo/V3/Sajat/", "");
        Object v = u == null || u.optJSONObject("data") == null ? null : u.getJSONObject("data").opt(name);
        if (v == null) { send(x, 404, "application/json", "{\"Message\":\"Nincs ilyen végpont\"}"); return; }
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if (v instanceof JSONArray && q.containsKey("datumTol")) {
            JSONArray in = (JSONArray) v, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                String start = in.getJSONObject(i).optString("KezdetIdopont");
                if (start.compareTo(q.get("datumTol")) >= 0 && start.compareTo(q.getOrDefault("datumIg", "9")) <= 0) out.put(in.get(i));
            }
            v = out;
        }
        send(x, 200, "application/json", v.toString());
    }
}
