/*
 * Checks, without any screen, three rules the screens rely on: St.avgOf's weighted and plain
 * averages, Dt's Monday-based week math and relative day names, and Prefs.mergedWith, which
 * overwrites only the keys present in the imported JSON.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Arrays;

import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.Prefs;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;

/** The rules the screens rest on: averages, week math, merging imported settings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Models.Grade g(int v, double w) {
        Models.Grade g = new Models.Grade();
        g.value = v;
        g.weight = w;
        return g;
    }

    @Test public void averageIsWeightedOnlyWhenAsked() {
        // St.reset first, so prefs start from their defaults before the weighted switch is set.
        St.reset();
        St.prefs.weighted = true;
        // Weighted: (5·2 + 2·1) / 3 = 4.0. Plain: (5 + 2) / 2 = 3.5. An empty list gives null, not
        // 0.
        assertEquals(4.0, St.avgOf(Arrays.asList(g(5, 2.0), g(2, 1.0))), 1e-9);
        St.prefs.weighted = false;
        assertEquals(3.5, St.avgOf(Arrays.asList(g(5, 2.0), g(2, 1.0))), 1e-9);
        assertNull(St.avgOf(Arrays.asList()));
    }

    @Test public void weekMathStartsOnMonday() {
        // A Sunday maps back to the Monday that starts its week, a Monday maps to itself, and
        // Sunday's weekday index is 6.
        assertEquals(LocalDate.of(2026, 12, 21), Dt.mondayOf(LocalDate.of(2026, 12, 27)));
        assertEquals(LocalDate.of(2026, 12, 21), Dt.mondayOf(LocalDate.of(2026, 12, 21)));
        assertEquals(6, Dt.wd(LocalDate.of(2026, 12, 27)));
        assertEquals("ma", Dt.relDay(Dt.today()));
        assertEquals("holnap", Dt.relDay(Dt.today().plusDays(1)));
    }

    @Test public void importMergesOnlyTheGivenKeys() throws Exception {
        Prefs p = new Prefs();
        p.targetAvg = 3.0;
        p.packItems.put("Matek", Arrays.asList("körző"));
        // The JSON names only theme and widgets, so targetAvg and packItems must keep the values
        // set on p.
        Prefs m = p.mergedWith(new JSONObject().put("theme", "dark").put("widgets", new org.json.JSONArray().put("avg")));
        assertEquals("dark", m.theme);
        assertEquals(Arrays.asList("avg"), m.widgets);
        assertEquals(3.0, m.targetAvg, 0);
        assertEquals(Arrays.asList("körző"), m.packItems.get("Matek"));
    }
}
