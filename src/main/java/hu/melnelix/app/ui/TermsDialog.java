/*
 * Builds and shows a full-screen dialog that renders the terms text from Terms as a scrollable,
 * width-capped column: a title, a highlighted summary card, numbered sections, then a footer. Text
 * strings pass through rich(), which turns b tags into bold spans, and then through para() or
 * bullet(), which wrap them into views. open() must be called on the UI thread with a live
 * Activity. It lays the content out edge to edge and pads the root by the system bar insets.
 */
package hu.melnelix.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import hu.melnelix.app.R;
import hu.melnelix.app.data.Terms;

/** A teljes ÁSZF fullscreen dialógusban, átfutással áttekinthető elrendezéssel. */
public final class TermsDialog {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private TermsDialog() {}

    /** Egyszerű {@code <b>…</b>} félkövér jelölés a bekezdéseken belül. */
    private static CharSequence rich(String text) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("<b>", i);
            if (start < 0) {
                b.append(text, i, text.length());
                break;
            }
            b.append(text, i, start);
            int end = text.indexOf("</b>", start);
            // A missing closing tag makes end equal the length, so the copy below stops at the
            // text end.
            if (end < 0) end = text.length();
            int s = b.length();
            b.append(text, start + 3, end);
            b.setSpan(new StyleSpan(Typeface.BOLD), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Skips past the four-character closing tag before the next search.
            i = end + 4;
        }
        return b;
    }

    private static TextView para(Activity a, String text) {
        TextView t = Ui.text(a, rich(text), 14.5f, Theme.text, false);
        t.setLineSpacing(0, 1.3f);
        // Selectable so the user can copy passages of the terms.
        t.setTextIsSelectable(true);
        return t;
    }

    private static LinearLayout bullet(Activity a, String text) {
        LinearLayout row = Ui.hbox(a, 8);
        row.setGravity(Gravity.TOP);
        // A fixed-width bullet column keeps every wrapped line of the text aligned at the same
        // indent.
        row.addView(Ui.text(a, "•", 14.5f, Theme.accent, true), Ui.lp(Ui.dp(12), WRAP));
        row.addView(para(a, text), Ui.grow());
        return row;
    }

    public static void open(Activity a) {
        // The dialog is created first because the close button below needs d::dismiss as its click
        // handler.
        Dialog d = new Dialog(a, R.style.Theme_Melnelix);
        LinearLayout root = Ui.vbox(a, 0);
        root.setBackground(Ui.background());

        // Saját fejléc bezáró gombbal (nem rendszer-toolbar).
        LinearLayout header = Ui.hbox(a, 8);
        header.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(8), Ui.dp(4));
        header.addView(Ui.text(a, "ÁSZF", 22, Theme.text, true), Ui.grow());
        header.addView(Ui.iconButton(a, R.drawable.ic_close, Theme.text, d::dismiss));
        root.addView(header, Ui.lp(MATCH, WRAP));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        Ui.MaxWidthLayout col = new Ui.MaxWidthLayout(a, 680);
        col.setOrientation(LinearLayout.VERTICAL);
        // Middle dividers put a 14-step gap between consecutive children only, not before the
        // first or after the last.
        col.setDividerDrawable(Ui.gap(14, true));
        col.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        col.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(32));

        // ---- Cím ----
        col.addView(Ui.text(a, Terms.TITLE, 26, Theme.text, true),
                Ui.lp(MATCH, WRAP));
        col.addView(Ui.muted(a, Terms.SUBTITLE),
                Ui.lp(MATCH, WRAP));

        // ---- Röviden összefoglalva (kiemelt kártya, accent csíkkal) ----
        LinearLayout sumCard = Ui.hbox(a, 0);
        sumCard.setGravity(Gravity.TOP);
        // The corner radius is never below 8, even when Theme.radius is small.
        sumCard.setBackground(Ui.shape(Theme.surface2, Math.max(8f, Theme.radius - 4)));
        // Clips children to the background outline so the accent bar follows the card's rounded
        // corners.
        sumCard.setClipToOutline(true);
        View bar = new View(a);
        bar.setBackgroundColor(Theme.accent);
        sumCard.addView(bar, Ui.lp(Ui.dp(4), MATCH));
        LinearLayout sumBody = Ui.vbox(a, 6);
        sumBody.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));
        sumBody.addView(Ui.bold(a, "Röviden"), Ui.lp(MATCH, WRAP));
        for (String s : Terms.SUMMARY) sumBody.addView(bullet(a, s), Ui.lp(MATCH, WRAP));
        sumCard.addView(sumBody, Ui.grow());
        col.addView(sumCard, Ui.lp(MATCH, WRAP));

        // ---- Fejezetek ----
        LinearLayout card = Ui.card(a);
        // Each SECTIONS entry holds the heading at index 0, followed by body lines; lines starting
        // with "• " become bullets with that prefix removed.
        for (int i = 0; i < Terms.SECTIONS.length; i++) {
            String[] sec = Terms.SECTIONS[i];
            LinearLayout head = Ui.hbox(a, 10);
            // Only sections after the first get top spacing, so the card has no extra gap above
            // its first heading.
            head.setPadding(0, i == 0 ? 0 : Ui.dp(12), 0, 0);
            // Displays a 1-based section number: index 0 shows "1".
            TextView num = Ui.text(a, String.valueOf(i + 1), 13, Theme.onAccent, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.shape(Theme.accent, 6));
            num.setMinWidth(Ui.dp(26));
            num.setPadding(Ui.dp(6), Ui.dp(3), Ui.dp(6), Ui.dp(3));
            head.addView(num, Ui.lp(WRAP, WRAP));
            head.addView(Ui.text(a, sec[0], 17.5f, Theme.text, true), Ui.grow());
            card.addView(head, Ui.lp(MATCH, WRAP));

            for (int j = 1; j < sec.length; j++) {
                if (sec[j].startsWith("• ")) {
                    card.addView(bullet(a, sec[j].substring(2)), Ui.lp(MATCH, WRAP));
                } else {
                    card.addView(para(a, sec[j]), Ui.lp(MATCH, WRAP));
                }
            }
        }
        col.addView(card, Ui.lp(MATCH, WRAP));

        TextView footer = Ui.small(a, Terms.FOOT);
        footer.setGravity(Gravity.CENTER);
        col.addView(footer, Ui.lp(MATCH, WRAP));

        FrameLayout wrap = new FrameLayout(a);
        // The FrameLayout centers the width-capped column horizontally when the screen is wider
        // than the cap.
        wrap.addView(col, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER_HORIZONTAL));
        scroll.addView(wrap, new FrameLayout.LayoutParams(MATCH, WRAP));
        // Zero height with weight 1 lets the scroll area fill whatever space remains below the
        // header.
        root.addView(scroll, Ui.lp(MATCH, 0, 1));


        d.setContentView(root);
        Window w = d.getWindow();
        // getWindow() may return null, so all window styling is skipped in that case, but the
        // dialog is still shown.
        if (w != null) {
            w.setLayout(MATCH, MATCH);
            w.getDecorView().setBackgroundColor(Theme.bg);
            // Edge-to-edge, hogy a saját fejlécünk a status bar alá csússzon be.
            WindowCompat.setDecorFitsSystemWindows(w, false);
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
            // Dark bar icons are used on light themes and light icons on dark themes, so the icons
            // stay readable over the edge-to-edge background.
            c.setAppearanceLightStatusBars(!Theme.dark);
            c.setAppearanceLightNavigationBars(!Theme.dark);
            // Because content now draws under the system bars and cutout, the root is padded by
            // their insets so the header and close button stay reachable. The insets are consumed
            // so child views do not apply the same padding a second time.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, in) -> {
                Insets bars = in.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        d.show();
    }
}
