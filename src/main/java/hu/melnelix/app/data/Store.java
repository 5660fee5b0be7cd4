/*
 * Persists the signed-in account, per-account settings and a per-account JSON cache. init must run
 * before any other method, because it sets the context and the "store" SharedPreferences that
 * every method reads. Account fields are kept as plain JSON under "account". The access and
 * refresh tokens of non-demo accounts are kept separately under "tokens", as AES-GCM ciphertext
 * under a key that key() creates in the Android Keystore on first use. Settings are stored under
 * "prefs_" plus the ukey, and cached data goes to a file named from the ukey, which lets logout
 * and deleteAll find and remove them.
 */
package hu.melnelix.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The signed-in account, its settings and its cached data. Tokens are encrypted with an AES key
 * that lives in the Android Keystore; everything else is plain JSON in the app's private files.
 */
public final class Store {
    private Store() {}

    /**
     * Alias of the one Keystore key that encrypt and decrypt share. deleteAll removes it; the next
     * key() call then generates a new key, and a "tokens" value written under the old key no
     * longer decrypts.
     */
    private static final String KEY_ALIAS = "melnelix_tokens";
    /**
     * Both stay null until init runs.
     */
    private static Context ctx;
    private static SharedPreferences sp;

    /** The signed-in user. ukey names this account's settings and cache; demo marks the test account. */
    public static final class Account {
        public String ukey = "", inst = "", username = "", name = "";
        public boolean demo;
        public String access = "", refresh = "";
        /** Access token expiry, epoch seconds. */
        public long expires;
    }

    /**
     * Keeps the application context, so the static field does not hold on to the caller's
     * Activity.
     */
    public static void init(Context c) {
        ctx = c.getApplicationContext();
        sp = ctx.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    public static Account account() {
        // No stored account means nobody is signed in, and null is returned.
        String s = sp.getString("account", null);
        if (s == null) return null;
        try {
            JSONObject o = new JSONObject(s);
            Account a = new Account();
            a.ukey = o.optString("ukey");
            a.inst = o.optString("inst");
            a.username = o.optString("username");
            a.name = o.optString("name");
            a.demo = o.optBoolean("demo");
            a.expires = o.optLong("expires");
            // Demo accounts have no stored tokens, so access and refresh stay empty.
            if (!a.demo) {
                // A missing "tokens" value is an empty string with no ":" part, so decrypt throws.
                // So does ciphertext the current key cannot verify. Either way the catch below
                // reports the error and account() returns null, as if signed out.
                JSONObject t = new JSONObject(decrypt(sp.getString("tokens", "")));
                a.access = t.optString("access");
                a.refresh = t.optString("refresh");
            }
            return a;
        } catch (Exception e) {
            Feedback.keep("Store.account", e);
            return null;
        }
    }

    public static void save(Account a) {
        try {
            // The tokens are left out of this plain JSON on purpose; they are written encrypted
            // below.
            JSONObject o = new JSONObject().put("ukey", a.ukey).put("inst", a.inst).put("username", a.username)
                    .put("name", a.name).put("demo", a.demo).put("expires", a.expires);
            SharedPreferences.Editor e = sp.edit().putString("account", o.toString());
            // For a demo account the "tokens" entry is not touched, so an earlier value stays in
            // place.
            if (!a.demo) e.putString("tokens", encrypt(new JSONObject().put("access", a.access).put("refresh", a.refresh).toString()));
            // commit writes to disk before returning.
            e.commit();
        } catch (Exception e) {
            // Failures here, including Keystore errors inside encrypt, are rethrown unchecked,
            // while the read paths swallow theirs.
            throw new IllegalStateException("A fiók mentése nem sikerült", e);
        }
    }

    public static Prefs loadPrefs(String ukey) {
        try {
            // A missing entry parses as "{}", so Prefs.fromJson gets an empty object. Invalid JSON
            // falls back to a fresh Prefs.
            return Prefs.fromJson(new JSONObject(sp.getString("prefs_" + ukey, "{}")));
        } catch (Exception e) {
            return new Prefs();
        }
    }

    public static void savePrefs(String ukey, Prefs p) {
        sp.edit().putString("prefs_" + ukey, p.toJson().toString()).commit();
    }

    /** The account's cached endpoint data, or null. */
    public static JSONObject loadCache(String ukey) {
        File f = cacheFile(ukey);
        try {
            // A missing file and an unreadable or invalid one both give null.
            return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveCache(String ukey, JSONObject data) {
        try {
            // Files.write creates the file or truncates an existing one.
            Files.write(cacheFile(ukey).toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Feedback.keep("Store.saveCache", e);
        }
    }

    private static File cacheFile(String ukey) {
        // Every character other than a letter, digit, underscore, dot or hyphen becomes "_". For
        // example, ukey "a/b c" gives "cache_a_b_c.json".
        return new File(ctx.getFilesDir(), "cache_" + ukey.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
    }

    /** Signs out: the account, its tokens and its cached data go; settings stay. */
    public static void logout() {
        // The account is read before its entries are removed, because the cache file name is
        // derived from its ukey.
        Account a = account();
        if (a != null) cacheFile(a.ukey).delete();
        sp.edit().remove("account").remove("tokens").commit();
    }

    /** Removes every account, setting and cached file. */
    public static void deleteAll() {
        // clear drops the account, the tokens and every prefs_ entry in one commit.
        sp.edit().clear().commit();
        File[] fs = ctx.getFilesDir().listFiles();
        // Only files whose names start with "cache_" are deleted; other files in the directory
        // stay.
        if (fs != null) for (File f : fs) if (f.getName().startsWith("cache_")) f.delete();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded before it can be queried; null means no
            // load parameters.
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Exception e) {
            Feedback.keep("Store.deleteAll", e);
        }
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The existing key is reused so earlier ciphertext stays decryptable; only the first call
        // generates one.
        if (ks.containsAlias(KEY_ALIAS)) return (SecretKey) ks.getKey(KEY_ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM without padding, which matches the "AES/GCM/NoPadding"
        // transformation used in encrypt and decrypt.
        g.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }

    private static String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh one for each encryption, and it is stored
        // next to the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV(), out = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Output format: base64(iv) ":" base64(ciphertext with tag), both without line breaks.
        // decrypt splits this at the first ":".
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String decrypt(String s) throws Exception {
        String[] p = s.split(":", 2);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits. doFinal throws if the tag appended to the ciphertext
        // does not verify.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
        return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
