/*
 * Sends user feedback of three kinds (bug, idea, message) as Sentry messages, each one its own
 * issue, tagged by kind and carrying the text and optional contact. keep() can be called from
 * anywhere to fill a rolling in-memory log of the last ten error lines, which send() attaches,
 * together with device and app details, when diagnostics are requested. send() first validates the
 * text and checks that Sentry is enabled. It then spends a rate-limit slot stored in
 * SharedPreferences through allow(), and only after that captures the message inside a scope. The
 * Kind constants hold the form strings plus the Sentry prefix, tag and level, and kind() maps a
 * key to one of them.
 */
package hu.melnelix.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;

import hu.melnelix.app.BuildConfig;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.protocol.SentryId;

import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Visszajelzések (hiba, ötlet, üzenet) küldése Sentry-be, `source` taggel
 * megjelölve, helyi hibanaplóval és eszközönkénti küldéskorláttal.
 */
public final class Feedback {
    private Feedback() {}

    // Helyi hosszkorlátok.
    public static final int MAX_TEXT = 4000, MAX_CONTACT = 120;

    /** Az utolsó hibasorok, amelyek diagnosztikai bejelentés mellé kerülnek. */
    private static final int MAX_ERRORS = 10;
    /**
     * Guarded by the class lock, with the oldest entry dropped once more than MAX_ERRORS are held.
     */
    private static final ArrayDeque<String> errors = new ArrayDeque<>();

    public static synchronized void keep(String line) {
        // Prefixes a second-precision time of day and clips the whole entry to 1500 characters.
        String entry = LocalTime.now().withNano(0) + " " + line;
        errors.addLast(entry.length() > 1500 ? entry.substring(0, 1500) : entry);
        while (errors.size() > MAX_ERRORS) errors.removeFirst();
    }

    /** Kivétel rögzítése a verem első néhány sorával. */
    public static void keep(String where, Throwable ex) {
        // Keeps the exception's toString and at most six frames, so a 20-frame trace contributes
        // six "at" lines before the 1500-character clip.
        StringBuilder sb = new StringBuilder(where).append(": ").append(ex);
        StackTraceElement[] trace = ex.getStackTrace();
        for (int i = 0; i < Math.min(6, trace.length); i++) sb.append("\n  at ").append(trace[i]);
        keep(sb.toString());
    }

    /**
     * Returns a copy, so callers can iterate it while other threads keep logging.
     */
    public static synchronized List<String> errors() { return new ArrayList<>(errors); }

    /** Hány hibasor van eltárolva. */
    public static synchronized int errorCount() { return errors.size(); }

    /** Küldéskorlát: egy órán belül legfeljebb 5 elküldés eszközönként. */
    private static final long WINDOW_MS = 3_600_000L;
    private static final int MAX_REPORTS = 5;

    /**
     * The "sent" key holds comma-separated send times in epoch milliseconds.
     */
    private static SharedPreferences sp(Context c) { return c.getSharedPreferences("feedback", Context.MODE_PRIVATE); }

    /** Elveti a lejárt és a jövőbe mutató időbélyegeket (így egy rossz óra nem
     *  zárja be örökre az űrlapot), majd rögzíti az új küldést, ha belefér a
     *  keretbe. */
    private static synchronized boolean allow(Context c) {
        long now = System.currentTimeMillis();
        List<String> kept = new ArrayList<>();
        // An empty stored value splits into a single empty string, which the isEmpty check skips.
        for (String s : sp(c).getString("sent", "").split(",")) {
            // With now = 10,000,000: 7,000,000 is kept (age 3,000,000 < 3,600,000), 6,000,000 is
            // dropped as expired, and 11,000,000 is dropped as lying in the future.
            try { if (!s.isEmpty() && now - Long.parseLong(s) < WINDOW_MS && Long.parseLong(s) <= now) kept.add(s); }
            catch (NumberFormatException ignore) {}
        }
        // A refused attempt is not recorded, so retrying does not extend the lockout.
        if (kept.size() >= MAX_REPORTS) return false;
        kept.add(String.valueOf(now));
        // Rewriting with only the kept times keeps the list at five entries or fewer, and the slot
        // is spent before the capture, whether or not the capture succeeds.
        sp(c).edit().putString("sent", String.join(",", kept)).apply();
        return true;
    }

    /** A hálózat elérhetősége; ha nem állapítható meg, elérhetőnek veszi. */
    public static boolean online(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;                 // ismeretlennek vesszük, nem hibát
            Network n = cm.getActiveNetwork();
            // No active network means offline, but missing capability information falls through to
            // true below.
            if (n == null) return false;
            NetworkCapabilities cap = cm.getNetworkCapabilities(n);
            return cap == null || (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } catch (Exception e) { return true; }
    }

    private static String clip(String s, int n) { return s.length() <= n ? s : s.substring(0, n); }

