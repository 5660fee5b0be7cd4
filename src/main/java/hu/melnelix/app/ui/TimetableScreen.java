/*
 * Shows a school timetable for the week starting at `monday`, either as one selected weekday or as
 * all five weekdays. The position lives in static fields, so it survives when the screen object is
 * rebuilt. Navigation handlers change that position and ask the activity to rerender. `render`
 * builds the week stepper, the mode toggle, the optional day picker and an empty `SwipeLayout`
 * body, then calls `load`. `load` fills the body from `St.weekCache`, or from the last shown data,
 * and then fetches the week in the background. `fill` draws the lessons, registers live label
 * updaters in `live`, and records the drawn lessons and their state key. `clockChanged` lets the
 * caller detect that a redraw is due, while `tick` only refreshes the live labels.
 */
package hu.melnelix.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.R;
import hu.melnelix.app.data.Kreta;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.Norm;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Async;
import hu.melnelix.app.util.Dt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Órarend képernyő: hét/nap nézet, nap lapozó, élő "most / hátralévő"
 * feliratok, progress bar és helyettesítési doboz.
 */
public final class TimetableScreen extends Screen {

    // Statikus állapot: a képernyő újra létrehozásakor is megmarad.
    private static LocalDate monday = Dt.mondayOf(Dt.today());
    /**
     * A value of -1 means no day has been positioned yet, and `render` then calls `syncToday`.
     * After that, `goDay` keeps the value within 0..4 by rolling over into the neighbouring week.
     */
    private static int sel = -1;          // 0=hétfő … 4=péntek
    private static boolean weekMode = false;
    /**
     * Igaz, ha a nézet a "mai" pozíciót követi; lapozáskor az atToday()
     * szerint áll be, így kézi lapozás után nem ugrik vissza magától.
     */
    private static boolean follow = true;
    /** Memória-gyorsítótár a legutóbbi hét adatainak. */
    private static Models.Raw lastRaw;
    /**
     * Holds the ISO form of the Monday whose data is in `lastRaw`. `fill` always sets the two
     * together, and `load` reuses `lastRaw` only when the requested week matches this key.
     */
    private static String lastKey = "";
    /** Utolsóként figyelmeztetett (cache) adat — ne toasteljünk rá újra. */
    private static Models.Raw toasted;

    /**
     * These are the lessons currently on screen and their state key at draw time. `clockChanged`
     * compares a freshly computed key of `shown` against `drawnKey`.
     */
    private List<Models.Lesson> shown = new ArrayList<>();
    private String drawnKey = "";
    /**
     * Holds the swipe container built by the latest `render`. While it is null, `clockChanged` can
     * only report a stale followed position.
     */
    private LinearLayout dayBody;

    /** Élő feliratok frissítői, minden tick()-kor lefutnak. */
    private final List<Consumer<LocalDateTime>> live = new ArrayList<>();

    public TimetableScreen(MainActivity act) { super(act); }

    @Override public String title() { return "Órarend"; }

    /**
     * A pozíció, amin NYITÁSKOR álljunk: hétköznap a mai nap, hétvégén a
     * következő hét hétfője.
     */
    private static LocalDate todayTarget() {
        // Returns today when `Dt.wd` reports an index below 5. Otherwise it jumps from this week's
        // Monday seven days ahead.
        LocalDate t = Dt.today();
        if (Dt.wd(t) < 5) return t;
        return Dt.mondayOf(t).plusDays(7);
    }

    /**
     * Moves both the week and the selected day onto the opening target in a single step.
     */
    private static void syncToday() {
        LocalDate t = todayTarget();
        monday = Dt.mondayOf(t);
        sel = Dt.wd(t);
    }

    private static boolean atToday() {
        LocalDate t = todayTarget();
        // In week mode only the week has to match. In day mode the selected day must also equal
        // the target's weekday index.
        return monday.equals(Dt.mondayOf(t)) && (weekMode || sel == Dt.wd(t));
    }

    /* ---------- navigáció: nap / hét / ugrás a mai napra ---------- */

    /** A nézetbe belépés visszaviszi a pozíciót "most"-ra. */
    @Override
    public void entered() { follow = true; }

