/*
 * Stacks three cards. The first is a form that appends a Models.Plan to St.prefs.myHomework. The
 * second lists those plans, each with a done checkbox and a delete button. The third compares each
 * goal in St.prefs.subjectGoals with the current average from St.bySubject. Every change persists,
 * and changes that add or remove rows also rerender, so the lists are rebuilt from prefs.
 */
package hu.melnelix.app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

/**
 * Tervező: saját feladatok (Prefs.myHomework, a Házi oldalon is megjelennek) és a tantárgyi
 * célátlagok (Prefs.subjectGoals) a jelenlegi átlaggal.
 */
public final class PlannerScreen extends Screen {

    public PlannerScreen(MainActivity a) { super(a); }

    @Override public void render(LinearLayout root) {
        LinearLayout form = Ui.card(c(), "Új saját feladat", null);
        List<String> subs = new ArrayList<>(St.allSubjects());
        // With no loaded subjects, a single "Egyéb" entry is offered so the form can still save.
        if (subs.isEmpty()) subs.add("Egyéb");
        List<String> names = new ArrayList<>();
        for (String s : subs) names.add(St.subjName(s));
        // A one-element array lets the select lambda change the chosen raw subject. It starts at
        // index 0 to match the spinner's initial position, because Ui.select does not report that
        // first selection.
        final String[] subj = {subs.get(0)};
        form.addView(Ui.field(c(), "Tantárgy", Ui.select(c(), names, 0, i -> subj[0] = subs.get(i))), Ui.lp(-1, -2));
        EditText due = Ui.input(c(), "ÉÉÉÉ-HH-NN", Dt.iso(Dt.today().plusDays(1)));
        form.addView(Ui.field(c(), "Határidő", due), Ui.lp(-1, -2));
        EditText body = Ui.textArea(c(), "Mit kell megcsinálni?", "", 2);
        form.addView(Ui.field(c(), "Feladat", body), Ui.lp(-1, -2));
        form.addView(Ui.button(c(), "Hozzáadás", 1, () -> {
            String text = body.getText().toString().trim();
            if (text.isEmpty()) { act.toast("Írd be a feladatot"); return; }
            if (Dt.parseDate(due.getText().toString().trim()) == null) { act.toast("Érvénytelen dátum"); return; }
            // The id is "p" followed by the current milliseconds in base 36. The date is parsed
            // again and stored through Dt.iso rather than as typed.
            St.prefs.myHomework.add(new Models.Plan("p" + Long.toString(System.currentTimeMillis(), 36),
                    subj[0], Dt.iso(Dt.parseDate(due.getText().toString().trim())), text, false));
            St.persist();
            act.toast("Feladat hozzáadva");
            act.rerender();
        }), Ui.lp(-1, -2));
        root.addView(form, Ui.lp(-1, -2));

        LinearLayout list = Ui.card(c(), "Saját feladatok", String.valueOf(St.prefs.myHomework.size()));
        if (St.prefs.myHomework.isEmpty()) list.addView(Ui.empty(c(), "Nincs saját feladat"));
        for (Models.Plan p : new ArrayList<>(St.prefs.myHomework)) {
            LinearLayout r = Ui.item(c());
            // Toggling done persists without a rerender, because the checkbox already shows the
            // new state.
            r.addView(Ui.check(c(), p.done, v -> { p.done = v; St.persist(); }));
            r.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(p.subject) + " · " + p.due), Ui.small(c(), p.body)), Ui.grow());
            r.addView(Ui.smallButton(c(), "Törlés", 2, () -> {
                St.prefs.myHomework.remove(p);
                St.persist();
                act.rerender();
            }));
            list.addView(r, Ui.lp(-1, -2));
        }
        root.addView(list, Ui.lp(-1, -2));

        LinearLayout goals = Ui.card(c(), "Tantárgyi célok", null);
        if (St.prefs.subjectGoals.isEmpty())
            goals.addView(Ui.small(c(), "Célt a Jegyek oldalon, egy tantárgy kártyáján állíthatsz; addig a célátlag "
                    + Fmt.num(St.prefs.targetAvg) + " érvényes."), Ui.lp(-1, -2));
        for (Map.Entry<String, Double> e : new ArrayList<>(St.prefs.subjectGoals.entrySet())) {
            Double avg = null;
            // A linear search over the subject averages; if none matches, avg stays null, and the
            // badge then takes the muted grade colour.
            for (Models.SubjectAvg sa : St.bySubject()) if (sa.subject.equals(e.getKey())) avg = sa.avg;
            LinearLayout r = Ui.item(c());
            r.addView(Ui.gradeBadge(c(), Fmt.f2(avg), avg, 40, 13));
            r.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(e.getKey())),
                    Ui.small(c(), "cél " + Fmt.num(e.getValue()) + " · most " + Fmt.f2(avg))), Ui.grow());
            // The goal counts as met when the average is at most 0.005 below it, e.g. an average
            // of 3.996 against a goal of 4 passes because 3.996 >= 3.995.
            boolean ok = avg != null && avg >= e.getValue() - 0.005;
            r.addView(Ui.chip(c(), ok ? "teljesítve" : "még nem", ok ? 1 : 2));
            r.addView(Ui.smallButton(c(), "✕", 0, () -> {
                St.prefs.subjectGoals.remove(e.getKey());
                St.persist();
                act.rerender();
            }));
            goals.addView(r, Ui.lp(-1, -2));
        }
        root.addView(goals, Ui.lp(-1, -2));
    }
}
