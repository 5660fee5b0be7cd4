package hu.melnelix.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import hu.melnelix.app.BuildConfig;
import hu.melnelix.app.util.Async;

/**
 * Névtelen használati statisztika (Aptabase): naponta legfeljebb néhány jelzés arról, hogy az app
 * telepítve van, és hogy aznap, azon a héten, abban a hónapban megnyitották-e. Azonosító nincs
 * benne: minden küldés új munkamenet-azonosítót kap.
 */
public final class Stats {

    static final String INGEST = "https://eu.aptabase.com/api/v0/events";
    static final String APP_KEY = "A-EU-YOUR_APP_KEY";

    private Stats() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("stats", Context.MODE_PRIVATE);
    }

    /** Megnyitáskor: a napi, heti és havi aktív jelzés, ha abban az időszakban még nem ment el. */
    public static void opened(Context c) {
        Context app = c.getApplicationContext();
        Async.bg(() -> {
            LocalDate d = LocalDate.now();
            Map<String, String> due = new LinkedHashMap<>();
            due.put("active_day", d.toString());
            due.put("active_week", d.get(IsoFields.WEEK_BASED_YEAR) + "-W" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            due.put("active_month", d.getYear() + "-" + d.getMonthValue());
            send(app, due);
        });
    }

    /** A háttérből, naponta egyszer: az app telepítve van. */
    public static void alive(Context c) {
        Map<String, String> due = new LinkedHashMap<>();
        due.put("installed", LocalDate.now().toString());
        send(c.getApplicationContext(), due);
    }

    /** Elküldi azokat az eseményeket, amelyek időszaka még nem ment el; siker után megjegyzi. */
    private static synchronized void send(Context c, Map<String, String> due) {
        SharedPreferences sp = sp(c);
        JSONArray events = new JSONArray();
        String session = UUID.randomUUID().toString();
        try {
            for (Map.Entry<String, String> e : due.entrySet()) {
                if (e.getValue().equals(sp.getString(e.getKey(), ""))) continue;
                JSONObject sys = new JSONObject()
                        .put("osName", "Android")
                        .put("osVersion", Build.VERSION.RELEASE)
                        .put("locale", Locale.getDefault().toLanguageTag())
                        .put("appVersion", BuildConfig.VERSION_NAME)
                        .put("appBuildNumber", String.valueOf(BuildConfig.VERSION_CODE))
                        .put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("isDebug", BuildConfig.DEBUG)
                        .put("sdkVersion", "melnelix-android");
                events.put(new JSONObject()
                        .put("timestamp", Instant.now().toString())
                        .put("sessionId", session)
                        .put("eventName", e.getKey())
                        .put("systemProps", sys)
                        .put("props", new JSONObject()));
            }
            if (events.length() == 0) return;
            Map<String, String> h = new LinkedHashMap<>();
            h.put("Content-Type", "application/json");
            h.put("App-Key", APP_KEY);
            Http.Resp r = Http.send("POST", INGEST, h, events.toString(), 15_000);
            if (!r.ok()) return;
            SharedPreferences.Editor ed = sp.edit();
            for (Map.Entry<String, String> e : due.entrySet()) ed.putString(e.getKey(), e.getValue());
            ed.apply();
        } catch (Exception ignored) {
            // a statisztika sosem zavarhatja az appot; a következő alkalommal újra próbálja
        }
    }
}