    private void goDay(int delta) {
        // Stepping past either end rolls over into the neighbouring week. For example, +1 from
        // Friday (sel 4) gives 5, so `monday` advances seven days and sel becomes 0.
        sel += delta;
        if (sel > 4) { monday = monday.plusDays(7); sel = 0; }
        else if (sel < 0) { monday = monday.minusDays(7); sel = 4; }
        // Following is switched on again if manual paging happens to land on the opening target.
        // Otherwise it is switched off, so later ticks do not pull the view back.
        follow = atToday();
        act.rerender();
    }

    private void goWeek(int dir) {
        // The `7L` keeps the multiplication in long arithmetic, which `plusDays` expects.
        monday = monday.plusDays(7L * dir);
        follow = atToday();
        act.rerender();
    }

    /** "Ma": hétköznap magára a mai napra, hétvégén a következő hét hétfőjére. */
    private void goToday() {
        // Repositions first and sets `follow` afterwards, so the next `render` keeps the target
        // that was just computed.
        syncToday();
        follow = true;
        act.rerender();
    }

    /** Az óra éppen folyamatban van-e. */
    private static boolean isNow(Models.Lesson l, LocalDateTime c) {
        // The interval is half-open. A lesson from 8:00 to 8:45 counts as now at exactly 8:00 but
        // no longer at 8:45.
        return !l.start.isAfter(c) && c.isBefore(l.end);
    }

    /** Az óra már véget ért-e. */
    private static boolean isPast(Models.Lesson l, LocalDateTime c) {
        // A lesson counts as past from the instant its end equals `c`, matching the exclusive end
        // in `isNow`.
        return !l.end.isAfter(c);
    }

    /** A mai, még el nem kezdődött első óra; null, ha épp óra zajlik. */
    private static Models.Lesson nextLesson(List<Models.Lesson> lessons, LocalDateTime now) {
        // Cancelled lessons and lessons not on `now`'s date are skipped. In week mode, therefore,
        // only today's box can get a next lesson.
        for (Models.Lesson l : lessons) {
            if (l.off || !Dt.sameDay(l.start, now.toLocalDate())) continue;
            if (isNow(l, now)) return null;            // most épp óra zajlik
            // Returns the first match in list order. This is the earliest upcoming lesson only if
            // the list is sorted by start time.
            if (l.start.isAfter(now)) return l;        // a legelső, ami még hátra van
        }
        return null;
    }

    /**
     * Ahhoz, hogy az óra *állapota* (elmúlt / folyamatban / következő) változása
     * újrarajzolást kérjen, ne az időt jegyezzük — hanem az aktuális állapottérképet.
     */
    private static String clockKey(List<Models.Lesson> lessons, LocalDateTime now) {
        // Builds one character per lesson: p for past, n for in progress, x for the next lesson, f
        // for later ones. For lessons at 8:00–8:45, 9:00–9:45 and 10:00–10:45, the key at 8:50 is
        // "pxf". At 9:00 it becomes "pnf", because `nextLesson` returns null while a lesson runs.
        StringBuilder key = new StringBuilder(lessons.size());
        Models.Lesson next = nextLesson(lessons, now);
        for (Models.Lesson l : lessons) {
            key.append(isPast(l, now) ? 'p'
                    : isNow(l, now) ? 'n'
                    : (l == next ? 'x' : 'f'));
        }
        return key.toString();
    }

    /**
     * The first test catches the followed target moving on, for example when the date changes.
     * With no lessons shown, both keys are empty strings and nothing is reported.
     */
    @Override
    public boolean clockChanged(LocalDateTime now) {
        // a követett "mai" pozíció elavult
        if (follow && !atToday()) return true;
        // valamelyik óra állapota megváltozott
        return dayBody != null && !clockKey(shown, now).equals(drawnKey);
    }

    /** Élő feliratok frissítése újrarajzolás nélkül. */
    @Override
    public void tick(LocalDateTime now) {
        // Runs every updater registered by the latest `fill`, with no rebuilding of views.
        for (Consumer<LocalDateTime> c : live) c.accept(now);
    }

