/*
 * Builds the settings tab as grouped panels. On screens at least 640dp wide it puts a compact
 * group menu beside the chosen panel; on narrower screens it shows either the full menu or one
 * panel under a back arrow. The static group and lastGroup fields carry the selection across
 * re-renders: open() sets both and re-renders, while entered(), onBack() and the back arrow clear
 * only group. renderGroup maps a group id to a builder method that appends cards to the column it
 * is given. Controls write straight into the Prefs object read from St.prefs and then call
 * St.persist, and apply() adds act.restyle for options that change the look.
 */
package hu.melnelix.app.ui;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.R;
import hu.melnelix.app.data.Funny;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.Prefs;
import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.data.Updater;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Settings - grouped panels; full-width on phones, split list+detail on tablets. */
public final class SettingsScreen extends Screen {

    /**
     * Pairs of {id, label} for the background segmented control; seg() splits them into parallel
     * arrays, and the picked id goes into p.bgStyle.
     */
    private static final String[][] BG_STYLES = {
            {"flat", "Egyszínű"}, {"glow", "Ragyogás"}, {"dots", "Pöttyös"}, {"grid", "Kockás"}};
    /**
     * Pairs of {id, label} for the card-style control, feeding p.cardStyle the same way.
     */
    private static final String[][] CARD_STYLES = {
            {"fill", "Kitöltött"}, {"outline", "Keretes"}, {"glass", "Üveg"}};
    /**
     * Pairs of {widget id, label} for the home switches. This array only sets the order of the
     * switches; the saved list follows Prefs.WIDGETS order, because home() rebuilds p.widgets by
     * walking that array.
     */
    private static final String[][] WIDGET_LABELS = {
            {"avg", "Összesítő számok"}, {"next", "Mai órák"}, {"grades", "Friss jegyek"},
            {"homework", "Házik"}, {"tests", "Számonkérések"},
            {"absences", "Hiányzások"}, {"trend", "Átlag-diagram"},
            {"subjects", "Tantárgyi átlagok"}};

    /** Whether the CSS variable list is expanded; kept across re-renders. */
    private static boolean varsOpen = false;

    /** {id, emoji, title, subtitle} - subtitle shows only in the full-width phone menu. */
    private static final String[][] GROUPS = {
            {"look", "🎨", "Megjelenés", "Téma, színek, háttér, oldalváltás"},
            {"home", "🏠", "Kezdőlap", "Kezdőoldal, widgetek, vicces szöveg"},
            {"grades", "📘", "Jegyek", "Átlag, célátlag, elrejtett tantárgyak"},
            {"notify", "🔔", "Értesítések", "Óra előtti emlékeztető, új jegy, házi"},
            {"css", "🧩", "Egyedi CSS", "Saját színek és méretek"},
            {"account", "🔐", "Fiók és adatok", "Belépés, export, import, ÁSZF"},
            {"app", "📲", "Frissítések", "Verzió, új verzió keresése"},
            {"dev", "🛠️", "Fejlesztői", "Developer mód, előzetes verziók"}};

    /** The open panel; on phones null means "show the menu". Remembers the last choice,
     *  so re-entering the tab on a tablet reopens it. */
    private static String group = null;
    /**
     * Fallback panel when group is null: it is the highlighted row of the phone menu and the panel
     * shown on a wide screen.
     */
    private static String lastGroup = "look";

    public SettingsScreen(MainActivity act) { super(act); }

    @Override public String title() { return "Beállítások"; }

    /**
     * Clears group but not lastGroup, so a phone always comes back to the menu while a wide screen
     * reopens the last panel.
     */
    @Override public void entered() { group = null; }

    @Override public boolean onBack() {
        // Back is consumed only on a phone with a panel open, where it returns to the menu;
        // otherwise false lets the caller handle it.
        if (!wide() && group != null) { group = null; act.rerenderTop(); return true; }
        return false;
    }

    private boolean wide() {
        // Read on every call, so after a rotation or resize the next render can switch between the
        // split and phone layouts.
        return act.getResources().getConfiguration().screenWidthDp >= 640;
    }

    private static String[] groupOf(String id) {
        // Linear lookup; an unknown id falls back to the first group, the look panel, which
        // matches the default branch of renderGroup.
        for (String[] g : GROUPS) if (g[0].equals(id)) return g;
        return GROUPS[0];
    }

    /**
     * Writing both fields also makes this the remembered choice, and the re-render then draws the
     * chosen panel.
     */
    private void open(String id) { group = id; lastGroup = id; act.rerenderTop(); }

    private LinearLayout card(LinearLayout c, String title, String sub) {
        // Cards are appended to c as they are created, so the call order of card() is the
        // on-screen order.
        LinearLayout box = Ui.card(this.c(), title, sub);
        c.addView(box, Ui.lp(-1, -2));
        return box;
    }

    /**
     * Shared by options that change appearance: St.persist runs first, then act.restyle. Options
     * that don't alter the look call only St.persist.
     */
    private void apply() { St.persist(); act.restyle(); }

