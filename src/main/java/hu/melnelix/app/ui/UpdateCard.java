/*
 * Shows the updater's status as a card that rebuilds all its children from Updater's static state
 * on every draw(). draw() runs at construction, on each attach, and through the onChange listener
 * whenever Updater notifies while the card is attached; detaching unregisters it. The home form
 * stays hidden unless Updater.showCard() allows it and offers a dismiss button. The settings form
 * adds an app status row, a manual check button and an auto-check switch. Within draw(), the state
 * and the presence of release info choose between a plain status view, a download progress view,
 * and an offer with notes, an action button and an optional full notes sheet.
 */
package hu.melnelix.app.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.R;
import hu.melnelix.app.data.Updater;
import hu.melnelix.app.data.Updater.State;
import hu.melnelix.app.util.Dt;

import java.time.LocalDate;
import java.util.Locale;

/**
 * The updater as a card: a short form on the home page, the full panel in the settings.
 */
public final class UpdateCard extends FrameLayout {
    private final MainActivity act;
    private final boolean home;
    /**
     * Held in a field because each evaluation of a method reference makes a new object, and
     * listen/unlisten must receive the same instance.
     */
    private final Runnable onChange = this::draw;

    public UpdateCard(MainActivity a, boolean inHome) {
        super(a);
        act = a;
        home = inHome;
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Re-registers and redraws on every attach to pick up changes made while detached.
                Updater.listen(onChange);
                draw();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Updater.unlisten(onChange);
            }
        });
        draw();
    }

    /**
     * Falls back to the raw string when it cannot be parsed as a date.
     */
    private static String day(String src) {
        LocalDate d = Dt.parseDate(src);
        return d == null ? src : Dt.fmtFull(d);
    }

    private static String mb(long bytes) {
        // Divides by 2^20 and keeps one decimal, formatting under Locale.US so the separator is a
        // dot before it is swapped for a comma: 5,242,880 bytes gives "5,0 MB".
        return String.format(Locale.US, "%.1f", bytes / 1048576.0).replace('.', ',') + " MB";
    }

    /**
     * Caps the notes shown inline; more entries add a remainder count and the full-notes button.
     */
    private static final int MAX_NOTES = 3;

    private void draw() {
        // Full rebuild: no child view survives from one draw to the next.
        removeAllViews();
        Updater.State s = Updater.state();
        Updater.Info info = Updater.info();

        // on home only when the updater wants the card shown
        if (home && !Updater.showCard()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        LinearLayout card = Ui.card(act);
        // The accent border marks any state with known info other than UP_TO_DATE or CHECKING,
        // such as AVAILABLE, DOWNLOADING, READY or ERROR; the fill alpha never drops below 0.85.
        if (info != null && s != State.UP_TO_DATE && s != State.CHECKING) {
            // highlight a pending update
            card.setBackground(Ui.shape(Theme.withAlpha(Theme.surface,
                            Math.max(0.85f, Theme.cardAlpha)),
                    Theme.radius, Theme.accent, 2));
        }
        addView(card, new LayoutParams(-1, -2));

        if (!home) {
            card.addView(Ui.h3(act, "Alkalmazás és frissítések"), Ui.lp(-1, -2));
            card.addView(appRow(s), Ui.lp(-1, -2));
        }

        // Without info, or when up to date or checking, there is nothing to offer, so the card
        // ends here.
        if (info == null || s == State.UP_TO_DATE || s == State.CHECKING
                || s == State.ERROR && info == null) {
            // nothing to offer: the error, if any, and the settings controls
            if (s == State.ERROR) card.addView(errorBox(), Ui.lp(-1, -2));
            if (!home) settingsFoot(card, s);
            return;
        }

        // a new version: what it is and how big
        LinearLayout head = Ui.hbox(act, 12);
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout badge = new FrameLayout(act);
        badge.setBackground(Ui.shape(Theme.accent, 14));
        badge.addView(Ui.icon(act, R.drawable.ic_download, Theme.onAccent, 24),
                new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
        head.addView(badge, Ui.lp(Ui.dp(46), Ui.dp(46)));

        String title, sub;
        switch (s) {
            case DOWNLOADING: {
                long tot = Updater.total(), done = Updater.done();
                // Integer arithmetic truncates: 2,999,999 of 12,000,000 bytes shows 24%; min keeps
                // it at 100 if done overshoots, and an unknown total (0) shows no percentage.
                title = "Letöltés… " + (tot > 0 ? Math.min(100, done * 100 / tot) + "%" : "");
                sub = mb(done) + (tot > 0 ? " / " + mb(tot) : "");
                break;
            }
            case READY:
                title = "Kész a " + info.versionName + " telepítésre";
                sub = "Az Android megkérdezi, frissítheti-e az appot. A beállításaid és a belépésed megmaradnak.";
                break;
            case ERROR:
                title = "Nem sikerült a frissítés";
                sub = "A " + info.versionName + " verzió letöltése vagy ellenőrzése elakadt.";
                break;
            // Covers AVAILABLE and any other state not listed; size and date are appended only
            // when known.
            default:
                title = (info.pre ? "Új előzetes verzió: " : "Új verzió: ") + info.versionName;
                sub = "Most: " + Updater.currentName(act)
                        + (info.size > 0 ? " · " + mb(info.size) : "")
                        + (info.date.isEmpty() ? "" : " · " + day(info.date));
        }
        LinearLayout copy = Ui.vbox(act, 3);
        copy.addView(Ui.h3(act, title), Ui.lp(-1, -2));
        copy.addView(Ui.small(act, sub), Ui.lp(-1, -2));
        head.addView(copy, Ui.grow());
        // The dismiss button appears only on home while an update is merely available.
        if (home && s == State.AVAILABLE)
            head.addView(Ui.iconButton(act, R.drawable.ic_close, Theme.muted,
                    Updater::snooze));
        card.addView(head, Ui.lp(-1, -2));

        if (s == State.DOWNLOADING) {
            long tot = Updater.total();
            // An unknown total shows a fixed 5% sliver. The early return leaves out notes, actions
            // and settings controls while downloading.
            card.addView(Ui.bar(act, tot > 0 ? (float) Updater.done() / tot : 0.05f,
                    Theme.accent));
            card.addView(Ui.smallButton(act, "Mégse", 0, Updater::cancelDownload),
                    Ui.lp(-2, -2));
            return;
        }

        if (info.pre) card.addView(preNote(), Ui.lp(-1, -2));
        if (s == State.ERROR) card.addView(errorBox(), Ui.lp(-1, -2));
        if (s == State.AVAILABLE || s == State.ERROR) notes(card, info);
        if (s == State.READY && !Updater.canInstall(act))
            card.addView(Ui.small(act,
                    "Először engedélyezd, hogy a Melnelix frissítést telepíthessen: a gomb megnyitja a beállítást, és amikor visszajössz, a telepítés magától elindul."),
                    Ui.lp(-1, -2));

        LinearLayout row = Ui.hbox(act, 10);
        switch (s) {
            // default matches AVAILABLE and other unlisted states, and starts the download.
            default: row.addView(Ui.button(act, "Frissítés", 1,
                    () -> Updater.download(act)), Ui.grow()); break;
            case READY: row.addView(Ui.button(act,
                    Updater.canInstall(act) ? "Telepítés" : "Engedélyezés és telepítés", 1,
                    act::installUpdate), Ui.grow()); break;
            case ERROR: row.addView(Ui.button(act, "Újra", 1,
                    () -> Updater.download(act)), Ui.grow()); break;
        }
        // && binds tighter than ||: the button shows when there are more changes than fit inline,
        // or on home in READY, where no notes are shown inline.
        if (info.changes.size() > MAX_NOTES || home && !info.changes.isEmpty()
                && s == State.READY)
            row.addView(Ui.button(act, "Mi újság?", 0, () -> openNotes(info)),
                    Ui.grow());
        card.addView(row, Ui.lp(-1, -2));
        if (!home) settingsFoot(card, s);
    }

    // settings only: the installed app and its check status
    private View appRow(State s) {
        LinearLayout r = Ui.item(act);
        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.ic_logo);
        r.addView(logo, Ui.lp(Ui.dp(40), Ui.dp(40)));
        LinearLayout t = Ui.vbox(act, 2);
        Ui.Flow name = Ui.flow(act, 8);
        name.addView(Ui.bold(act, "Melnelix " + Updater.currentName(act)));
        t.addView(name, Ui.lp(-1, -2));
        long last = Updater.lastCheck();
        // lastCheck is in milliseconds, and Dt.ago receives seconds.
        String when = last > 0 ? "ellenőrizve " + Dt.ago(last / 1000.0)
                : "még nem kerestünk frissítést";
        String status = switch (s) {
            case CHECKING -> "Frissítés keresése…";
            case UP_TO_DATE -> "Naprakész · " + when;
            case AVAILABLE, DOWNLOADING, READY -> "Van új verzió · " + when;
            // Used for ERROR and unlisted states: here the check time stands alone, so its first
            // letter is capitalised.
            default -> when.substring(0, 1).toUpperCase() + when.substring(1);
        };
        if (Updater.prerelease()) status += " · előzetes csatorna";
        t.addView(Ui.small(act, status), Ui.lp(-1, -2));
        r.addView(t, Ui.grow());
        if (s == State.UP_TO_DATE) r.addView(Ui.chip(act, "naprakész", 1));
        return r;
    }

    // manual check and the auto-check switch
    private void settingsFoot(LinearLayout card, State s) {
        // While checking or downloading, the manual check button is disabled and dimmed.
        boolean busy = s == State.CHECKING || s == State.DOWNLOADING;
        TextView check = Ui.button(act,
                s == State.CHECKING ? "Keresés…" : "Frissítés keresése", 0,
                () -> Updater.check(act, true));
        check.setEnabled(!busy);
        check.setAlpha(busy ? 0.55f : 1f);
        card.addView(check, Ui.lp(-1, -2));
        card.addView(Ui.switchRow(act,
                        "Frissítések automatikus keresése (indításkor, legfeljebb 6 óránként)",
                        Updater.autoCheck(), Updater::setAutoCheck),
                Ui.lp(-1, -2));
        card.addView(Ui.small(act, "A frissítések a Melnelix GitHub-oldaláról jönnek. Telepítés előtt az app ellenőrzi, hogy a letöltött fájl sértetlen, és ugyanattól a kiadótól származik."),
                Ui.lp(-1, -2));
    }

    private View preNote() {
        LinearLayout n = Ui.hbox(act, 10);
        n.setGravity(Gravity.TOP);
        n.setBackground(Ui.shape(Theme.accentSoft, 12,
                Theme.withAlpha(Theme.accent, 0.5f), 1));
        n.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
        n.addView(Ui.preBadge(act), Ui.lp(-2, -2));
        n.addView(Ui.small(act, "Kipróbálásra szánt verzió, hibák előfordulhatnak. A végleges kiadásra az app magától frissül."),
                Ui.grow());
        return n;
    }

    private View errorBox() {
        LinearLayout e = Ui.vbox(act, 4);
        e.setBackground(Ui.shape(Theme.withAlpha(Theme.g[1], 0.14f), 12,
                Theme.withAlpha(Theme.g[1], 0.5f), 1));
        e.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
        e.addView(Ui.text(act, Updater.error(), 13, Theme.g[1], true),
                Ui.lp(-1, -2));
        return e;
    }

    // the first few changes; entries are tagged with their version when the list spans several
    private void notes(LinearLayout card, Updater.Info info) {
        if (info.changes.isEmpty()) return;
        LinearLayout list = Ui.vbox(act, 6);
        // Each entry is {version, text}. Entries get a version prefix only when the first and last
        // entries carry different versions.
        boolean several = !info.changes.get(0)[0].equals(info.changes.get(info.changes.size() - 1)[0]);
        for (int i = 0; i < Math.min(MAX_NOTES, info.changes.size()); i++)
            list.addView(bullet(info.changes.get(i), several), Ui.lp(-1, -2));
        if (info.changes.size() > MAX_NOTES)
            list.addView(Ui.small(act, "+ még " + (info.changes.size() - MAX_NOTES)
                    + " újdonság"), Ui.lp(-1, -2));
        card.addView(list, Ui.lp(-1, -2));
    }

    private View bullet(String[] c, boolean tagged) {
        LinearLayout row = Ui.hbox(act, 10);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.dot(act, Theme.accent),
                Ui.margin(Ui.lp(Ui.dp(8), Ui.dp(8)), 2, 6, 0, 0));
        row.addView(Ui.body(act, (tagged ? c[0] + ": " : "") + c[1]), Ui.grow());
        return row;
    }

    private void openNotes(Updater.Info info) {
        Ui.Sheet sh = Ui.sheet(act, "Mi újság a " + info.versionName + " verzióban?");
        String last = null;
        for (String[] c : info.changes) {
            // A version header is printed whenever the version differs from the previous entry's,
            // so the grouping relies on entries with the same version being adjacent; the release
            // date is added only beside info's own version.
            if (!c[0].equals(last)) {
                sh.body.addView(Ui.small(act, c[0]
                        + (c[0].equals(info.versionName) && !info.date.isEmpty() ? " · "
                        + day(info.date) : "")), Ui.lp(-1, -2));
                last = c[0];
            }
            sh.body.addView(bullet(c, false), Ui.lp(-1, -2));
        }
        sh.show();
    }

    /** adds the home-page form of the card. */
    static void addTo(LinearLayout page, MainActivity a) {
        page.addView(new UpdateCard(a, true), Ui.lp(-1, -2));
    }
}