    /** Élő felirat regisztrálása: azonnal frissít, utána minden tick()-kor újra. */
    private void addLive(Consumer<LocalDateTime> fn, LocalDateTime now) {
        // Applies the updater at once, so the label has its text even before the first `tick`.
        fn.accept(now);
        live.add(fn);
    }

    @Override
    public void render(LinearLayout root) {
        // A followed view snaps back to the opening target on every render. `sel < 0` covers the
        // very first render.
        if (follow || sel < 0) syncToday();

        final LocalDate today = Dt.today();

        /* hét léptető */
        LinearLayout nav = Ui.hbox(c(), 8);
        nav.addView(Ui.iconButton(c(), R.drawable.ic_chevron_left,
                Theme.text, () -> goWeek(-1)));
        TextView range = Ui.bold(c(),
                Dt.fmtDate(monday) + " – " + Dt.fmtDate(monday.plusDays(6)));
        range.setGravity(Gravity.CENTER);
        nav.addView(range, Ui.grow());
        nav.addView(Ui.iconButton(c(), R.drawable.ic_chevron_right,
                Theme.text, () -> goWeek(1)));
        root.addView(nav, Ui.lp(-1, -2));

        LinearLayout ctrl = Ui.hbox(c(), 10);
        // Switching mode recomputes `follow`, because `atToday` depends on `weekMode`. For
        // example, entering week mode on the target's week turns following back on.
        ctrl.addView(Ui.seg(c(),
                new String[]{"day", "week"}, new String[]{"Nap", "Hét"},
                weekMode ? "week" : "day",
                k -> {
                    weekMode = k.equals("week");
                    follow = atToday();
                    act.rerender();
                }), Ui.grow());
        ctrl.addView(Ui.button(c(), "Ma", 0, this::goToday));
        root.addView(ctrl, Ui.lp(-1, -2));

        /* napválasztó — csak napnézetben */
        if (!weekMode) {
            LinearLayout days = Ui.hbox(c(), 6);
            for (int i = 0; i < 5; i++) {
                LocalDate d = monday.plusDays(i);
                boolean selected = (i == sel), td = d.equals(today);
                LinearLayout col = Ui.vbox(c(), 3);
                col.setGravity(Gravity.CENTER);
                col.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
                // The selected day gets a filled accent shape. Today, when it is not selected,
                // gets a thicker accent outline, and other days get a plain border.
                col.setBackground(Ui.ripple(
                        selected ? Ui.shape(Theme.accent, Math.max(10, Theme.radius - 4))
                             : Ui.shape(Theme.surface, Math.max(10, Theme.radius - 4),
                                td ? Theme.accent : Theme.border, td ? 1.5f : 1f),
                        Math.max(10, Theme.radius - 4)));
                // Shows only the first two characters of the day name, which requires every
                // `Dt.DAYS` entry to have at least two.
                col.addView(Ui.text(c(), Dt.DAYS[i].substring(0, 2), 12,
                        selected ? Theme.onAccent : Theme.muted, true), Ui.lp(-2, -2));
                col.addView(Ui.text(c(), String.valueOf(d.getDayOfMonth()), 17,
                        selected ? Theme.onAccent : Theme.text, true), Ui.lp(-2, -2));
                // A final copy of the loop index is needed so each click lambda captures its own
                // day.
                final int idx = i;
                col.setOnClickListener(v -> {
                    sel = idx;
                    follow = atToday();
                    act.rerender();
                });
                days.addView(col, Ui.lp(0, -2, 1));
            }
            root.addView(days, Ui.lp(-1, -2));
        }

        // Tartalom: napnézetben vízszintes lendítéssel a szomszédos napra lép.
        SwipeLayout area = new SwipeLayout(c(), dir -> { if (!weekMode) goDay(dir); });
        area.setOrientation(LinearLayout.VERTICAL);
        area.setDividerDrawable(Ui.gap(Theme.gap, true));
        area.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        area.setMinimumHeight(Ui.dp(360));
        // `shown` is reset and `live` is cleared before loading, so updaters bound to the views of
        // the previous render stop running.
        dayBody = area;
        shown = new ArrayList<>();
        live.clear();
        root.addView(area, Ui.lp(-1, -2));

        load();
    }

