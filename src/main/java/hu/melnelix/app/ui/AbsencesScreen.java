/*
 * Lists absences and late arrivals, newest first. A summary line counts missed lessons, how many
 * of them are excused, and late arrivals. Each entry then becomes one card row with its subject
 * colour, its date and lesson number, any minutes late, and a chip showing its excuse status.
 */
package hu.melnelix.app.ui;

import android.widget.LinearLayout;

import java.util.List;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;

/** Hiányzások és késések, a legújabbal kezdve, az igazolás állapotával. */
public final class AbsencesScreen extends Screen {

    public AbsencesScreen(MainActivity a) { super(a); }

    @Override public void render(LinearLayout root) {
        List<Models.Absence> list = St.absences();
        // Newest first. A pair where either date is null compares equal.
        list.sort((a, b) -> b.date == null || a.date == null ? 0 : b.date.compareTo(a.date));
        long missed = 0, ok = 0, late = 0;
        for (Models.Absence a : list) {
            // An entry with late minutes counts only as a late arrival, never as a missed lesson
            // or an excused one.
            if (a.late > 0) late++;
            else { missed++; if (a.ok) ok++; }
        }
        root.addView(Ui.muted(c(), missed + " hiányzott óra (" + ok + " igazolt) · " + late + " késés"), Ui.lp(-1, -2));
        LinearLayout card = Ui.card(c());
        if (list.isEmpty()) card.addView(Ui.empty(c(), "Nincs hiányzás 🎉"));
        for (Models.Absence a : list) {
            LinearLayout r = Ui.item(c());
            r.addView(Ui.dot(c(), Theme.subjColor(a.subject)));
            String when = a.date == null ? "" : Dt.fmtDate(a.date) + (a.nr == null ? "" : " · " + a.nr + ". óra");
            r.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(a.subject)),
                    Ui.small(c(), when + (a.late > 0 ? " · " + a.late + " perc késés" : ""))), Ui.grow());
            // Excused takes precedence over "not to be excused"; anything else is shown as
            // unexcused.
            r.addView(a.ok ? Ui.chip(c(), "igazolt", 1) : a.na ? Ui.chip(c(), "nem igazolandó") : Ui.chip(c(), "igazolatlan", 3));
            card.addView(r, Ui.lp(-1, -2));
        }
        root.addView(card, Ui.lp(-1, -2));
    }
}
