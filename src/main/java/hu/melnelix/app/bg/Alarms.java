/*
 * Keeps two self-rescheduling AlarmManager chains alive: a repeating TICK whose period comes from
 * Notifs.intervalMin, and a daily EVENING alarm at Notifs.eveningMinute. Each planned trigger time
 * is recorded in the private "alarms" preferences under the action name. ensure() repairs missing
 * or implausible records, reschedule() rebuilds both chains, and cancel() clears the alarms and
 * the records whenever no account is logged in or notifications are disabled. The Tick receiver
 * books the next alarm before running Watcher work off the main thread, and it also handles lesson
 * reminders. Boot rebuilds everything after a reboot, an update or a clock change.
 */
package hu.melnelix.app.bg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hu.melnelix.app.data.Stats;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.util.Async;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Az ismétlődő háttér-ébresztések (TICK) és az esti értesítés (EVENING) ütemezése AlarmManagerrel.
 * Minden ébresztés a következőt maga ütemezi be; az időpontok az "alarms" beállításokban vannak.
 */
public final class Alarms {

    private static final String TICK = "hu.melnelix.app.TICK";
    private static final String EVENING = "hu.melnelix.app.EVENING";

    private Alarms() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    }

    /** van mit dolgoztatni: be van jelentkezve, s a beállítások szerint engedélyezve az értesítő */
    private static boolean active(Context c) {
        return Store.account() != null && Notifs.enabled(c);
    }

    private static PendingIntent pi(Context c, String action) {
        Intent i = new Intent(c, Tick.class).setAction(action);
        // The action's hashCode serves as the request code, so each action has a single
        // PendingIntent that FLAG_UPDATE_CURRENT reuses, which is what lets cancel() find it
        // again.
        return PendingIntent.getBroadcast(c, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void scheduleAt(Context c, String action, long triggerAt) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pending = pi(c, action);
        try {
            // Exact timing is used only when Notifs.exactAllowed permits it; the inexact variant
            // may be deferred by the system.
            if (Notifs.exactAllowed(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            }
        } catch (SecurityException ignored) {
            /* pontos ébresztés nem engedélyezett: pontatlanra vált */
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }
        // ensure() and nextTick() compare against this stored time, so it is written even when the
        // exact request threw and the fallback was used.
        prefs(c).edit().putLong(action, triggerAt).apply();
    }

    /** a következő ütem delayMs múlva */
    private static void scheduleTick(Context c, long delayMs) {
        scheduleAt(c, TICK, System.currentTimeMillis() + delayMs);
    }

    /** a következő esti értesítés a beállított időpontban; ha az már (majdnem) elmúlt, holnap */
    private static void scheduleEvening(Context c) {
        int min = Notifs.eveningMinute(c);
        LocalDateTime next = LocalDate.now().atTime(min / 60, min % 60);
        // The 30-second margin keeps the alarm from being set for a moment that is about to pass.
        // For example, with minute 1230 (20:30) and the clock at 20:29:45, today is too close, so
        // tomorrow at 20:30 is used.
        if (!next.isAfter(LocalDateTime.now().plusSeconds(30))) next = next.plusDays(1);
        long ts = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        scheduleAt(c, EVENING, ts);
    }

    /** a következő ütem tervezett ideje (ms, vagy 0 ha nincs beütemezve) */
    public static long nextTick(Context c) {
        return prefs(c).getLong(TICK, 0L);
    }

    /** ha hiányzik vagy valószerűtlen a tárolt ütemezés, újraütemez; inaktív állapotban mindent töröl */
    public static void ensure(Context c) {
        if (!active(c)) { cancel(c); return; }
        long now = System.currentTimeMillis();
        long interval = Notifs.intervalMin(c) * 60000L;
        long grace = interval + 5000L;
        long tick = nextTick(c);
        // With a 15-minute interval the grace is 905000 ms. A stored tick more than a minute in
        // the past, or more than 15 min 5 s ahead, counts as lost, and a new one fires within 30
        // s.
        if (tick == 0 || tick < now - 60000L || tick > now + grace) {
            scheduleTick(c, Math.min(30000L, interval));
        }
        long evening = prefs(c).getLong(EVENING, 0L);
        // A daily alarm should never lie more than 25 hours ahead. Beyond that, or when it is more
        // than a minute overdue, it is rebuilt.
        if (evening == 0 || evening < now - 60000L || evening > now + 25L * 3600000L) {
            scheduleEvening(c);
        }
    }

    public static void reschedule(Context c) {
        // cancel() also clears the stored times, so both chains start fresh.
        cancel(c);
        if (!active(c)) return;
        scheduleTick(c, Math.min(30000L, Notifs.intervalMin(c) * 60000L));
        scheduleEvening(c);
    }

    public static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi(c, TICK));
            am.cancel(pi(c, EVENING));
        }
        prefs(c).edit().clear().apply();
    }

    public static final class Tick extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            Context app = ctx.getApplicationContext();
            String action = intent.getAction();
            /* az óra előtti emlékeztető az aktív-ellenőrzés előtt fut le */
            if (LessonReminder.ACTION.equals(action)) {
                // goAsync keeps the broadcast alive after onReceive returns, until finish() is
                // called on the background thread; the finally block calls it even when fire
                // throws.
                final PendingResult res = goAsync();
                Async.bg(() -> {
                    try { LessonReminder.fire(app); } finally { res.finish(); }
                });
                return;
            }
            // A TICK or EVENING that arrives after logout or after notifications are disabled ends
            // the chain by cancelling everything.
            if (!active(app)) { cancel(app); return; }
            /* a következő ébresztés a munka előtt kerül be, hogy egy hiba se szakítsa meg a láncot */
            if (TICK.equals(action)) {
                scheduleTick(app, Notifs.intervalMin(app) * 60000L);
            } else if (EVENING.equals(action)) {
                scheduleEvening(app);
            } else {
                return;
            }
            final PendingResult res = goAsync();
            Async.bg(() -> {
                try {
                    if (TICK.equals(action)) Watcher.run(app);
                    else Watcher.evening(app);
                    Stats.alive(app);
                } catch (RuntimeException ex) {
                    // Runtime failures go to Notifs.ran instead of propagating, and Stats.alive is
                    // skipped in that case.
                    Notifs.ran(app, ex.toString());
                } finally {
                    res.finish();
                }
            });
        }
    }

    /** újraindítás, frissítés és óra-/időzóna-váltás után újraütemezi az ébresztéseket */
    public static final class Boot extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String a = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(a)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)
                    && !"android.intent.action.QUICKBOOT_POWERON".equals(a)
                    && !Intent.ACTION_TIME_CHANGED.equals(a)
                    && !Intent.ACTION_TIMEZONE_CHANGED.equals(a)) return;
            Context app = ctx.getApplicationContext();
            // This runs synchronously first; LessonReminder.reschedule follows on a background
            // thread under goAsync.
            Alarms.reschedule(app);
            final PendingResult res = goAsync();
            Async.bg(() -> {
                try {
                    LessonReminder.reschedule(app);
                } finally {
                    res.finish();
                }
            });
        }
    }
}