    private void load() {
        // The requested Monday is captured so the async callbacks can tell whether the user has
        // moved to another week meanwhile.
        final LocalDate m = monday;
        String key = Dt.iso(m);
        Models.Raw cached = St.weekCache.get(key);
        // On a cache hit the data is drawn and no network request is made.
        if (cached != null) {
            fill(cached);
            return;
        }
        // Amíg a hálózat válaszol, a legutóbb mutatott adat marad kint.
        if (key.equals(lastKey)) cached = lastRaw;
        if (cached != null) fill(cached);
        else {
            dayBody.removeAllViews();
            TextView loading = Ui.muted(c(), "Betöltés…");
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(0, Ui.dp(40), 0, Ui.dp(40));
            dayBody.addView(loading, Ui.lp(-1, -2));
        }

        // Remembers what is currently drawn, so that identical fetched content does not cause a
        // second draw.
        final Models.Raw before = cached;
        Async.run(() -> St.fetchWeek(m, false),
                r -> {
                    // The result is cached even if the user has already left this week, so
                    // returning to it later is served from `weekCache`.
                    St.weekCache.put(key, r);
                    // Results are dropped if another screen is active or a different week is now
                    // selected.
                    if (act.currentScreen() != this || !m.equals(monday)) return;
                    // Változatlan adatnál nem rajzolunk újra.
                    if (before == null || !before.body.equals(r.body)) fill(r);
                },
                e -> {
                    // Hibát csak akkor mutatunk, ha nincs mit kirajzolni.
                    if (before != null || act.currentScreen() != this || !m.equals(monday)) return;
                    // The error card replaces the loading placeholder only. The condition above
                    // ensures already drawn data is never wiped by a failure.
                    dayBody.removeAllViews();
                    LinearLayout err = Ui.card(c());
                    err.addView(Ui.empty(c(), e.getMessage() == null
                            ? "Hiba az órarend betöltésekor" : e.getMessage()));
                    dayBody.addView(err, Ui.lp(-1, -2));
                    // If the error reports that a new login is needed, the login screen is opened
                    // with an explanation.
                    if (e instanceof Kreta.KretaError && ((Kreta.KretaError) e).relogin()) {
                        act.showLogin("Lejárt a belépés, jelentkezz be újra");
                    }
                });
    }

    private void fill(Models.Raw r) {
        dayBody.removeAllViews();
        live.clear();
        // Recording the key and the data here lets a later `load` of the same week show them while
        // the fetch runs.
        lastKey = Dt.iso(monday);
        lastRaw = r;
        final LocalDate m = monday;
        List<Models.Lesson> lessons = St.fillTestLessons(Norm.lessons(r.data), m);
        // The current time is taken once, so every card and the state key below agree on the same
        // instant.
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = Dt.today();
        List<Models.Lesson> rendered = new ArrayList<>();

        if (weekMode) {
            for (int i = 0; i < 5; i++) {
                LocalDate d = m.plusDays(i);
                List<Models.Lesson> ds = new ArrayList<>();
                for (Models.Lesson l : lessons) if (Dt.sameDay(l.start, d)) ds.add(l);
                // In week mode all five days' lessons go into `rendered`, so the state key covers
                // the whole week.
                rendered.addAll(ds);
                dayBody.addView(weekDay(i, d, ds, now, d.equals(today)),
                        Ui.lp(-1, -2));
            }
        } else {
            // Day mode shows only the selected weekday, `monday` plus `sel` days.
            LocalDate d = m.plusDays(sel);
            List<Models.Lesson> ds = new ArrayList<>();
            for (Models.Lesson l : lessons) if (Dt.sameDay(l.start, d)) ds.add(l);
            rendered = ds;

            // The lesson count in the header includes cancelled lessons too.
            TextView head = Ui.muted(c(), Dt.longDay(d)
                    + (ds.isEmpty() ? "" : " · " + ds.size() + " óra"));
            dayBody.addView(head, Ui.lp(-1, -2));

            if (ds.isEmpty()) {
                LinearLayout card = Ui.card(c());
                card.addView(Ui.empty(c(), "Nincs óra 🎉"));
                dayBody.addView(card, Ui.lp(-1, -2));
            }

            // The changes summary is placed above the lesson cards and appears only if the day has
            // a cancellation or a substitution.
            View changes = changes(ds);
            if (changes != null) dayBody.addView(changes, Ui.lp(-1, -2));

            // Csak a következő óra kap visszaszámláló buborékot
            Models.Lesson next = nextLesson(ds, now);
            // Only the lesson matching `next` gets the start countdown chip.
            for (Models.Lesson l : ds) dayBody.addView(
                    lessonCard(l, now, l == next), Ui.lp(-1, -2));
        }
        // Both fields are set after drawing, so `clockChanged` compares against exactly what is on
        // screen.
        shown = rendered;
        // Az épp kirajzolt állapot kulcsa.
        drawnKey = clockKey(rendered, now);
        // The stale-data notice is shown once per data object. Redrawing the same object does not
        // repeat it, but a newly fetched stale result does.
        if (r.stale && r != toasted) {
            toasted = r;
            act.toast("Régebbi adatot mutatok, a KRÉTA most nem elérhető");
        }
    }

