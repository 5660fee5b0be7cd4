/*
 * Checks a remote JSON manifest for a newer release, downloads the package, verifies its SHA-256
 * and builds the installer intent. Progress lives in static volatile fields plus a State value.
 * Each change goes through set or changed, which post every registered listener to the UI thread,
 * so screens re-read state(), info(), done() and total() when notified. check moves through
 * CHECKING to UP_TO_DATE, AVAILABLE, READY, ERROR or back to the previous state, and download
 * moves through DOWNLOADING to READY, ERROR or AVAILABLE. init must run before check, snooze and
 * the setters, which use the preferences without a null check; the getters fall back to defaults.
 */
package hu.melnelix.app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import hu.melnelix.app.BuildConfig;
import hu.melnelix.app.util.Async;

/**
 * Önfrissítés: a BuildConfig.UPDATE_URL alatti latest.json leírja a legújabb kiadást (és egy
 * "prerelease" kulcs alatt az előzeteset); az újabb csomagot letölti, ellenőrzi az SHA-256-ját,
 * és a FileProvideren át a telepítőnek adja.
 */
public final class Updater {

    public enum State { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, READY, ERROR }

    /** Egy kiadás a latest.json-ból. changes: {verzió, szöveg} párok, az újabbtól a régebbiig. */
    public static final class Info {
        /**
         * Keys missing from the manifest leave these empty.
         */
        public String versionName = "", date = "", url = "", sha256 = "";
        public long size;
        public boolean pre;
        public final List<String[]> changes = new ArrayList<>();
    }

    /**
     * Six hours: 6 × 3,600,000 ms = 21,600,000 ms between automatic checks.
     */
    private static final long AUTO_EVERY_MS = 6 * 3600_000L;

    private static SharedPreferences sp;
    /**
     * Volatile because background tasks write these fields while the UI thread reads them.
     */
    private static volatile State state = State.IDLE;
    private static volatile Info info;
    private static volatile String error = "";
    /**
     * total is the expected byte count and done is the number of bytes written so far; download
     * resets both.
     */
    private static volatile long total, done;
    /**
     * The download loop reads this flag between chunks.
     */
    private static volatile boolean cancel;
    /**
     * CopyOnWriteArrayList allows listen and unlisten while changed is iterating.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private Updater() {}

    public static void init(Context c) {
        sp = c.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    public static State state() { return state; }
    public static Info info() { return info; }
    public static String error() { return error; }
    public static long total() { return total; }
    public static long done() { return done; }
    /**
     * This is 0 before init and before the first successful check, so checkIfDue treats a check as
     * due.
     */
    public static long lastCheck() { return sp == null ? 0 : sp.getLong("lastCheck", 0); }
    /**
     * Automatic checking is on by default, including before init.
     */
    public static boolean autoCheck() { return sp == null || sp.getBoolean("auto", true); }
    public static void setAutoCheck(boolean v) { sp.edit().putBoolean("auto", v).apply(); changed(); }
    /**
     * Defaults to the build's own channel, so a prerelease build follows prereleases until the
     * user switches this off.
     */
    public static boolean prerelease() { return sp == null ? BuildConfig.PRERELEASE : sp.getBoolean("pre", BuildConfig.PRERELEASE); }

    public static void setPrerelease(Context c, boolean v) {
        sp.edit().putBoolean("pre", v).apply();
        // A manual check follows at once so the new channel takes effect, and any error is shown.
        check(c, true);
    }

    public static String currentName(Context c) {
        return BuildConfig.VERSION_NAME + (BuildConfig.PRERELEASE ? " (előzetes)" : "");
    }

    public static void listen(Runnable r) { listeners.add(r); }
    public static void unlisten(Runnable r) { listeners.remove(r); }

    private static void changed() {
        // Each listener is posted to the UI thread separately.
        for (Runnable r : listeners) Async.ui(r);
    }

    private static void set(State s) {
        state = s;
        changed();
    }

    /** A kezdőlapi kártya: van ajánlat, és az adott verziót nem hallgatták el. */
    public static boolean showCard() {
        Info i = info;
        // With no offer, or before a check has completed, there is no card. DOWNLOADING, READY and
        // ERROR with an offer always show one.
        if (i == null || state == State.UP_TO_DATE || state == State.CHECKING || state == State.IDLE) return false;
        // In AVAILABLE the card hides only if this exact version name was snoozed, so a newer
        // version shows again.
        return state != State.AVAILABLE || !i.versionName.equals(sp.getString("snoozed", ""));
    }

