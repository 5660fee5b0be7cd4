/*
 * Produces fake API responses for demo mode, using the same endpoint names as the real ones. Every
 * value is drawn from java.util.Random seeded by a hash of sub and a per-purpose salt, so the same
 * sub gets the same data on the same day. data dispatches to one factory per endpoint. The
 * timetable and the announced tests both derive from timetable and slots, which reuse one seed per
 * calendar day, so a test flagged in a timetable lesson reappears in the test list with a matching
 * uid. All dates are relative to the current day, so the output shifts as days pass.
 */
package hu.melnelix.app.data;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Demó mód: a végpontok adatait egy determinisztikus magból generáljuk,
 * hogy ugyanaz a fiók ugyanazt a demót kapja vissza.
 */
public final class Demo {

    public static final String INST = "demo";

    private Demo() {}

    /* ---------- Alap-adatok ---------- */

    /** Tantárgy + tanár nevének párjai. */
    private static final String[][] SUBJECTS = {
            {"Matematika", "Kovács Éva"}, {"Magyar nyelv és irodalom", "Szabó Katalin"},
            {"Történelem", "Tóth Gábor"}, {"Angol nyelv", "Nagy Anna"},
            {"Fizika", "Horváth Péter"}, {"Kémia", "Varga Zsuzsa"},
            {"Biológia", "Molnár Ildikó"}, {"Földrajz", "Kiss László"},
            {"Informatika", "Farkas Dávid"}, {"Testnevelés", "Balogh Tamás"},
            {"Ének-zene", "Papp Mária"}, {"Német nyelv", "Simon Judit"}
    };

    /** Osztályzat-fajták: leírás + tipikus súly. */
    private static final Object[][] GRADE_KINDS = {
            {"Dolgozat", 200}, {"Témazáró dolgozat", 300}, {"Felelet", 100},
            {"Röpdolgozat", 100}, {"Házi feladat", 50}, {"Órai munka", 100}
    };

    /**
     * Shared by grades and announced tests, each picking from it with its own generator.
     */
    private static final String[] TOPICS = {
            "Másodfokú egyenletek", "Az első világháború", "Present perfect",
            "Newton törvényei", "Sav-bázis reakciók", "A sejt felépítése",
            "Európa éghajlata", "Függvények", "Programozási alapok", "Verselemzés",
            "Állóképesség", "Mozgások"
    };

    /**
     * Some entries contain %d and some don't; String.format ignores the unused page-number
     * argument for the latter.
     */
    private static final String[] HW_TEXTS = {
            "Tankönyv %d. oldal 3–5. feladat", "Szószedet tanulása a következő órára",
            "Munkafüzet %d. oldal kitöltése", "Készíts vázlatot a tanult anyagból",
            "Gyakorló feladatok a %d. oldalról", "Olvasd el a leckét, és jegyzetelj"
    };

    /**
     * Second precision without a zone, e.g. a lesson start formats as ...T09:50:00.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static String iso(LocalDateTime dt) { return dt.format(ISO); }

    /**
     * Midnight of the current day, so relative dates land on day boundaries plus any fixed time
     * offset.
     */
    private static LocalDateTime today() { return LocalDate.now().atStartOfDay(); }

    /* ---------- Determinisztikus generátor ---------- */

