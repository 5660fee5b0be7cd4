/*
 * Application entry point that, at process start, runs Migration before every other initializer,
 * then sets up UI, config, store, updater, notification channels, the alarm chain and the periodic
 * keep-alive job, in that order. It also hooks timetable updates to lesson reminder rescheduling,
 * and counts started activities so that inForeground() can tell whether any activity is visible.
 */
package hu.melnelix.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import hu.melnelix.app.bg.Alarms;
import hu.melnelix.app.bg.KeepAlive;
import hu.melnelix.app.bg.LessonReminder;
import hu.melnelix.app.bg.Notifs;
import hu.melnelix.app.data.Config;
import hu.melnelix.app.data.Migration;
import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.data.Updater;
import hu.melnelix.app.ui.Ui;

import io.sentry.Sentry;

public class App extends Application {

    /** Hány elindított (látható) Activity van éppen. */
    private static int started = 0;

    /** Fut-e előtérben valami activity. */
    public static boolean inForeground() {
        // The counter is kept by the lifecycle callbacks registered in onCreate, so this returns
        // false until an activity has started.
        return started > 0;
    }

    /** Sentry for the feedback form, with the DSN from the manifest's io.sentry.dsn meta-data. */
    private void initSentry() {
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String dsn = meta == null ? null : meta.getString("io.sentry.dsn");
            if (dsn != null) Sentry.init(o -> {
                o.setDsn(dsn);
                o.setRelease(BuildConfig.APPLICATION_ID + "@" + BuildConfig.VERSION_NAME);
            });
        } catch (Exception e) {
            Log.w("Melnelix", "sentry", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Migration.run(this);
        initSentry();
        Ui.init(this);
        Config.init(this);
        Store.init(this);
        Updater.init(this);
        Notifs.createChannels(this);
        // Alarms.ensure checks Store.account() to decide whether to schedule or cancel, so it must
        // come after Store.init.
        Alarms.ensure(this);
        KeepAlive.ensure(this);
        /* egy órarend-frissítés maga is újraszabja az "óra előtt X perccel" ébresztéseket */
        St.onTimetable = () -> LessonReminder.rescheduleSoon(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { started++; }
            // Clamped at zero so that an unmatched stop cannot push the count negative and break
            // inForeground().
            @Override public void onActivityStopped(Activity a) { started = Math.max(0, started - 1); }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }
}
