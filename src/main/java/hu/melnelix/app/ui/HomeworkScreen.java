/*
 * Lists the user's homework filtered into open, overdue or finished tabs, with upcoming tests in a
 * card above it. On each render it reads fresh lists from St and compares due dates with
 * Dt.today(). The chosen tab is held in a static field, so it stays the same when the screen is
 * rebuilt. Tapping a tab or ticking a homework's checkbox changes state and then calls
 * act.rerender().
 */
package hu.melnelix.app.ui;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

/** Nyitott / Lejárt / Kész háziok + közelgő dolgozatok. */
public final class HomeworkScreen extends Screen {

    /**
     * Holds "open", "late" or "done". Because it is static, the choice survives new HomeworkScreen
     * instances. Any other value falls through to the open filter.
     */
    private static String tab = "open";
    public HomeworkScreen(MainActivity act) { super(act); }

    @Override public String title() { return "Házi"; }

    @Override public void render(LinearLayout host) {
        LocalDate today = Dt.today();
        List<Models.Homework> hw = St.homework();
        // Only the date part of the due time counts, and overdue means strictly before today.
        // Homework due later today is still open, and homework due yesterday and not done is shown
        // under "late".
        List<Models.Homework> list = hw.stream().filter(h -> {
            boolean late = h.due.toLocalDate().isBefore(today);
            switch (tab) {
                case "done": return h.done;
                case "late": return !h.done && late;
                default: return !h.done && !late;
            }
        }).collect(Collectors.toList());
        // Tests dated today or later are kept, whatever time of day they are.
        List<Models.TestItem> tests = St.tests().stream()
                .filter(t -> !t.date.toLocalDate().isBefore(today))
                .collect(Collectors.toList());
        // This count uses the open-tab rule over all homework, so the header number stays the same
        // whichever tab is selected.
        long open = hw.stream().filter(h -> !h.done && !h.due.toLocalDate().isBefore(today)).count();

        host.addView(Ui.muted(c(), open + " nyitott házi · " + tests.size() + " számonkérés"),
                Ui.lp(-1, -2));

        if (!tests.isEmpty()) {
            LinearLayout tc = Ui.card(c(), "Közelgő számonkérések", String.valueOf(tests.size()));
            LinearLayout inner = Ui.vbox(c(), 8);
            for (Models.TestItem t : tests) inner.addView(Rows.test(c(), t), Ui.lp(-1, -2));
            tc.addView(inner, Ui.lp(-1, -2));
            host.addView(tc, Ui.lp(-1, -2));
        }

        // The callback only stores the new tab and asks for a rerender; the list above is filtered
        // again on the next render.
        host.addView(Ui.seg(c(), new String[]{"open", "late", "done"},
                new String[]{"Nyitott", "Lejárt", "Kész"}, tab, v -> { tab = v; act.rerender(); }),
                Ui.lp(-1, -2));

        // When the filtered list is empty, a placeholder card is shown and the loop below adds
        // nothing.
        if (list.isEmpty()) {
            LinearLayout e = Ui.card(c());
            e.addView(Ui.empty(c(), "Itt nincs semmi 🎉"));
            host.addView(e, Ui.lp(-1, -2));
        }
        for (Models.Homework h : list) host.addView(card(h), Ui.lp(-1, -2));
    }

    private LinearLayout card(Models.Homework h) {
        LinearLayout card = Ui.card(c());
        // Finished homework is dimmed to 70% opacity but can still be tapped and edited.
        card.setAlpha(h.done ? 0.7f : 1f);
        card.setBackground(Ui.ripple(Ui.cardBg(), Theme.radius));
        card.setOnClickListener(v -> Sheets.homework(act, h));

        LinearLayout top = Ui.hbox(c(), 10);
        // Ticking calls St.setHomeworkDone and rerenders, so the card can move to another tab
        // right away, for example from "open" to "done".
        top.addView(Ui.check(c(), h.done, on -> {
            St.setHomeworkDone(h, on);
            act.rerender();
        }), Ui.lp(-2, -2));
        top.addView(Ui.dot(c(), Theme.subjColor(h.subject)));
        TextView title = Ui.h3(c(), St.subjName(h.subject));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, Ui.grow());
        // Done items show a fixed "kész" chip instead of the due-date chip.
        top.addView(h.done ? Ui.chip(c(), "kész", 1) : Rows.dueChip(c(), h.due));
        card.addView(top, Ui.lp(-1, -2));

        // The HTML is stripped and every run of whitespace, including newlines, becomes one space,
        // so the four-line limit and the ellipsis act on flowing text.
        TextView body = Ui.body(c(), Fmt.stripHtml(h.text).replaceAll("\\s+", " ").trim());
        body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(body, Ui.lp(-1, -2));

        // The user's own homework shows "saját"; other homework shows the teacher's name and the
        // date it was given. The due date is added after either prefix.
        String who = h.own ? "saját · "
                : St.teacherName(h.teacher) + " · feladva: " + Dt.fmtFull(h.given) + " · ";
        LinearLayout bot = Ui.hbox(c(), 8);
        bot.addView(Ui.small(c(), who + "határidő: " + Dt.fmtFull(h.due)), Ui.grow());
        bot.addView(Ui.text(c(), "Részletek ›", 12.5f, Theme.accent, true));
        card.addView(bot, Ui.lp(-1, -2));
        return card;
    }
}
