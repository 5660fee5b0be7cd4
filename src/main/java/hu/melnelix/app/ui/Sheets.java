/*
 * Builds the bottom-sheet contents for a grade, a lesson and a homework item. Each public builder
 * gets a container from sheet(), appends rows, notices and sections to its body, and calls show()
 * last. The private helpers row, section and notice do the layout, and row drops blank values, so
 * callers can pass optional fields without checking them. The lesson and homework sheets
 * cross-reference the lists from St.tests(), St.homework(), St.absences() and St.lessons() by
 * matching the same day and subject. Homework rows inside a lesson sheet open the homework sheet
 * when tapped.
 */
package hu.melnelix.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static hu.melnelix.app.ui.Ui.*;

/** Bottom sheets: grade details, lesson details, homework details. */
final class Sheets {

    /**
     * Only static builders live here, so the class cannot be instantiated.
     */
    private Sheets() {}

    /**
     * Adds a label/value line with a fixed 96dp label column. It returns without adding anything
     * when the value is null or only whitespace, which is why callers pass optional fields such as
     * topic or room unchecked. The value text is selectable so the user can copy it.
     */
    private static void row(Context ctx, LinearLayout parent, String label, CharSequence value) {
        if (value == null || value.toString().trim().isEmpty()) return;
        LinearLayout r = item(ctx);
        r.setGravity(Gravity.TOP);
        r.addView(small(ctx, label), lp(dp(96), WRAP_CONTENT));
        TextView v = body(ctx, value);
        v.setTextIsSelectable(true);
        r.addView(v, grow());
        parent.addView(r, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Muted 13sp heading with a little top padding that separates it from the row above.
     */
    private static void section(Context ctx, LinearLayout parent, String text) {
        TextView t = text(ctx, text, 13, Theme.muted, true);
        t.setPadding(dp(2), dp(8), 0, 0);
        parent.addView(t, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Highlighted box with an icon and a message. The fill uses the given colour at 14% alpha and
     * the 1px border uses it at 55% alpha, so one colour tints both.
     */
    private static void notice(Context ctx, LinearLayout parent, String icon, String text, int color) {
        LinearLayout n = hbox(ctx, 10);
        n.setGravity(Gravity.TOP);
        n.setBackground(shape(Theme.withAlpha(color, 0.14f), 12, Theme.withAlpha(color, 0.55f), 1));
        n.setPadding(dp(12), dp(10), dp(12), dp(10));
        n.addView(text(ctx, icon, 16, Theme.text, false));
        n.addView(text(ctx, text, 14, Theme.text, true), grow());
        parent.addView(n, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /** Lower-case Hungarian weekday name of the date. */
    private static String weekday(LocalDate date) {
        // Lower-casing uses Hungarian locale rules, so the result does not depend on the device
        // locale.
        return Dt.DAYS[Dt.wd(date)].toLowerCase(Locale.forLanguageTag("hu"));
    }

    /**
     * Indexed directly by the numeric grade value. Index 0 is an empty placeholder and only values
     * 0–5 have an entry.
     */
    private static final String[] GRADE_WORDS = {"", "elégtelen", "elégséges", "közepes", "jó", "jeles"};

    /**
     * Builds a header (badge, subject, kind), then detail rows, then an optional section showing
     * how this grade moves the subject average.
     */
    static void grade(MainActivity activity, Models.Grade g) {
        var s = sheet(activity, null);
        var box = s.body;

        LinearLayout head = hbox(activity, 14);
        head.setPadding(0, dp(10), 0, dp(2));
        // A text-only grade (null value) shows "·" in the badge and passes no number for
        // colouring.
        head.addView(gradeBadge(activity, g.value == null ? "·" : String.valueOf(g.value),
                g.value != null ? (double) g.value : null, 60, 26));
        LinearLayout titles = vbox(activity, 3);
        titles.addView(h2(activity, St.subjName(g.subject)), lp(MATCH_PARENT, WRAP_CONTENT));
        // A numeric grade gets its word from GRADE_WORDS; a text grade shows its own text, or a
        // generic label when that text is empty.
        String kind = g.value != null ? GRADE_WORDS[g.value] : (g.text.isEmpty() ? "szöveges értékelés" : g.text);
        // The type name is appended only for term grades, and only when typeName resolves to
        // something non-empty.
        titles.addView(muted(activity, kind + (g.isTerm && !typeName(g).isEmpty() ? " · " + typeName(g) : "")),
                lp(MATCH_PARENT, WRAP_CONTENT));
        head.addView(titles, grow());
        box.addView(head, lp(MATCH_PARENT, WRAP_CONTENT));

        row(activity, box, "Téma", g.topic);
        row(activity, box, "Típus", g.mode);
        // The weight row is shown only for non-term grades. For example, weight 2.0 renders as
        // "200%" plus a note that depends on whether weighting is enabled; weight 1.0 renders as
        // just "100%".
        if (!g.isTerm)
            row(activity, box, "Súly", Math.round(g.weight * 100) + "%"
                    + (g.weight != 1.0 ? (St.prefs.weighted ? " (ennyiszeresen számít az átlagba)" : " (a súlyozás ki van kapcsolva)") : ""));
        row(activity, box, "Dátum", Dt.fmtFull(g.date) + " (" + weekday(g.date.toLocalDate()) + ")");
        // The recording date is shown only when it falls on a different day than the grade date.
        if (g.recorded != null && !g.recorded.toLocalDate().equals(g.date.toLocalDate()))
            row(activity, box, "Rögzítve", Dt.fmtFull(g.recorded));
        row(activity, box, "Tanár", St.teacherName(g.teacher));
        // For numeric grades the free text goes in its own row; for text grades it already appears
        // in the header.
        if (g.value != null) row(activity, box, "Értékelés", g.text);
        // Joins the type and kind names with " · " only when both are present. If both are empty,
        // row skips the line.
        row(activity, box, "Jelleg", (typeName(g)
                + (!g.kind.isEmpty() ? (typeName(g).isEmpty() ? "" : " · ") + kindName(g.kind) : "")));

        // Delta: grade effect on subject average
        if (g.value != null && !g.isTerm && !g.id.isEmpty()) {
            // Grades of a hidden subject get an explanatory line instead of the average
            // comparison.
            if (St.prefs.hiddenSubjects.contains(g.subject)) {
                box.addView(small(activity, "Ez a tantárgy el van rejtve, ezért a jegy nem számít bele az átlagodba."), lp(MATCH_PARENT, WRAP_CONTENT));
            } else {
                // Collects this subject's numeric grades twice: every one, and every one except
                // those whose id equals this grade's id.
                List<Models.Grade> all = new ArrayList<>(), without = new ArrayList<>();
                for (Models.Grade x : St.numericGrades())
                    if (x.subject.equals(g.subject)) {
                        all.add(x);
                        if (!x.id.equals(g.id)) without.add(x);
                    }
                Double aWithout = St.avgOf(without), aWith = St.avgOf(all);
                // If this grade is not among St.numericGrades(), both lists are the same size and
                // the section is skipped.
                if (all.size() > without.size() && aWith != null) {
                    section(activity, box, "Hatása a tantárgyi átlagra");
                    LinearLayout d = item(activity);
                    // A null average without this grade means no other grade counts, so only the
                    // resulting average is shown.
                    if (aWithout == null) {
                        d.addView(body(activity, "Ez az egyetlen jegyed ebből a tárgyból."), grow());
                        d.addView(bold(activity, Fmt.f2(aWith)));
                    } else {
                        // For example, averages of 4.50 without and 3.67 with give diff −0.83,
                        // shown as "▼ 0.83" in Theme.g[1]. The ±0.005 threshold treats anything
                        // that rounds to 0.00 at two decimals as "nem változott".
                        double diff = aWith - aWithout;
                        d.addView(body(activity, "Nélküle " + Fmt.f2(aWithout) + ", vele " + Fmt.f2(aWith)), grow());
                        int col = diff >= 0.005 ? Theme.g[5] : diff <= -0.005 ? Theme.g[1] : Theme.muted;
                        d.addView(text(activity, Math.abs(diff) < 0.005 ? "nem változott"
                                : (diff > 0 ? "▲ " : "▼ ") + Fmt.f2(Math.abs(diff)), 13, col, true));
                    }
                    box.addView(d, lp(MATCH_PARENT, WRAP_CONTENT));
                }
            }
        }
        // In good-student mode, adds a reminder that the shown value is not the real grade.
        if (St.prefs.goodStudent && g.value != null)
            box.addView(small(activity, "🎓 Jótanuló mód: itt minden jegy 5-ösnek látszik, a valódi jegy a KRÉTA-ban van."), lp(MATCH_PARENT, WRAP_CONTENT));
        s.show();
    }

    /**
     * Prefers the explicit label. Otherwise it maps the lower-cased type code by substring,
     * checking "evkozi" first, then "felevi", then the year-end forms. An unknown code is shown
     * with underscores as spaces, e.g. "x_y" becomes "x y".
     */
    private static String typeName(Models.Grade g) {
        if (!g.typeLabel.isEmpty()) return g.typeLabel;
        String t = g.type.toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return "";
        if (t.contains("evkozi")) return "Évközi jegy";
        if (t.contains("felevi")) return "Félévi jegy";
        if (t.contains("evvegi") || t.contains("ev_vegi")) return "Év végi jegy";
        return g.type.replace('_', ' ');
    }

    /**
     * Maps known kind codes case-insensitively. Anything else is shown with underscores replaced
     * by spaces.
     */
    private static String kindName(String k) {
        switch (k.toLowerCase(Locale.ROOT)) {
            case "szoveges": return "Szöveges értékelés";
            case "osztalyzat": return "Osztályzat";
            case "szazalekos": return "Százalékos értékelés";
            default: return k.replace('_', ' ');
        }
    }

    /* ---------------------------------------------------------------- lesson */

    /** Tests associated with a lesson (by date+subject or direct link). */
    static List<Models.TestItem> testsOf(Models.Lesson l) {
        // A test matches when the lesson links to its id, or when it is on the same day and
        // subject. A missing lesson number on either side counts as a match, so a test with null
        // nr matches every lesson of that subject that day. Each test is added at most once.
        List<Models.TestItem> out = new ArrayList<>();
        LocalDate d = l.start.toLocalDate();
        for (Models.TestItem t : St.tests()) {
            boolean linked = !l.testId.isEmpty() && t.id.equals(l.testId);
            boolean byOrder = Dt.sameDay(t.date, d) && t.subject.equals(l.subject)
                    && (t.nr == null || l.nr == null || t.nr.equals(l.nr));
            if (linked || byOrder) out.add(t);
        }
        return out;
    }

    /**
     * Builds the lesson header, status notices, timing and people rows, then the linked tests,
     * homework, packing list and absences.
     */
    static void lesson(MainActivity activity, Models.Lesson l) {
        var s = sheet(activity, null);
        var box = s.body;
        LocalDate d = l.start.toLocalDate();
        LocalDateTime now = LocalDateTime.now();
        // The lesson counts as running when start <= now < end.
        boolean happening = !l.start.isAfter(now) && now.isBefore(l.end);

        LinearLayout head = hbox(activity, 12);
        head.setPadding(0, dp(10), 0, dp(2));
        View bar = new View(activity);
        bar.setBackground(shape(Theme.subjColor(l.subject), 3));
        head.addView(bar, lp(dp(5), dp(46)));
        LinearLayout t = vbox(activity, 3);
        TextView title = h2(activity, St.subjName(l.subject));
        // A cancelled lesson gets a struck-through title.
        if (l.off) title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        t.addView(title, lp(MATCH_PARENT, WRAP_CONTENT));
        t.addView(muted(activity, (l.nr != null ? l.nr + ". óra · " : "") + Dt.longDay(d)), lp(MATCH_PARENT, WRAP_CONTENT));
        head.addView(t, grow());
        box.addView(head, lp(MATCH_PARENT, WRAP_CONTENT));

        if (l.off) notice(activity, box, "🚫", "Ez az óra elmarad.", Theme.g[1]);
        // The substitution notice names the original teacher only when that name resolves to
        // non-empty text.
        if (!l.sub.isEmpty()) {
            String orig = St.teacherName(l.teacher);
            notice(activity, box, "🔁", "Helyettesítés: " + St.teacherName(l.sub) + " tartja az órát"
                    + (orig.isEmpty() ? "." : " " + orig + " helyett."), Theme.g[3]);
        }
        List<Models.TestItem> tst = testsOf(l);
        // The notice appears when the lesson carries a test flag even if no matching test was
        // found. The count is spelled out only for more than one test.
        if (l.test || !tst.isEmpty())
            notice(activity, box, "📝", tst.size() > 1 ? "Erre az órára " + tst.size() + " számonkérés van bejelentve."
                    : "Erre az órára számonkérés van bejelentve.", Theme.g[2]);

        // For example, 8:00–8:45 gives "(45 perc)".
        long mins = ChronoUnit.MINUTES.between(l.start, l.end);
        String timeStr = Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end) + " (" + mins + " perc)";
        // Running, uncancelled lessons show the time remaining. Uncancelled lessons later today
        // show a countdown to their start; other days get no suffix.
        if (happening && !l.off)
            timeStr += " · most tart, még " + Dt.duration(Dt.minutesUntil(now, l.end));
        else if (!l.off && l.start.isAfter(now) && Dt.sameDay(l.start, now.toLocalDate()))
            timeStr += " · " + Dt.duration(Dt.minutesUntil(now, l.start)) + " múlva";
        row(activity, box, "Időpont", timeStr);
        row(activity, box, "Terem", l.room);
        // With a substitute, both the substitute and the original teacher get rows in place of the
        // single teacher row.
        if (l.sub.isEmpty()) row(activity, box, "Tanár", St.teacherName(l.teacher));
        else {
            row(activity, box, "Helyettesítő", St.teacherName(l.sub));
            row(activity, box, "Eredeti tanár", St.teacherName(l.teacher));
        }
        row(activity, box, "Téma", l.topic);
        // The lesson's own name is shown only when it is non-empty and differs from the subject
        // code.
        if (!l.name.isEmpty() && !l.name.equals(l.subject)) row(activity, box, "Megnevezés", l.name);
        if (l.fake) box.addView(small(activity, "Ez egy teszt óra (developer mód), nem a KRÉTÁ-ból jön."), lp(MATCH_PARENT, WRAP_CONTENT));

        // Lists each matched test. If none matched but the lesson is flagged, a note points to the
        // homework page.
        if (!tst.isEmpty()) {
            section(activity, box, tst.size() > 1 ? "Számonkérések" : "Számonkérés");
            for (Models.TestItem tt : tst) {
                LinearLayout tr = item(activity);
                tr.setGravity(Gravity.TOP);
                LinearLayout tl = vbox(activity, 3);
                tl.addView(bold(activity, tt.kind.isEmpty() ? "Számonkérés" : cap(tt.kind)), lp(MATCH_PARENT, WRAP_CONTENT));
                if (!tt.topic.isEmpty()) tl.addView(body(activity, tt.topic), lp(MATCH_PARENT, WRAP_CONTENT));
                // Own notes say so; otherwise the announcing teacher is named if the name
                // resolves, else the line is omitted.
                String by = tt.own ? "saját jegyzet"
                        : (St.teacherName(tt.teacher).isEmpty() ? "" : "bejelentette: " + St.teacherName(tt.teacher));
                if (!by.isEmpty()) tl.addView(small(activity, by), lp(MATCH_PARENT, WRAP_CONTENT));
                tr.addView(tl, grow());
                box.addView(tr, lp(MATCH_PARENT, WRAP_CONTENT));
            }
        } else if (l.test) {
            box.addView(small(activity, "A számonkérés részletei (típus, témakör) még nincsenek betöltve; a Házi oldalon a közelgő számonkérések között megtalálod."), lp(MATCH_PARENT, WRAP_CONTENT));
        }

        // homework
        List<Models.Homework> dueHw = new ArrayList<>(), givenHw = new ArrayList<>();
        // Homework of another subject is skipped unless linked by id. Linked items, and non-own
        // items given today on a lesson flagged with homework but not due today, count as "given".
        // Other items due today count as "due"; the rest are dropped.
        for (Models.Homework h : St.homework()) {
            if (!h.subject.equals(l.subject) && !h.id.equals(l.hwId)) continue;
            boolean viaLink = !l.hwId.isEmpty() && h.id.equals(l.hwId);
            if (viaLink || (l.hw && !h.own && Dt.sameDay(h.given, d) && !Dt.sameDay(h.due, d))) givenHw.add(h);
            else if (Dt.sameDay(h.due, d)) dueHw.add(h);
        }
        homeworkList(activity, box, "Erre az órára esedékes házi", dueHw);
        homeworkList(activity, box, "Ezen az órán feladott házi", givenHw);
        // The lesson says homework was given but none was found, so a note explains that it will
        // appear later.
        if (l.hw && givenHw.isEmpty())
            box.addView(small(activity, "Ezen az órán házi feladatot adtak fel; a szövege a Házi oldalon jelenik meg, amint a KRÉTA elküldi."), lp(MATCH_PARENT, WRAP_CONTENT));

        // what to bring (packing list)
        List<String> packed = St.prefs.packItems.get(l.subject);
        // Shows the user's packing list for this subject as a comma-separated row when one is
        // stored and non-empty.
        if (packed != null && !packed.isEmpty())
            row(activity, box, "Felszerelés", String.join(", ", packed));

        // Absences match on the same day and subject, with the same null-tolerant lesson-number
        // rule as testsOf. Each match adds its own row.
        for (Models.Absence ab : St.absences())
            if (Dt.sameDay(ab.date, d) && ab.subject.equals(l.subject)
                    && (ab.nr == null || l.nr == null || ab.nr.equals(l.nr))) {
                // Justified status takes precedence over "not to be justified"; otherwise the
                // absence is unjustified.
                String st = ab.ok ? "igazolt" : (ab.na ? "nem igazolandó" : "igazolatlan");
                row(activity, box, ab.late > 0 ? "Késés" : "Hiányzás",
                        (ab.late > 0 ? ab.late + " perc · " : "") + st
                                + (ab.type.isEmpty() ? "" : " · " + ab.type));
            }
        s.show();
    }

    /**
     * Returns empty text for null or blank input. Newlines are turned into <br> before HTML
     * parsing so plain-text line breaks survive.
     */
    private static CharSequence homeworkText(String raw) {
        if (raw == null) raw = "";
        raw = raw.trim();
        if (raw.isEmpty()) return "";
        Spanned sp = Html.fromHtml(raw.replace("\n", "<br>"),
                Html.FROM_HTML_MODE_COMPACT
                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST);
        SpannableStringBuilder b = new SpannableStringBuilder(sp);
        // Parsing can leave trailing newlines from block elements, so trailing whitespace is
        // trimmed to avoid a blank gap under the text.
        while (b.length() > 0 && Character.isWhitespace(b.charAt(b.length() - 1)))
            b.delete(b.length() - 1, b.length());
        return b;
    }

    /* --------------------------------------------------------------- homework */

    static void homework(MainActivity activity, Models.Homework h) {
        var s = sheet(activity, null);
        var box = s.body;
        // Only the date part of the deadline is used for the day comparisons below.
        LocalDate due = h.due.toLocalDate(), today = Dt.today();

        LinearLayout head = hbox(activity, 12);
        head.setPadding(0, dp(10), 0, dp(2));
        View bar = new View(activity);
        bar.setBackground(shape(Theme.subjColor(h.subject), 3));
        head.addView(bar, lp(dp(5), dp(46)));
        LinearLayout t = vbox(activity, 3);
        t.addView(h2(activity, St.subjName(h.subject)), lp(MATCH_PARENT, WRAP_CONTENT));
        t.addView(muted(activity, (h.own ? "Saját házi" : "Házi feladat") + " · határidő: " + Dt.relDay(due)), lp(MATCH_PARENT, WRAP_CONTENT));
        head.addView(t, grow());
        box.addView(head, lp(MATCH_PARENT, WRAP_CONTENT));

        // The overdue case is checked first, so the second branch sees only deadlines on or after
        // today. Of those, values 0 and 1 from Dt.days produce "today" and "tomorrow".
        if (!h.done && due.isBefore(today)) notice(activity, box, "⏰", "A határidő lejárt (" + Dt.fmtFull(due) + ").", Theme.g[1]);
        else if (!h.done && Dt.days(today, due) <= 1) notice(activity, box, "⏳", Dt.days(today, due) == 0 ? "Mára kell." : "Holnapra kell.", Theme.g[3]);

        LinearLayout full = item(activity);
        full.setGravity(Gravity.TOP);
        CharSequence raw = homeworkText(h.text);
        // An empty body shows a placeholder instead of a blank box.
        TextView txt = text(activity, raw.length() == 0 ? "(a feladat szövege üres)" : raw, 15, Theme.text, false);
        txt.setLineSpacing(0, 1.3f);
        txt.setTextIsSelectable(true);
        // Links are added after the text is set, so web URLs in the homework become tappable in
        // the accent colour.
        Linkify.addLinks(txt, Linkify.WEB_URLS);
        txt.setLinkTextColor(Theme.accent);
        full.addView(txt, grow());
        box.addView(full, lp(MATCH_PARENT, WRAP_CONTENT));

        row(activity, box, "Határidő", Dt.fmtFull(due) + " (" + weekday(due) + ")");
        if (!h.own) {
            row(activity, box, "Feladva", Dt.fmtFull(h.given) + " (" + weekday(h.given.toLocalDate()) + ")");
            row(activity, box, "Tanár", St.teacherName(h.teacher));
        }
        // Shows only the first lesson of the same subject on the deadline day.
        for (Models.Lesson x : St.lessons())
            if (Dt.sameDay(x.start, due) && x.subject.equals(h.subject)) {
                row(activity, box, "Óra", (x.nr != null ? x.nr + ". óra · " : "") + Dt.fmtTime(x.start)
                        + (x.room.isEmpty() ? "" : " · " + x.room) + (x.off ? " · elmarad" : ""));
                break;
            }
        // Like the lesson lookup, only the first same-day test of the subject is announced.
        for (Models.TestItem tt : St.tests())
            if (Dt.sameDay(tt.date, due) && tt.subject.equals(h.subject)) {
                notice(activity, box, "📝", "Ugyanerre a napra " + (tt.kind.isEmpty() ? "számonkérés" : tt.kind.toLowerCase(Locale.forLanguageTag("hu")))
                        + " is van" + (tt.topic.isEmpty() ? "." : ": " + tt.topic + "."), Theme.g[2]);
                break;
            }

        LinearLayout doneRow = item(activity);
        doneRow.addView(Rows.twoLine(activity, bold(activity, "Kész vagyok vele"),
                small(activity, "csak itt jelöli, a KRÉTA-ban nem változik")), grow());
        // The toggle stores the done state and then rerenders the activity so lists elsewhere
        // reflect it.
        View sw = toggle(activity, h.done, b -> {
            St.setHomeworkDone(h, b);
            activity.rerender();
        });
        doneRow.addView(sw, lp(WRAP_CONTENT, WRAP_CONTENT));
        box.addView(doneRow, lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout btns = hbox(activity, 10);
        // Copies "subject: text". The string concatenation turns the parsed rich text into plain
        // text.
        btns.addView(button(activity, "Szöveg másolása", 0, () -> {
            ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("Házi", St.subjName(h.subject) + ": " + homeworkText(h.text)));
            activity.toast("Kimásolva");
        }), grow());
        // Closes this sheet directly through its dismiss method.
        btns.addView(button(activity, "Bezárás", 0, s::dismiss), grow());
        box.addView(btns, lp(MATCH_PARENT, WRAP_CONTENT));
        s.show();
    }

    /**
     * Upper-cases only the first character, using Hungarian rules; an empty string is returned
     * unchanged.
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.forLanguageTag("hu")) + s.substring(1);
    }

    /**
     * Adds nothing, not even the heading, for an empty list. Each row strips HTML, collapses runs
     * of spaces and tabs, and shows "kész" when done or a deadline chip otherwise.
     */
    private static void homeworkList(MainActivity activity, LinearLayout parent, String title, List<Models.Homework> list) {
        if (list.isEmpty()) return;
        section(activity, parent, title);
        for (Models.Homework h : list) {
            LinearLayout r = item(activity);
            r.setGravity(Gravity.TOP);
            LinearLayout t = vbox(activity, 3);
            TextView full = body(activity, Fmt.stripHtml(h.text).replaceAll("[ \\t]+", " ").trim());
            full.setTextIsSelectable(true);
            t.addView(full, lp(MATCH_PARENT, WRAP_CONTENT));
            t.addView(small(activity, (h.own ? "saját jegyzet · " : "") + "határidő: " + Dt.fmtFull(h.due)), lp(MATCH_PARENT, WRAP_CONTENT));
            r.addView(t, grow());
            r.addView(h.done ? chip(activity, "kész", 1) : Rows.dueChip(activity, h.due));
            // Tapping a row opens that item's full homework sheet.
            Rows.tappable(r, () -> homework(activity, h));
            parent.addView(r, lp(MATCH_PARENT, WRAP_CONTENT));
        }
    }
}
