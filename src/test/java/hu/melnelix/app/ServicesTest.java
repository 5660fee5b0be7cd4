/*
 * Drives the demo activity against three local HTTPS servers built fresh for each test: a
 * collector that stores each posted body by kind, a file server for the update manifest and
 * package, and one that answers Discord invite lookups from files. Each test either taps through
 * the UI with the Screens helpers or calls Updater, Feedback, KeepAlive and Migration directly. It
 * then polls with waitFor until the background work shows up in Updater's state, in the
 * collector's stored bodies or in the texts on screen. tearDown stops all three servers, because
 * each test binds the same addresses on port 443 again.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import hu.melnelix.app.data.Feedback;
import hu.melnelix.app.data.Migration;
import hu.melnelix.app.data.Updater;
import hu.melnelix.stubs.CollectorStub;
import hu.melnelix.stubs.FileStub;
import hu.melnelix.stubs.KeystoreStub;

/** Self-update, feedback, Discord card, usage statistics and the migration notice, with their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Stores the feedback posts under "sentry" and the statistics posts under "stats";
     * received(kind) reads them back oldest first.
     */
    private CollectorStub collector;
    /**
     * updates serves updDir at the root path, so the manifest's relative "m.apk" resolves there;
     * discord serves the stubs/discord folder under the invites API path.
     */
    private FileStub updates, discord;
    /**
     * New temporary folders in every setUp, so manifests and received bodies from one test never
     * show up in another.
     */
    private File updDir, recvDir;
    private MainActivity act;

    @Before public void setUp() throws Exception {
        // Runs first so the keystore setup is in place before the servers load target/stubs.p12
        // and before the activity starts.
        KeystoreStub.install();
        recvDir = Files.createTempDirectory("recv").toFile();
        updDir = Files.createTempDirectory("upd").toFile();
        collector = new CollectorStub("127.0.0.2", 443, recvDir.getPath(), "target/stubs.p12");
        updates = new FileStub("127.0.0.3", 443, updDir.getPath(), "/", "target/stubs.p12");
        discord = new FileStub("127.0.0.4", 443, "stubs/discord", "/api/v10/invites/", "target/stubs.p12");
        act = DemoTest.startDemo();
    }

    @After public void tearDown() { collector.stop(); updates.stop(); discord.stop(); }

    /**
     * Joins every text of the current screen with newlines, so one contains() call searches the
     * whole screen and the joined text also serves as the assertion message.
     */
    private String all() { return String.join("\n", Screens.texts(Screens.root(act))); }

    /**
     * Tries the condition up to 150 times and idles the main looper between tries so posted
     * callbacks can run; it never fails on its own, so the next assertion reports a timeout. The
     * last idle processes UI updates posted after the condition became true.
     */
    private static void waitFor(BooleanSupplier ok) {
        for (int k = 0; k < 150 && !ok.getAsBoolean(); k++) Screens.idle();
        Screens.idle();
    }

    /**
     * Publishes a release: the package goes into m.apk, and latest.json names its version, byte
     * size and SHA-256, a changelog whose items include "Négy", and a "3.2-beta.1" prerelease that
     * points at the same file and hash.
     */
    private void release(String version, byte[] apk) throws Exception {
        Files.write(new File(updDir, "m.apk").toPath(), apk);
        StringBuilder sha = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits (byte 0x0a gives "0a"), so the 32-byte
        // hash becomes the 64-character string the manifest carries.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        Files.write(new File(updDir, "latest.json").toPath(), ("{\"version\":\"" + version + "\",\"date\":\"2026-12-20\","
                + "\"url\":\"m.apk\",\"size\":" + apk.length + ",\"sha256\":\"" + sha + "\",\"changes\":[{\"version\":\""
                + version + "\",\"items\":[\"Egy\",\"Kettő\",\"Három\",\"Négy\"]}],"
                + "\"prerelease\":{\"version\":\"3.2-beta.1\",\"url\":\"m.apk\",\"sha256\":\"" + sha + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void openUpdates() {
        act.show("settings");
        Screens.idle();
        // Settings reopens the panel that was open last, so when the menu entry is not visible one
        // back press returns to the menu before the tap.
        if (!all().contains("Verzió, új verzió keresése")) { act.getOnBackPressedDispatcher().onBackPressed(); Screens.idle(); }
        assertTrue(Screens.tap(act, "Verzió, új verzió keresése"));
    }

    @Test public void updateCardSaysUpToDate() throws Exception {
        // A manifest version of 3.0 has to count as not newer than the running app, so the check
        // ends in UP_TO_DATE.
        release("3.0", new byte[]{1});
        openUpdates();
        assertTrue(Screens.tap(act, "Frissítés keresése"));
        // Waits for any outcome of the check, so an error state fails the next assertion directly
        // instead of running out the wait.
        waitFor(() -> Updater.state() != Updater.State.CHECKING);
        assertEquals(Updater.State.UP_TO_DATE, Updater.state());
        assertTrue(all(), all().contains("naprakész"));
    }

    @Test public void newerVersionIsShownDownloadedAndInstalled() throws Exception {
        // 300,000 zero bytes, so done() can be compared with the exact size once the package has
        // downloaded and its hash has matched.
        release("3.1", new byte[300_000]);
        openUpdates();
        assertTrue(Screens.tap(act, "Frissítés keresése"));
        waitFor(() -> Updater.state() == Updater.State.AVAILABLE);
        assertTrue(all(), all().contains("Új verzió: 3.1"));
        assertTrue(Screens.tap(act, "Mi újság?"));
        assertTrue(all().contains("Négy"));
        // The changelog dialog has to be closed, or the next tap would search the dialog instead
        // of the update card.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Screens.tap(act, "Frissítés"));
        waitFor(() -> Updater.state() == Updater.State.READY);
        assertEquals(300_000, Updater.done());
        // Without the install permission, the first tap only opens the unknown-sources settings
        // screen; the test then grants the permission and calls installUpdate, which has to start
        // the installer with the APK MIME type.
        assertTrue(Screens.tap(act, "Engedélyezés és telepítés"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        act.installUpdate();
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test public void cancelStopsTheDownload() throws Exception {
        // 5 MB, so the download is still running when cancelDownload is called.
        release("3.1", new byte[5_000_000]);
        Updater.check(act, true);
        waitFor(() -> Updater.state() == Updater.State.AVAILABLE);
        Updater.download(act);
        Updater.cancelDownload();               // "Mégse" while the package is still coming
        waitFor(() -> Updater.state() != Updater.State.DOWNLOADING);
        // After the cancel, the state falls back to AVAILABLE and installIntent gives null, so a
        // partly downloaded package is not offered for install.
        assertEquals(Updater.State.AVAILABLE, Updater.state());
        assertNull(Updater.installIntent(act));
    }

    @Test public void versionsCompareByNumbersThenPrerelease() {
        // Parts compare as numbers (3.10 beats 3.9). A pre-release ranks below its plain version,
        // beta counters compare numerically, and a missing trailing part counts as zero, so 3.0
        // equals 3.0.0.
        assertTrue(Updater.compare("3.10", "3.9") > 0);
        assertTrue(Updater.compare("3.1-beta.1", "3.1") < 0);
        assertTrue(Updater.compare("3.1-beta.2", "3.1-beta.1") > 0);
        assertEquals(0, Updater.compare("3.0", "3.0.0"));
    }

    @Test public void prereleaseChannelAndAutoCheckAreSettings() throws Exception {
        release("3.1", new byte[]{1});
        // Changing the channel starts a check without a call to check(), and that check picks the
        // manifest's prerelease entry.
        Updater.setPrerelease(act, true);
        waitFor(() -> Updater.state() == Updater.State.AVAILABLE);
        assertEquals("3.2-beta.1", Updater.info().versionName);
        Updater.setPrerelease(act, false);
        // The state is already AVAILABLE from the prerelease check, so the wait also requires the
        // offer to be non-prerelease.
        waitFor(() -> Updater.state() == Updater.State.AVAILABLE && !Updater.info().pre);
        assertEquals("3.1", Updater.info().versionName);
        Updater.setAutoCheck(false);
        assertFalse(Updater.autoCheck());
    }

    @Test public void feedbackReachesTheCollectorAndIsRateLimited() throws Exception {
        // The app start in setUp must already have set up Sentry; otherwise the sends below never
        // reach the collector.
        assertTrue(io.sentry.Sentry.isEnabled());
        hu.melnelix.app.ui.FeedbackForm.open(act, null, "msg");
        Screens.idle();
        assertTrue(Screens.tap(act, "Küldés"));
        // The form itself rejects the three-letter text and shows the type's tooShort message
        // inside its dialog.
        assertTrue(all(), all().contains(Feedback.MSG.tooShort));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // send returns null on success and an error text otherwise; the three cover the bug, idea
        // and message types with different screens and contact fields.
        assertNull(Feedback.send(act, Feedback.BUG, "Az órarend nem lapoz", "", true, "timetable"));
        assertNull(Feedback.send(act, Feedback.IDEA, "Sötét mód ütemezése", "", false, "settings"));
        assertNull(Feedback.send(act, Feedback.MSG, "Sziasztok, köszi az appot!", "a@b.hu", false, "contact"));
        io.sentry.Sentry.flush(5000);
        // Any exception while reading the stored bodies counts as "not yet arrived", and the
        // polling goes on.
        waitFor(() -> { try { return collector.received("sentry").size() >= 3; } catch (Exception e) { return false; } });
        assertTrue(String.join("\n", collector.received("sentry")).contains("Az órarend nem lapoz"));
        String last = null;
        // Five more sends straight after the three above go over the limit; only the last result
        // is checked, and it must be the rate-limit text.
        for (int i = 0; i < 5; i++) last = Feedback.send(act, Feedback.MSG, "Még egy üzenet " + i, "", false, "contact");
        assertEquals("Túl sok üzenet, próbáld később", last);
    }

    @Test public void contactShowsDiscordAndCopiesTheInvite() throws Exception {
        // an earlier test's failed lookup stays cached for ten minutes: forget it
        java.lang.reflect.Field f = hu.melnelix.app.data.Discord.class.getDeclaredField("cache");
        f.setAccessible(true);
        f.set(null, null);
        // The card only appears once the invite lookup has come back from the discord server, so
        // the test waits for its title before checking the member count "1234".
        act.show("contact");
        waitFor(() -> all().contains("Melnelix közösség"));
        assertTrue(all(), all().contains("1234"));
        assertTrue(Screens.tap(act, "Link másolása"));
        ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().contains("discord.gg/exampleinvite"));
    }

    @Test public void usageStatisticsReachTheirCollector() throws Exception {
        // opening the app (in setUp) sent the active events; the keep-alive job sends "installed"
        hu.melnelix.app.bg.KeepAlive job = org.robolectric.Robolectric.setupService(hu.melnelix.app.bg.KeepAlive.class);
        // Returning true from onStartJob means the job's work goes on in the background, so the
        // test polls until two statistics posts have arrived.
        assertTrue(job.onStartJob(null));
        waitFor(() -> { try { return collector.received("stats").size() >= 2; } catch (Exception e) { return false; } });
        String got = String.join("\n", collector.received("stats"));
        assertTrue(got, got.contains("installed") && got.contains("active_day"));
    }

    @Test public void migrationNoticeOffersToRemoveTheOldApp() {
        // A package installed under the old app's name, with the migration preferences cleared so
        // that no earlier run holds back the notice.
        PackageInfo old = new PackageInfo();
        old.packageName = "hu.zsirkreta.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        RuntimeEnvironment.getApplication().getSharedPreferences("migration", Context.MODE_PRIVATE).edit().clear().commit();
        Migration.run(act);
        act.finish();
        // The notice is expected on a freshly started activity after Migration.run; tapping it
        // must start an uninstall (ACTION_DELETE) activity.
        act = DemoTest.start(null);
        assertTrue(all(), all().contains("Régi verzió törlése"));
        assertTrue(Screens.tap(act, "Régi verzió törlése"));
        assertEquals(Intent.ACTION_DELETE, shadowOf(act).getNextStartedActivity().getAction());
        assertNotNull(act);
    }
}