    /** A folyamatban lévő óra előrehaladása. */
    private static float progress(Models.Lesson l, LocalDateTime now) {
        // The fraction comes from whole seconds. For a 45-minute lesson (2700 s), 15 minutes in
        // gives 900/2700 ≈ 0.33. A zero or negative length counts as complete, which avoids
        // dividing by zero.
        long total = ChronoUnit.SECONDS.between(l.start, l.end);
        if (total <= 0) return 1f;
        // The result can fall outside 0..1. `Progress.set` clamps it.
        return (float) ChronoUnit.SECONDS.between(l.start, now) / total;
    }

    private LinearLayout lessonCard(Models.Lesson l, LocalDateTime now, boolean next) {
        boolean isNow = isNow(l, now);
        boolean done = isPast(l, now);
        int clr = Theme.subjColor(l.subject);

        LinearLayout card = Ui.hbox(c(), 12);
        // Keret: a folyamatban lévő óra kiemelve, a helyettesítés jelölve.
        card.setBackground(Ui.ripple(
                Ui.shape(Theme.withAlpha(Theme.surface, Theme.cardAlpha),
                        Theme.radius, isNow ? Theme.accent
                                : l.sub.isEmpty() ? Theme.border : Theme.g[3],
                        isNow || !l.sub.isEmpty() ? 2f : Theme.borderW),
                Theme.radius));
        card.setOnClickListener(v -> Sheets.lesson(act, l));
        int p = Ui.dp(Theme.pad);
        card.setPadding(p, p, p, p);
        // Cancelled lessons are dimmed more (0.55) than finished ones (0.6), and the cancelled
        // check comes first.
        card.setAlpha(l.off ? 0.55f : done ? 0.6f : 1f);

        // bal oszlop: sorszám + idő
        LinearLayout timeCol = Ui.vbox(c(), 2);
        timeCol.setGravity(Gravity.CENTER_HORIZONTAL);
        // When the lesson number is null, an empty line is kept so the time column stays aligned.
        timeCol.addView(Ui.text(c(), l.nr != null ? l.nr + "." : "", 12,
                Theme.muted, true), Ui.lp(-2, -2));
        timeCol.addView(Ui.text(c(), Dt.fmtTime(l.start), 15,
                Theme.text, true), Ui.lp(-2, -2));
        timeCol.addView(Ui.small(c(), Dt.fmtTime(l.end)),
                Ui.lp(-2, -2));
        card.addView(timeCol, Ui.lp(Ui.dp(48), -2));

        // színes sáv
        View bar = new View(c());
        bar.setBackground(Ui.shape(clr, 3));
        card.addView(bar, Ui.lp(Ui.dp(4), -1));

        LinearLayout body = Ui.vbox(c(), 4);
        TextView sub = Ui.h3(c(), St.subjName(l.subject));
        if (l.off) sub.setPaintFlags(sub.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);
        body.addView(sub, Ui.lp(-1, -2));
        String teacher = St.teacherName(l.teacher);
        // Without a substitute, room and teacher share one line. With one, the substitute gets its
        // own line and the original teacher is shown as replaced.
        if (l.sub.isEmpty()) {
            body.addView(Ui.muted(c(), (l.room.isEmpty() ? "—" : l.room)
                    + (teacher.isEmpty() ? "" : " · " + teacher)),
                    Ui.lp(-1, -2));
        } else {
            body.addView(Ui.muted(c(),
                    l.room.isEmpty() ? "—" : l.room), Ui.lp(-1, -2));
            body.addView(Ui.text(c(),
                    "🔁 Helyettesít: " + St.teacherName(l.sub), 13.5f,
                    Theme.text, true), Ui.lp(-1, -2));
            if (!teacher.isEmpty()) body.addView(
                    Ui.small(c(), teacher + " helyett"), Ui.lp(-1, -2));
        }
        if (!l.topic.isEmpty()) {
            TextView topic = Ui.small(c(), l.topic);
            // The topic is limited to two lines, with an ellipsis at the end.
            topic.setMaxLines(2);
            topic.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(topic, Ui.lp(-1, -2));
        }

        Ui.Flow chips = Ui.flow(c(), 6);
        // A running lesson that is not cancelled gets a live chip with the remaining time. A
        // cancelled one only gets a static "most" chip.
        if (isNow && !l.off) {
            TextView nowChip = Ui.chip(c(), "most", 4);
            chips.addView(nowChip);
            addLive(t -> nowChip.setText("most · még "
                    + Dt.duration(Dt.minutesUntil(t, l.end))), now);
        } else if (isNow) chips.addView(Ui.chip(c(), "most", 4));
        if (next) {
            TextView startChip = Ui.chip(c(), "", 4);
            chips.addView(startChip);
            addLive(t -> {
                long left = Dt.minutesUntil(t, l.start);
                // A zero or negative count means the start time has been reached before the next
                // redraw, so a fixed text replaces the countdown.
                startChip.setText(left <= 0 ? "most kezdődik"
                        : Dt.duration(left) + " múlva");
            }, now);
        }
        if (l.off) chips.addView(Ui.chip(c(), "elmarad", 3));
        if (!l.sub.isEmpty()) chips.addView(Ui.chip(c(), "helyettesítés", 2));
        if (l.test) chips.addView(Ui.chip(c(), "dolgozat", 2));
        if (l.hw) chips.addView(Ui.chip(c(), "házi"));
        if (l.fake) chips.addView(Ui.chip(c(), "teszt óra"));
        // The chip row is added only if at least one chip was created.
        if (chips.getChildCount() > 0) body.addView(chips, Ui.lp(-1, -2));

        // The progress bar is added only for an in-progress, non-cancelled lesson, and each tick
        // moves it forward.
        if (isNow && !l.off) {
            Progress pr = new Progress(c(), Theme.accent);
            body.addView(pr, Ui.margin(
                    Ui.lp(-1, Ui.dp(4)), 0, 2, 0, 0));
            addLive(t -> pr.set(progress(l, t)), now);
        }
        card.addView(body, Ui.grow());
        card.addView(Ui.icon(c(), R.drawable.ic_chevron_right, Theme.muted, 18));
        return card;
    }