    private String versionName() {
        // Any exception while reading package info gives an empty string, so labels simply end
        // after the app name.
        try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    @Override public void render(LinearLayout body) {
        if (wide()) {
            // Tablet: menu left, panel right.
            String id = group != null ? group : lastGroup;
            LinearLayout row = Ui.hbox(c(), 16);
            row.setGravity(Gravity.TOP);

            LinearLayout menu = Ui.vbox(c(), 10);
            menu.addView(menu(id, true), Ui.lp(-1, -2));
            menu.addView(footer(), Ui.lp(-1, -2));
            // The menu column has a fixed 210dp width; the detail column gets the rest of the row.
            row.addView(menu, Ui.lp(Ui.dp(210), -2));

            LinearLayout detail = Ui.vbox(c(), Theme.gap);
            String[] g = groupOf(id);
            // The heading is the group's emoji and title; groupOf makes this work even for an id
            // missing from GROUPS.
            detail.addView(Ui.text(c(), g[1] + "  " + g[2], 20, Theme.text, true),
                    Ui.lp(-1, -2));
            renderGroup(id, detail);
            row.addView(detail, Ui.grow());
            body.addView(row, Ui.lp(-1, -2));
            return;
        }

        // Phone
        if (group == null) {
            // Menu state on a phone: lastGroup is passed only to highlight the row opened last.
            body.addView(menu(lastGroup, false), Ui.lp(-1, -2));
            body.addView(footer(), Ui.lp(-1, -2));
            return;
        }
        String id = group;
        String[] g = groupOf(id);
        LinearLayout head = Ui.hbox(c(), 4);
        // Does the same as onBack: clearing group and re-rendering brings the menu back.
        head.addView(Ui.iconButton(c(), R.drawable.ic_chevron_left, Theme.text, () -> {
            group = null;
            act.rerenderTop();
        }));
        head.addView(Ui.text(c(), g[1] + "  " + g[2], 20, Theme.text, true),
                Ui.grow());
        body.addView(head, Ui.lp(-1, -2));
        // The panel's cards go into body itself, directly after the header row.
        renderGroup(group, body);
    }

    /** The panel-list menu. Compact = master pane next to a detail (tablet); otherwise
     *  full-width with subtitles (phone). */
    private View menu(String current, boolean compact) {
        LinearLayout col = Ui.vbox(c(), 4);
        // Row corners are at least 12, even when the theme radius is smaller.
        float r = Math.max(12, Theme.radius);
        for (String[] g : GROUPS) {
            // The active row gets an accent fill and on-accent text; other rows have a transparent
            // fill and normal text.
            boolean active = g[0].equals(current);
            LinearLayout row = Ui.hbox(c(), 12);
            row.setBackground(Ui.ripple(
                    Ui.shape(active ? Theme.accent : Color.TRANSPARENT, r), r));
            // Compact rows use 10dp vertical padding and a 44dp minimum height; full rows use 12dp
            // and 56dp to make room for the subtitle.
            int pv = Ui.dp(compact ? 10 : 12);
            row.setPadding(Ui.dp(14), pv, Ui.dp(12), pv);
            row.setMinimumHeight(Ui.dp(compact ? 44 : 56));

            row.addView(Ui.text(c(), g[1], 18, Theme.text, false),
                    Ui.lp(Ui.dp(26), -2));

            LinearLayout labels = Ui.vbox(c(), 2);
            TextView title = Ui.text(c(), g[2], 15, active ? Theme.onAccent : Theme.text, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title, Ui.lp(-1, -2));
            // The subtitle, g[3], is shown only in the full-width menu; on the active row it uses
            // the on-accent colour at 80% alpha.
            if (!compact) {
                labels.addView(Ui.text(c(), g[3], 12,
                        active ? Theme.withAlpha(Theme.onAccent, 0.8f) : Theme.muted, false),
                        Ui.lp(-1, -2));
            }
            row.addView(labels, Ui.grow());

            if (!compact) {
                row.addView(Ui.icon(c(), R.drawable.ic_chevron_right,
                        active ? Theme.onAccent : Theme.muted, 20));
            }
            // Each row captures its own group array, so a tap opens that id through open(), which
            // also updates lastGroup.
            row.setOnClickListener(v -> open(g[0]));
            col.addView(row, Ui.lp(-1, -2));
        }
        return col;
    }

    private View footer() {
        TextView t = Ui.small(c(),
                "Minden automatikusan mentődik · Melnelix " + versionName());
        t.setPadding(Ui.dp(14), Ui.dp(4), Ui.dp(14), 0);
        return t;
    }

    private void renderGroup(String id, LinearLayout c) {
        Prefs p = St.prefs;
        // Both "look" and any unknown id reach the default branch; each branch appends its cards
        // to c in display order.
        switch (id) {
            case "home" -> home(c, p);
            case "grades" -> grades(c, p);
            case "notify" -> {
                // The notification panel is made entirely of the two NotifyCard views, in this
                // order.
                c.addView(NotifyCard.lessons(act), Ui.lp(-1, -2));
                c.addView(NotifyCard.settings(act), Ui.lp(-1, -2));
            }
            // The CSS panel is a single card that customStyle fills.
            case "css" -> customStyle(card(c, "Egyedi CSS", "saját kinézet, csak nálad"), p);
            case "account" -> account(c, p);
            case "app" -> {
                c.addView(new UpdateCard(act, false), Ui.lp(-1, -2));
                c.addView(Ui.small(c(), "Melnelix " + versionName() + " · telefonos változat"),
                        Ui.lp(-1, -2));
            }
            case "dev" -> dev(c, p);
            default -> look(c, p);
        }
    }

    // ---- Megjelenés ----
    private void look(LinearLayout c, Prefs p) {
        LinearLayout card1 = card(c, "Téma és színek", null);
        card1.addView(Ui.small(c(), "Téma"), Ui.lp(-1, -2));
        // The ids and labels are parallel arrays; picking one stores the id in p.theme and
        // restyles.
        card1.addView(Ui.seg(c(),
                new String[]{"auto", "dark", "light", "amoled"},
                new String[]{"Auto", "Sötét", "Világos", "AMOLED"},
                p.theme, v -> { p.theme = v; apply(); }), Ui.lp(-1, -2));
        card1.addView(Ui.small(c(), "Színtéma (a háttér és a kártyák színe; "
                + "a kiemelő szín bármelyikhez párosítható)"), Ui.lp(-1, -2));
        card1.addView(palettes(p), Ui.lp(-1, -2));
        card1.addView(Ui.small(c(), "Kiemelő szín"), Ui.lp(-1, -2));
        card1.addView(swatches(p), Ui.lp(-1, -2));

        LinearLayout card2 = card(c, "Háttér és kártyák", null);
        card2.addView(Ui.small(c(), "Háttér"), Ui.lp(-1, -2));
        card2.addView(seg(BG_STYLES, p.bgStyle, v -> { p.bgStyle = v; apply(); }),
                Ui.lp(-1, -2));
        card2.addView(Ui.small(c(), "Kártyák (az Üveg a Ragyogás vagy minta "
                + "háttérrel mutat a legjobban)"), Ui.lp(-1, -2));
        card2.addView(seg(CARD_STYLES, p.cardStyle, v -> { p.cardStyle = v; apply(); }),
                Ui.lp(-1, -2));

        LinearLayout card3 = card(c, "Méretek", null);
        card3.addView(Ui.small(c(), "Sűrűség"), Ui.lp(-1, -2));
        card3.addView(Ui.seg(c(),
                new String[]{"compact", "normal", "cozy"},
                new String[]{"Tömör", "Normál", "Tágas"},
                p.density, v -> { p.density = v; apply(); }), Ui.lp(-1, -2));

        // Ui.snap gets the same 0.85, 1.3 and 0.05 as the slider below, so the starting position
        // and the percent label agree with the slider.
        float fs = Ui.snap(0.85f, 1.3f, 0.05f, (float) p.fontScale);
        TextView fsVal = Ui.small(c(), "Betűméret (" + Math.round(fs * 100) + "%)");
        card3.addView(fsVal, Ui.lp(-1, -2));
        // The first callback only rewrites the label. The second rounds to two decimals before
        // storing, so 1.1500001 becomes 1.15 and float noise stays out of the saved double.
        card3.addView(Ui.slider(c(), 0.85f, 1.3f, 0.05f, fs,
                v -> fsVal.setText("Betűméret (" + Math.round(v * 100) + "%)"),
                v -> { p.fontScale = Math.round(v * 100) / 100.0; apply(); }));

        TextView rVal = Ui.small(c(), "Lekerekítés (" + p.radius + "px)");
        card3.addView(rVal, Ui.lp(-1, -2));
        // The radius runs from 0 to 28 in whole steps; Math.round stores an int, so 12.4 becomes
        // 12.
        card3.addView(Ui.slider(c(), 0, 28, 1, p.radius,
                v -> rVal.setText("Lekerekítés (" + Math.round(v) + "px)"),
                v -> { p.radius = Math.round(v); apply(); }));

        // Transition settings get their own card, filled by transitions().
        transitions(card(c, "Oldalváltás", null), p);
    }

    /** A contentless mock page for the transition preview: look-alike rows, not real data. */
    private void mockPage(LinearLayout box, int which) {
        // Clearing first means a repeat call swaps the content instead of stacking a second page.
        box.removeAllViews();
        // which is 0 for the grades look-alike; any other value builds the timetable look-alike.
        boolean grades = which == 0;
        box.addView(Ui.text(c(), grades ? "📘 Jegyek" : "🗓️ Órarend",
                13, Theme.text, true), Ui.lp(-1, -2));
        if (grades) {
            // Three bars at 100%, 78% and 56% of the width. For w under 1, a spacer with weight 1
            // - w takes the rest, so 0.78 pairs with 0.22 and the bar keeps its share.
            float[] widths = {1f, 0.78f, 0.56f};
            for (float w : widths) {
                LinearLayout r = Ui.hbox(c(), 0);
                View b = new View(c());
                b.setBackground(Ui.shape(Theme.surface2, 5));
                r.addView(b, Ui.lp(0, Ui.dp(10), w));
                if (w < 1f)
                    r.addView(new View(c()), Ui.lp(0, 1, 1f - w));
                box.addView(r, Ui.lp(-1, -2));
            }
        } else {
            // This local LinearLayout named c does not hide the c() method, because Java keeps
            // variable and method names apart. It holds four equal-weight blocks, each 44dp high.
            LinearLayout c = Ui.hbox(c(), 5);
            for (int i = 0; i < 4; i++) {
                View b = new View(c());
                b.setBackground(Ui.shape(Theme.surface2, 5));
                c.addView(b, Ui.lp(0, Ui.dp(44), 1f));
            }
            box.addView(c, Ui.lp(-1, -2));
        }
    }

    private void transitions(LinearLayout c, Prefs p) {
        c.addView(Ui.small(c(), "Rövid animáció, amikor másik oldalra lépsz. "
                + "A mintára koppintva újra megnézheted."), Ui.lp(-1, -2));

        // Tappable preview box; the mock page inside animates on each tap.
        FrameLayout box = new FrameLayout(c());
        // The inner radius is 4 less than the theme radius but never below 8.
        float r = Math.max(8, Theme.radius - 4);
        box.setBackground(Ui.ripple(
                Ui.shape(Theme.bg2, r, Theme.border, 1), r));
        box.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        // Clipping to the outline keeps the animated mock page inside the rounded box.
        box.setClipToOutline(true);

        LinearLayout mock = Ui.vbox(c(), 7);
        box.addView(mock, new FrameLayout.LayoutParams(-1, -2));
        // A one-element array holds the page shown, 0 or 1, so the lambdas below can change it.
        int[] page = {0};
        mockPage(mock, 0);

        Runnable playPreview = () -> {
            // Each run previews a move to the other page: 1 - page flips 0 to 1 and back, and dir
            // is +1 towards the timetable mock and -1 back.
            int next = 1 - page[0];
            int dir = next == 1 ? 1 : -1;
            Transition.preview(mock, p.transition, p.transitionMs, dir,
                    () -> {
                        // page changes only in this callback, so the next tap works from the page
                        // that was actually drawn.
                        page[0] = next;
                        mockPage(mock, next);
                    });
        };
        box.setOnClickListener(v -> playPreview.run());

        TextView dVal = Ui.small(c(), "Oldalváltás ideje (" + p.transitionMs + " ms)");
        // The duration runs from 100 to 800 ms in 50 ms steps. On commit it is stored, St.persist
        // runs without a restyle, and the preview plays at the new speed.
        Slider slider = Ui.slider(c(), 100, 800, 50, p.transitionMs,
                v -> dVal.setText("Oldalváltás ideje (" + Math.round(v) + " ms)"),
                v -> {
                    p.transitionMs = Math.round(v);
                    St.persist();
                    playPreview.run();
                });

        // Dims and disables the duration slider while transitions are turned off.
        Runnable syncSliderState = () -> {
            // The id "none" means transitions are off; any other id gives an enabled slider at
            // full opacity.
            boolean animOff = p.transition.equals("none");
            slider.setEnabled(!animOff);
            slider.setAlpha(animOff ? 0.45f : 1f);
            dVal.setAlpha(animOff ? 0.45f : 1f);
        };

        // Chips are kept by index so paint can recolour all of them; slot i always matches
        // Transition.TYPES[i].
        TextView[] chips = new TextView[Transition.TYPES.length];
        Runnable paint = () -> {
            for (int i = 0; i < chips.length; i++) {
                // Only the chip whose id equals p.transition is drawn with the accent; if the
                // stored id matches no type, no chip is highlighted.
                boolean on = Transition.TYPES[i][0].equals(p.transition);
                chips[i].setTextColor(on ? Theme.onAccent : Theme.text);
                chips[i].setBackground(Ui.ripple(on
                        ? Ui.shape(Theme.accent, 20)
                        : Ui.shape(Theme.surface2, 20, Theme.border, 1), 20));
            }
        };
        Ui.Flow chipFlow = Ui.flow(c(), 8);
        for (int i = 0; i < Transition.TYPES.length; i++) {
            final String id = Transition.TYPES[i][0];
            TextView chip = Ui.text(c(), Transition.TYPES[i][1], 13.5f, Theme.text, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dp(14), Ui.dp(9),
                    Ui.dp(14), Ui.dp(9));
            // The tap stores the id and updates chips and slider before the preview, so the
            // preview reads the new p.transition.
            chip.setOnClickListener(v -> {
                p.transition = id;
                St.persist();
                paint.run();
                syncSliderState.run();
                playPreview.run();
            });
            chips[i] = chip;
            chipFlow.addView(chip);
        }
        // These run after the loop because paint reads every slot of chips, and a slot is null
        // until the loop fills it.
        paint.run();
        syncSliderState.run();
        c.addView(chipFlow, Ui.lp(-1, -2));
        c.addView(box, Ui.lp(Ui.dp(180), Ui.dp(104)));

        c.addView(dVal, Ui.lp(-1, -2));
        c.addView(slider);
        c.addView(Ui.small(c(), "Az egész váltás hossza: rövidebb idővel "
                + "fürgébb, hosszabbal látványosabb."), Ui.lp(-1, -2));

        // The notes exclude each other: with system animators off only that note shows, and the
        // blur note appears only below API 31.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            c.addView(Ui.small(c(), "A telefonodon most ki vannak kapcsolva az "
                    + "animációk (Android-beállítások → Kisegítő lehetőségek), ezért az "
                    + "oldalváltás animáció nélkül történik."), Ui.lp(-1, -2));
        } else if (Build.VERSION.SDK_INT < 31) {
            c.addView(Ui.small(c(), "Az Elmosás ezen az Android-verzión átűnésként "
                    + "látszik (valódi elmosás Android 12-től van)."), Ui.lp(-1, -2));
        }
    }

    // ---- Kezdőlap ----
    private void home(LinearLayout c, Prefs p) {
        LinearLayout b1 = card(c, "Indulás", null);
        // viewIds and viewLabels are parallel lists. An unknown stored startView gives indexOf -1,
        // which Math.max turns into 0, the dashboard.
        List<String> viewIds = Arrays.asList("dashboard", "grades", "stats", "timetable", "homework");
        List<String> viewLabels = Arrays.asList("Kezdőlap", "Jegyek", "Statisztika", "Órarend", "Házi");
        b1.addView(Ui.field(c(), "Kezdőoldal (ez nyílik meg indításkor)",
                Ui.select(c(), viewLabels,
                        Math.max(0, viewIds.indexOf(p.startView)), i -> {
                            p.startView = viewIds.get(i); St.persist();
                        })), Ui.lp(-1, -2));
        b1.addView(Ui.switchRow(c(), "Vicces szöveg a kezdőlapon (a holnapi órák alapján)",
                p.funnyQuips, v -> { p.funnyQuips = v; St.persist(); }),
                Ui.lp(-1, -2));

        LinearLayout b2 = card(c, "Kezdőlap elemei", "ki-be kapcsolhatók");
        for (String[] w : WIDGET_LABELS) {
            // Each switch starts from whether its id is in p.widgets.
            b2.addView(Ui.switchRow(c(), w[1], p.widgets.contains(w[0]), v -> {
                List<String> ids = new ArrayList<>();
                // A new list is built in Prefs.WIDGETS order. The toggled id is kept when v is
                // true, and every other id is kept if it was already enabled. For example, with
                // avg and next on, switching trend on gives those three ids in their Prefs.WIDGETS
                // order. Ids not in Prefs.WIDGETS are dropped.
                for (String id : Prefs.WIDGETS) if (id.equals(w[0]) ? v : p.widgets.contains(id)) ids.add(id);
                p.widgets = ids; St.persist();
            }), Ui.lp(-1, -2));
        }
    }

    // ---- Jegyek ----
    private void grades(LinearLayout c, Prefs p) {
        LinearLayout b1 = card(c, "Átlag", null);
        b1.addView(Ui.switchRow(c(), "Súlyozott átlag (a KRÉTA súlyai szerint)",
                p.weighted, v -> { p.weighted = v; St.persist(); }), Ui.lp(-1, -2));
        EditText target = Ui.numberInput(c(), "", Fmt.num(p.targetAvg));
        target.setOnFocusChangeListener((v, has) -> {
            // The value is checked only when the field loses focus; gaining focus does nothing.
            if (has) return;
            Double n = Fmt.parse(target.getText().toString());
            // Text that Fmt.parse can't read resets the target to 4.5. Numbers are clamped to
            // 1..5, so 7 becomes 5 and 0.3 becomes 1, and the field is rewritten with the result.
            p.targetAvg = n == null ? 4.5 : Math.min(5, Math.max(1, n));
            target.setText(Fmt.num(p.targetAvg));
            St.persist();
        });
        b1.addView(Ui.field(c(), "Célátlag", target), Ui.lp(-1, -2));

        LinearLayout b2 = card(c, "Elrejtett tantárgyak", "kiesnek az átlagból");
        Ui.Flow flow = Ui.flow(c(), 8);
        List<String> all = St.allSubjects();
        // With no subjects only a placeholder is shown, and the loop below adds nothing.
        if (all.isEmpty()) flow.addView(Ui.small(c(), "Még nincs betöltött tantárgy"));
        for (String id : all) {
            LinearLayout chip = Ui.hbox(c(), 2);
            chip.setBackground(Ui.shape(Theme.surface2, 20, Theme.border, 1));
            chip.setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(12), Ui.dp(2));
            chip.addView(Ui.check(c(), p.hiddenSubjects.contains(id), v -> {
                // Checking adds the id only when absent, so this never creates a duplicate;
                // unchecking removes one occurrence.
                if (v) { if (!p.hiddenSubjects.contains(id)) p.hiddenSubjects.add(id); }
                else p.hiddenSubjects.remove(id);
                St.persist();
            }));
            chip.addView(Ui.text(c(), St.subjName(id), 13, Theme.muted, true));
            flow.addView(chip);
        }
        b2.addView(flow, Ui.lp(-1, -2));

        // Good-student mode: turning it on asks for an accepted disclaimer first;
        // turning it off asks nothing.
        LinearLayout b3 = card(c, "Jótanuló mód", "🎓");
        b3.addView(Ui.switchRow(c(), "Jótanuló mód: minden jegy 5-ös",
                p.goodStudent, v -> {
                    // Turning the mode off applies at once. Turning it on leaves goodStudent
                    // unchanged and only opens the disclaimer sheet, whose confirm button sets it.
                    if (!v) { p.goodStudent = false; St.persist(); act.rerender(); return; }
                    askDisclaimer();
                }), Ui.lp(-1, -2));
        b3.addView(Ui.small(c(), "Csak a te kijelződön látszik így, a KRÉTA-ban a "
                + "jegyek nem változnak. Bekapcsoláskor el kell fogadnod egy nyilatkozatot."),
                Ui.lp(-1, -2));
    }

    // ---- Fejlesztői ----
    private void dev(LinearLayout c, Prefs p) {
        LinearLayout box = card(c, "Developer mód", "fejlesztői eszközök");
        box.addView(Ui.switchRow(c(), "Developer mód bekapcsolása", p.devMode, v -> {
            p.devMode = v;
            if (!v) {
                // Leaving developer mode also clears both fill options and sets pre-release to
                // false, so none of them stay on behind switches that are about to be hidden.
                p.devFillLessons = false; p.devFillTimetable = false;
                Updater.setPrerelease(act, false);          // drop back to stable
            }
            St.persist();
            // A full re-render is needed because this card's content depends on devMode.
            act.rerender();
        }), Ui.lp(-1, -2));

        // Without developer mode only the description is built, and the method stops here.
        if (!p.devMode) {
            box.addView(Ui.small(c(), "Tesztadatok, előzetes (pre-release) "
                    + "verziók, a háttér-lekérés gyakorisága és más, fejlesztéshez való "
                    + "beállítások."), Ui.lp(-1, -2));
            return;
        }

        // The pre-release opt-in is only offered in developer mode.
        prerelease(card(c, "Előzetes verziók", "pre-release"));

        // The pre-release card was appended to c after box, but these rows go into box itself, so
        // on screen they appear above that card.
        box.addView(NotifyCard.devInterval(act), Ui.lp(-1, -2));

        box.addView(Ui.switchRow(c(), "Táska: ha holnap nincs óra, véletlen órákkal töltse fel",
                p.devFillLessons, v -> { p.devFillLessons = v; St.persist(); }), Ui.lp(-1, -2));
        box.addView(Ui.switchRow(c(), "Órarend: az üres tanítási napokat töltse fel teszt órákkal",
                p.devFillTimetable, v -> { p.devFillTimetable = v; St.persist(); }), Ui.lp(-1, -2));

        LinearLayout r = Ui.hbox(c(), 10);
        r.addView(Ui.button(c(), "+ Teszt házi holnapra", 0, () -> {
            List<String> subs = St.allSubjects();
            if (subs.isEmpty()) { act.toast("Nincs betöltött tantárgy"); return; }
            // Math.random() is below 1, so the cast index always falls in 0..size-1.
            String s = subs.get((int) (Math.random() * subs.size()));
            // A page number from 1 to 40.
            int n = (int) (Math.random() * 40) + 1;
            // The id is "t" followed by the current milliseconds in base 36. The due date is
            // tomorrow, passed through Dt.iso. The body starts with the "[teszt]" prefix that the
            // delete button matches on.
            p.myHomework.add(new Models.Plan("t" + Long.toString(System.currentTimeMillis(), 36), s,
                    Dt.iso(LocalDate.now().plusDays(1)), "[teszt] Gyakorló feladatok " + n + ". oldal", false));
            St.persist();
            act.toast("Teszt házi hozzáadva: " + St.subjName(s));
        }), Ui.grow());
        r.addView(Ui.button(c(), "Teszt házik törlése", 2, () -> {
            // Removes every own homework whose body starts with "[teszt]", including any the user
            // typed with that prefix.
            p.myHomework.removeIf(h -> h.body.startsWith("[teszt]"));
            St.persist();
            act.toast("Teszt házik törölve");
        }), Ui.grow());
        box.addView(r, Ui.lp(-1, -2));
        box.addView(Ui.small(c(),
                "A teszt házi egy véletlen tantárgyhoz kerül, holnapi határidővel "
                        + "(saját házik közé, „[teszt]” előtaggal)."), Ui.lp(-1, -2));
    }

    /** Opt-in switch for pre-release builds. */
    private void prerelease(LinearLayout box) {
        // on is read once when the card is built; the handler re-renders, so the texts below are
        // rebuilt from the new value.
        boolean on = Updater.prerelease();
        box.addView(Ui.labeledSwitchSub(c(), "Előzetes verziók fogadása",
                "Az új verziókat a végleges kiadás előtt megkapod kipróbálásra. "
                        + "Az előzetes verziót az app mindenhol jelöli.",
                on, v -> {
                    Updater.setPrerelease(act, v);
                    act.toast(v ? "Előzetes verziók bekapcsolva, keresem a frissítést…"
                            : "Előzetes verziók kikapcsolva");
                    act.rerender();
                }), Ui.lp(-1, -2));
        box.addView(Ui.small(c(), on
                ? "Most végleges verziót használsz (" + versionName() + "). Ha megjelenik "
                + "egy előzetes, a Kezdőlapon és a Frissítéseknél „előzetes” jelöléssel látod."
                : "Kikapcsolva csak a végleges kiadásokat kapod meg, mint mindenki más."),
                Ui.lp(-1, -2));
        box.addView(Ui.small(c(), "Az előzetes verzióban hibák előfordulhatnak; "
                + "ha találsz egyet, a Továbbiak → Hiba / ötlet gombbal jelezd."),
                Ui.lp(-1, -2));
    }

    // ---- helpers ----
    private View seg(String[][] opts, String selected, Consumer<String> onPick) {
        // Splits the {id, label} rows into the two parallel arrays that Ui.seg takes.
        String[] ids = new String[opts.length], labels = new String[opts.length];
        for (int i = 0; i < opts.length; i++) { ids[i] = opts[i][0]; labels[i] = opts[i][1]; }
        return Ui.seg(c(), ids, labels, selected, onPick);
    }

    private View palettes(Prefs p) {
        LinearLayout col = Ui.vbox(c(), 10);
        Ui.Flow flow = Ui.flow(c(), 8);
        int ci = Theme.dark ? 3 : 17;      // palette column of the gradient's first colour for the current theme
        for (String[] pal : Theme.PALETTES) {
            boolean on = pal[0].equals(p.palette);
            LinearLayout card = Ui.hbox(c(), 8);
            card.setPadding(Ui.dp(8), Ui.dp(7), Ui.dp(12), Ui.dp(7));
            card.setBackground(Ui.ripple(
                    Ui.shape(on ? Theme.accentSoft : Theme.surface2, 14,
                            on ? Theme.accent : Theme.border, on ? 2 : 1), 14));
            View sw = new View(c());
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Color.parseColor(pal[ci]), Color.parseColor(pal[ci + 3])});
            g.setCornerRadius(Ui.dp(8));
            g.setStroke(Ui.dp(2), Color.parseColor(pal[2]));
            sw.setBackground(g);
            card.addView(sw, Ui.lp(Ui.dp(26), Ui.dp(26)));
            card.addView(Ui.text(c(), pal[1], 13, Theme.text, on));
            // Picking a palette changes only p.palette; the accent stays as it was.
            card.setOnClickListener(v -> { p.palette = pal[0]; apply(); });
            flow.addView(card);
        }
        col.addView(flow, Ui.lp(-1, -2));
        col.addView(Ui.smallButton(c(), "🎲 Véletlen párosítás", 0, () -> {
            // Both draws are uniform: first a palette from PALETTES, then the accent is that
            // palette's pal[2] half the time and a random entry of SWATCHES otherwise.
            String[] pal = Theme.PALETTES[(int) (Math.random() * Theme.PALETTES.length)];
            p.palette = pal[0];
            p.accent = Math.random() < 0.5 ? pal[2]
                    : Theme.SWATCHES[(int) (Math.random() * Theme.SWATCHES.length)];
            apply();
        }), Ui.lp(-2, -2));
        return col;
    }

    private View swatches(Prefs p) {
        Ui.Flow flow = Ui.flow(c(), 10);
        for (String hex : Theme.SWATCHES) {
            int color = Color.parseColor(hex);
            View dot = new View(c());
            // The comparison ignores case, so a stored #FF5500 still selects a #ff5500 dot. Only
            // the matching dot gets a 3dp ring, and a custom accent matches none.
            boolean on = hex.equalsIgnoreCase(p.accent);
            GradientDrawable gd = Ui.shape(color, 20);
            if (on) gd.setStroke(Ui.dp(3), Theme.text);
            dot.setBackground(gd);
            dot.setLayoutParams(new ViewGroup.LayoutParams(Ui.dp(40), Ui.dp(40)));
            dot.setOnClickListener(v -> { p.accent = hex; apply(); });
            flow.addView(dot);
        }
        TextView custom = Ui.text(c(), "Saját szín…", 13, Theme.text, true);
        custom.setBackground(Ui.ripple(Ui.shape(Theme.surface2, 20, Theme.border, 1), 20));
        custom.setGravity(Gravity.CENTER);
        custom.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        custom.setOnClickListener(v -> colorPicker(p));
        flow.addView(custom);
        // The current palette's pal[2] outlines this button and becomes the accent when it is
        // tapped.
        String[] pal = Theme.palette(p.palette);
        TextView themed = Ui.text(c(), "● Témához illő", 13, Theme.text, true);
        themed.setBackground(Ui.ripple(
                Ui.shape(Theme.surface2, 20, Color.parseColor(pal[2]), 2), 20));
        themed.setGravity(Gravity.CENTER);
        themed.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        themed.setOnClickListener(v -> { p.accent = pal[2]; apply(); });
        flow.addView(themed);
        return flow;
    }

    private void colorPicker(Prefs p) {
        Ui.Sheet s = Ui.sheet(c(), "Saját kiemelő szín");
        float[] hsv = new float[3];
        // The HSV starting point comes from the stored accent, with Theme.accent passed as the
        // second argument of Theme.parseColor.
        Color.colorToHSV(Theme.parseColor(p.accent, Theme.accent), hsv);
        View preview = new View(c());
        preview.setLayoutParams(Ui.lp(-1, Ui.dp(56)));
        TextView hex = Ui.bold(c(), "");
        // All three sliders write into the shared hsv array, and paint redraws the preview and the
        // hex label from it.
        Runnable paint = () -> {
            int color = Color.HSVToColor(hsv);
            preview.setBackground(Ui.shape(color, 16));
            // Masking with 0xffffff drops alpha, so the label always shows six hex digits:
            // 0xFFFF5500 prints as #ff5500.
            hex.setText(String.format("#%06x", color & 0xffffff));
        };
        s.body.addView(preview);
        s.body.addView(hex);
        s.body.addView(Ui.small(c(), "Árnyalat"));
        s.body.addView(Ui.slider(c(), 0, 360, 1, hsv[0],
                v -> { hsv[0] = v; paint.run(); }, null));
        s.body.addView(Ui.small(c(), "Telítettség"));
        // The slider starts at the value raised to its floor (0.2 here, 0.3 for brightness), while
        // hsv keeps the original until the slider moves.
        s.body.addView(Ui.slider(c(), 0.2f, 1, 0.01f, Math.max(0.2f, hsv[1]),
                v -> { hsv[1] = v; paint.run(); }, null));
        s.body.addView(Ui.small(c(), "Fényerő"));
        s.body.addView(Ui.slider(c(), 0.3f, 1, 0.01f, Math.max(0.3f, hsv[2]),
                v -> { hsv[2] = v; paint.run(); }, null));
        paint.run();
        s.body.addView(Ui.button(c(), "Alkalmaz", 1, () -> {
            // The accent is stored in the same lowercase #rrggbb form as the label, and the sheet
            // is dismissed before restyling.
            p.accent = String.format("#%06x", Color.HSVToColor(hsv) & 0xffffff);
            s.dismiss();
            apply();
        }), Ui.lp(-1, -2));
        s.show();
    }

    private void customStyle(LinearLayout c, Prefs p) {
        c.addView(Ui.small(c(),
                "A webes CSS helyett itt a téma változóit állíthatod (pl. --accent: #ff5500;). "
                        + "A szelektorokat (.card { … }) natív alkalmazásban nem lehet értelmezni, "
                        + "ezeket figyelmen kívül hagyja."), Ui.lp(-1, -2));
        Ui.Flow pre = Ui.flow(c(), 8);
        EditText ta = Ui.textArea(c(), "pl.\n--accent: #ff5500;\n--radius: 6px;",
                p.customCss, 5);
        ta.setTypeface(Typeface.MONOSPACE);
        ta.setTextSize(13);
        ta.setHorizontallyScrolling(false);
        // Multi-line plain text with no suggestions, so the keyboard leaves variable names alone.
        ta.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        TextView status = Ui.small(c(), "");
        Runnable refresh = () -> status.setText(recognised(ta.getText().toString()));
        // Every edit stores the text and refreshes the status line but doesn't restyle; the apply
        // button at the bottom does that.
        Ui.onText(ta, v -> { p.customCss = v; St.persist(); refresh.run(); });

        for (Map.Entry<String, String> preset : Theme.CSS_PRESETS.entrySet()) {
            pre.addView(Ui.smallButton(c(), "+ " + preset.getKey(), 0,
                    () -> {
                        String cur = ta.getText().toString();
                        // The preset goes on a new line after the current text, which is trimmed
                        // first; an empty area gets the preset alone. The caret then moves to the
                        // end.
                        ta.setText((cur.isEmpty() ? "" : cur.trim() + "\n") + preset.getValue());
                        ta.setSelection(ta.getText().length());
                    }));
        }
        pre.addView(Ui.smallButton(c(), "Törlés", 2, () -> ta.setText("")));
        c.addView(pre, Ui.lp(-1, -2));

        // Collapsible list of the theme variables; tapping one inserts a stub at the caret.
        LinearLayout heading = Ui.hbox(c(), 8);
        heading.addView(Ui.text(c(), "Változó beszúrása (" + Theme.VARS.length + ")",
                13.5f, Theme.accent, true), Ui.grow());
        ImageView chevron = Ui.icon(c(), R.drawable.ic_expand_more, Theme.muted, 22);
        // A rotation of 180 marks the list as open; the same value drives both the chevron and the
        // list visibility.
        chevron.setRotation(varsOpen ? 180 : 0);
        heading.addView(chevron);
        c.addView(heading, Ui.lp(-1, -2));

        LinearLayout list = Ui.vbox(c(), 6);
        list.setVisibility(varsOpen ? View.VISIBLE : View.GONE);
        for (String[] v : Theme.VARS) {
            LinearLayout r = Ui.hbox(c(), 10);
            r.setBackground(Ui.ripple(Ui.shape(Theme.surface2, 10), 10));
            r.setPadding(Ui.dp(12), Ui.dp(9), Ui.dp(12), Ui.dp(9));
            TextView name = Ui.text(c(), v[0], 13, Theme.text, true);
            name.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            r.addView(name, Ui.lp(Ui.dp(120), -2));
            r.addView(Ui.small(c(), v[1]), Ui.grow());
            r.setOnClickListener(row -> {
                String insert = v[0] + ": ;";
                // Selection indices can be -1 when there is no selection, so both are floored at
                // 0.
                int start = Math.max(0, ta.getSelectionStart());
                int end = Math.max(0, ta.getSelectionEnd());
                String cur = ta.getText().toString();
                // The text before the caret is kept, and so is the text after the later of start
                // and end, so a selected range is replaced by the stub.
                String before = cur.substring(0, Math.min(start, cur.length()));
                // Newline-safe: if the caret isn't already at the start of a line, open one first.
                String pad = !before.isEmpty() && !before.endsWith("\n") ? "\n" : "";
                // For example, if the text is "--radius: 6px;" and the caret is at its end, before
                // doesn't end in a newline, so pad is "\n" and the stub starts a new line.
                ta.setText(before + pad + insert + cur.substring(Math.min(Math.max(start, end), cur.length())));
                // The caret lands just before the semicolon: "--accent: ;" has 11 characters, so
                // it sits 10 characters past the newline.
                ta.setSelection(before.length() + pad.length() + insert.length() - 1);      // between ": " and ";"
                ta.requestFocus();
            });
            list.addView(r, Ui.lp(-1, -2));
        }
        heading.setOnClickListener(v -> {
            // Flips the static flag and updates this view in place, with no re-render.
            varsOpen = !varsOpen;
            list.setVisibility(varsOpen ? View.VISIBLE : View.GONE);
            chevron.setRotation(varsOpen ? 180 : 0);
        });
        c.addView(list, Ui.lp(-1, -2));

        c.addView(ta, Ui.lp(-1, -2));
        c.addView(status, Ui.lp(-1, -2));
        refresh.run();
        c.addView(Ui.button(c(), "Alkalmaz", 1, () -> {
            // The current text is stored again here before the restyle.
            p.customCss = ta.getText().toString();
            apply();
        }), Ui.lp(-1, -2));
    }

    /**
     * Builds the status line under the CSS box from every "--name: value" declaration found in the
     * text.
     */
    private String recognised(String css) {
        Set<String> known = new LinkedHashSet<>();
        // substring(2) strips the leading "--" so the names compare with the captured group.
        for (String[] v : Theme.VARS) known.add(v[0].substring(2));
        List<String> ok = new ArrayList<>(), bad = new ArrayList<>();
        // Group 1 is the name after "--"; group 2 is the value up to the next ';', '{' or '}'. A
        // declaration inside a selector block is still found.
        Matcher m = Pattern.compile("--([a-zA-Z0-9-]+)\\s*:\\s*([^;{}]+)").matcher(css);
        while (m.find()) {
            // Names are lowercased and values trimmed before checking; a repeated declaration is
            // listed each time it appears.
            String name = m.group(1).toLowerCase(), val = m.group(2).trim();
            // These four names need a number: an optional minus, digits, an optional point and at
            // least one digit, then anything, so "6px" and ".5" pass but "px" fails. Every other
            // known name must be a colour that Theme.parseColorOrNull accepts, and unknown names
            // always count as invalid.
            boolean number = name.equals("radius") || name.equals("card-alpha")
                    || name.equals("border-width") || name.equals("kpi-scale");
            (known.contains(name) && (number ? val.matches("^-?\\d*\\.?\\d+.*") : Theme.parseColorOrNull(val) != null)
                    ? ok : bad).add("--" + name);
        }
        // If nothing matched, a placeholder is returned. Otherwise the result looks like
        // "Felismert: --accent · Nem érvényes: --foo", and each part is left out when its list is
        // empty.
        if (ok.isEmpty() && bad.isEmpty()) return "Még nincs felismert változó.";
        return (ok.isEmpty() ? "" : "Felismert: " + String.join(", ", ok))
                + (bad.isEmpty() ? "" : (ok.isEmpty() ? "" : " · ") + "Nem érvényes: "
                + String.join(", ", bad));
    }

    // Good-student mode only turns on after the disclaimer has been accepted.
    private void askDisclaimer() {
        Ui.Sheet s = Ui.sheet(c(), "🎓 Jótanuló mód");
        TextView body = Ui.body(c(), Funny.randomDisclaimer(c()));
        s.body.addView(body, Ui.lp(-1, -2));

        // A one-element array lets the acceptance switch reach the confirm button, which is
        // created after it.
        final TextView[] ok = new TextView[1];
        s.body.addView(Ui.switchRow(c(), "Elolvastam, és elfogadom", false,
                v -> { ok[0].setEnabled(v); ok[0].setAlpha(v ? 1f : 0.5f); }), Ui.lp(-1, -2));

        LinearLayout row = Ui.hbox(c(), 10);
        // Cancel re-renders so the settings switch is redrawn from goodStudent, which is still
        // false.
        row.addView(Ui.button(c(), "Mégsem", 0, () -> { s.dismiss(); act.rerender(); }),
                Ui.grow());
        // This is the only place that turns the mode on; it writes through St.prefs rather than
        // through a Prefs passed in.
        ok[0] = Ui.button(c(), "Bekapcsolom", 1, () -> {
            St.prefs.goodStudent = true;
            St.persist();
            s.dismiss();
            act.rerender();
            act.toast("Jótanuló mód bekapcsolva 🎉");
        });
        // The button starts disabled and faded, and the acceptance switch changes both.
        ok[0].setEnabled(false);
        ok[0].setAlpha(0.5f);
        row.addView(ok[0], Ui.grow());
        s.body.addView(row, Ui.lp(-1, -2));

        // Cancelling re-renders, so the switch falls back to off.
        s.dlg.setOnCancelListener(d -> act.rerender());
        s.show();
    }

    // ---- Fiók és adatok ----
    private void account(LinearLayout c, Prefs p) {
        // acc can be null; then no identity row is built and the logout text uses the non-demo
        // wording.
        Store.Account acc = Store.account();
        LinearLayout box = card(c, "Fiók", null);
        if (acc != null) {
            LinearLayout row = Ui.item(c());
            LinearLayout texts = Ui.vbox(c(), 2);
            // A demo account shows a fixed label; any other account shows its name, or a generic
            // label when the name is empty.
            texts.addView(Ui.bold(c(), acc.demo ? "Teszt fiók"
                    : (acc.name.isEmpty() ? "Bejelentkezve" : acc.name)), Ui.lp(-1, -2));
            texts.addView(Ui.small(c(), acc.demo ? "véletlen adatokkal, a KRÉTA-hoz nem kapcsolódik"
                    : acc.inst + (acc.username.isEmpty() ? "" : " · " + acc.username)), Ui.lp(-1, -2));
            row.addView(texts, Ui.grow());
            row.addView(Ui.chip(c(), "ez az eszköz", 1));
            box.addView(row, Ui.lp(-1, -2));
        }
        box.addView(Ui.small(c(),
                "A jelszavad nincs eltárolva. A megújító tokent titkosítva tároljuk a készüléken "
                        + "(Android Keystore), ezért nem kell újra belépned. A jegyeid és a többi KRÉTA-adatod "
                        + "a telefonon marad. A KRÉTA-n kívül az app csak a frissítéseket tölti le (GitHub), "
                        + "a hibajelentéseket és az általad írt üzeneteket küldi el (GlitchTip), "
                        + "névtelen használati statisztikát küld (Aptabase), és a Kapcsolatok oldalon "
                        + "a Discord-szerver létszámát kéri le."),
                Ui.lp(-1, -2));
        LinearLayout buttons = Ui.hbox(c(), 10);
        // Both buttons go through a confirmation first: logout(false) for sign-out and
        // logout(true) for deleting the account and its data, as their texts say.
        buttons.addView(Ui.button(c(), "Kilépés", 0, () ->
                Ui.confirm(c(), "Kilépés",
                        acc != null && acc.demo
                                ? "A teszt fiók véletlen adatai a beállításaiddal együtt törlődnek."
                                : "A beállításaid megmaradnak, a tokenek és a letöltött adatok törlődnek.",
                        "Kilépés", false, () -> act.logout(false))), Ui.grow());
        buttons.addView(Ui.button(c(), "Fiók és adatok törlése", 2, () ->
                Ui.confirm(c(), "Fiók és adatok törlése",
                        "Biztosan törlöd a fiókodat és az összes mentett adatot "
                                + "(beállítások, nevek, saját házik, táska)? Ezt nem lehet visszavonni.",
                        "Törlés", true, () -> act.logout(true))), Ui.grow());
        box.addView(buttons, Ui.lp(-1, -2));

        LinearLayout exp = card(c, "Beállítások mentése", null);
        exp.addView(Ui.small(c(), "Az export a webes és a telefonos Melnelix között "
                + "cserélhető. Az értesítés-beállítások ehhez a telefonhoz tartoznak, azok "
                + "nincsenek benne."), Ui.lp(-1, -2));
        LinearLayout r2 = Ui.hbox(c(), 10);
        r2.addView(Ui.button(c(), "Beállítások exportja", 0,
                () -> act.exportText("melnelix-beallitasok.json", p.toJson().toString())), Ui.grow());
        r2.addView(Ui.button(c(), "Import", 0, () -> act.importText(text -> {
            try {
                // The parsed JSON is merged into the current prefs, and St.prefs is replaced with
                // the result. If parsing or merging throws, St.prefs is not replaced and only an
                // error toast is shown.
                St.prefs = St.prefs.mergedWith(new JSONObject(text));
                St.persist();
                act.toast("Importálva");
                act.restyle();
            } catch (Exception e) { act.toast("Érvénytelen fájl"); }
        })), Ui.grow());
        exp.addView(r2, Ui.lp(-1, -2));

        LinearLayout legal = card(c, "Általános Szerződési Feltételek", null);
        legal.addView(Ui.small(c(), "A Melnelix használatának feltételei. Ugyanaz, mint "
                + "a weboldalon, a sütikről szóló pont nélkül, mert az az alkalmazásra nem "
                + "vonatkozik."), Ui.lp(-1, -2));
        // The terms are shown through TermsDialog, opened on the activity.
        legal.addView(Ui.button(c(), "Megnyitás", 0,
                () -> TermsDialog.open(act)), Ui.lp(-1, -2));
    }
}
