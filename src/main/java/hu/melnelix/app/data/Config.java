/*
 * Holds the app's fixed timing constants, the per-endpoint cache lifetimes and API paths, and the
 * user-editable connection settings kept in private shared preferences. init must run first to
 * bind the preferences. get reads a raw override. value adds fallbacks on top: a trimmed override
 * first, then a derived or default value. The typed accessors such as idp and clientId all go
 * through value. set and reset write through an editor and remove blank entries, so later reads
 * fall back to defaults. The endpoint names keyed here match the names Demo.data dispatches on.
 */
package hu.melnelix.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Felhasználói beállítások (SharedPreferences), a cache-élettartam és végpont
 * táblák és a konfiguráció-feloldás.
 */
public final class Config {

    public static final long AUTO_REFRESH_MS = 60_000;   // automatikus frissítés időköze
    public static final long COOLDOWN_429 = 300;         // várakozás 429-es válasz után
    /**
     * 7 * 86400 = 604800, seven times the largest CACHE_TTL entry.
     */
    public static final long STALE_MAX = 7 * 86400;      // a régi cache legnagyobb kora
    public static final long FORCE_MIN_AGE = 60;         // kényszerített frissítéshez szükséges minimális adat-kor
    public static final long MIN_GAP_MS = 1000;          // két API-hívás közötti legkisebb idő

    // végpont-név → cache élettartam
    public static final Map<String, Long> CACHE_TTL = new HashMap<>();
    // emberi végpont-név → API-elérési út
    public static final Map<String, String> ENDPOINTS = new LinkedHashMap<>();
    static {
        // Same endpoint names as ENDPOINTS; being a HashMap, this map gives no iteration order.
        CACHE_TTL.put("tanulo", 86400L);
        CACHE_TTL.put("jegyek", 600L);
        CACHE_TTL.put("orarend", 900L);
        CACHE_TTL.put("mulasztasok", 900L);
        CACHE_TTL.put("hazi", 600L);
        CACHE_TTL.put("szamonkeres", 900L);
        CACHE_TTL.put("feljegyzesek", 1800L);

        // LinkedHashMap keeps this insertion order whenever the map is iterated.
        ENDPOINTS.put("tanulo", "Sajat/TanuloAdatlap");
        ENDPOINTS.put("jegyek", "Sajat/Ertekelesek");
        ENDPOINTS.put("orarend", "Sajat/OrarendElemek");
        ENDPOINTS.put("mulasztasok", "Sajat/Mulasztasok");
        ENDPOINTS.put("hazi", "Sajat/HaziFeladatok");
        ENDPOINTS.put("szamonkeres", "Sajat/BejelentettSzamonkeresek");
        ENDPOINTS.put("feljegyzesek", "Sajat/Feljegyzesek");
    }

    // A beállítások kulcsai és magyar elnevezései
    public static final String[] KEYS =
            {"idp", "authorize", "clientId", "redirectUri", "scope", "ua"};
    /**
     * Parallel to KEYS by index: LABELS[i] names KEYS[i], so both arrays must keep the same length
     * and order.
     */
    public static final String[] LABELS = {
            "Azonosító szerver (IDP)", "Engedélyezési cím", "Kliens-azonosító",
            "Visszairányítási cím", "Hatókör (scope)", "User-Agent"
    };

    private static SharedPreferences sp;

    private Config() {}

    public static void init(Context c) {
        // Must run before set or reset, which use sp directly; get alone tolerates a null sp by
        // returning an empty string.
        sp = c.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Az alapértelmezett beállítások. */
    public static Map<String, String> defaults() {
        // Built fresh on every call, so callers can change the returned map freely; the empty
        // authorize entry makes value derive that address from idp.
        Map<String, String> d = new LinkedHashMap<>();
        d.put("idp", "https://idp.e-kreta.hu");
        d.put("authorize", "");   // üres = generált: idp + /connect/authorize
        d.put("clientId", "YOUR_CLIENT_ID");
        d.put("redirectUri", "https://mobil.e-kreta.hu/ellenorzo-student/prod/oauthredirect");
        d.put("scope", "openid email offline_access kreta-ellenorzo-webapi.public");
        d.put("ua", "hu.ekreta.student/2.0.0/Android/0/0");
        return d;
    }

    public static String get(String key) {
        if (sp == null) return "";
        return sp.getString(key, "");
    }

    /** A felülírás, vagy ha az üres, az alapérték/generált érték. */
    public static String value(String key) {
        // An override wins only if it is non-blank after trimming, e.g. a saved "   " falls
        // through to the default.
        String saved = get(key).trim();
        if (!saved.isEmpty()) return saved;
        // authorize falls back to the normalized idp plus a fixed path, so changing idp alone also
        // moves the authorize address.
        if (key.equals("authorize")) return idp() + "/connect/authorize";
        String d = defaults().get(key);
        // A key absent from both the saved settings and defaults yields an empty string.
        return d == null ? "" : d;
    }

    public static void set(Map<String, String> values) {
        SharedPreferences.Editor ed = sp.edit();
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Null or blank values delete the key instead of storing an empty string, so value
            // falls back to the default.
            String v = e.getValue() == null ? "" : e.getValue().trim();
            if (v.isEmpty()) ed.remove(e.getKey());   // üres = alapértelmezés
            else ed.putString(e.getKey(), v);
        }
        // apply commits asynchronously, while reads through get see the change immediately.
        ed.apply();
    }

    public static void reset() {
        sp.edit().clear().apply();
    }

    public static String idp() {
        // Strips every trailing slash, e.g. a saved value ending in "//" loses both, so the path
        // appended for authorize is never doubled.
        return value("idp").replaceAll("/+$", "");
    }

    public static String authorize() { return value("authorize"); }

    public static String clientId() { return value("clientId"); }

    public static String redirectUri() { return value("redirectUri"); }

    public static String scope() { return value("scope"); }

    public static String ua() { return value("ua"); }
}
