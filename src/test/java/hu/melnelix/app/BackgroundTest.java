/*
 * Tests notifications, alarms, the lesson reminder, the boot receiver and the keep-alive job, on
 * an app already logged into the demo account. Alarms are not left to time. The fire helper looks
 * up a scheduled alarm by its intent action in Robolectric's AlarmManager shadow and broadcasts
 * that intent itself. It then gives the receiver's background work time to finish. Results are
 * read from the NotificationManager shadow's list of posted notifications, so each test starts
 * with an empty list and counts what its own fires posted.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import hu.melnelix.app.bg.Alarms;
import hu.melnelix.app.bg.LessonReminder;
import hu.melnelix.app.bg.Notifs;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.Norm;
import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.util.Dt;
import hu.melnelix.stubs.KeystoreStub;

/** Notifications, alarms, lesson reminders, boot and keep-alive on the demo account. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private MainActivity act;
    private Application app;

    /**
     * POST_NOTIFICATIONS is granted before the demo login so that posted notifications are
     * recorded. The one test that needs it denied revokes it itself.
     */
    @Before public void setUp() {
        KeystoreStub.install();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        act = DemoTest.startDemo();
    }

    private AlarmManager alarms() { return app.getSystemService(AlarmManager.class); }

    /**
     * This list holds every notification posted so far in the test, so counts grow with each fire
     * and are never reset between fires.
     */
    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Fires the scheduled alarm whose intent has the action, as Android would. */
    private void fire(String action) throws Exception {
        // Only the first scheduled alarm whose saved intent carries the action is sent. An
        // AssertionError means nothing with that action was armed.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction())) {
                app.sendBroadcast(i);
                waitBg();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    /**
     * Each Screens.idle sleeps about 100 ms in all, so 30 rounds give background threads roughly 3
     * s to finish.
     */
    private static void waitBg() { for (int k = 0; k < 30; k++) Screens.idle(); }

    @Test public void turningNotificationsOnAsksAndSchedulesTheTick() {
        // Denying the permission and switching notifications off first means the switch below can
        // only end up on by asking for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        act.show("settings");
        Screens.idle();
        // If the switch is not on the screen that opened, back is pressed once and it must then be
        // found.
        if (!Screens.tap(act, "Óra előtti emlékeztető, új jegy")) {
            act.getOnBackPressedDispatcher().onBackPressed();
            Screens.idle();
            assertTrue(Screens.tap(act, "Óra előtti emlékeztető, új jegy"));
        }
        assertTrue(Screens.tap(act, "Új jegy, házi, számonkérés"));
        assertTrue(Notifs.enabled(act));
        assertTrue(java.util.Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // Turning the switch on must also arm an alarm and record a positive next tick time.
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertTrue(Alarms.nextTick(act) > 0);
    }

    @Test public void tickNotifiesANewGrade() throws Exception {
        act.setupNotifications();
        // The first tick only records every current grade as seen, so nothing is posted yet.
        fire("hu.melnelix.app.TICK");
        assertTrue(posted().isEmpty());
        Models.Grade g = St.numericGrades().get(0);
        String key = Store.account().ukey + ":grades";
        // The seen-set is kept in the "watcher" preferences under the account's ukey plus
        // ":grades". Dropping one id makes the next tick treat that grade as new.
        Set<String> seen = new HashSet<>(app.getSharedPreferences("watcher", Context.MODE_PRIVATE).getStringSet(key, null));
        seen.remove(g.id);
        app.getSharedPreferences("watcher", Context.MODE_PRIVATE).edit().putStringSet(key, seen).commit();
        fire("hu.melnelix.app.TICK");
        assertEquals(1, posted().size());
        String title = posted().get(0).extras.getString(Notification.EXTRA_TITLE);
        // The title must name both the grade's subject, as St.subjName gives it, and its value.
        assertTrue(title, title.contains(St.subjName(g.subject)) && title.contains(String.valueOf(g.value)));
    }

    @Test public void notificationTapOpensItsScreen() throws Exception {
        // Reuses the previous test body to get exactly one posted grade notification.
        tickNotifiesANewGrade();
        PendingIntent pi = posted().get(0).contentIntent;
        Intent open = shadowOf(pi).getSavedIntent();
        // The notification's content intent is handed to the running activity as a new intent, and
        // it must switch to the grades view.
        act.onNewIntent(open);
        Screens.idle();
        assertEquals("grades", act.currentView());
    }

    @Test public void eveningSummaryNamesTomorrow() throws Exception {
        act.setupNotifications();
        // Adds one personal homework due tomorrow and persists it, so the evening summary has
        // something to report.
        St.prefs.myHomework.add(new Models.Plan("e1", "Kémia", Dt.iso(Dt.today().plusDays(1)), "Kísérlet leírása", false));
        St.persist();
        fire("hu.melnelix.app.EVENING");
        assertEquals(1, posted().size());
        assertTrue(posted().get(0).extras.getString(Notification.EXTRA_TITLE).startsWith("Holnap:"));
    }

    @Test public void lessonReminderFiresForTheNextLesson() throws Exception {
        // Turning the reminder on must record a scheduled time later than now.
        LessonReminder.set(app, true, 5);
        waitBg();
        long at = LessonReminder.scheduledFor(app);
        assertTrue(at > System.currentTimeMillis());
        fire("hu.melnelix.app.LESSON");
        assertEquals(1, posted().size());
        assertTrue(posted().get(0).extras.getString(Notification.EXTRA_TITLE).contains("perc múlva"));
    }

    @Test public void lessonReminderFetchesNextWeekAfterRestart() throws Exception {
        LessonReminder.set(app, true, 5);
        waitBg();
        java.time.LocalDate monday = Dt.mondayOf(Dt.today()).plusWeeks(1);
        // Fetches next week directly to learn its first lesson that is not marked off.
        Models.Lesson first = Norm.lessons(St.fetchWeek(monday, false).data).stream().filter(l -> !l.off).findFirst().get();
        // scheduled for next week's first lesson, as on a Friday afternoon; then a new process
        app.getSharedPreferences("lessons", Context.MODE_PRIVATE).edit()
                .putLong("at", first.start.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()).commit();
        // Pointing the stored "at" time at next week and then clearing the in-memory state with
        // St.reset makes the LESSON receiver get that week's lessons on its own.
        St.reset();
        fire("hu.melnelix.app.LESSON");
        assertEquals(1, posted().size());
        // The title must end with "perc múlva: " and the subject of that first lesson, which shows
        // the receiver used the week named by "at".
        assertTrue(posted().get(0).extras.getString(Notification.EXTRA_TITLE).endsWith("perc múlva: " + St.subjName(first.subject)));
    }

    @Test public void bootReArmsTheAlarms() {
        act.setupNotifications();
        // Both the shadow's alarm list and the app's own record are cleared, so the positive tick
        // time afterwards can only come from the boot receiver.
        shadowOf(alarms()).getScheduledAlarms().clear();
        Alarms.cancel(app);
        assertEquals(0, Alarms.nextTick(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitBg();
        assertTrue(Alarms.nextTick(app) > 0);
    }

    @Test public void keepAliveJobIsScheduledAtStart() {
        // Nothing is scheduled here. The pending job comes from the app start in setUp alone.
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertFalse(js.getAllPendingJobs().isEmpty());
    }
}
