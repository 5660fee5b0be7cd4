package hu.melnelix.app.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import hu.melnelix.app.util.Dt;

/**
 * The app state: the signed-in account's settings and the latest answer of every endpoint, with
 * the fetch rules (cache lifetimes, 429 cooldown, stale fallback) and the lists the screens read.
 */
public final class St {
    private St() {}

    public static Prefs prefs = new Prefs();
    /** Endpoint key → latest answer. */
    public static final Map<String, Models.Raw> raw = new ConcurrentHashMap<>();
    /** Endpoint key → error text of the last refresh. */
    public static final Map<String, String> errors = new ConcurrentHashMap<>();
    public static final Map<String, String> LABELS = new LinkedHashMap<>();
    /** ISO Monday → that week's timetable answer. */
    public static final Map<String, Models.Raw> weekCache = new ConcurrentHashMap<>();
    /** Runs when a refresh brings a changed timetable. */
    public static Runnable onTimetable;

    static {
        LABELS.put("tanulo", "adatlap");
        LABELS.put("jegyek", "jegyek");
        LABELS.put("orarend", "órarend");
        LABELS.put("mulasztasok", "mulasztások");
        LABELS.put("hazi", "házi feladatok");
        LABELS.put("szamonkeres", "számonkérések");
        LABELS.put("feljegyzesek", "feljegyzések");
    }

    /** Epoch seconds of each endpoint's last successful fetch. */
    private static final Map<String, Long> fetchedAt = new ConcurrentHashMap<>();
    /** Ids of KRÉTA homework the user marked done. */
    private static final Set<String> doneIds = Collections.synchronizedSet(new HashSet<>());
    private static volatile long cooldownUntil;
    private static volatile long lastCallMs;

    /** The outcome of one fetch round. relogin is set when the login has to be renewed. */
    public static final class Bundle {
        public Object relogin;
        public boolean stale, throttled;
        public long waitSec, cooldownSec;
        public final Map<String, Models.Raw> data = new LinkedHashMap<>();
        public final Map<String, String> errors = new LinkedHashMap<>();
        public final Map<String, Long> at = new LinkedHashMap<>();
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /**
     * Fetches the endpoints that are due. limited skips those younger than their CACHE_TTL;
     * otherwise only those younger than FORCE_MIN_AGE are skipped. A 429 answer starts a cooldown.
     */
    public static Bundle fetchBundle(boolean limited) throws Exception {
        Bundle b = new Bundle();
        Store.Account acc = Store.account();
        if (acc == null) { b.relogin = "no account"; return b; }
        long now = now();
        if (cooldownUntil > now) {
            b.throttled = true;
            b.cooldownSec = cooldownUntil - now;
            return b;
        }
        long wait = Long.MAX_VALUE;
        for (String key : Config.ENDPOINTS.keySet()) {
            Long at = fetchedAt.get(key);
            long min = limited ? Config.CACHE_TTL.get(key) : Config.FORCE_MIN_AGE;
            if (at != null && raw.containsKey(key) && now - at < min) {
                wait = Math.min(wait, min - (now - at));
                continue;
            }
            try {
                Models.Raw r = fetch(acc, key, key.equals("orarend") ? weekParams(Dt.mondayOf(Dt.today())) : null);
                b.data.put(key, r);
                b.at.put(key, now);
            } catch (Kreta.KretaError e) {
                if (e.relogin()) { b.relogin = e; return b; }
                if (e.status == 429) {
                    cooldownUntil = now() + Config.COOLDOWN_429;
                    b.cooldownSec = Config.COOLDOWN_429;
                    b.throttled = true;
                    break;
                }
                b.errors.put(key, e.getMessage());
            } catch (Exception e) {
                b.errors.put(key, String.valueOf(e.getMessage()));
            }
        }
        if (b.data.isEmpty() && b.errors.isEmpty() && b.cooldownSec == 0) b.throttled = true;
        b.stale = !b.errors.isEmpty();
        b.waitSec = b.throttled && wait != Long.MAX_VALUE ? wait : 0;
        return b;
    }

