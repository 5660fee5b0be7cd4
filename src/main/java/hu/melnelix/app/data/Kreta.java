/*
 * Talks to the KRÉTA identity server and the ellenőrző API. newPkce and authorizeUrl start a
 * browser login, exchangeCode trades the returned code for tokens, and saveUser stores the account
 * built from the token reply and the access token's claims. get adds the bearer token, refreshes
 * it first when it is about to expire and once more after a 401, and turns any failed reply into a
 * KretaError. keepAlive runs refresh on its own and tells the caller whether to retry later.
 */
package hu.melnelix.app.data;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A KRÉTA azonosító szerver (PKCE-s belépés, token-frissítés) és az ellenőrző API hívásai.
 */
public final class Kreta {

    private static final int TIMEOUT = 20_000;
    private static final SecureRandom RND = new SecureRandom();

    private Kreta() {}

    /** A KRÉTA hibája: HTTP-állapot, hol történt, és a részletek. */
    public static final class KretaError extends Exception {
        /**
         * The HTTP status, or 401 when the identity server rejects a refresh; relogin() is true
         * for 401 and 403.
         */
        public final int status;
        public final String where;
        public final String detail;

        public KretaError(String msg, int status, String where, String detail) {
            super(msg);
            this.status = status;
            this.where = where;
            this.detail = detail;
        }

        /** Újra be kell lépni: a szerver elutasította a tokent. */
        public boolean relogin() { return status == 401 || status == 403; }
    }

    public static final class Pkce {
        public final String verifier, challenge, state;

        Pkce(String verifier, String challenge, String state) {
            this.verifier = verifier;
            this.challenge = challenge;
            this.state = state;
        }
    }

    public static final class TokenResp {
        public final int status;
        public final JSONObject json;

        TokenResp(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }

        /**
         * A 2xx reply without access_token still counts as a failure.
         */
        public boolean ok() { return status >= 200 && status < 300 && json.has("access_token"); }
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return b64(b);
    }