    public static void snooze() {
        // The snooze is keyed by version name, not by time.
        if (info != null) sp.edit().putString("snoozed", info.versionName).apply();
        changed();
    }

    /**
     * Verziónevek összevetése: a pontokkal tagolt számok sorban, és azonos számoknál a
     * kötőjeles előzetes ("3.1-beta.2") a végleges ("3.1") előtt jár.
     */
    public static int compare(String a, String b) {
        // Splits at the first hyphen only: "3.1-beta.2" gives core "3.1" and suffix "beta.2".
        String[] pa = a.split("-", 2), pb = b.split("-", 2);
        String[] na = pa[0].split("\\."), nb = pb[0].split("\\.");
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            // Missing parts count as 0, so "3.1" and "3.1.0" compare equal.
            long x = i < na.length ? num(na[i]) : 0, y = i < nb.length ? num(nb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        // With equal cores, the side with a suffix is older: compare("3.1-beta.2", "3.1") returns
        // -1.
        if (pa.length != pb.length) return pa.length > pb.length ? -1 : 1;
        // Two suffixes compare as strings, character by character, so "beta.2" against "rc.1"
        // gives -1.
        return pa.length == 1 ? 0 : Integer.signum(pa[1].compareTo(pb[1]));
    }

    private static long num(String s) {
        // Non-digits are removed first, so "2b" counts as 2. A part with no digits, or one too
        // long for a long, counts as 0.
        try { return Long.parseLong(s.replaceAll("\\D", "")); } catch (Exception e) { return 0; }
    }

    public static void checkIfDue(Context c) {
        // Runs only when automatic checks are on and at least six hours have passed since the last
        // successful check.
        if (autoCheck() && System.currentTimeMillis() - lastCheck() >= AUTO_EVERY_MS) check(c, false);
    }

    /** Frissítés keresése a háttérben; manual a kézi gomb (akkor a hiba is látszik). */
    public static void check(Context c, boolean manual) {
        // A call made during a check or a download returns at once.
        if (state == State.CHECKING || state == State.DOWNLOADING) return;
        // Kept so that a failed automatic check can quietly go back to the earlier state.
        State before = state;
        set(State.CHECKING);
        Async.bg(() -> {
            try {
                Http.Resp r = Http.send("GET", BuildConfig.UPDATE_URL, null, null, 20_000);
                // Any non-2xx status goes to the catch below.
                if (!r.ok()) throw new Exception("A frissítési szerver hibát adott (HTTP " + r.code + ")");
                Info best = pick(new JSONObject(r.body));
                // lastCheck is stored only after the manifest has parsed, so failed checks are
                // retried by checkIfDue.
                sp.edit().putLong("lastCheck", System.currentTimeMillis()).apply();
                if (best == null) {
                    info = null;
                    set(State.UP_TO_DATE);
                } else {
                    // A finished download is kept only if the same version is still offered, the
                    // state was READY before, and the file still exists. Otherwise the offer is
                    // AVAILABLE and must be downloaded again.
                    boolean same = info != null && info.versionName.equals(best.versionName);
                    info = best;
                    set(same && before == State.READY && apk(c).exists() ? State.READY : State.AVAILABLE);
                }
            } catch (Exception e) {
                // A manual check, or one made while an offer is already known, ends in ERROR. An
                // automatic check with no offer goes back to the earlier state.
                error = "Nem sikerült frissítést keresni: " + e.getMessage();
                set(manual || info != null ? State.ERROR : before);
            }
        });
    }

    /** A latest.json-ból az újabb kiadás (az előzetes csak bekapcsolt csatornán), vagy null. */
    static Info pick(JSONObject j) {
        // Stays null unless a release is newer than the running build.
        Info best = null;
        Info stable = parse(j, false);
        if (compare(stable.versionName, BuildConfig.VERSION_NAME) > 0) best = stable;
        JSONObject p = j.optJSONObject("prerelease");
        if (p != null && prerelease()) {
            Info pre = parse(p, true);
            // A prerelease wins only if it is newer than both the running build and the stable
            // candidate. For example, running 3.0 with stable 3.1 and prerelease 3.1-beta.1 picks
            // the stable release, because the beta is older than 3.1.
            if (compare(pre.versionName, BuildConfig.VERSION_NAME) > 0
                    && (best == null || compare(pre.versionName, best.versionName) > 0)) best = pre;
        }
        return best;
    }

    private static Info parse(JSONObject j, boolean pre) {
        Info i = new Info();
        i.versionName = j.optString("version", "");
        i.date = j.optString("date", "");
        i.url = j.optString("url", "");
        i.sha256 = j.optString("sha256", "");
        i.size = j.optLong("size", 0);
        // Entries under "prerelease" are always marked pre; a top-level entry can mark itself with
        // its own "pre" flag.
        i.pre = pre || j.optBoolean("pre", false);
        JSONArray ch = j.optJSONArray("changes");
        for (int k = 0; ch != null && k < ch.length(); k++) {
            JSONObject e = ch.optJSONObject(k);
            // Keeps only change entries newer than the running build, and skips array elements
            // that are not objects. Each item becomes one {version, text} pair.
            if (e == null || compare(e.optString("version"), BuildConfig.VERSION_NAME) <= 0) continue;
            JSONArray items = e.optJSONArray("items");
            for (int m = 0; items != null && m < items.length(); m++)
                i.changes.add(new String[]{e.optString("version"), items.optString(m)});
        }
        return i;
    }

    private static File apk(Context c) {
        // One fixed path in the cache directory. Each download overwrites it, and check and
        // installIntent look for it here.
        return new File(new File(c.getCacheDir(), "updates"), "update.apk");
    }

    /** Letölti az ajánlott csomagot, közben jelzi a haladást; a végén ellenőrzi a hash-t. */
    public static void download(Context c) {
        Info i = info;
        if (i == null || state == State.DOWNLOADING) return;
        // The background task keeps the application context rather than the caller's.
        Context app = c.getApplicationContext();
        cancel = false;
        done = 0;
        // The manifest size is the first estimate of total; a Content-Length header replaces it
        // when present.
        total = i.size;
        set(State.DOWNLOADING);
        Async.bg(() -> {
            File f = apk(app);
            try {
                f.getParentFile().mkdirs();
                // i.url is resolved against UPDATE_URL, so a relative name such as "app.apk"
                // points into the manifest's directory, while an absolute URL is used as it is.
                HttpURLConnection con = (HttpURLConnection) new URL(new URL(BuildConfig.UPDATE_URL), i.url).openConnection();
                con.setConnectTimeout(20_000);
                con.setReadTimeout(30_000);
                // Any non-2xx status aborts into the catch.
                if (con.getResponseCode() / 100 != 2) throw new Exception("HTTP " + con.getResponseCode());
                if (con.getContentLengthLong() > 0) total = con.getContentLengthLong();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long lastNote = 0;
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[16384];
                    // The loop ends at end of stream, where read returns -1.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        // The flag is checked before each chunk is written, so a cancel takes
                        // effect within one 16 KB buffer.
                        if (cancel) break;
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        done += n;
                        // Listeners are notified at most about every 200 ms, not once per chunk.
                        if (System.currentTimeMillis() - lastNote > 200) { lastNote = System.currentTimeMillis(); changed(); }
                    }
                }
                // A cancelled download deletes the partial file and returns to the offer.
                if (cancel) {
                    f.delete();
                    set(State.AVAILABLE);
                    return;
                }
                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte, which gives 64 characters for SHA-256.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                // An empty sha256 in the manifest skips this comparison; the comparison ignores
                // case.
                if (!i.sha256.isEmpty() && !i.sha256.equalsIgnoreCase(hex.toString())) {
                    f.delete();
                    throw new Exception("a letöltött fájl sérült (eltérő SHA-256)");
                }
                set(State.READY);
            } catch (Exception e) {
                error = "A letöltés nem sikerült: " + e.getMessage();
                set(State.ERROR);
            }
        });
    }

    public static void cancelDownload() {
        // Only sets the flag. The download task removes the partial file and sets the state.
        cancel = true;
    }

    public static boolean canInstall(Context c) {
        // When this is false, permissionIntent opens the matching settings page for this app.
        return c.getPackageManager().canRequestPackageInstalls();
    }

    public static Intent permissionIntent(Context c) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + c.getPackageName()));
    }

    /** A telepítő a letöltött csomaggal, vagy null, ha a fájl nincs meg. */
    public static Intent installIntent(Context c) {
        File f = apk(c);
        if (!f.exists()) return null;
        // The authority is the package name plus ".files", and it must match a FileProvider
        // declared for the app, or getUriForFile throws.
        Uri u = FileProvider.getUriForFile(c, c.getPackageName() + ".files", f);
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting it
        // from a non-Activity context.
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(u, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