    private static Map<String, String> weekParams(LocalDate monday) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("datumTol", Dt.iso(monday) + "T00:00:00");
        p.put("datumIg", Dt.iso(monday.plusDays(6)) + "T23:59:59");
        return p;
    }

    private static Models.Raw fetch(Store.Account acc, String key, Map<String, String> params) throws Exception {
        long gap = lastCallMs + Config.MIN_GAP_MS - System.currentTimeMillis();
        if (gap > 0 && !acc.demo) Thread.sleep(gap);
        lastCallMs = System.currentTimeMillis();
        String body = acc.demo ? Demo.data(acc.ukey, key, params).toString()
                : Kreta.get(acc, Config.ENDPOINTS.get(key), params);
        return parse(body, false);
    }

    private static Models.Raw parse(String body, boolean stale) {
        Object data;
        try {
            data = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
        } catch (Exception e) {
            data = new JSONArray();
        }
        return new Models.Raw(body, data, stale);
    }

    /** One week's timetable; a failed fetch falls back to the cached week, marked stale. */
    public static Models.Raw fetchWeek(LocalDate monday, boolean force) throws Exception {
        Store.Account acc = Store.account();
        if (acc == null) throw new Kreta.KretaError("Nincs bejelentkezett fiók", 401, "login", "");
        String key = Dt.iso(monday);
        Models.Raw cached = weekCache.get(key);
        if (cached != null && !cached.stale && !force) return cached;
        try {
            return fetch(acc, "orarend", weekParams(monday));
        } catch (Kreta.KretaError e) {
            if (e.relogin() || cached == null) throw e;
            return new Models.Raw(cached.body, cached.data, true);
        }
    }

    /**
     * Puts a bundle's answers in place and returns the endpoint keys whose body changed. fresh marks
     * a network bundle: its errors replace the old ones, the result is saved and its timetable
     * becomes this week's cached week.
     */
    public static List<String> applyBundle(Bundle b, boolean fresh) {
        List<String> changed = new ArrayList<>();
        if (b == null) return changed;
        for (Map.Entry<String, Models.Raw> e : b.data.entrySet()) {
            Models.Raw old = raw.get(e.getKey());
            if (old == null || !old.body.equals(e.getValue().body)) changed.add(e.getKey());
            raw.put(e.getKey(), e.getValue());
        }
        fetchedAt.putAll(b.at);
        if (fresh) {
            errors.clear();
            errors.putAll(b.errors);
            for (String k : b.errors.keySet()) {
                Models.Raw old = raw.get(k);
                if (old != null) raw.put(k, new Models.Raw(old.body, old.data, true));
            }
            if (!b.data.isEmpty()) saveCache();
            // The new timetable is this week's, so the timetable's cached week follows it.
            Models.Raw week = b.data.get("orarend");
            if (week != null) weekCache.put(Dt.iso(Dt.mondayOf(Dt.today())), week);
        }
        if (changed.contains("orarend") && onTimetable != null) onTimetable.run();
        return changed;
    }

    /** The saved answers of the signed-in account, younger than STALE_MAX. */
    public static Bundle cachedBundle() {
        Bundle b = new Bundle();
        Store.Account acc = Store.account();
        if (acc == null) return b;
        JSONObject c = Store.loadCache(acc.ukey);
        if (c == null) return b;
        JSONObject eps = c.optJSONObject("endpoints");
        long now = now();
        if (eps != null) for (String key : Config.ENDPOINTS.keySet()) {
            JSONObject e = eps.optJSONObject(key);
            if (e == null || now - e.optLong("at") > Config.STALE_MAX) continue;
            b.data.put(key, parse(e.optString("body"), false));
            b.at.put(key, e.optLong("at"));
        }
        JSONArray done = c.optJSONArray("done");
        if (done != null) for (int i = 0; i < done.length(); i++) doneIds.add(done.optString(i));
        return b;
    }

