/*
 * Holds the per-account settings as mutable public fields whose initial values are the defaults.
 * toJson writes every field to one JSONObject, and fromJson reads it back into a fresh Prefs, so
 * any key missing from the JSON keeps its default. mergedWith chains the two to lay a partial
 * object over the current settings. Nested data, namely the user's own homework, pack lists,
 * subject goals and subject names, is written as JSON arrays and objects.
 */
package hu.melnelix.app.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-account settings. Store saves them as JSON; settings export and import use the same form. */
public class Prefs {
    /** Dashboard widget ids in their display order. */
    public static final String[] WIDGETS = {"avg", "next", "grades", "homework", "tests", "absences", "trend", "subjects"};

    /**
     * These initial values are also the fallbacks fromJson uses for any absent key.
     */
    public String startView = "dashboard";
    public String theme = "auto";
    public String emoji = "🎓";
    public String transition = "fade";
    public int transitionMs = 250;
    public String accent = "#6c8cff";
    public String palette = "ocean";
    public String bgStyle = "flat";
    public String cardStyle = "fill";
    public String customCss = "";
    public String density = "normal";
    public double fontScale = 1.0;
    public int radius = 14;
    /**
     * funnyQuips and weighted start as true; the other flags start as false.
     */
    public boolean devMode, devFillLessons, devFillTimetable, funnyQuips = true, goodStudent, weighted = true;
    public double targetAvg = 4.5;
    public List<String> hiddenSubjects = new ArrayList<>();
    /**
     * The default shows five of the WIDGETS ids; a saved "widgets" key replaces the whole list.
     */
    public List<String> widgets = new ArrayList<>(Arrays.asList("avg", "next", "grades", "homework", "tests"));
    public List<Models.Plan> myHomework = new ArrayList<>();
    /**
     * LinkedHashMap keeps the keys in insertion order when they are iterated.
     */
    public Map<String, List<String>> packItems = new LinkedHashMap<>();
    public Map<String, Double> subjectGoals = new LinkedHashMap<>();
    /** Own names of subjects: subject key → shown name. */
    public Map<String, String> names = new LinkedHashMap<>();

    /**
     * Each Plan becomes an object with the keys id, subject, due, body and done, the same keys
     * fromJson reads back.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("startView", startView).put("theme", theme).put("emoji", emoji)
                    .put("transition", transition).put("transitionMs", transitionMs)
                    .put("accent", accent).put("palette", palette).put("bgStyle", bgStyle)
                    .put("cardStyle", cardStyle).put("customCss", customCss).put("density", density)
                    .put("fontScale", fontScale).put("radius", radius).put("devMode", devMode)
                    .put("devFillLessons", devFillLessons).put("devFillTimetable", devFillTimetable)
                    .put("funnyQuips", funnyQuips).put("goodStudent", goodStudent)
                    .put("weighted", weighted).put("targetAvg", targetAvg)
                    .put("hiddenSubjects", new JSONArray(hiddenSubjects))
                    .put("widgets", new JSONArray(widgets));
            JSONArray hw = new JSONArray();
            for (Models.Plan p : myHomework)
                hw.put(new JSONObject().put("id", p.id).put("subject", p.subject).put("due", p.due)
                        .put("body", p.body).put("done", p.done));
            o.put("myHomework", hw);
            JSONObject pack = new JSONObject();
            for (Map.Entry<String, List<String>> e : packItems.entrySet()) pack.put(e.getKey(), new JSONArray(e.getValue()));
            o.put("packItems", pack);
            JSONObject goals = new JSONObject();
            for (Map.Entry<String, Double> e : subjectGoals.entrySet()) goals.put(e.getKey(), e.getValue());
            o.put("subjectGoals", goals);
            o.put("names", new JSONObject(names));
        } catch (Exception e) {
            // JSONException from put, for example for a NaN or infinite double, is rethrown
            // unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** A copy of these settings with every key present in j taken from j. */
    public Prefs mergedWith(JSONObject j) {
        // The result passes through fromJson, which builds new lists, maps and Plans, so the copy
        // shares no collections with this object.
        JSONObject o = toJson();
        try {
            // Only whole top-level keys are replaced: a "names" key in j replaces the entire names
            // map rather than adding to it.
            for (Iterator<String> it = j.keys(); it.hasNext(); ) { String k = it.next(); o.put(k, j.get(k)); }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return fromJson(o);
    }

    public static Prefs fromJson(JSONObject o) {
        Prefs p = new Prefs();
        // A null object gives all defaults.
        if (o == null) return p;
        p.startView = o.optString("startView", p.startView);
        p.theme = o.optString("theme", p.theme);
        p.emoji = o.optString("emoji", p.emoji);
        p.transition = o.optString("transition", p.transition);
        p.transitionMs = o.optInt("transitionMs", p.transitionMs);
        p.accent = o.optString("accent", p.accent);
        p.palette = o.optString("palette", p.palette);
        p.bgStyle = o.optString("bgStyle", p.bgStyle);
        p.cardStyle = o.optString("cardStyle", p.cardStyle);
        p.customCss = o.optString("customCss", p.customCss);
        p.density = o.optString("density", p.density);
        p.fontScale = o.optDouble("fontScale", p.fontScale);
        p.radius = o.optInt("radius", p.radius);
        p.devMode = o.optBoolean("devMode", p.devMode);
        p.devFillLessons = o.optBoolean("devFillLessons", p.devFillLessons);
        p.devFillTimetable = o.optBoolean("devFillTimetable", p.devFillTimetable);
        p.funnyQuips = o.optBoolean("funnyQuips", p.funnyQuips);
        p.goodStudent = o.optBoolean("goodStudent", p.goodStudent);
        p.weighted = o.optBoolean("weighted", p.weighted);
        p.targetAvg = o.optDouble("targetAvg", p.targetAvg);
        // The has check lets an absent key keep the default list; a value that is present but not
        // an array gives an empty list.
        if (o.has("hiddenSubjects")) p.hiddenSubjects = strings(o.optJSONArray("hiddenSubjects"));
        if (o.has("widgets")) p.widgets = strings(o.optJSONArray("widgets"));
        JSONArray hw = o.optJSONArray("myHomework");
        // Entries that are not objects are skipped; a missing field becomes "", and a missing done
        // becomes false.
        if (hw != null) for (int i = 0; i < hw.length(); i++) {
            JSONObject h = hw.optJSONObject(i);
            if (h != null) p.myHomework.add(new Models.Plan(h.optString("id"), h.optString("subject"),
                    h.optString("due"), h.optString("body"), h.optBoolean("done")));
        }
        JSONObject pack = o.optJSONObject("packItems");
        if (pack != null) for (Iterator<String> it = pack.keys(); it.hasNext(); ) {
            String k = it.next();
            // A value that is not an array becomes an empty list.
            p.packItems.put(k, strings(pack.optJSONArray(k)));
        }
        JSONObject goals = o.optJSONObject("subjectGoals");
        if (goals != null) for (Iterator<String> it = goals.keys(); it.hasNext(); ) {
            String k = it.next();
            // optDouble gives NaN for a missing or non-numeric value.
            p.subjectGoals.put(k, goals.optDouble(k));
        }
        JSONObject names = o.optJSONObject("names");
        if (names != null) for (Iterator<String> it = names.keys(); it.hasNext(); ) {
            String k = it.next();
            // A missing value is stored as "".
            p.names.put(k, names.optString(k));
        }
        return p;
    }

    /**
     * A null array gives an empty list; each element is read with optString, so a non-string
     * element becomes its text form.
     */
    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optString(i));
        return l;
    }
}
