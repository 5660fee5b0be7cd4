/*
 * Fetches the server name, approximate member and online counts, and icon for the fixed invite
 * from the public invite endpoint, without a token, and keeps the outcome in static fields that
 * all callers share. invite() first asks cached() for a fresh result. On a miss it makes the
 * blocking request, downloads the icon through image(), and stores the outcome under the class
 * lock. A successful result stays fresh for ten minutes and a failed one for two, while last()
 * returns whatever was stored regardless of age. Errors never propagate: callers get an Info whose
 * live() is false.
 */
package hu.melnelix.app.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import hu.melnelix.app.util.J;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Discord-meghívó adatai (szervernév, taglétszám, ikon) a publikus Discord
 * API-ból, token nélkül. Ha nem érhető el, üres adatot ad.
 */
public final class Discord {
    private Discord() {}

    // A meghívó címe.
    public static final String INVITE = "https://discord.gg/exampleinvite";
    // A Discord publikus API-ja.
    private static final String API = "https://discord.com/api/v10";

    /** A szerver adatai. {@link #live} – igaz, ha sikerült a szerver nevét lekérni. */
    public static final class Info {
        /**
         * Always the invite constant, whatever the request returned.
         */
        public final String url = INVITE;
        public String name = "";          // a szerver (guild) neve
        /**
         * Each stays null when the request fails or the response lacks that count.
         */
        public Integer members, online;   // nagyjából hány tag / aki épp elérhető
        public Bitmap icon;               // a szerver ikonja (PNG, 128 px)

        /**
         * Success is judged by the name alone, so an Info with counts but no name still counts as
         * failed.
         */
        public boolean live() {
            return !name.isEmpty();
        }
    }

    /**
     * cache and cachedAt are read and written only while holding the class lock, through the
     * synchronized static methods and the block in invite().
     */
    private static Info cache;
    private static long cachedAt;

    public static synchronized Info cached() {
        if (cache == null) return null;
        // Stored 300,000 ms ago: a live result is returned (300,000 < 600,000), while a failed one
        // gives null (300,000 ≥ 120,000) and triggers a new request.
        long ttl = cache.live() ? 600_000 : 120_000; // a sikeres eredmény 10 percig friss, a sikertelen 2 percig
        return System.currentTimeMillis() - cachedAt < ttl ? cache : null;
    }

    public static synchronized Info last() {
        return cache;
    }

    /** A meghívó kódjából (discord.gg/<kód>) lekérdezi a szerver adatait, 6 mp-es
     *  időkorláttal; hiba esetén üres Info-t ad. Hálózati hívás, fő szálon nem
     *  használható. */
    public static Info invite() {
        Info c = cached();
        if (c != null) return c;
        Info inf = new Info();
        // Strips trailing slashes, then keeps the last path segment, so an invite URL ending in
        // "/abc/" yields the code "abc".
        String code = INVITE.replaceAll("/+$", "");
        code = code.substring(code.lastIndexOf('/') + 1);
        try {
            Map<String, String> h = new HashMap<>();
            h.put("Accept", "application/json");
            // with_counts=true asks the endpoint for the approximate counts read below, and 6000
            // is the timeout in milliseconds.
            Http.Resp r = Http.send("GET", API + "/invites/" + Http.enc(code) + "?with_counts=true", h, null, 6000);
            if (r.ok()) {
                JSONObject j = new JSONObject(r.body);
                JSONObject g = J.obj(j, "guild");
                String n = J.str(g, "name");
                if (!n.isEmpty()) inf.name = n.length() > 100 ? n.substring(0, 100) : n;
                Double mem = J.num(j, "approximate_member_count");
                Double on = J.num(j, "approximate_presence_count");
                // The counts arrive as doubles and are rounded, so 1234.0 becomes 1234.
                if (mem != null) inf.members = (int) Math.round(mem);
                if (on != null) inf.online = (int) Math.round(on);

                // Az ikon CDN-címe csak ellenőrzött azonosítóból és hash-ből épül.
                String id = J.str(g, "id"), icon = J.str(g, "icon");
                // Digits-only ids and word-character hashes cannot carry slashes or query
                // characters into the CDN path.
                if (id.matches("\\d+") && icon.matches("\\w+")) {
                    inf.icon = image("https://cdn.discordapp.com/icons/" + id + "/" + icon + ".png?size=128");
                }
            }
        } catch (Exception ignore) { /* nem kritikus */ }

        synchronized (Discord.class) {
            // Sikeres eredményt nem ír felül sikertelen.
            if (inf.live() || cache == null || !cache.live()) cache = inf;
            // The timestamp is refreshed even when a failure keeps an older live result, which
            // makes that result fresh for another ten minutes.
            cachedAt = System.currentTimeMillis();
            // This may be the earlier live result rather than inf.
            return cache;
        }
    }

    /** A CDN-ikon letöltése és dekódolása. Hiba, nem PNG vagy túl nagy válasz
     *  esetén null (a blokk ikon nélkül marad). */
    private static Bitmap image(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            String type = c.getContentType();
            // A non-200 status, or a content type that is missing or not PNG, gives null before
            // any body is read.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("image/png")) return null;
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[16 * 1024];
                int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                    // The limit is checked after each chunk of up to 16 KiB, so roughly 316 KB can
                    // be read before giving up.
                    if (out.size() > 300_000) return null; // túl nagy válasz, nem ikon
                }
                // decodeByteArray yields null for bytes it cannot decode, and that null becomes
                // the missing icon.
                return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every return path, including the early nulls and exceptions.
            if (c != null) c.disconnect();
        }
    }
}
