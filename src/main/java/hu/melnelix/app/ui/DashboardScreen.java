/*
 * Builds the home screen into the given root from St data and St.prefs. The update card always
 * comes first, then an optional quip line, then one block for each id in St.prefs.widgets, in list
 * order. Unknown ids are skipped, and a repeated id renders its block again. Each block is a
 * private method that appends one card or row. Tappable rows open detail sheets through act.
 */
package hu.melnelix.app.ui;

import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Funny;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

/** Kezdőlap: a frissítési kártya, majd a Prefs.widgets-ben bekapcsolt modulok, a beállított sorrendben. */
public final class DashboardScreen extends Screen {

    public DashboardScreen(MainActivity a) { super(a); }

    @Override public void render(LinearLayout root) {
        root.addView(new UpdateCard(act, true), Ui.lp(-1, -2));
        if (St.prefs.funnyQuips) quip(root);
        for (String w : St.prefs.widgets) {
            switch (w) {
                case "avg" -> avg(root);
                case "next" -> next(root);
                case "grades" -> grades(root);
                case "homework" -> homework(root);
                case "tests" -> tests(root);
                case "absences" -> absences(root);
                case "trend" -> trend(root);
                case "subjects" -> subjects(root);
                default -> { }
            }
        }
    }

    /** The light-hearted line about tomorrow's lessons. */
    private void quip(LinearLayout root) {
        LocalDate tomorrow = Dt.today().plusDays(1);
        // This may be null, in which case the quip uses only tomorrow's tests.
        List<Models.Lesson> week = needWeek(tomorrow);
        List<String> lessons = new ArrayList<>(), tests = new ArrayList<>();
        // Cancelled lessons are left out of the list.
        if (week != null) for (Models.Lesson l : week) if (!l.off && Dt.sameDay(l.start, tomorrow)) lessons.add(St.subjName(l.subject));
        for (Models.TestItem t : St.tests()) if (Dt.sameDay(t.date, tomorrow)) tests.add(St.subjName(t.subject));
        root.addView(Ui.muted(c(), Funny.quip(tomorrow, lessons, tests)), Ui.lp(-1, -2));
    }

    private List<Models.Grade> shown() {
        List<Models.Grade> out = new ArrayList<>();
        // Feeds only avg and trend. grades reads St.numericGrades directly, so hidden subjects
        // still appear there.
        for (Models.Grade g : St.numericGrades()) if (!St.prefs.hiddenSubjects.contains(g.subject)) out.add(g);
        return out;
    }

    private void avg(LinearLayout root) {
        LinearLayout row = Ui.hbox(c(), Theme.gap);
        List<Models.Grade> gs = shown();
        // Open homework means not done and due today or later, the same rule the homework block
        // uses.
        long open = St.homework().stream().filter(h -> !h.done && h.due != null && !h.due.toLocalDate().isBefore(Dt.today())).count();
        row.addView(kpi(Fmt.f2(St.avgOf(gs)), "átlag"), Ui.grow());
        row.addView(kpi(String.valueOf(gs.size()), "jegy"), Ui.grow());
        row.addView(kpi(String.valueOf(open), "nyitott házi"), Ui.grow());
        root.addView(row, Ui.lp(-1, -2));
    }

    private LinearLayout kpi(String value, String label) {
        LinearLayout c = Ui.card(c());
        // The 24 base size is scaled by Theme.kpiScale.
        c.addView(Ui.text(c(), value, 24 * Theme.kpiScale, Theme.text, true), Ui.lp(-1, -2));
        c.addView(Ui.small(c(), label), Ui.lp(-1, -2));
        return c;
    }