    public static Pkce newPkce() {
        // 48 random bytes give a 64-character verifier, inside the 43 to 128 range PKCE allows;
        // its SHA-256 challenge has 43 characters, and the 16-byte state has 22.
        String verifier = random(48);
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return new Pkce(verifier, b64(h), random(16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String authorizeUrl(String challenge, String state) {
        // S256 tells the server the challenge is the SHA-256 from newPkce; the matching verifier
        // must later reach exchangeCode.
        return Config.authorize()
                + "?response_type=code"
                + "&client_id=" + Http.enc(Config.clientId())
                + "&redirect_uri=" + Http.enc(Config.redirectUri())
                + "&scope=" + Http.enc(Config.scope())
                + "&state=" + Http.enc(state)
                + "&code_challenge=" + Http.enc(challenge)
                + "&code_challenge_method=S256";
    }

    private static TokenResp token(String form) throws Exception {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Content-Type", "application/x-www-form-urlencoded");
        h.put("User-Agent", Config.ua());
        Http.Resp r = Http.send("POST", Config.idp() + "/connect/token", h, form, TIMEOUT);
        JSONObject j;
        // An unparseable body becomes an empty object, so ok() is false and every optString falls
        // back to its default.
        try { j = new JSONObject(r.body); } catch (Exception e) { j = new JSONObject(); }
        return new TokenResp(r.code, j);
    }

    public static TokenResp exchangeCode(String code, String verifier) throws Exception {
        return token("grant_type=authorization_code"
                + "&code=" + Http.enc(code)
                + "&code_verifier=" + Http.enc(verifier)
                + "&redirect_uri=" + Http.enc(Config.redirectUri())
                + "&client_id=" + Http.enc(Config.clientId()));
    }

    /** A JWT hozzáférési token adatai (aláírás-ellenőrzés nélkül). */
    private static JSONObject claims(String jwt) {
        try {
            String[] p = jwt.split("\\.");
            // The payload is the second dot-separated part; a token with fewer parts or bad Base64
            // yields the empty object.
            return new JSONObject(new String(Base64.decode(p[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Elmenti a token-válaszból a fiókot. "?" intézmény és null felhasználónév esetén a
     * hozzáférési token adataiból veszi őket; fresh új belépést jelöl.
     */
    public static Store.Account saveUser(String inst, String username, JSONObject json, boolean fresh) {
        Store.Account old = Store.account();
        // A fresh login, or no saved account, starts a new Account; otherwise the saved one is
        // updated, so fields missing from the reply keep their earlier values.
        Store.Account a = fresh || old == null ? new Store.Account() : old;
        a.access = json.optString("access_token", a.access);
        a.refresh = json.optString("refresh_token", a.refresh);
        // expires is in epoch seconds; if expires_in is missing it defaults to 1800, so a reply at
        // second 1000 expires at 2800.
        a.expires = System.currentTimeMillis() / 1000 + json.optLong("expires_in", 1800);
        JSONObject c = claims(a.access);
        if ("?".equals(inst)) inst = c.optString("kreta:institute_code", a.inst);
        if (username == null) username = c.optString("kreta:user_name", a.username);
        a.inst = inst;
        a.username = username;
        a.name = c.optString("name", a.name.isEmpty() ? username : a.name);
        // inst:username is the prefix Watcher puts before each account's seen sets.
        a.ukey = inst + ":" + username;
        a.demo = false;
        if (fresh) St.reset();
        Store.save(a);
        return a;
    }

    /** A teszt fiók: a Demo adatai a hálózat helyett. */
    public static Store.Account demoAccount() {
        Store.Account a = new Store.Account();
        a.demo = true;
        a.ukey = "demo";
        a.inst = Demo.INST;
        a.username = "demo";
        a.name = "Teszt Elek";
        St.reset();
        Store.save(a);
        return a;
    }

    /** Frissíti a tokent; elutasításkor KretaError, amely újrabelépést kér. */
    static void refresh(Store.Account a) throws Exception {
        // Without a refresh token the session cannot be renewed, so this asks for a new login at
        // once.
        if (a.refresh.isEmpty()) throw new KretaError("Lejárt a munkamenet, lépj be újra.", 401, "refresh", "");
        TokenResp t = token("grant_type=refresh_token"
                + "&refresh_token=" + Http.enc(a.refresh)
                + "&client_id=" + Http.enc(Config.clientId()));
        if (!t.ok()) {
            // Server errors and 429 keep their status, so relogin() is false and keepAlive
            // retries; any other failure, such as 400, becomes 401, which asks for a new login.
            int st = t.status >= 500 || t.status == 429 ? t.status : 401;
            throw new KretaError("Lejárt a munkamenet, lépj be újra.", st, "refresh",
                    t.json.optString("error", "HTTP " + t.status));
        }
        // saveUser updates the stored account, and the new tokens are copied back into a, so the
        // caller's object sends the fresh access token on its next call.
        saveUser(a.inst, a.username, t.json, false);
        Store.Account n = Store.account();
        a.access = n.access;
        a.refresh = n.refresh;
        a.expires = n.expires;
    }

    /** Egy ellenőrző API hívás; a válasz törzse. Lejárt tokent előbb frissít. */
    public static String get(Store.Account a, String path, Map<String, String> params) throws Exception {
        // Refreshes when the token expires within 60 seconds; with expires = 2800 this happens
        // from second 2741 on.
        if (a.expires - 60 < System.currentTimeMillis() / 1000) refresh(a);
        StringBuilder url = new StringBuilder("https://" + a.inst + ".e-kreta.hu/ellenorzo/V3/" + path);
        if (params != null && !params.isEmpty()) {
            char sep = '?';
            for (Map.Entry<String, String> e : params.entrySet()) {
                url.append(sep).append(Http.enc(e.getKey())).append('=').append(Http.enc(e.getValue()));
                sep = '&';
            }
        }
        Http.Resp r = call(a, url.toString());
        // A 401 despite an unexpired token gets one refresh and one retry; a second failure falls
        // through to the KretaError below.
        if (r.code == 401) {
            refresh(a);
            r = call(a, url.toString());
        }
        if (r.ok()) return r.body;
        String msg = r.code == 429 ? "Túl sok kérés, várj egy kicsit." : "A KRÉTA hibát adott (HTTP " + r.code + ")";
        throw new KretaError(msg, r.code, path, r.body);
    }

    private static Http.Resp call(Store.Account a, String url) throws Exception {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Authorization", "Bearer " + a.access);
        h.put("User-Agent", Config.ua());
        return Http.send("GET", url, h, null, TIMEOUT);
    }

    /**
     * A háttérfeladat: frissíti a tokent, hogy a munkamenet ne járjon le. false = próbáld újra
     * később (hálózati hiba); true = kész, vagy nincs mit tenni.
     */
    public static boolean keepAlive() {
        Store.Account a = Store.account();
        // Demo accounts and a missing account need no refresh, so they count as done.
        if (a == null || a.demo) return true;
        try {
            refresh(a);
            return true;
        } catch (KretaError e) {
            // A rejected refresh cannot be fixed by retrying, so this returns true; a 5xx or 429
            // gives false, and so does a network failure below.
            return e.relogin();
        } catch (Exception e) {
            return false;
        }
    }
}
