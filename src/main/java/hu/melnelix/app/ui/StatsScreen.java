/*
 * Builds two cards from St.bySubject. The first is a distribution of grade values from 5 down to 1
 * as proportional bars. The second is each subject's average against its own goal, or against the
 * global target when it has none.
 */
package hu.melnelix.app.ui;

import android.widget.LinearLayout;

import java.util.List;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Fmt;

/** Statisztika: a jegyek eloszlása, tantárgyanként az átlag a célátlaghoz mérve. */
public final class StatsScreen extends Screen {

    public StatsScreen(MainActivity a) { super(a); }

    @Override public void render(LinearLayout root) {
        List<Models.SubjectAvg> subs = St.bySubject();
        // Indexed directly by grade value, so the size of 6 fits values 1 to 5; index 0 is counted
        // but never drawn.
        int[] count = new int[6];
        int total = 0;
        for (Models.SubjectAvg sa : subs) for (Models.Grade g : sa.list) { count[g.value]++; total++; }
        LinearLayout dist = Ui.card(c(), "Jegyek eloszlása", total + " jegy");
        for (int v = 5; v >= 1; v--) {
            LinearLayout r = Ui.hbox(c(), 8);
            r.addView(Ui.gradeBadge(c(), String.valueOf(v), (double) v, 28, 13));
            // Each bar is that value's share of all grades, e.g. 3 fives out of 12 gives 0.25.
            // With no grades, every bar is 0 instead of dividing by zero.
            r.addView(Ui.bar(c(), total == 0 ? 0 : (float) count[v] / total, Theme.g[v]), Ui.grow());
            r.addView(Ui.bold(c(), count[v] + " db"), Ui.lp(Ui.dp(52), -2));
            dist.addView(r, Ui.lp(-1, -2));
        }
        root.addView(dist, Ui.lp(-1, -2));

        double target = St.prefs.targetAvg;
        LinearLayout card = Ui.card(c(), "Tantárgyak a célátlaghoz mérve", "cél " + Fmt.num(target));
        if (subs.isEmpty()) card.addView(Ui.empty(c(), "Még nincs jegy"));
        for (Models.SubjectAvg sa : subs) {
            Double goal = St.prefs.subjectGoals.get(sa.subject);
            // A per-subject goal overrides the global target.
            double t = goal != null ? goal : target;
            LinearLayout r = Ui.item(c());
            r.addView(Ui.gradeBadge(c(), Fmt.f2(sa.avg), sa.avg, 40, 13));
            r.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(sa.subject)),
                    Ui.small(c(), sa.list.size() + " jegy · cél " + Fmt.num(t))), Ui.grow());
            // Met means at most 0.005 below the goal; otherwise the chip shows the gap t - avg,
            // e.g. 0.5 for goal 4 and average 3.5.
            boolean ok = sa.avg != null && sa.avg >= t - 0.005;
            r.addView(Ui.chip(c(), ok ? "✓" : "▼ " + Fmt.f2(t - sa.avg), ok ? 1 : 3));
            card.addView(r, Ui.lp(-1, -2));
        }
        root.addView(card, Ui.lp(-1, -2));
    }
}
