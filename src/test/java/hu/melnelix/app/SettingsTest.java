/*
 * Checks that the settings panels change the live Theme and St.prefs values and that those values
 * survive restart(), which finishes the activity and clears St's in-memory state before starting
 * again. setUp opens settings and makes sure its menu is showing, so every test starts from the
 * same entries. Also covers the terms dialog and the error card that appears when the dashboard
 * fails to render.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import hu.melnelix.app.data.St;
import hu.melnelix.app.ui.TermsDialog;
import hu.melnelix.app.ui.Theme;
import hu.melnelix.stubs.KeystoreStub;

/** Settings panels change what the screens show and survive a restart; terms; render failure. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity act;

    @Before public void setUp() {
        KeystoreStub.install();
        act = DemoTest.startDemo();
        act.show("settings");
        Screens.idle();
        // the settings screen remembers its last panel: go back to the menu
        if (!all().contains("Téma, színek, háttér, oldalváltás")) {
            act.getOnBackPressedDispatcher().onBackPressed();
            Screens.idle();
        }
    }

    private String all() { return String.join("\n", Screens.texts(Screens.root(act))); }

    /**
     * Works like a new process: finishing the activity and calling St.reset drop in-memory state,
     * so whatever the asserts still see afterwards must have been saved. It also replaces the act
     * field.
     */
    private MainActivity restart() {
        act.finish();
        St.reset();
        return act = DemoTest.start(null);
    }

    @Test public void lookSettingsRestyleAndSurviveRestart() {
        assertTrue(Screens.tap(act, "Megjelenés"));
        // Dark and then Light are both tapped, and darkBg is kept, so that after the restart the
        // background has to differ from the dark one, which shows the light theme was applied
        // again from preferences.
        assertTrue(Screens.tap(act, "Sötét"));
        assertTrue(Theme.dark);
        int darkBg = Theme.bg;
        assertTrue(Screens.tap(act, "Világos"));
        assertFalse(Theme.dark);
        assertTrue(Screens.tap(act, "Tömör"));
        assertEquals(8, Theme.gap);
        assertTrue(Screens.tap(act, "Keretes"));
        assertTrue(Screens.tap(act, "Csúszás"));
        // After Light, Compact, Outlined and Slide, the stored values must read light, compact,
        // outline and slide.
        restart();
        assertEquals("slide", St.prefs.transition);
        assertEquals("light", St.prefs.theme);
        assertEquals("compact", St.prefs.density);
        assertEquals("outline", St.prefs.cardStyle);
        assertFalse(Theme.bg == darkBg);
    }

    @Test public void homeWidgetSwitchHidesTheWidget() {
        assertTrue(Screens.tap(act, "Kezdőoldal, widgetek"));
        // Tapping the widget's row switches it off. The dashboard is checked both before and after
        // a restart, so the choice must be saved and not only held in memory.
        assertTrue(Screens.tap(act, "Friss jegyek"));
        act.show("dashboard");
        Screens.idle();
        assertFalse(all().contains("Friss jegyek"));
        restart();
        assertFalse(all().contains("Friss jegyek"));
    }

    @Test public void hiddenSubjectLeavesTheAverages() {
        String subject = St.bySubject().get(0).subject;
        int before = St.bySubject().size();
        assertTrue(Screens.tap(act, "Átlag, célátlag"));
        // The first unchecked box is expected to belong to the first subject of bySubject, so
        // exactly that subject becomes hidden and the averages list shrinks by one.
        assertTrue(Screens.tap(act, "[ ]"));
        assertTrue(St.prefs.hiddenSubjects.contains(subject));
        assertEquals(before - 1, St.bySubject().size());
    }

    @Test public void customCssAppliesItsVariables() {
        assertTrue(Screens.tap(act, "Egyedi CSS"));
        // The CSS field is found by its default text and then replaced by a single red accent
        // variable.
        EditText ta = (EditText) Screens.find(Screens.root(act), "--radius: 6px;");
        ta.setText("--accent: #ff0000;");
        assertTrue(Screens.tap(act, "Alkalmaz"));
        // Applying has to set Theme.accent to Color.RED and list the variable among the recognised
        // ones.
        assertEquals(Color.RED, Theme.accent);
        assertTrue(all().contains("Felismert: --accent"));
    }

    @Test public void devModeAddsTestHomework() {
        assertTrue(Screens.tap(act, "Developer"));
        assertTrue(Screens.tap(act, "Developer mód bekapcsolása"));
        // Adding and then deleting test homework has to bring the count back to what it was
        // before.
        int n = St.prefs.myHomework.size();
        assertTrue(Screens.tap(act, "Teszt házi"));
        assertEquals(n + 1, St.prefs.myHomework.size());
        assertTrue(Screens.tap(act, "Teszt házik törlése"));
        assertEquals(n, St.prefs.myHomework.size());
    }

    @Test public void termsDialogShowsTheTerms() {
        TermsDialog.open(act);
        Screens.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // More than 500 characters on screen means the terms body loaded, not just a title.
        assertTrue(all().length() > 500);
    }

    @Test public void renderFailureOffersABugReport() {
        // A null widget list makes the dashboard fail while rendering; the error card has to offer
        // a bug report that opens the feedback form with its send button.
        St.prefs.widgets = null;
        act.show("dashboard");
        Screens.idle();
        assertTrue(all().contains("Hiba a megjelenítésben"));
        assertTrue(Screens.tap(act, "🐞 Hiba bejelentése"));
        assertTrue(all().contains("Küldés"));
    }
}