    /** Az elküldés: null, ha sikerült, különben a felhasználónak szóló hibaüzenet. */
    public static String send(Context c, Kind kind, String text, String contact, boolean diagnose, String view) {
        // Trimming and clipping happen before the length check, so whitespace alone counts as too
        // short.
        String t = clip(text == null ? "" : text.trim(), MAX_TEXT);
        String k = clip(contact == null ? "" : contact.trim(), MAX_CONTACT);
        // The cheap checks run before allow(), so rejected input never uses up a rate-limit slot.
        if (t.length() < 5) return kind.tooShort;
        if (!Sentry.isEnabled()) return "Az üzenetküldés most nem elérhető";
        if (!allow(c)) return "Túl sok üzenet, próbáld később";
        Store.Account acc = Store.account();
        // A one-element array lets the lambda pass the captured id back out.
        SentryId[] ids = { SentryId.EMPTY_ID };
        Sentry.withScope(s -> {
            // Minden bejelentés külön issue-t kap.
            s.setFingerprint(Arrays.asList(kind.tag, UUID.randomUUID().toString().replace("-", "")));
            s.setTag("kind", kind.tag);
            s.setTag("source", "android");
            s.setTag("logged_in", String.valueOf(acc != null));
            if (acc != null) s.setTag("demo", String.valueOf(acc.demo));
            s.setTag("prerelease", String.valueOf(Updater.prerelease()));
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("text", t);
            if (!k.isEmpty()) content.put("contact", k);
            s.setContexts(kind.tag, content);
            if (diagnose) {
                // The tag falls back to "?" for a null or empty view, while the context below
                // stores an empty string instead.
                s.setTag("view", view == null || view.isEmpty() ? "?" : view);
                DisplayMetrics dm = c.getResources().getDisplayMetrics();
                Map<String, Object> rt = new LinkedHashMap<>();
                rt.put("view", view == null ? "" : view);
                rt.put("version", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
                rt.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
                rt.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                rt.put("screen", dm.widthPixels + "x" + dm.heightPixels + "@" + dm.density);
                rt.put("lang", Locale.getDefault().toLanguageTag());
                rt.put("theme", St.prefs.theme + " / " + St.prefs.palette);
                rt.put("updates", Updater.prerelease() ? "előzetes csatorna" : "végleges csatorna");
                s.setContexts("app_info", rt);
                // Entries go into the context under the keys "0", "1" and so on, oldest first,
                // because keep() appends at the end.
                List<String> hist = errors();
                if (!hist.isEmpty()) {
                    Map<String, Object> er = new LinkedHashMap<>();
                    for (int i = 0; i < hist.size(); i++) er.put(String.valueOf(i), hist.get(i));
                    s.setContexts("app_errors", er);
                }
                if (!St.errors.isEmpty()) s.setContexts("kreta_errors", new LinkedHashMap<>(St.errors));
            }
            // Only the first line becomes the title, clipped to 90 characters, so "Grades
            // missing\nsince Monday" gives "Hibabejelentés: Grades missing".
            String lede = t.split("\\R", 2)[0];
            ids[0] = Sentry.captureMessage(kind.prefix + ": " + clip(lede, 90), kind.level);
        });
        // A null id or Sentry's empty id counts as a failed capture.
        return ids[0] != null && !SentryId.EMPTY_ID.equals(ids[0]) ? null : "Nem sikerült elküldeni, próbáld újra később";
    }

    /**
     * The public fields feed the form, while prefix, tag and level stay package-private for
     * send(), and the package-private constructor limits instances to this package.
     */
    public static final class Kind {
        Kind(String key, String tab, String title, boolean tech, String desc, String hint, String tooShort,
                String thanks, String prefix, String tag, SentryLevel level) {
            this.key = key; this.tab = tab; this.title = title; this.tech = tech;
            this.desc = desc; this.hint = hint; this.tooShort = tooShort; this.thanks = thanks;
            this.prefix = prefix; this.tag = tag; this.level = level;
        }

        public final String key, tab, title, desc, hint, tooShort, thanks;
        public final boolean tech;
        final String prefix, tag;
        final SentryLevel level;
    }

    public static final Kind BUG = new Kind("bug", "🐞 Hiba", "🐞 Hibabejelentés", true,
            "Írd le, mi történt, és mit csináltál előtte. Minél pontosabb, annál hamarabb javítjuk.",
            "pl. A Jegyek oldalon nem jelenik meg a matek átlag, amióta…",
            "Írd le pár szóban, mi a hiba.", "Köszönjük, megkaptuk a bejelentést! 🙏",
            "Hibabejelentés", "bugreport", SentryLevel.WARNING);
    public static final Kind IDEA = new Kind("idea", "💡 Ötlet", "💡 Ötlet", false,
            "Mi hiányzik, vagy mit csinálnál másképp? Minden ötletet elolvasunk.",
            "pl. Jó lenne, ha a Táskában a holnapi házik is látszanának…",
            "Írd le pár szóban az ötleted.", "Köszönjük az ötletet! 💡",
            "Ötlet", "idea", SentryLevel.INFO);
    public static final Kind MSG = new Kind("msg", "💬 Üzenet", "💬 Írj nekünk", false,
            "Kérdésed van, vagy csak írnál nekünk? Az üzenet a fejlesztőkhöz érkezik. Ha választ szeretnél, add meg, hol érünk el.",
            "pl. Sziasztok! Az lenne a kérdésem, hogy…", "Írj legalább pár szót.",
            "Köszönjük, megkaptuk az üzeneted! ✉️", "Üzenet",
            "message", SentryLevel.INFO);

    /**
     * Any other key, including null, falls back to BUG, and comparing against the literals avoids
     * a null dereference.
     */
    public static Kind kind(String key) { return "idea".equals(key) ? IDEA : "msg".equals(key) ? MSG : BUG; }
}
