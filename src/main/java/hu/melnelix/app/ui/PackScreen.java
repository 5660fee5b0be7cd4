/*
 * Shows a card for each subject scheduled on the next weekday after today, holding removable chips
 * for packing items and a field to add one. Items live in St.prefs.packItems, keyed by subject.
 * Every edit persists and rerenders, so the cards are always rebuilt from that map.
 */
package hu.melnelix.app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;

/** Táska: a következő tanítási nap tantárgyai, mindegyikhez a bepakolandó felszerelés listája. */
public final class PackScreen extends Screen {

    public PackScreen(MainActivity a) { super(a); }

    /** A holnapi tantárgyak órarend szerinti sorrendben; hétvégén a hétfőiek. */
    public static Set<String> subjectsFor(LocalDate day) {
        // A LinkedHashSet keeps first-appearance order and lists a subject with several lessons
        // only once.
        Set<String> out = new LinkedHashSet<>();
        List<Models.Lesson> week = St.lessonsOf(Dt.mondayOf(day));
        // A week not yet cached gives null and so contributes nothing; lessons marked off are
        // skipped.
        if (week != null) for (Models.Lesson l : week) if (!l.off && Dt.sameDay(l.start, day)) out.add(l.subject);
        // When the day has no lessons and devFillLessons is set, up to five randomly chosen loaded
        // subjects are used, so the result changes on every render.
        if (out.isEmpty() && St.prefs.devFillLessons) {
            List<String> all = new ArrayList<>(St.allSubjects());
            Collections.shuffle(all);
            out.addAll(all.subList(0, Math.min(5, all.size())));
        }
        return out;
    }

    @Override public void render(LinearLayout root) {
        LocalDate day = Dt.today().plusDays(1);
        while (Dt.wd(day) > 4) day = day.plusDays(1);
        // If the week is not cached, needWeek starts a background fetch and rerenders when it
        // arrives; until then subjectsFor finds nothing and the empty card shows.
        needWeek(day);
        Set<String> subs = subjectsFor(day);
        root.addView(Ui.muted(c(), "Bepakolni " + Dt.relDay(day) + " (" + Dt.longDay(day) + ")"), Ui.lp(-1, -2));
        if (subs.isEmpty()) {
            LinearLayout e = Ui.card(c());
            e.addView(Ui.empty(c(), "Nincs óra ezen a napon 🎒"));
            root.addView(e, Ui.lp(-1, -2));
        }
        for (String s : subs) {
            LinearLayout card = Ui.card(c(), St.subjName(s), null);
            // For a subject with no items this is a fresh list that is not stored in the map; it
            // is only read, since the remove handlers exist only for existing items.
            List<String> items = St.prefs.packItems.getOrDefault(s, new ArrayList<>());
            Ui.Flow flow = Ui.flow(c(), 6);
            for (String it : items) {
                TextView chip = Ui.chip(c(), it + "  ✕");
                chip.setOnClickListener(v -> {
                    items.remove(it);
                    // The key is dropped with its last item, so the map keeps no empty lists.
                    if (items.isEmpty()) St.prefs.packItems.remove(s);
                    St.persist();
                    act.rerender();
                });
                flow.addView(chip);
            }
            if (items.isEmpty()) flow.addView(Ui.small(c(), "Még nincs felszerelés megadva"));
            card.addView(flow, Ui.lp(-1, -2));
            LinearLayout add = Ui.hbox(c(), 8);
            EditText in = Ui.input(c(), "pl. atlasz, tornacucc", "");
            add.addView(in, Ui.grow());
            add.addView(Ui.smallButton(c(), "Hozzáad", 1, () -> {
                String t = in.getText().toString().trim();
                if (t.isEmpty()) return;
                List<String> l = St.prefs.packItems.computeIfAbsent(s, k -> new ArrayList<>());
                // A duplicate is not added, but persist and rerender still run.
                if (!l.contains(t)) l.add(t);
                St.persist();
                act.rerender();
            }));
            card.addView(add, Ui.lp(-1, -2));
            root.addView(card, Ui.lp(-1, -2));
        }
    }
}