    private View changes(List<Models.Lesson> ds) {
        List<Models.Lesson> chg = new ArrayList<>();
        for (Models.Lesson l : ds) if (l.off || !l.sub.isEmpty()) chg.add(l);
        if (chg.isEmpty()) return null;
        // Substitution and cancellation are separated by `off`, so a cancelled lesson that also
        // has a substitute counts as cancelled. For example, two substitutions and one
        // cancellation give "2 helyettesítés · 1 elmaradó óra".
        long subs = chg.stream().filter(l -> !l.off).count();
        long offs = chg.size() - subs;
        String summary = (subs > 0 ? subs + " helyettesítés" : "")
                + (subs > 0 && offs > 0 ? " · " : "")
                + (offs > 0 ? offs + " elmaradó óra" : "");

        LinearLayout box = Ui.vbox(c(), 8);
        box.setBackground(Ui.shape(Theme.withAlpha(Theme.g[3], 0.12f),
                Theme.radius, Theme.withAlpha(Theme.g[3], 0.6f), 1f));
        int p = Ui.dp(Theme.pad);
        box.setPadding(p, p, p, p);
        box.addView(Ui.text(c(),
                "🔁 Változás az órarendben: " + summary, 14, Theme.text, true),
                Ui.lp(-1, -2));
        for (Models.Lesson l : chg) {
            LinearLayout r = Ui.item(c());
            String det = (l.room.isEmpty() ? "" : l.room + " · ")
                    + Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end);
            // Cancelled rows show room and time. Substituted rows show the teacher text from
            // `Rows.lessonTeacher` instead.
            TextView detView = Ui.small(c(), l.off ? det : Rows.lessonTeacher(l));
            detView.setMaxLines(2);
            r.addView(Rows.twoLine(c(),
                    Ui.bold(c(), (l.nr != null ? l.nr + ". óra · " : Dt.fmtTime(l.start) + " · ")
                            + St.subjName(l.subject)),
                    detView),
                    Ui.grow());
            r.addView(Ui.chip(c(),
                    l.off ? "elmarad" : "helyettesítés", l.off ? 3 : 2));
            Rows.tappable(r, () -> Sheets.lesson(act, l));
            box.addView(r, Ui.lp(-1, -2));
        }
        return box;
    }

    private View weekDay(int i, LocalDate d, List<Models.Lesson> ds, LocalDateTime now,
                         boolean isToday) {
        LinearLayout box = Ui.vbox(c(), 8);
        LinearLayout head = Ui.hbox(c(), 8);
        // Today's header is filled with the accent colour, and the date is drawn at 85% alpha of
        // the header text colour.
        head.setBackground(Ui.shape(isToday ? Theme.accent : Theme.surface2,
                Math.max(10, Theme.radius - 4)));
        head.setPadding(Ui.dp(12), Ui.dp(9),
                Ui.dp(12), Ui.dp(9));
        int ink = isToday ? Theme.onAccent : Theme.text;
        head.addView(Ui.text(c(), Dt.DAYS[i], 15, ink, true),
                Ui.grow());
        head.addView(Ui.text(c(), Dt.fmtDate(d), 13,
                isToday ? Theme.withAlpha(ink, 0.85f) : Theme.muted, false));
        box.addView(head, Ui.lp(-1, -2));
        if (ds.isEmpty()) box.addView(Ui.small(c(), "Nincs óra"),
                Ui.margin(Ui.lp(-1, -2), 12, 0, 0, 0));

        // Because `nextLesson` filters to `now`'s date, this is null for every day except today.
        Models.Lesson next = nextLesson(ds, now);
        for (Models.Lesson l : ds) {
            LinearLayout r = Ui.item(c());
            boolean isNow = isNow(l, now);
            // The current or next lesson gets an accent outline. Otherwise an active substitution
            // gets an outline in `Theme.g[3]`, and cancelled lessons get no outline.
            if (isNow || l == next) r.setBackground(Ui.shape(Theme.surface2,
                    Math.max(8, Theme.radius - 4), Theme.accent, 1.5f));
            else if (!l.sub.isEmpty() && !l.off) r.setBackground(Ui.shape(Theme.surface2,
                    Math.max(8, Theme.radius - 4), Theme.g[3], 1.5f));
            r.setAlpha(l.off ? 0.55f : isPast(l, now) ? 0.6f : 1f);
            Rows.tappable(r, () -> Sheets.lesson(act, l));
            r.addView(Ui.dot(c(), Theme.subjColor(l.subject)));
            TextView name = Ui.bold(c(),
                    (l.nr != null ? l.nr + ". " : "")
                            + St.subjName(l.subject));
            if (l.off) name.setPaintFlags(name.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            String teacher = Rows.lessonTeacher(l);
            TextView time = Ui.small(c(),
                    Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end)
                            + " · " + (l.room.isEmpty() ? "—" : l.room)
                            + (teacher.isEmpty() ? ""
                            : " · " + (l.sub.isEmpty() ? "" : "🔁 ") + teacher)
                            + (l.off ? " · elmarad" : ""));
            // A substituted lesson gets a second line, so the extra teacher text can fit before
            // ellipsis.
            time.setMaxLines(l.sub.isEmpty() ? 1 : 2);
            time.setEllipsize(TextUtils.TruncateAt.END);
            r.addView(Rows.twoLine(c(), name, time), Ui.grow());
            // Only one chip is shown per row, in order of priority: remaining time, then countdown
            // to start, then test, then homework.
            if (isNow && !l.off) {
                TextView endChip = Ui.chip(c(), "", 4);
                r.addView(endChip);
                addLive(t -> endChip.setText("még "
                        + Dt.duration(Dt.minutesUntil(t, l.end))), now);
            } else if (l == next) {
                TextView startChip = Ui.chip(c(), "", 4);
                r.addView(startChip);
                // Unlike `lessonCard`, this countdown has no special text once the start time is
                // reached. It shows whatever `Dt.duration` gives for the minute count.
                addLive(t -> startChip.setText(Dt.duration(
                        Dt.minutesUntil(t, l.start)) + " múlva"), now);
            }
            else if (l.test) r.addView(Ui.chip(c(), "dolgozat", 2));
            else if (l.hw) r.addView(Ui.chip(c(), "házi"));
            box.addView(r, Ui.lp(-1, -2));
        }
        return box;
    }

    /* ------------------------------------------------------------------ */

    private interface OnSwipe { void swipe(int dir); }

    /**
     * LinearLayout, ami a vízszintes lendítést lapozásként jelzi; a vízszintes
     * húzást elfogja, a többi érintés a gyerekekhez jut.
     */
    private static final class SwipeLayout extends LinearLayout {
        /**
         * The detector recognises flings, `slop` is the platform touch slop used to decide when to
         * intercept, and `downX`/`downY` hold the start of the current gesture.
         */
        private final GestureDetector det;
        private final int slop;
        private float downX, downY;

        SwipeLayout(Context ctx, OnSwipe cb) {
            super(ctx);
            slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
            det = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent d, MotionEvent u, float vx, float vy) {
                    // A fling's down event can be null, and such a fling is not treated as a
                    // swipe.
                    if (d == null || u == null) return false;
                    float dx = u.getX() - d.getX(), dy = u.getY() - d.getY();
                    // A page turn requires a speed over 900 px/s, travel over 70 dp, and
                    // horizontal travel more than twice the vertical. A leftward fling (negative
                    // dx) yields +1, the next day.
                    if (Math.abs(vx) > 900 && Math.abs(dx) > Ui.dp(70)
                            && Math.abs(dx) > Math.abs(dy) * 2) {
                        int dir = dx < 0 ? 1 : -1;
                        // The callback runs through `Async.ui` rather than directly inside the
                        // gesture callback.
                        Async.ui(() -> cb.swipe(dir));
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every event reaches the detector before normal dispatch, so flings are seen even
            // when a child card consumes the touch.
            det.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The down position is recorded without intercepting. The gesture is taken from the
            // children only once horizontal travel exceeds the slop and is more than twice the
            // vertical travel, so taps and vertical scrolling still reach the cards.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
                    return dx > slop && dx > dy * 2;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) { return true; }
    }

    /** Egyszerű progressbar az aktuális órán. */
    private static final class Progress extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float frac;

        Progress(Context ctx, int color) {
            super(ctx);
            track.setColor(Theme.withAlpha(Theme.muted, 0.22f));
            fill.setColor(color);
        }

        /**
         * Clamps to 0..1 and requests a redraw, so out-of-range values from `progress` are safe to
         * pass.
         */
        void set(float f) { frac = Math.max(0f, Math.min(1f, f)); invalidate(); }

        @Override
        protected void onDraw(Canvas c) {
            // The corner radius is half the height, giving fully rounded ends.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            c.drawRoundRect(0, 0, w, h, r, r, track);
            // The filled part is at least as wide as it is tall, so a tiny fraction still draws a
            // round dot. For example, width 300 and height 4 at 0.005 gives 1.5, which is raised
            // to 4.
            if (frac > 0) c.drawRoundRect(0, 0, Math.max(h, w * frac), h, r, r, fill);
        }
    }
}
