/*
 * Keeps the notification settings and the record of the last background run in the "notifs"
 * preferences, creates the three channels that posts go to, and reports whether notifications,
 * exact alarms and unrestricted battery use are allowed, with the settings intents that ask for
 * each. The background classes read these settings, pick a channel constant and call post.
 * LessonReminder also asks exactAllowed before it chooses between an exact and an inexact alarm.
 */
package hu.melnelix.app.bg;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.R;

/**
 * Az értesítések csatornái, beállításai (be/ki, ellenőrzési időköz, esti összefoglaló ideje),
 * az engedélyek állapota és a rendszer-beállítások képernyőinek intentjei.
 */
public final class Notifs {

    /**
     * Channel IDs handed to post; each must match one of the channels made in createChannels.
     */
    public static final String CH_NEW = "new";
    public static final String CH_EVENING = "evening";
    public static final String CH_LESSON = "lesson";

    private Notifs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("notifs", Context.MODE_PRIVATE);
    }

    /**
     * Creating a channel whose ID already exists does not add a second one, so this can run on
     * every start.
     */
    public static void createChannels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CH_NEW, "Új jegyek és adatok", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(CH_EVENING, "Esti összefoglaló", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(CH_LESSON, "Óra előtti emlékeztető", NotificationManager.IMPORTANCE_HIGH));
    }

    public static boolean enabled(Context c) { return sp(c).getBoolean("enabled", false); }

    public static void setEnabled(Context c, boolean on) { sp(c).edit().putBoolean("enabled", on).apply(); }

    /** Ellenőrzési időköz percben. */
    public static int intervalMin(Context c) { return sp(c).getInt("interval", 30); }

    public static void setIntervalMin(Context c, int min) { sp(c).edit().putInt("interval", min).apply(); }

    /** Az esti összefoglaló ideje, éjfél óta eltelt percben. */
    public static int eveningMinute(Context c) { return sp(c).getInt("evening", 19 * 60); }

    /**
     * min counts minutes after midnight, so 19:30 is stored as 1170; the default 19*60 = 1140 is
     * 19:00.
     */
    public static void setEveningMinute(Context c, int min) { sp(c).edit().putInt("evening", min).apply(); }

    /** Feljegyzi az utolsó háttérfutást; err null, ha sikeres volt. */
    public static void ran(Context c, String err) {
        // A null err is stored as the empty string, so an empty lastError means the last run
        // succeeded or none was recorded yet.
        sp(c).edit().putLong("lastRun", System.currentTimeMillis()).putString("lastErr", err == null ? "" : err).apply();
    }

    public static long lastRun(Context c) { return sp(c).getLong("lastRun", 0); }

    public static String lastError(Context c) { return sp(c).getString("lastErr", ""); }

    public static boolean permitted(Context c) {
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    public static boolean exactAllowed(Context c) {
        // Before API 31 exact alarms need no special permission, so this answers true without
        // asking AlarmManager.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = c.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    public static boolean unrestricted(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static Intent channelSettingsIntent(Context c) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
    }

    public static Intent exactIntent(Context c) {
        // The package: URI points the system screen at this app rather than at the list of all
        // apps.
        return new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + c.getPackageName()));
    }

    public static Intent unrestrictIntent(Context c) {
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + c.getPackageName()));
    }

    /** Értesítés, amelynek koppintása az open kulcsú képernyőt nyitja meg. */
    static void post(Context c, int id, String channel, String title, String text, String open) {
        // Returns quietly when the user has turned notifications off, so callers need not check
        // first.
        if (!permitted(c)) return;
        Intent i = new Intent(c, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN, open)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id doubles as the request code, so each id keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its open extra when the same id is posted again.
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true);
        try {
            // Posting an id already on screen replaces that notification; the lesson reminder uses
            // 2000 and the evening summary 1900, so each shows only its latest.
            NotificationManagerCompat.from(c).notify(id, b.build());
        } catch (SecurityException ignored) {
            // az engedélyt közben visszavonták
        }
    }
}