    private static void saveCache() {
        Store.Account acc = Store.account();
        if (acc == null) return;
        try {
            JSONObject eps = new JSONObject();
            for (Map.Entry<String, Models.Raw> e : raw.entrySet()) {
                Long at = fetchedAt.get(e.getKey());
                eps.put(e.getKey(), new JSONObject().put("body", e.getValue().body).put("at", at == null ? now() : at));
            }
            JSONArray done;
            synchronized (doneIds) { done = new JSONArray(doneIds); }
            Store.saveCache(acc.ukey, new JSONObject().put("endpoints", eps).put("done", done));
        } catch (Exception e) {
            Feedback.keep("St.saveCache", e);
        }
    }

    /** Forgets everything held for the previous account. */
    public static void reset() {
        prefs = new Prefs();
        raw.clear();
        errors.clear();
        weekCache.clear();
        fetchedAt.clear();
        doneIds.clear();
        cooldownUntil = 0;
    }

    /** Saves the settings of the signed-in account. */
    public static void persist() {
        Store.Account acc = Store.account();
        if (acc != null) Store.savePrefs(acc.ukey, prefs);
    }

    /** Saves settings and data at once, before the app goes to the background. */
    public static void flushNow() {
        persist();
        if (!raw.isEmpty()) saveCache();
    }

    /** Epoch seconds of the newest fetch, or null when nothing was fetched. */
    public static Double freshest() {
        Long best = null;
        for (Long v : fetchedAt.values()) if (best == null || v > best) best = v;
        return best == null ? null : best.doubleValue();
    }

    private static Object data(String key) {
        Models.Raw r = raw.get(key);
        return r == null ? null : r.data;
    }

    /** KRÉTA homework and own homework, by due date. */
    public static List<Models.Homework> homework() {
        List<Models.Homework> out = Norm.homework(data("hazi"));
        for (Models.Homework h : out) if (doneIds.contains(h.id)) h.done = true;
        for (Models.Plan p : prefs.myHomework) {
            Models.Homework h = new Models.Homework();
            h.id = p.id;
            h.subject = p.subject;
            h.text = p.body;
            h.due = Norm.dateTime(p.due);
            if (h.due == null) continue;
            h.given = h.due;
            h.done = p.done;
            h.own = true;
            out.add(h);
        }
        out.sort((a, b) -> a.due.compareTo(b.due));
        return out;
    }

    public static void setHomeworkDone(Models.Homework h, boolean done) {
        h.done = done;
        if (h.own) {
            for (Models.Plan p : prefs.myHomework) if (p.id.equals(h.id)) p.done = done;
            persist();
        } else {
            if (done) doneIds.add(h.id); else doneIds.remove(h.id);
            saveCache();
        }
    }

    public static List<Models.TestItem> tests() { return Norm.tests(data("szamonkeres")); }

    /** The current week's lessons. */
    public static List<Models.Lesson> lessons() {
        return fillTestLessons(Norm.lessons(data("orarend")), Dt.mondayOf(Dt.today()));
    }

    /** The lessons of the week that starts on monday: this week's, else the cached week's; null while it is not fetched. */
    public static List<Models.Lesson> lessonsOf(LocalDate monday) {
        if (monday.equals(Dt.mondayOf(Dt.today()))) return lessons();
        Models.Raw r = weekCache.get(Dt.iso(monday));
        return r == null ? null : fillTestLessons(Norm.lessons(r.data), monday);
    }

    public static List<Models.Absence> absences() { return Norm.absences(data("mulasztasok")); }

    /** Every grade; in good-student mode each number grade shows as a 5. */
    private static List<Models.Grade> grades() {
        List<Models.Grade> out = Norm.grades(data("jegyek"));
        if (prefs.goodStudent) for (Models.Grade g : out) if (g.value != null) g.value = 5;
        return out;
    }

