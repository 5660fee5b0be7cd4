/*
 * Converts parsed KRÉTA JSON answers into Models lists for the screens, with no state of its own.
 * Each public list method treats its input as an array, skips entries that are not objects, and
 * fills every text field through the str helper so that absent values become "". All timestamps
 * pass through dateTime; an entry whose key date is missing or unparsable is dropped or given a
 * fallback date. Grades, lessons, tests and absences come back sorted, while homework keeps the
 * order of the input.
 */
package hu.melnelix.app.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import hu.melnelix.app.util.J;

/** Turns KRÉTA JSON answers into Models objects, sorted as the screens show them. */
public final class Norm {
    private Norm() {}

    /**
     * Anything other than a JSONArray, such as null or an error JSONObject, becomes an empty
     * array, so the list methods return an empty list instead of failing.
     */
    private static JSONArray arr(Object data) {
        return data instanceof JSONArray ? (JSONArray) data : new JSONArray();
    }

    /**
     * Turns a missing value into "" so callers can call isEmpty and equals on model fields without
     * null checks.
     */
    private static String str(JSONObject o, String key) {
        String v = J.str(o, key);
        return v == null ? "" : v;
    }

    /**
     * Reads the "Nev" field of a nested object, for example the name inside "Tantargy".
     */
    private static String nev(JSONObject o, String key) {
        return str(J.obj(o, key), "Nev");
    }

    /**
     * Rounds to the nearest int, so 4.4 gives 4 and 4.5 gives 5; gives null when the number is
     * absent.
     */
    private static Integer integer(JSONObject o, String key) {
        Double d = J.num(o, key);
        return d == null ? null : (int) Math.round(d);
    }

    private static LocalDateTime date(JSONObject o, String key) {
        return dateTime(str(o, key));
    }

    /** Reads "2024-09-02T08:00:00", with an optional zone suffix that is turned to local time. */
    public static LocalDateTime dateTime(String s) {
        // Null or empty input gives null, the value callers read as a missing date.
        if (s == null || s.isEmpty()) return null;
        try {
            // A zoned string is shifted to the device's zone: "2024-09-02T06:00:00Z" on a UTC+2
            // system gives 08:00 local time.
            if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$"))
                return OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            // A value of ten characters or fewer is read as a bare date, so "2024-09-02" becomes
            // midnight of that day.
            return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
        } catch (Exception e) {
            // Any parse failure also gives null, so callers either skip the entry or substitute
            // another date.
            return null;
        }
    }

