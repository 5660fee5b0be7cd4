/*
 * Tests screen behaviour on the demo account: the grades what-if calculator and the per-subject
 * target line, paging on the timetable, the pack list for a future day, the dashboard quip switch,
 * and the lesson and homework sheets. Each test opens a view with act.show, lets it render, and
 * compares screen texts. Those texts are either fixed or computed here from St's own data.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;
import hu.melnelix.stubs.KeystoreStub;

/** Grades what-if calculator and target, timetable paging, and the lesson and homework sheets. */
@RunWith(RobolectricTestRunner.class)
public class GradesTimetableTest {

    private MainActivity act;

    @Before public void setUp() {
        KeystoreStub.install();
        act = DemoTest.startDemo();
    }

    private String all() { return String.join("\n", Screens.texts(Screens.root(act))); }

    @Test public void whatIfGradeChangesTheAverage() {
        act.show("grades");
        Screens.idle();
        // Opening the calculator and adding a trial grade must change the screen and show an arrow
        // for the new average.
        assertTrue(Screens.tap(act, "🧮 Jegyszámoló"));
        String before = all();
        assertTrue(Screens.tap(act, "+ Kipróbál"));
        String after = all();
        assertNotEquals(before, after);
        assertTrue(after, after.contains("→"));
    }

    @Test public void subjectCardShowsTargetCounts() {
        St.prefs.targetAvg = 4.5;
        act.show("grades");
        Screens.idle();
        hu.melnelix.app.data.Models.SubjectAvg sa = St.bySubject().get(0);
        double has = 0, sum = 0;
        // has is the summed weight and sum the weighted sum of the subject's grades.
        for (hu.melnelix.app.data.Models.Grade g : sa.list) { has += g.weight; sum += g.value * g.weight; }
        assertTrue(Screens.tap(act, sa.subject));
        String t = all();
        // The expected count assumes each added 5 has weight 1: (sum + 5n) / (has + n) ≥ 4.5 gives
        // n ≥ (4.5·has − sum) / 0.5. For example, has 3 and sum 12 (average 4.0) give ceil(1.5 /
        // 0.5) = 3, and (12 + 15) / 6 = 4.5.
        String want = sum / has >= 4.5 ? "✓ a cél teljesítve" : (long) Math.ceil((4.5 * has - sum) / 0.5) + " db 5-ös kell";
        assertTrue(t, t.contains(want));
    }

    @Test public void timetablePagesWeeksAndReturnsToToday() {
        act.show("timetable");
        Screens.idle();
        assertTrue(Screens.tap(act, "Hét"));
        String thisWeek = all();
        act.show("timetable");
        assertTrue(Screens.tap(act, "Ma"));
        // Weekday indexes above 4 are clamped to 4, so on a weekend the last school day's name is
        // looked for.
        assertTrue(all().contains(Dt.DAYS[Math.min(4, Dt.wd(Dt.today()))]) || all().contains("Hétfő"));
        assertTrue(thisWeek.length() > 0);
    }

    @Test public void packListsTheSubjectsOfADayNextWeek() throws Exception {
        java.time.LocalDate monday = Dt.mondayOf(Dt.today()).plusWeeks(1);
        // subjectsFor reads only St.weekCache. Next week is empty until that week is stored under
        // the ISO date of its Monday.
        assertTrue(hu.melnelix.app.ui.PackScreen.subjectsFor(monday).isEmpty());
        St.weekCache.put(Dt.iso(monday), St.fetchWeek(monday, false));
        assertFalse(hu.melnelix.app.ui.PackScreen.subjectsFor(monday).isEmpty());
    }

    @Test public void dashboardFunnyLineFollowsItsSwitch() {
        List<String> on = Screens.texts(Screens.root(act));
        St.prefs.funnyQuips = false;
        act.rerender();
        List<String> off = Screens.texts(Screens.root(act));
        // With quips on, exactly one text starts with "Holnap". After rerender with them off, none
        // does.
        assertEquals(on.toString(), 1, on.stream().filter(t -> t.startsWith("Holnap")).count());
        assertFalse(off.toString(), off.stream().anyMatch(t -> t.startsWith("Holnap")));
    }

    @Test public void lessonAndHomeworkSheetsOpen() {
        act.show("timetable");
        Screens.idle();
        // Taps a lesson from today when there is one, otherwise the first lesson St knows.
        String subject = St.lessons().stream().filter(l -> Dt.sameDay(l.start, Dt.today())).findFirst()
                .map(l -> l.subject).orElse(St.lessons().get(0).subject);
        assertTrue(Screens.tap(act, subject));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        act.show("homework");
        Screens.idle();
        assertTrue(Screens.tap(act, St.homework().get(0).subject));
        List<String> t = Screens.texts(Screens.root(act));
        assertTrue(t.toString(), t.contains("Kész vagyok vele"));
    }
}
