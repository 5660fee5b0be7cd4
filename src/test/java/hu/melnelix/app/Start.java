/*
 * Runs the app interactively without a device. main runs the Session class through JUnit, so
 * Robolectric builds the Android environment, and the process exits with 0 or 1 depending on the
 * outcome. Session starts MainActivity from a launcher intent, reads one command per line from
 * standard input and applies it to the current screen through the Screens helpers, shadow APIs and
 * the activity controller. Before and after each command it waits for the app's background thread
 * to finish, then prints the activities that were started, new toasts and new notifications, so
 * the output after a command shows its effects. restart replaces the controller and the activity
 * but leaves files in place.
 */
package hu.melnelix.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import hu.melnelix.app.data.St;

import hu.melnelix.stubs.KeystoreStub;

/**
 * The start command (no test): runs the app under Robolectric as Android would (App, then
 * MainActivity from the launcher intent) and reads commands from standard input:
 * list | tap TEXT | tap @DRAWABLE | tap notified TEXT | type TEXT | scroll [up] | back | shot FILE.png |
 * pick FILE | restart | alarms | fire TEXT | quit. New toasts and notifications are printed after each.
 */
public final class Start {

    public static void main(String[] args) {
        // Any failure, including an exception thrown by a command, ends up here; its stack trace
        // goes to stderr and the exit status is 1.
        org.junit.runner.Result r = JUnitCore.runClasses(Session.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * A fixed 400x800 dp screen with native graphics, so "shot" draws real pixels at a stable
     * size.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h800dp")
    public static class Session {
        /**
         * The field tapped last; "type" writes into it while it is still attached to a window, and
         * otherwise into the screen's first edit field.
         */
        private EditText focused;
        private final android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        /**
         * Notifications already printed, compared by identity, so each posted object is reported
         * once even if another one looks equal.
         */
        private final Set<android.app.Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * How many toasts have been printed; the shown-toast entries from this index upward are
         * the new ones.
         */
        private int toasts;

        @Test public void run() throws Exception {
            KeystoreStub.install();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity a = ctl.get();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            System.out.println("ready (list | tap TEXT | tap @DRAWABLE | tap notified TEXT | type TEXT | scroll [up] | back"
                    + " | shot FILE.png | pick FILE | restart | alarms | fire TEXT | quit)");
            for (String line; (line = in.readLine()) != null; ) {
                // Lets work started by the previous command or by startup finish before the screen
                // is read.
                settle();
                String cmd = line.trim(), arg = "";
                int sp = cmd.indexOf(' ');
                // Splits at the first space: "tap Friss jegyek" gives cmd "tap" and arg "Friss
                // jegyek"; a line without a space is a bare command with an empty arg.
                if (sp > 0) { arg = cmd.substring(sp + 1).trim(); cmd = cmd.substring(0, sp); }
                // The root is looked up again for each command, because screens and the activity
                // itself can change in between.
                View root = Screens.root(a);
                switch (cmd) {
                    case "list" -> Screens.texts(root).forEach(System.out::println);
                    case "tap" -> {
                        // substring(8) removes the eight letters of "notified" and leaves the text
                        // to match; break leaves the switch, so no screen tap is tried.
                        if (arg.startsWith("notified")) { System.out.println(openNotification(ctl, arg.substring(8).trim())); break; }
                        View v = Screens.find(root, arg);
                        // The field is remembered before the tap, so a following "type" writes
                        // into it.
                        if (v instanceof EditText) { focused = (EditText) v; v.requestFocus(); }
                        System.out.println(Screens.tap(a, arg) ? "ok" : "not found: " + arg);
                    }
                    case "type" -> {
                        EditText e = focused != null && focused.isAttachedToWindow() ? focused : Screens.firstEdit(root);
                        if (e == null) System.out.println("no field");
                        else { e.setText(arg); e.clearFocus(); System.out.println("ok"); }
                    }
                    // Moves every ScrollView in the tree by 600 px, or by -600 px for "up".
                    case "scroll" -> { scroll(root, arg.equals("up") ? -600 : 600); System.out.println("ok"); }
                    case "back" -> {
                        Dialog d = ShadowDialog.getLatestDialog();
                        // An open dialog is closed first; only when none is showing does the press
                        // go to the activity's back dispatcher.
                        if (d != null && d.isShowing()) d.dismiss(); else a.getOnBackPressedDispatcher().onBackPressed();
                        System.out.println("ok");
                    }
                    case "shot" -> {
                        // Each side is at least 1 px because createBitmap rejects a zero size,
                        // which the root has before its first layout.
                        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                        root.draw(new Canvas(b));
                        try (FileOutputStream o = new FileOutputStream(arg.isEmpty() ? "screen.png" : arg)) {
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // file.
                            b.compress(Bitmap.CompressFormat.PNG, 100, o);
                        }
                        System.out.println("saved " + (arg.isEmpty() ? "screen.png" : arg));
                    }
                    case "pick" -> {
                        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(a);
                        // Takes the next activity that was started for a result, such as a file
                        // picker, and answers it with RESULT_OK and a file URI for the argument's
                        // absolute path.
                        org.robolectric.shadows.ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
                        if (r == null) System.out.println("no picker open");
                        else {
                            sa.receiveResult(r.intent, android.app.Activity.RESULT_OK,
                                    new Intent().setData(android.net.Uri.fromFile(new java.io.File(arg).getAbsoluteFile())));
                            System.out.println("picked " + arg);
                        }
                    }
                    case "restart" -> {
                        // as a new process: the activity and the in-memory state end, the files stay
                        Dialog d = ShadowDialog.getLatestDialog();
                        // The old activity's dialog is closed so that later "back" and "restart"
                        // commands do not find it as the latest dialog.
                        if (d != null && d.isShowing()) d.dismiss();
                        // Goes through the lifecycle in Android's order, so the activity's pause
                        // and stop callbacks run before it is destroyed.
                        ctl.pause().stop().destroy();
                        St.reset();
                        // The remembered field belongs to the destroyed activity.
                        focused = null;
                        ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
                        a = ctl.get();
                        System.out.println("restarted");
                    }
                    case "alarms" -> alarms();
                    case "fire" -> System.out.println(fire(arg));
                    case "quit" -> { return; }
                    // An empty line changes nothing, but it still settles and prints anything that
                    // happened in the meantime.
                    case "" -> { }
                    default -> System.out.println("unknown: " + cmd);
                }
                settle();
                // Drains the activities that were started, printing each by its data URI when it
                // has one and otherwise as the whole intent.
                for (Intent i; (i = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) != null; )
                    System.out.println("opened: " + (i.getData() != null ? i.getData() : i));
                java.util.List<android.widget.Toast> shown = org.robolectric.Shadows.shadowOf(app).getShownToasts();
                for (; toasts < shown.size(); toasts++) System.out.println("toast: " + toastText(shown.get(toasts)));
                for (android.app.Notification n : notifications())
                    if (notified.add(n)) System.out.println("notified: " + title(n) + " · " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                System.out.flush();
            }
        }

        /** Idles the main looper until no background task of the app's runs (30 s at the most). */
        private static void settle() {
            // Stops after 30 s so a background task that hangs cannot block the session; the
            // do-while always idles at least once, and the final idle runs callbacks posted by the
            // finished task.
            long end = System.currentTimeMillis() + 30_000;
            do Screens.idle(); while (busy() && System.currentTimeMillis() < end);
            Screens.idle();
        }

        /**
         * True while a thread named "melnelix-bg" has an app class anywhere on its stack, that is,
         * while it runs app code rather than waiting for work.
         */
        private static boolean busy() {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (e.getKey().getName().equals("melnelix-bg"))
                    for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith("hu.melnelix.app.")) return true;
            return false;
        }

        private static String toastText(android.widget.Toast t) throws Exception {
            // The toast's text is only held in a private field of its shadow; String.valueOf turns
            // a missing text into "null".
            java.lang.reflect.Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(org.robolectric.shadow.api.Shadow.extract(t)));
        }

        private java.util.List<android.app.Notification> notifications() {
            return org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        }

        private static String title(android.app.Notification n) {
            return String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
        }

        /** Opens the newest notification whose title or text contains the text, through its content intent. */
        private String openNotification(ActivityController<MainActivity> ctl, String text) {
            // Searches from the end of the list, so the newest match wins; the match runs on
            // title, a space and text, and a missing text becomes "null".
            java.util.List<android.app.Notification> all = notifications();
            for (int k = all.size() - 1; k >= 0; k--) {
                android.app.Notification n = all.get(k);
                if (!(title(n) + " " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(text)) continue;
                // Hands the notification's saved intent to the running activity as a new intent,
                // the way tapping it would.
                ctl.newIntent(org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent());
                return "ok";
            }
            return "no notification: " + text;
        }

        private ShadowAlarmManager alarmShadow() {
            return org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class));
        }

        private static String action(ShadowAlarmManager.ScheduledAlarm al) {
            // Alarms set with a PendingIntent are named by its intent's action, and alarms without
            // one by their tag.
            return al.operation == null ? al.getTag() : org.robolectric.Shadows.shadowOf(al.operation).getSavedIntent().getAction();
        }

        private void alarms() {
            // Trigger times are shown in local time without fractions of a second; periodic jobs
            // show their interval in whole minutes (900,000 ms gives "every 15 min").
            for (ShadowAlarmManager.ScheduledAlarm al : alarmShadow().getScheduledAlarms())
                System.out.println("alarm " + action(al) + " at " + java.time.Instant.ofEpochMilli(al.triggerAtTime)
                        .atZone(java.time.ZoneId.systemDefault()).toLocalDateTime().withNano(0));
            for (android.app.job.JobInfo j : app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs())
                System.out.println("job " + j.getService().getClassName()
                        + (j.isPeriodic() ? " every " + j.getIntervalMillis() / 60000 + " min" : ""));
        }

        /** Delivers the alarm whose action contains the text, or runs the job whose class does, as Android at its time. */
        private String fire(String text) throws Exception {
            // Alarms are searched first, so a text that matches both an alarm and a job fires the
            // alarm; String.valueOf keeps a null action from throwing.
            for (ShadowAlarmManager.ScheduledAlarm al : alarmShadow().getScheduledAlarms())
                if (String.valueOf(action(al)).contains(text)) {
                    alarmShadow().fireAlarm(al);
                    return "fired " + action(al);
                }
            for (android.app.job.JobInfo j : app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs())
                if (j.getService().getClassName().contains(text)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.job.JobService> c = (Class<? extends android.app.job.JobService>) Class.forName(j.getService().getClassName());
                    // The job's service is created and onStartJob is called with null parameters,
                    // and its result is ignored.
                    Robolectric.setupService(c).onStartJob(null);
                    return "ran " + j.getService().getClassName();
                }
            return "no alarm or job: " + text;
        }

        private static void scroll(View v, int dy) {
            // A ScrollView is itself a ViewGroup, so its children are visited as well, and nested
            // ScrollViews also move by dy.
            if (v instanceof ScrollView) v.scrollBy(0, dy);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i), dy);
        }
    }
}
