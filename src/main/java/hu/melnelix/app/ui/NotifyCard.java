/*
 * Static factories build the notification settings cards, reading state from LessonReminder and
 * Notifs on every call and writing changes back through them. Changes that alter which rows a card
 * shows call act.rerender, so the card is rebuilt from the stored values. Changes to background
 * timing call Alarms.reschedule. Segmented choices carry their option value as a string id and
 * turn it back into an int with Integer.parseInt.
 */
package hu.melnelix.app.ui;

import android.view.View;
import android.widget.LinearLayout;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.bg.Alarms;
import hu.melnelix.app.bg.LessonReminder;
import hu.melnelix.app.bg.Notifs;
import hu.melnelix.app.util.Dt;

/** Az értesítések beállításainak kártyái: óra előtti emlékeztető, háttér-értesítések, fejlesztői időköz. */
public final class NotifyCard {

    private static final int[] BEFORE = {1, 3, 5, 10, 15};
    /**
     * Minutes after midnight; the label divides by 60, so 19 * 60 = 1140 shows as 19:00.
     */
    private static final int[] EVENING = {17 * 60, 18 * 60, 19 * 60, 20 * 60, 21 * 60};
    private static final int[] DEV_INTERVALS = {1, 5, 15, 30, 60};

    private NotifyCard() {}

    /** Óra előtti emlékeztető: be/ki és hány perccel előtte. */
    public static View lessons(MainActivity act) {
        LinearLayout card = Ui.card(act, "Óra előtti emlékeztető", null);
        boolean on = LessonReminder.enabled(act);
        int min = LessonReminder.minutes(act);
        card.addView(Ui.switchRow(act, "Szóljon a következő óra előtt", on, v -> {
            // Rereads the stored minutes instead of the captured min, so toggling keeps the
            // current lead time.
            LessonReminder.set(act, v, LessonReminder.minutes(act));
            // Permission is requested only when switching on, and only if it is not already
            // granted.
            if (v && !Notifs.permitted(act)) act.askPermissions();
            act.rerender();
        }), Ui.lp(-1, -2));
        // The picker and the next-time line exist only while enabled, which is why the switch
        // rerenders.
        if (on) {
            String[] ids = new String[BEFORE.length], labels = new String[BEFORE.length];
            for (int i = 0; i < BEFORE.length; i++) { ids[i] = String.valueOf(BEFORE[i]); labels[i] = BEFORE[i] + " perc"; }
            card.addView(Ui.small(act, "Ennyivel az óra kezdete előtt"), Ui.lp(-1, -2));
            card.addView(Ui.seg(act, ids, labels, String.valueOf(min), v -> {
                LessonReminder.set(act, true, Integer.parseInt(v));
                act.rerender();
            }), Ui.lp(-1, -2));
            long at = LessonReminder.scheduledFor(act);
            // scheduledFor is epoch milliseconds, shown in the device time zone; zero or less
            // hides the line.
            if (at > 0) card.addView(Ui.small(act, "Következő: " + Dt.fmtFull(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(at), ZoneId.systemDefault()))), Ui.lp(-1, -2));
        }
        return card;
    }

    /** Háttér-értesítések (új jegy, házi, számonkérés, hiányzás, órarend), esti összefoglaló, engedélyek. */
    public static View settings(MainActivity act) {
        LinearLayout card = Ui.card(act, "Értesítések új adatokról", null);
        boolean on = Notifs.enabled(act);
        card.addView(Ui.switchRow(act, "Új jegy, házi, számonkérés, hiányzás és órarend-változás", on, v -> {
            // Switching on is left entirely to act.setupNotifications. Switching off also
            // reschedules, so the alarms follow the new flag.
            if (v) act.setupNotifications();
            else {
                Notifs.setEnabled(act, false);
                Alarms.reschedule(act);
                act.rerender();
            }
        }), Ui.lp(-1, -2));
        if (!on) return card;
        card.addView(Ui.small(act, "Esti összefoglaló a holnapi napról"), Ui.lp(-1, -2));
        String[] ids = new String[EVENING.length], labels = new String[EVENING.length];
        for (int i = 0; i < EVENING.length; i++) { ids[i] = String.valueOf(EVENING[i]); labels[i] = (EVENING[i] / 60) + ":00"; }
        // A segment is highlighted only if the stored minute equals one of the EVENING values. No
        // rerender follows, because the control restyles itself.
        card.addView(Ui.seg(act, ids, labels, String.valueOf(Notifs.eveningMinute(act)), v -> {
            Notifs.setEveningMinute(act, Integer.parseInt(v));
            Alarms.reschedule(act);
        }), Ui.lp(-1, -2));
        boolean perm = Notifs.permitted(act), unres = Notifs.unrestricted(act), exact = Notifs.exactAllowed(act);
        card.addView(status(act, "Értesítések engedélyezve", perm), Ui.lp(-1, -2));
        card.addView(status(act, "Akkumulátor: korlátozás nélkül", unres), Ui.lp(-1, -2));
        card.addView(status(act, "Pontos ébresztések", exact), Ui.lp(-1, -2));
        // The button appears when any of the three checks fails.
        if (!perm || !unres || !exact)
            card.addView(Ui.button(act, "Engedélyek megadása", 1, act::askPermissions), Ui.lp(-1, -2));
        long last = Notifs.lastRun(act);
        String err = Notifs.lastError(act);
        // lastRun is in milliseconds and is divided by 1000.0 for Dt.ago; an empty lastError adds
        // no suffix.
        card.addView(Ui.small(act, (last > 0 ? "Utolsó ellenőrzés: " + Dt.ago(last / 1000.0) : "Még nem futott ellenőrzés")
                + (err.isEmpty() ? "" : " · hiba: " + err)), Ui.lp(-1, -2));
        return card;
    }

    private static View status(MainActivity act, String label, boolean ok) {
        // Label on the left, then a chip of kind 1 when ok and kind 3 when not.
        LinearLayout r = Ui.hbox(act, 10);
        r.addView(Ui.body(act, label), Ui.grow());
        r.addView(Ui.chip(act, ok ? "rendben" : "hiányzik", ok ? 1 : 3));
        return r;
    }

    /** Fejlesztői: a háttér-ellenőrzés időköze. */
    public static View devInterval(MainActivity act) {
        LinearLayout box = Ui.vbox(act, 6);
        box.addView(Ui.small(act, "Háttér-ellenőrzés időköze"), Ui.lp(-1, -2));
        List<String> labels = new ArrayList<>();
        int sel = 0;
        for (int i = 0; i < DEV_INTERVALS.length; i++) {
            labels.add(DEV_INTERVALS[i] + " perc");
            // sel stays 0, the first option, if the stored interval matches none of DEV_INTERVALS.
            if (DEV_INTERVALS[i] == Notifs.intervalMin(act)) sel = i;
        }
        box.addView(Ui.select(act, labels, sel, i -> {
            // The picked index maps back through DEV_INTERVALS. Ui.select skips its first
            // selection event, so building the spinner does not reschedule.
            Notifs.setIntervalMin(act, DEV_INTERVALS[i]);
            Alarms.reschedule(act);
        }), Ui.lp(-1, -2));
        return box;
    }
}