    /** Mid-year grades with a number value, newest first. */
    public static List<Models.Grade> numericGrades() {
        List<Models.Grade> out = new ArrayList<>();
        for (Models.Grade g : grades()) if (!g.isTerm && g.value != null) out.add(g);
        return out;
    }

    /** Half-year and year-end grades. */
    public static List<Models.Grade> termGrades() {
        List<Models.Grade> out = new ArrayList<>();
        for (Models.Grade g : grades()) if (g.isTerm) out.add(g);
        return out;
    }

    /** Numeric grades grouped by subject, hidden subjects left out, subjects in name order. */
    public static List<Models.SubjectAvg> bySubject() {
        Map<String, List<Models.Grade>> m = new HashMap<>();
        for (Models.Grade g : numericGrades()) if (!prefs.hiddenSubjects.contains(g.subject)) m.computeIfAbsent(g.subject, k -> new ArrayList<>()).add(g);
        List<Models.SubjectAvg> out = new ArrayList<>();
        for (String s : new TreeSet<>(m.keySet())) out.add(new Models.SubjectAvg(s, m.get(s), avgOf(m.get(s))));
        return out;
    }

    /** The average of the numeric grades, weighted when prefs.weighted; null when there are none. */
    public static Double avgOf(List<Models.Grade> list) {
        double sum = 0, w = 0;
        for (Models.Grade g : list) {
            if (g.value == null) continue;
            double k = prefs.weighted ? g.weight : 1.0;
            sum += g.value * k;
            w += k;
        }
        return w > 0 ? sum / w : null;
    }

    /** Every subject named by grades, lessons, homework and tests, in name order. */
    public static List<String> allSubjects() {
        Set<String> s = new TreeSet<>();
        for (Models.Grade g : grades()) s.add(g.subject);
        for (Models.Lesson l : Norm.lessons(data("orarend"))) s.add(l.subject);
        for (Models.Homework h : Norm.homework(data("hazi"))) s.add(h.subject);
        for (Models.TestItem t : tests()) s.add(t.subject);
        s.remove("");
        return new ArrayList<>(s);
    }

    /** The shown name of a subject key: the own name from prefs.names when set. */
    public static String subjName(String key) {
        if (key == null || key.isEmpty()) return "Ismeretlen tantárgy";
        String own = prefs.names.get(key);
        return own == null || own.isEmpty() ? key : own;
    }

    /** A teacher's name as shown, "" when unknown. */
    public static String teacherName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * With prefs.devFillTimetable, every school day of the week that has no lesson gets five fake
     * lessons from the known subjects; the list keeps time order.
     */
    public static List<Models.Lesson> fillTestLessons(List<Models.Lesson> lessons, LocalDate monday) {
        if (!prefs.devFillTimetable) return lessons;
        List<String> subs = allSubjects();
        if (subs.isEmpty()) subs = Collections.singletonList("Teszt óra");
        List<Models.Lesson> out = new ArrayList<>(lessons);
        for (int d = 0; d < 5; d++) {
            LocalDate day = monday.plusDays(d);
            boolean any = false;
            for (Models.Lesson l : lessons) if (Dt.sameDay(l.start, day)) { any = true; break; }
            if (any) continue;
            for (int n = 1; n <= 5; n++) {
                Models.Lesson l = new Models.Lesson();
                l.id = "fake" + Dt.iso(day) + "_" + n;
                l.nr = n;
                l.start = LocalDateTime.of(day, LocalTime.of(7 + n, 0));
                l.end = l.start.plusMinutes(45);
                l.subject = l.name = subs.get((d * 5 + n) % subs.size());
                l.fake = true;
                out.add(l);
            }
        }
        out.sort((a, b) -> a.start.compareTo(b.start));
        return out;
    }
}