    private void next(LinearLayout root) {
        LinearLayout card = Ui.card(c(), "Mai órák", null);
        LocalDateTime now = LocalDateTime.now();
        int n = 0;
        for (Models.Lesson l : St.lessons()) {
            // Only today's lessons are shown; n counts them for the empty message.
            if (!Dt.sameDay(l.start, Dt.today())) continue;
            n++;
            LinearLayout r = Ui.item(c());
            // Cancelled lessons are dimmed to 0.55 and finished ones to 0.6.
            r.setAlpha(l.off ? 0.55f : l.end != null && l.end.isBefore(now) ? 0.6f : 1f);
            r.addView(Ui.dot(c(), Theme.subjColor(l.subject)));
            r.addView(Rows.twoLine(c(), Ui.bold(c(), (l.nr != null ? l.nr + ". " : "") + St.subjName(l.subject)),
                    Ui.small(c(), Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end) + (l.room.isEmpty() ? "" : " · " + l.room))), Ui.grow());
            // The cancellation chip takes precedence over the substitution chip.
            if (l.off) r.addView(Ui.chip(c(), "elmarad", 3));
            else if (!l.sub.isEmpty()) r.addView(Ui.chip(c(), "helyettesítés", 2));
            Rows.tappable(r, () -> Sheets.lesson(act, l));
            card.addView(r, Ui.lp(-1, -2));
        }
        if (n == 0) card.addView(Ui.empty(c(), "Ma nincs óra 🎉"));
        root.addView(card, Ui.lp(-1, -2));
    }

    private void grades(LinearLayout root) {
        LinearLayout card = Ui.card(c(), "Friss jegyek", null);
        List<Models.Grade> gs = St.numericGrades();
        // Newest first, with null dates comparing equal. The sublist caps the list at five, so
        // three grades show all three.
        gs.sort((a, b) -> b.date == null || a.date == null ? 0 : b.date.compareTo(a.date));
        for (Models.Grade g : gs.subList(0, Math.min(5, gs.size()))) {
            LinearLayout r = Ui.item(c());
            r.addView(Ui.gradeBadge(c(), String.valueOf(g.value), (double) g.value, 34, 16));
            r.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(g.subject)),
                    Ui.small(c(), (g.topic.isEmpty() ? g.typeLabel : g.topic) + (g.date == null ? "" : " · " + Dt.fmtDate(g.date)))), Ui.grow());
            Rows.tappable(r, () -> Sheets.grade(act, g));
            card.addView(r, Ui.lp(-1, -2));
        }
        if (gs.isEmpty()) card.addView(Ui.empty(c(), "Még nincs jegy"));
        root.addView(card, Ui.lp(-1, -2));
    }

    private void homework(LinearLayout root) {
        LinearLayout card = Ui.card(c(), "Házik", null);
        int n = 0;
        for (Models.Homework h : St.homework()) {
            // After five items, later entries are skipped but the loop still runs to the end.
            // Order is as St.homework returns it.
            if (h.done || h.due == null || h.due.toLocalDate().isBefore(Dt.today()) || n >= 5) continue;
            n++;
            LinearLayout r = Ui.item(c());
            r.addView(Ui.dot(c(), Theme.subjColor(h.subject)));
            r.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(h.subject)), Ui.small(c(), Fmt.stripHtml(h.text))), Ui.grow());
            r.addView(Rows.dueChip(c(), h.due));
            Rows.tappable(r, () -> Sheets.homework(act, h));
            card.addView(r, Ui.lp(-1, -2));
        }
        if (n == 0) card.addView(Ui.empty(c(), "Nincs nyitott házi 🎉"));
        root.addView(card, Ui.lp(-1, -2));
    }

    private void tests(LinearLayout root) {
        LinearLayout card = Ui.card(c(), "Számonkérések", null);
        int n = 0;
        for (Models.TestItem t : St.tests()) {
            // Past tests are skipped, and there is no cap on the count.
            if (t.date == null || t.date.toLocalDate().isBefore(Dt.today())) continue;
            n++;
            card.addView(Rows.test(c(), t), Ui.lp(-1, -2));
        }
        if (n == 0) card.addView(Ui.empty(c(), "Nincs bejelentett számonkérés"));
        root.addView(card, Ui.lp(-1, -2));
    }

    private void absences(LinearLayout root) {
        List<Models.Absence> abs = St.absences();
        // Late arrivals are excluded from both counts. An absence counts as unexcused if it is
        // neither excused nor marked na.
        long missed = abs.stream().filter(a -> a.late == 0).count();
        long open = abs.stream().filter(a -> a.late == 0 && !a.ok && !a.na).count();
        LinearLayout card = Ui.card(c(), "Hiányzások", null);
        card.addView(Ui.body(c(), missed + " hiányzott óra · " + open + " igazolatlan"), Ui.lp(-1, -2));
        // Tapping anywhere on the card opens the absences screen.
        card.setOnClickListener(v -> act.show("absences"));
        root.addView(card, Ui.lp(-1, -2));
    }

    private void trend(LinearLayout root) {
        LinearLayout card = Ui.card(c(), "Átlag-diagram", "havonta");
        TreeMap<String, List<Models.Grade>> months = new TreeMap<>();
        for (Models.Grade g : shown())
            if (g.date != null) months.computeIfAbsent(g.date.getYear() + "." + String.format("%02d", g.date.getMonthValue()), k -> new ArrayList<>()).add(g);
        // The average is cumulative, covering every grade up to and including each month. For
        // example, a 5 in one month and a 3 in the next give 5.00, then 4.00.
        List<Models.Grade> upTo = new ArrayList<>();
        for (Map.Entry<String, List<Models.Grade>> e : months.entrySet()) {
            upTo.addAll(e.getValue());
            Double a = St.avgOf(upTo);
            LinearLayout r = Ui.hbox(c(), 8);
            r.addView(Ui.small(c(), e.getKey()), Ui.lp(Ui.dp(60), -2));
            // The bar fraction is the average divided by 5, so 4.00 fills 80%. A null average
            // gives an empty bar.
            r.addView(Ui.bar(c(), a == null ? 0 : (float) (a / 5), Theme.gradeColor(a)), Ui.grow());
            r.addView(Ui.bold(c(), Fmt.f2(a)), Ui.lp(Ui.dp(44), -2));
            card.addView(r, Ui.lp(-1, -2));
        }
        if (months.isEmpty()) card.addView(Ui.empty(c(), "Még nincs jegy"));
        root.addView(card, Ui.lp(-1, -2));
    }

    private void subjects(LinearLayout root) {
        LinearLayout card = Ui.card(c(), "Tantárgyi átlagok", null);
        List<Models.SubjectAvg> subs = St.bySubject();
        for (Models.SubjectAvg sa : subs) {
            LinearLayout r = Ui.item(c());
            r.addView(Ui.gradeBadge(c(), Fmt.f2(sa.avg), sa.avg, 40, 13));
            r.addView(Ui.bold(c(), St.subjName(sa.subject)), Ui.grow());
            r.addView(Ui.small(c(), sa.list.size() + " jegy"));
            card.addView(r, Ui.lp(-1, -2));
        }
        if (subs.isEmpty()) card.addView(Ui.empty(c(), "Még nincs jegy"));
        root.addView(card, Ui.lp(-1, -2));
    }
}
