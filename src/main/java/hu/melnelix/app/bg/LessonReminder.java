package hu.melnelix.app.bg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.Norm;
import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.util.Async;
import hu.melnelix.app.util.Dt;

/**
 * Óra előtti emlékeztető: a következő (el nem maradó) óra előtt "minutes" perccel ébreszt, és
 * értesítést küld a tárgyról és a teremről, majd a következő órára ütemez.
 */
public final class LessonReminder {

    static final String ACTION = "hu.melnelix.app.LESSON";

    private LessonReminder() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("lessons", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) { return sp(c).getBoolean("enabled", false); }

    public static int minutes(Context c) { return sp(c).getInt("minutes", 5); }

    public static void set(Context c, boolean on, int minutes) {
        sp(c).edit().putBoolean("enabled", on).putInt("minutes", minutes).apply();
        rescheduleSoon(c);
    }

    /** A tervezett következő emlékeztető órájának kezdete (epoch ms), vagy 0. */
    public static long scheduledFor(Context c) { return sp(c).getLong("at", 0); }

    private static PendingIntent pi(Context c) {
        Intent i = new Intent(c, Alarms.Tick.class).setAction(ACTION);
        return PendingIntent.getBroadcast(c, ACTION.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long ms(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Az ismert órák: az aktuális hét és a letöltött további hetek. */
    private static List<Models.Lesson> known() {
        Watcher.loadCached();
        List<Models.Lesson> all = new ArrayList<>(St.lessons());
        String thisWeek = Dt.iso(Dt.mondayOf(Dt.today()));
        for (Map.Entry<String, Models.Raw> e : St.weekCache.entrySet())
            if (!e.getKey().equals(thisWeek)) all.addAll(Norm.lessons(e.getValue().data));
        return all;
    }

    /** Fetches the week of that Monday into St.weekCache, as the timetable pages it; false when it fails. */
    private static boolean fetchWeek(LocalDate monday) {
        try {
            St.weekCache.put(Dt.iso(monday), St.fetchWeek(monday, false));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A legkorábbi óra, amelynek emlékeztetője a from után esedékes. */
    private static Models.Lesson next(List<Models.Lesson> lessons, LocalDateTime from, int minutes) {
        Models.Lesson best = null;
        for (Models.Lesson l : lessons) {
            if (l.off || l.fake || l.start == null || !l.start.minusMinutes(minutes).isAfter(from)) continue;
            if (best == null || l.start.isBefore(best.start)) best = l;
        }
        return best;
    }

    public static void reschedule(Context c) {
        cancel(c);
        if (!enabled(c) || Store.account() == null) return;
        int min = minutes(c);
        Models.Lesson l = next(known(), LocalDateTime.now(), min);
        if (l == null) {
            // nothing left this week: the next week's timetable, fetched as the timetable pages it
            if (!fetchWeek(Dt.mondayOf(Dt.today()).plusWeeks(1))) return;
            l = next(known(), LocalDateTime.now(), min);
        }
        if (l == null) return;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        long at = ms(l.start.minusMinutes(min));
        try {
            if (Notifs.exactAllowed(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c));
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c));
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c));
        }
        sp(c).edit().putLong("at", ms(l.start)).apply();
    }

    public static void rescheduleSoon(Context c) {
        Context app = c.getApplicationContext();
        Async.bg(() -> reschedule(app));
    }

    public static void cancel(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(pi(c));
        sp(c).edit().remove("at").apply();
    }

    /** Az ébresztés: értesít a közelgő óráról, majd a következőre ütemez. */
    public static void fire(Context c) {
        if (!enabled(c) || Store.account() == null) return;
        long target = scheduledFor(c);
        LocalDateTime now = LocalDateTime.now();
        // after a refresh or in a new process, the scheduled lesson's week may be cached no more
        if (target != 0) {
            LocalDate monday = Dt.mondayOf(Instant.ofEpochMilli(target).atZone(ZoneId.systemDefault()).toLocalDate());
            if (!monday.equals(Dt.mondayOf(Dt.today()))) fetchWeek(monday);
        }
        for (Models.Lesson l : known()) {
            if (l.off || l.fake || l.start == null) continue;
            if (target != 0 ? ms(l.start) != target : !l.start.isAfter(now) || l.start.isAfter(now.plusMinutes(minutes(c) + 1))) continue;
            long left = Math.max(0, Dt.minutesUntil(now, l.start));
            String where = (l.room.isEmpty() ? "" : l.room + " · ") + Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end);
            Notifs.post(c, 2000, Notifs.CH_LESSON,
                    (left <= 0 ? "Most kezdődik: " : left + " perc múlva: ") + St.subjName(l.subject), where, "timetable");
            break;
        }
        reschedule(c);
    }
}