    private static Random rng(String sub, String salt) {
        // The salt keeps the streams apart: each endpoint, day or lesson gets its own seed, so
        // adding draws in one generator leaves the others unchanged.
        String s = sub + ":" + salt;
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) {
            // Polynomial string hash over a long; overflow simply wraps, which keeps the seed
            // deterministic.
            h = 31 * h + s.charAt(i);
        }
        return new Random(h);
    }

    private static <T> T pick(Random r, T[] arr) {
        // Throws on an empty array; every array passed here is non-empty.
        return arr[r.nextInt(arr.length)];
    }

    private static int between(Random r, int lo, int hi) {
        // Inclusive at both ends, e.g. between(r, 7, 12) returns 7 to 12 because nextInt(6) yields
        // 0 to 5.
        return lo + r.nextInt(hi - lo + 1);
    }

    private static JSONObject nev(String n) throws JSONException {
        return new JSONObject().put("Nev", n);
    }

    /* ---------- Belső modell ---------- */

    /** Egy óra a demó-órarendből. */
    private static final class Slot {
        /**
         * off selects the Elmaradt state, sub adds a substitute teacher, hw marks homework and
         * test an announced test; all are drawn in slots.
         */
        String uid, subj, teacher, room;
        LocalDateTime start;
        int nr;
        boolean off, sub, hw, test;
    }

    /* ---------- Órarend-generálás ---------- */

    /** Determinisztikus heti tervrács: 5 munkanap, naponta 5–7 óra. */
    private static String[][][] timetable(String sub) {
        // The fixed "tt" salt makes the weekly grid identical every week; only the per-day lesson
        // flags vary.
        Random r = rng(sub, "tt");
        int[] classLensOptions = {5, 6, 7};
        String[][][] days = new String[5][][];
        for (int day = 0; day < 5; day++) {
            int classLen = classLensOptions[r.nextInt(3)];
            String[][] classes = new String[classLen][];
            for (int cls = 0; cls < classLen; cls++) {
                // Each lesson draws independently, so a subject may repeat within one day.
                classes[cls] = SUBJECTS[r.nextInt(SUBJECTS.length)];
            }
            days[day] = classes;
        }
        return days;
    }

    /** Az adott nap órái; az órák állapota a napra jellemző magból jön. */
    private static List<Slot> slots(String sub, String[][][] days, LocalDate d) {
        List<Slot> out = new ArrayList<>();
        // Monday maps to 0; Saturday and Sunday give 5 and 6, which return no lessons.
        int wd = d.getDayOfWeek().getValue() - 1;
        if (wd >= 5) return out;
        String dstr = d.toString().replace("-", "");
        // Seeded by the date and not by the requested range, so a day yields the same lessons
        // whether orarend or szamonkeres reaches it.
        Random sr = rng(sub, "d" + dstr);
        for (int cls = 0, n = days[wd].length; cls < n; cls++) {
            Slot s = new Slot();
            s.subj = days[wd][cls][0];
            s.teacher = days[wd][cls][1];
            // Lessons start every 55 minutes from 08:00 and last 45, e.g. cls 2 starts at 09:50
            // and ends at 10:35.
            s.start = d.atTime(8, 0).plusMinutes(cls * 55L);
            s.nr = cls + 1;
            // The uid joins the date digits with the lesson index, so it is unique per day and
            // lesson.
            s.uid = "l" + dstr + cls;
            // The draw order off, sub, room letter, hw, test must stay fixed, since reordering
            // changes every later flag for existing days.
            s.off = sr.nextDouble() < 0.04;
            s.sub = sr.nextDouble() < 0.05;
            int ch = 0;
            for (int k = 0, m = s.subj.length(); k < m; k++) {
                ch += s.subj.charAt(k);
            }
            // The letter is random; the number, from 10 to 29, depends only on the subject's
            // character sum mod 20.
            s.room = "ABC".charAt(sr.nextInt(3)) + String.valueOf(10 + (ch % 20));
            s.hw = sr.nextDouble() < 0.15;
            // nextDouble is drawn before the off check, so the stream advances the same way for
            // cancelled lessons, and a cancelled lesson never gets a test.
            s.test = sr.nextDouble() < 0.06 && !s.off;
            out.add(s);
        }
        return out;
    }

    /* ---------- Végpont-gyárak ---------- */

    private static JSONObject tanulo() throws JSONException {
        // Fixed profile, the same for every sub.
        return new JSONObject()
                .put("Nev", "Teszt Elek")
                .put("IntezmenyNev", "Teszt Gimnázium")
                .put("Oktatasi_Azonosito", "00000000000");
    }

    private static JSONArray jegyek(String sub) throws JSONException {
        Random r = rng(sub, "gr");
        LocalDateTime now = today();
        JSONArray out = new JSONArray();
        // Relative frequencies of grades 1 to 5; they sum to 39, matching nextInt(39).
        int[] gradeWeights = {1, 4, 8, 12, 14};
        for (int si = 0; si < SUBJECTS.length; si++) {
            int cnt = between(r, 7, 12);
            for (int gi = 0; gi < cnt; gi++) {
                Object[] kind = pick(r, GRADE_KINDS);
                LocalDateTime dt = now.minusDays(between(r, 0, 120));
                int pick = r.nextInt(39);
                int cum = 0;
                int val = 0;
                for (int v = 0; v < gradeWeights.length; v++) {
                    cum += gradeWeights[v];
                    // The cumulative bounds are 1, 5, 13, 25 and 39, e.g. a pick of 10 passes 1
                    // and 5 and stops below 13, giving grade 3; grade 5 gets 14 of the 39 chances.
                    if (pick < cum) {
                        val = v + 1;
                        break;
                    }
                }
                if (val == 0) val = 1;
                // The Uid joins the subject and grade indexes, so it is unique across the list;
                // the creation and record dates are the same.
                out.put(new JSONObject()
                        .put("Uid", "g" + si + "_" + gi)
                        .put("KeszitesDatuma", iso(dt))
                        .put("RogzitesDatuma", iso(dt))
                        .put("Tantargy", nev(SUBJECTS[si][0]))
                        .put("SzamErtek", val)
                        .put("Tema", pick(r, TOPICS))
                        .put("ErtekeloTanarNeve", SUBJECTS[si][1])
                        .put("SulySzazalekErteke", kind[1])
                        .put("Tipus", nev("evkozi_jegy_ertekeles"))
                        .put("ErtekFajta", nev("Osztalyzat"))
                        .put("Mod", new JSONObject().put("Leiras", kind[0])));
            }
        }
        return out;
    }

    private static JSONArray orarend(String sub, Map<String, String> params) throws JSONException {
        String[][][] days = timetable(sub);
        LocalDate d0, d1;
        try {
            // Only the first 10 characters are parsed, so a full date-time string works; a missing
            // key, a shorter string or a bad date all reach the catch.
            d0 = LocalDate.parse(params.get("datumTol").substring(0, 10));
            d1 = LocalDate.parse(params.get("datumIg").substring(0, 10));
        } catch (Exception e) {
            // The fallback covers the current Monday through Sunday, and its weekend days produce
            // no entries.
            d0 = LocalDate.now().with(DayOfWeek.MONDAY);
            d1 = d0.plusDays(6);
        }
        JSONArray out = new JSONArray();
        // The range includes d1; if d0 is after d1, the array stays empty.
        for (LocalDate d = d0; !d.isAfter(d1); d = d.plusDays(1)) {
            for (Slot s : slots(sub, days, d)) {
                String substitute = "";
                if (s.sub) {
                    // Seeded by the lesson uid so the substitute stays stable; the loop ends
                    // because the teacher names in SUBJECTS are all distinct.
                    Random br = rng(sub, "sub" + s.uid);
                    do {
                        substitute = SUBJECTS[br.nextInt(SUBJECTS.length)][1];
                    } while (substitute.equals(s.teacher));
                }
                // Missing homework or a missing test is sent as JSON null, and the test uid equals
                // the Uid that szamonkeres builds for the same lesson.
                out.put(new JSONObject()
                        .put("Uid", s.uid)
                        .put("KezdetIdopont", iso(s.start))
                        .put("VegIdopont", iso(s.start.plusMinutes(45)))
                        .put("Tantargy", nev(s.subj))
                        .put("Nev", s.subj)
                        .put("TanarNeve", s.teacher)
                        .put("HelyettesTanarNeve", substitute)
                        .put("TeremNeve", s.room)
                        .put("Oraszam", s.nr)
                        .put("Allapot", nev(s.off ? "Elmaradt" : "Megtartott"))
                        .put("Tema", "")
                        .put("HaziFeladatUid", s.hw ? "x" : JSONObject.NULL)
                        .put("BejelentettSzamonkeresUid", s.test ? "s" + s.uid : JSONObject.NULL));
            }
        }
        return out;
    }

    private static JSONArray hazi(String sub) throws JSONException {
        Random r = rng(sub, "hw");
        LocalDateTime now = today();
        JSONArray out = new JSONArray();
        for (int i = 0; i < 9; i++) {
            String[] sj = pick(r, SUBJECTS);
            // Due dates span six days back to seven ahead; the issue date lies one to five days
            // before the due date.
            LocalDateTime due = now.plusDays(between(r, -6, 7));
            String txt = String.format(pick(r, HW_TEXTS), between(r, 10, 150));
            JSONObject item = new JSONObject()
                    .put("Uid", "h" + i)
                    .put("TantargyNeve", sj[0])
                    .put("RogzitoTanarNeve", sj[1])
                    .put("Szoveg", txt)
                    .put("FeladasDatuma", iso(due.minusDays(between(r, 1, 5))))
                    .put("HataridoDatuma", iso(due));
            // csak lejárt határidejű feladat lehet megoldva
            boolean done = due.isBefore(now) && r.nextDouble() < 0.7;
            // The && short-circuits, so the extra random draw happens only for overdue items and
            // shifts the values of later items.
            out.put(item.put("IsMegoldva", done));
        }
        return out;
    }

    private static JSONArray szamonkeres(String sub) throws JSONException {
        String[][][] days = timetable(sub);
        // Covers 30 days back to 14 ahead, 45 days inclusive, using the same weekly grid and
        // per-day slots as orarend.
        LocalDate base = LocalDate.now();
        LocalDate first = base.minusDays(30);
        LocalDate last = base.plusDays(14);
        String[] modes = {"Dolgozat", "Témazáró dolgozat", "Röpdolgozat"};
        JSONArray out = new JSONArray();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            for (Slot s : slots(sub, days, d)) {
                // Keeps only lessons whose test flag is set; the per-uid seed keeps the topic and
                // mode stable.
                if (!s.test) continue;
                Random tr = rng(sub, "ts" + s.uid);
                out.put(new JSONObject()
                        .put("Uid", "s" + s.uid)
                        .put("Datum", iso(s.start))
                        .put("TantargyNeve", s.subj)
                        .put("RogzitoTanarNeve", s.teacher)
                        .put("Temaja", pick(tr, TOPICS))
                        .put("Modja", new JSONObject().put("Leiras", pick(tr, modes)))
                        .put("OrarendiOraOraszama", s.nr));
            }
        }
        return out;
    }

    private static JSONArray mulasztasok(String sub) throws JSONException {
        Random r = rng(sub, "ab");
        LocalDateTime now = today();
        JSONArray out = new JSONArray();
        for (int i = 0; i < 8; i++) {
            String[] sj = pick(r, SUBJECTS);
            // The excused (75%) and late (30%) flags are drawn independently of each other.
            boolean excused = r.nextDouble() < 0.75;
            boolean late = r.nextDouble() < 0.3;
            // The lateness minutes are drawn only for late entries, which shifts the stream for
            // later items; the excuse type is null when the absence is unexcused.
            out.put(new JSONObject()
                    .put("Uid", "m" + i)
                    .put("Datum", iso(now.minusDays(between(r, 1, 90))))
                    .put("Tantargy", nev(sj[0]))
                    .put("Oraszam", between(r, 1, 7))
                    .put("RogzitoTanarNeve", sj[1])
                    .put("IgazolasAllapota", excused ? "Igazolt" : "Igazolatlan")
                    .put("IgazolasTipusa", excused ? nev("Orvosi igazolás") : JSONObject.NULL)
                    .put("KesesPercben", late ? between(r, 3, 20) : 0)
                    .put("Tipus", nev(late ? "keses" : "hianyzas")));
        }
        return out;
    }

    private static JSONArray feljegyzesek(String sub) throws JSONException {
        Random r = rng(sub, "nt");
        LocalDateTime now = today();
        // Always exactly three notes, one per type in fixed order; only the date and the teacher
        // vary.
        String[][] ntypes = {
                {"Dicséret", "Kiváló órai munkáért."},
                {"Figyelmeztetés", "Késés az első óráról."},
                {"Értesítés", "Szülői értekezlet jövő héten."}
        };
        JSONArray out = new JSONArray();
        for (int i = 0; i < 3; i++) {
            out.put(new JSONObject()
                    .put("Uid", "n" + i)
                    .put("Cim", ntypes[i][0])
                    .put("Tartalom", ntypes[i][1])
                    .put("FeljegyzesDatuma", iso(now.minusDays(between(r, 1, 40))))
                    .put("KeszitoTanarNeve", pick(r, SUBJECTS)[1])
                    .put("Tipus", nev(ntypes[i][0])));
        }
        return out;
    }

    /* ---------- Fő belépési pont ---------- */

    public static Object data(String sub, String endpoint, Map<String, String> params) {
        // Returns a JSONObject for tanulo and a JSONArray otherwise; an unknown endpoint or a
        // JSONException yields an empty array, and only orarend reads params.
        try {
            switch (endpoint) {
                case "tanulo": return tanulo();
                case "jegyek": return jegyek(sub);
                case "orarend": return orarend(sub, params);
                case "mulasztasok": return mulasztasok(sub);
                case "hazi": return hazi(sub);
                case "szamonkeres": return szamonkeres(sub);
                case "feljegyzesek": return feljegyzesek(sub);
                default: return new JSONArray();
            }
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
