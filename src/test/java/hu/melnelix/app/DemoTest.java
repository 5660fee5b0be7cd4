/*
 * Exercises the demo account end to end through MainActivity, tapping views by their visible text
 * with the Screens helper. The helpers startDemo and start are also used by the other test
 * classes. They build the activity from a launcher intent and, for the demo, tick the terms box
 * and press the demo button. Several tests check both the screen texts and St's in-memory state,
 * and St.reset is called where a test needs to imitate a fresh process.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Store;
import hu.melnelix.stubs.KeystoreStub;

/** The demo account's jobs, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    private MainActivity act;

    @Before public void setUp() {
        KeystoreStub.install();
        act = startDemo();
    }

    /** Starts the app and enters with the demo account (terms ticked). */
    static MainActivity startDemo() {
        // The first text-less unchecked box on the login screen is taken to be the terms box. The
        // demo button is then tapped after it is ticked.
        MainActivity a = start(null);
        assertTrue(Screens.tap(a, "[ ]"));
        assertTrue(Screens.tap(a, "Kipróbálom teszt fiókkal"));
        return a;
    }

    /**
     * When open is not null it is passed as EXTRA_OPEN, as a notification or shortcut would pass
     * it. setup() takes the activity through create, start and resume, and idle lets the first
     * render settle.
     */
    static MainActivity start(String open) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (open != null) launch.putExtra(MainActivity.EXTRA_OPEN, open);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Screens.idle();
        return c.get();
    }

    private List<String> texts() { return Screens.texts(Screens.root(act)); }

    @Test public void demoLoginShowsDataAndSurvivesRestart() {
        assertTrue(Store.account().demo);
        assertTrue(texts().contains("Friss jegyek"));
        assertFalse(St.numericGrades().isEmpty());
        act.finish();
        // Clearing St's in-memory data before the second start means the grades shown afterwards
        // must come from what was saved on the first run.
        St.reset();
        MainActivity again = start(null);
        List<String> t = Screens.texts(Screens.root(again));
        assertTrue(t.toString(), t.contains("Friss jegyek"));
        assertFalse(St.numericGrades().isEmpty());
    }

    @Test public void everyScreenShowsItsData() {
        // These entries pair with MainActivity.KEYS by index, so they must follow its order and be
        // at least as many, or the loop fails with an index error.
        String[] expect = {"Friss jegyek", "jegy · átlag", "Jegyek eloszlása", "Hét", "Nyitott",
                "hiányzott óra", "Új saját feladat", "Bepakolni", "Dicséret", "Adj saját nevet",
                "Megjelenés", "Discord"};
        for (int i = 0; i < MainActivity.KEYS.length; i++) {
            act.show(MainActivity.KEYS[i]);
            Screens.idle();
            String all = String.join("\n", texts());
            // "Hiba a megjelenítésben" appearing anywhere counts as a failed render, even when the
            // expected text is also present.
            assertFalse(all, all.contains("Hiba a megjelenítésben"));
            assertTrue(MainActivity.KEYS[i] + ": " + all, all.contains(expect[i]));
        }
    }

    @Test public void backReturnsToTheStartViewAfterBackOnIt() {
        // A back press on the start view comes first. After that, back from another view must land
        // on prefs.startView and not leave the activity.
        act.getOnBackPressedDispatcher().onBackPressed();      // the system's own back on the start view
        act.show("grades");
        act.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(St.prefs.startView, act.currentView());
    }

    @Test public void tappingAGradeOpensItsSheet() {
        String subject = St.numericGrades().get(0).subject;
        // Tapping the first grade's subject opens a dialog. From then on Screens.root reads the
        // dialog, so "Tanár" is looked for in the sheet.
        assertTrue(Screens.tap(act, subject));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts().contains("Tanár"));
    }

    @Test public void homeworkCanBeMarkedDone() {
        act.show("homework");
        Screens.idle();
        long before = St.homework().stream().filter(h -> h.done).count();
        // The first unchecked box on the homework screen is ticked, and exactly one more item must
        // count as done.
        assertTrue(Screens.tap(act, "[ ]"));
        assertEquals(before + 1, St.homework().stream().filter(h -> h.done).count());
    }

    @Test public void settingsExportAndImportRoundTrip() throws Exception {
        act.show("settings");
        Screens.idle();
        // The result of tapping "Fiók" is not checked, so the test goes on whether or not that
        // section had to be opened.
        Screens.tap(act, "Fiók");
        St.prefs.targetAvg = 3.5;
        File f = File.createTempFile("prefs", ".json");
        assertTrue(Screens.tap(act, "Beállítások exportja"));
        // The export tap starts a document picker. Answering it with a temp-file Uri makes the app
        // write its settings JSON there, which must hold targetAvg 3.5.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals(3.5, new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getDouble("targetAvg"), 0);
        // Changing the value after the export shows that the import really restores 3.5 from the
        // file.
        St.prefs.targetAvg = 4.8;
        assertTrue(Screens.tap(act, "Import"));
        pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Screens.idle();
        assertEquals(3.5, St.prefs.targetAvg, 0);
    }

    @Test public void logoutClearsTheDemoAccount() {
        act.logout(false);
        Screens.idle();
        assertNull(Store.account());
        assertTrue(texts().contains("Kipróbálom teszt fiókkal"));
        // Logging out must also empty the raw data St holds in memory, not only the account.
        assertTrue(St.raw.isEmpty());
    }

    @Test public void deleteAllRemovesAccountAndData() {
        act.show("settings");
        Screens.idle();
        Screens.tap(act, "Fiók");
        assertTrue(Screens.tap(act, "Fiók és adatok törlése"));
        // The first tap only opens a confirmation. The account is gone only after "Törlés".
        assertTrue(Screens.tap(act, "Törlés"));
        assertNull(Store.account());
        assertTrue(Screens.texts(Screens.root(act)).contains("Kipróbálom teszt fiókkal"));
    }

    @Test public void extraOpenReopensAScreen() {
        act.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN, "absences"));
        Screens.idle();
        assertEquals("absences", act.currentView());
    }

    @Test public void pullToRefreshKeepsDemoData() {
        // Removing the raw "jegyek" entry and refreshing shows that a demo refresh puts the demo
        // data back and does not clear it.
        St.raw.remove("jegyek");
        act.refresh(false);
        Screens.idle();
        assertNotNull(St.raw.get("jegyek"));
    }
}