    /** Grades, newest first. */
    public static List<Models.Grade> grades(Object data) {
        List<Models.Grade> out = new ArrayList<>();
        JSONArray a = arr(data);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Models.Grade g = new Models.Grade();
            g.id = str(o, "Uid");
            g.subject = nev(o, "Tantargy");
            g.value = integer(o, "SzamErtek");
            // Values outside 1–5 count as non-numeric, which keeps them out of averages.
            if (g.value != null && (g.value < 1 || g.value > 5)) g.value = null;
            Double w = J.num(o, "SulySzazalekErteke");
            // Turns a percentage into a multiplier: 200 gives 2.0 and 50 gives 0.5.
            g.weight = w == null ? 1.0 : w / 100.0;
            g.date = date(o, "KeszitesDatuma");
            g.recorded = date(o, "RogzitesDatuma");
            // The recording time falls back to the creation time.
            if (g.recorded == null) g.recorded = g.date;
            g.topic = str(o, "Tema");
            g.teacher = str(o, "ErtekeloTanarNeve");
            g.mode = str(J.obj(o, "Mod"), "Leiras");
            g.kind = nev(o, "ErtekFajta");
            g.type = nev(o, "Tipus");
            g.typeLabel = typeLabel(g.type);
            g.text = str(o, "SzovegesErtek");
            // A grade with no text shows its number, so 4 becomes "4".
            if (g.text.isEmpty() && g.value != null) g.text = String.valueOf(g.value);
            // Any non-empty type other than the mid-year code marks a term grade; an empty type
            // counts as mid-year.
            g.isTerm = !g.type.isEmpty() && !g.type.equals("evkozi_jegy_ertekeles");
            // Dropping grades with no date also keeps null out of the sort comparator below.
            if (g.date != null) out.add(g);
        }
        // Newest first; grades with equal dates keep their input order because List.sort is
        // stable.
        out.sort(Comparator.comparing((Models.Grade g) -> g.date).reversed());
        return out;
    }

    /**
     * Known type codes get Hungarian labels; an unknown code is shown as it stands.
     */
    private static String typeLabel(String type) {
        switch (type) {
            case "evkozi_jegy_ertekeles": return "Évközi";
            case "I_ne_jegy_ertekeles": return "I. negyedéves";
            case "felevi_jegy_ertekeles": return "Félévi";
            case "III_ne_jegy_ertekeles": return "III. negyedéves";
            case "evvegi_jegy_ertekeles": return "Év végi";
            default: return type;
        }
    }

    /** Lessons in time order. */
    public static List<Models.Lesson> lessons(Object data) {
        List<Models.Lesson> out = new ArrayList<>();
        JSONArray a = arr(data);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Models.Lesson l = new Models.Lesson();
            l.id = str(o, "Uid");
            l.start = date(o, "KezdetIdopont");
            l.end = date(o, "VegIdopont");
            // Both ends are required, so a lesson without them is skipped before any other field
            // is read.
            if (l.start == null || l.end == null) continue;
            l.subject = nev(o, "Tantargy");
            l.name = str(o, "Nev");
            // When there is no subject name, the lesson's own name stands in for it.
            if (l.subject.isEmpty()) l.subject = l.name;
            l.teacher = str(o, "TanarNeve");
            l.sub = str(o, "HelyettesTanarNeve");
            l.room = str(o, "TeremNeve");
            l.topic = str(o, "Tema");
            l.nr = integer(o, "Oraszam");
            // A lesson counts as cancelled only when its state name is exactly "Elmaradt".
            l.off = nev(o, "Allapot").equals("Elmaradt");
            l.hwId = str(o, "HaziFeladatUid");
            l.testId = str(o, "BejelentettSzamonkeresUid");
            // The homework and test flags follow from whether a linked id is present.
            l.hw = !l.hwId.isEmpty();
            l.test = !l.testId.isEmpty();
            out.add(l);
        }
        out.sort(Comparator.comparing((Models.Lesson l) -> l.start));
        return out;
    }

    public static List<Models.Homework> homework(Object data) {
        List<Models.Homework> out = new ArrayList<>();
        JSONArray a = arr(data);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Models.Homework h = new Models.Homework();
            h.id = str(o, "Uid");
            h.subject = str(o, "TantargyNeve");
            h.teacher = str(o, "RogzitoTanarNeve");
            h.text = str(o, "Szoveg");
            h.given = date(o, "FeladasDatuma");
            h.due = date(o, "HataridoDatuma");
            // optBoolean gives false when the key is absent or not a boolean.
            h.done = o.optBoolean("IsMegoldva");
            // The due date is required; the given date falls back to it. No sort follows, because
            // St.homework sorts after it adds the user's own homework.
            if (h.due == null) continue;
            if (h.given == null) h.given = h.due;
            out.add(h);
        }
        return out;
    }

    public static List<Models.TestItem> tests(Object data) {
        List<Models.TestItem> out = new ArrayList<>();
        JSONArray a = arr(data);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Models.TestItem t = new Models.TestItem();
            t.id = str(o, "Uid");
            t.date = date(o, "Datum");
            // A test without a parsable date is dropped.
            if (t.date == null) continue;
            t.subject = str(o, "TantargyNeve");
            t.teacher = str(o, "RogzitoTanarNeve");
            t.topic = str(o, "Temaja");
            t.kind = str(J.obj(o, "Modja"), "Leiras");
            t.nr = integer(o, "OrarendiOraOraszama");
            out.add(t);
        }
        out.sort(Comparator.comparing((Models.TestItem t) -> t.date));
        return out;
    }

    /** Absences, newest first. */
    public static List<Models.Absence> absences(Object data) {
        List<Models.Absence> out = new ArrayList<>();
        JSONArray a = arr(data);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Models.Absence ab = new Models.Absence();
            ab.date = date(o, "Datum");
            if (ab.date == null) continue;
            ab.subject = nev(o, "Tantargy");
            ab.nr = integer(o, "Oraszam");
            String st = str(o, "IgazolasAllapota");
            ab.ok = st.equals("Igazolt");
            // ok and na cannot both be true; any other state leaves both false.
            ab.na = st.equals("Igazolando");
            Integer late = integer(o, "KesesPercben");
            // A missing lateness is stored as 0 minutes.
            ab.late = late == null ? 0 : late;
            ab.type = nev(o, "Tipus");
            out.add(ab);
        }
        // Newest first, as with grades.
        out.sort(Comparator.comparing((Models.Absence x) -> x.date).reversed());
        return out;
    }
}
