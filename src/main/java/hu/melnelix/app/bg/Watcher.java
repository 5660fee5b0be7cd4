/*
 * Runs the two background notification jobs. run fetches fresh data, turns grades, homework,
 * tests, absences and timetable changes into keyed title/text pairs, and compares each category's
 * keys with the set stored for the account, so it posts only what is new. evening builds one
 * summary of tomorrow from lessons, unfinished homework and tests. Both first load the saved
 * bundle so a newly started process has data, and both call Notifs.ran when they reach their end;
 * seen keys live in the "watcher" preferences, one string set per account and category.
 */
package hu.melnelix.app.bg;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

/**
 * A háttér-ellenőrzés: lekéri a friss adatokat, összeveti azzal, amit legutóbb látott, és
 * értesít az új jegyekről, házikról, számonkérésekről, hiányzásokról és órarend-változásokról.
 * Az evening a másnap összefoglalója.
 */
public final class Watcher {

    private Watcher() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("watcher", Context.MODE_PRIVATE);
    }

    /** Betölti a mentett adatokat, ha a folyamat most indult, és a fiók adatai még nincsenek bent. */
    static void loadCached() {
        // Fills St only when it holds no raw data, so it never overwrites what the running app has
        // already loaded.
        if (St.raw.isEmpty()) St.applyBundle(St.cachedBundle(), false);
    }

    public static void run(Context c) {
        Store.Account acc = Store.account();
        if (acc == null) return;
        loadCached();
        St.Bundle b;
        try {
            b = St.fetchBundle(true);
        } catch (Exception e) {
            // A fetch failure is rethrown unchecked, so nothing is compared or stored and
            // Notifs.ran is not reached for this run.
            throw new RuntimeException(e);
        }
        St.applyBundle(b, true);
        String ukey = acc.ukey;
        // Maps category name to (item key to {title, text}); the insertion order grades, homework,
        // tests, absences, timetable must stay in step with the open array below.
        Map<String, Map<String, String[]>> now = new LinkedHashMap<>();
        Map<String, String[]> grades = new LinkedHashMap<>();
        for (Models.Grade g : St.numericGrades())
            grades.put(g.id, new String[]{"Új jegy: " + g.value + " " + St.subjName(g.subject),
                    g.topic.isEmpty() ? g.typeLabel : g.topic});
        now.put("grades", grades);
        Map<String, String[]> hw = new LinkedHashMap<>();
        for (Models.Homework h : St.homework())
            if (!h.own) hw.put(h.id, new String[]{"Új házi: " + St.subjName(h.subject),
                    (h.due == null ? "" : "Határidő: " + Dt.relDay(h.due.toLocalDate()) + " · ") + Fmt.stripHtml(h.text)});
        now.put("homework", hw);
        Map<String, String[]> tests = new LinkedHashMap<>();
        for (Models.TestItem t : St.tests())
            tests.put(t.id, new String[]{"Új számonkérés: " + St.subjName(t.subject),
                    (t.date == null ? "" : Dt.relDay(t.date.toLocalDate()) + " · ") + t.topic});
        now.put("tests", tests);
        Map<String, String[]> abs = new LinkedHashMap<>();
        for (Models.Absence a : St.absences()) {
            if (a.date == null) continue;
            // Absences are keyed by date, lesson number, subject and type, so the same absence
            // keeps its key between runs.
            String id = a.date + "|" + a.nr + "|" + a.subject + "|" + a.type;
            abs.put(id, new String[]{a.late > 0 ? "Késés rögzítve" : "Hiányzás rögzítve",
                    Dt.fmtDate(a.date) + " " + (a.nr == null ? "" : a.nr + ". óra ") + St.subjName(a.subject)});
        }
        now.put("absences", abs);
        Map<String, String[]> tt = new LinkedHashMap<>();
        for (Models.Lesson l : St.lessons()) {
            if (l.fake || l.start == null || l.start.toLocalDate().isBefore(Dt.today()) || (!l.off && l.sub.isEmpty())) continue;
            // The key includes off and sub, so a lesson whose substitute changes, or that goes
            // from substituted to cancelled, counts as new.
            String id = l.id + "|" + l.off + "|" + l.sub;
            tt.put(id, new String[]{"Órarend-változás: " + St.subjName(l.subject),
                    Dt.relDay(l.start.toLocalDate()) + " " + (l.nr == null ? "" : l.nr + ". óra") + " · "
                            + (l.off ? "elmarad" : "helyettesít: " + St.teacherName(l.sub))});
        }
        now.put("timetable", tt);

        SharedPreferences sp = sp(c);
        SharedPreferences.Editor ed = sp.edit();
        // Indexed by k, which counts categories in the order of now; the tests entry opens the
        // homework screen.
        String[] open = {"grades", "homework", "homework", "absences", "timetable"};
        int k = 0;
        for (Map.Entry<String, Map<String, String[]>> e : now.entrySet()) {
            String key = ukey + ":" + e.getKey();
            Set<String> seen = sp.getStringSet(key, null);
            Map<String, String[]> cur = e.getValue();
            // ha a végpont nem jött meg, a régi listát megtartjuk, hogy később ne jelezzen újnak
            if (seen != null && cur.isEmpty() && !seen.isEmpty()) { k++; continue; }
            // A null set means this category was never stored for the account: nothing is posted,
            // and only the baseline is saved below. Example: seen {a, b} and current {a, b, c}
            // give fresh = [c].
            if (seen != null) {
                List<String[]> fresh = new ArrayList<>();
                for (Map.Entry<String, String[]> i : cur.entrySet())
                    if (!seen.contains(i.getKey())) fresh.add(i.getValue());
                if (fresh.size() == 1) {
                    // A single new item gets an id hashed from category, title and text, so
                    // different single items stand side by side.
                    Notifs.post(c, (e.getKey() + fresh.get(0)[0] + fresh.get(0)[1]).hashCode(), Notifs.CH_NEW,
                            fresh.get(0)[0], fresh.get(0)[1], open[k]);
                } else if (fresh.size() > 1) {
                    StringBuilder sb = new StringBuilder();
                    for (String[] f : fresh) sb.append(f[0]).append(f[1].isEmpty() ? "" : " – " + f[1]).append('\n');
                    // Several new items share the category's hash id, so a later batch replaces
                    // the earlier summary; the text lists one item per line.
                    Notifs.post(c, e.getKey().hashCode(), Notifs.CH_NEW,
                            fresh.size() + " újdonság: " + fresh.get(0)[0], sb.toString().trim(), open[k]);
                }
            }
            // The stored set is replaced by the current keys, so an item that drops out and later
            // returns is reported again.
            ed.putStringSet(key, new HashSet<>(cur.keySet()));
            k++;
        }
        ed.apply();
        Notifs.ran(c, null);
    }

    /** A holnapi nap összefoglalója: órák, házik és számonkérések. */
    public static void evening(Context c) {
        if (Store.account() == null) return;
        loadCached();
        try {
            St.applyBundle(St.fetchBundle(true), true);
        } catch (Exception ignored) {
            // a mentett adatokból is elkészül
        }
        LocalDate tomorrow = Dt.today().plusDays(1);
        List<Models.Lesson> lessons = new ArrayList<>();
        List<Models.Lesson> all = new ArrayList<>(St.lessons());
        Models.Raw next = St.weekCache.get(Dt.iso(Dt.mondayOf(tomorrow)));
        // When tomorrow starts a new week, for example today is Sunday and tomorrow is Monday,
        // that week's lessons come from its cached entry if there is one; otherwise only
        // St.lessons are checked.
        if (next != null && !Dt.mondayOf(tomorrow).equals(Dt.mondayOf(Dt.today())))
            all.addAll(hu.melnelix.app.data.Norm.lessons(next.data));
        for (Models.Lesson l : all)
            if (!l.off && Dt.sameDay(l.start, tomorrow)) lessons.add(l);
        int hw = 0;
        for (Models.Homework h : St.homework()) if (!h.done && Dt.sameDay(h.due, tomorrow)) hw++;
        List<String> tests = new ArrayList<>();
        for (Models.TestItem t : St.tests()) if (Dt.sameDay(t.date, tomorrow)) tests.add(St.subjName(t.subject));
        // With nothing due tomorrow no notification is posted, but the run is still recorded.
        if (lessons.isEmpty() && hw == 0 && tests.isEmpty()) { Notifs.ran(c, null); return; }
        // Sorting first makes the first entry give the start time and lists the subject names in
        // timetable order.
        lessons.sort((a, b) -> a.start.compareTo(b.start));
        StringBuilder sb = new StringBuilder();
        if (!lessons.isEmpty()) {
            sb.append(lessons.size()).append(" óra, ").append(Dt.fmtTime(lessons.get(0).start)).append("-kor kezdesz: ");
            List<String> names = new ArrayList<>();
            for (Models.Lesson l : lessons) names.add(St.subjName(l.subject));
            sb.append(String.join(", ", names)).append('.');
        }
        if (hw > 0) sb.append(sb.length() > 0 ? "\n" : "").append(hw).append(" házi határideje holnap.");
        if (!tests.isEmpty()) sb.append(sb.length() > 0 ? "\n" : "").append("Számonkérés: ").append(String.join(", ", tests)).append('.');
        // The fixed id 1900 makes each evening's summary replace the previous one.
        Notifs.post(c, 1900, Notifs.CH_EVENING, "Holnap: " + Dt.longDay(tomorrow), sb.toString(), "timetable");
        Notifs.ran(c, null);
    }
}
