/*
 * Builds the contacts screen: an intro line, a Discord community card and an embedded feedback
 * form, each stacked in the root layout. The Discord card is built first with placeholder name,
 * icon and status. It is then filled from the last stored invite info, and a background invite
 * lookup may run when nothing is cached. nameView, statView and iconBox are rebuilt on every
 * render, and fill() writes into whichever set is current.
 */
package hu.melnelix.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Discord;
import hu.melnelix.app.util.Async;

import java.util.ArrayList;
import java.util.List;

public final class ContactScreen extends Screen {
    private static final int BLURPLE = 0xFF5865F2;
    private static final int ONLINE = 0xFF23A55A;

    private TextView nameView, statView;
    private FrameLayout iconBox;

    public ContactScreen(MainActivity a) { super(a); }
    @Override public String title() { return "Kapcsolatok"; }

    @Override public void render(LinearLayout root) {
        root.addView(Ui.muted(c(), "Itt éred el a fejlesztőket és a többi Melnelix-használót."),
                Ui.lp(-1, -2));

        root.addView(discord(), Ui.lp(-1, -2));

        LinearLayout fb = Ui.card(c());
        fb.addView(FeedbackForm.embedded(act), Ui.lp(-1, -2));
        root.addView(fb, Ui.lp(-1, -2));
    }

    /**
     * Builds the card and keeps references to its name, status and icon views so fill() can update
     * them later, possibly after an asynchronous load finishes.
     */
    private View discord() {
        LinearLayout card = Ui.card(c());

        LinearLayout head = Ui.hbox(c(), 14);
        iconBox = new FrameLayout(c());
        iconBox.setBackground(Ui.shape(BLURPLE, 16));
        // Clipping to the rounded background outline makes a server icon added later by fill()
        // take the same rounded corners as the placeholder.
        iconBox.setClipToOutline(true);
        iconBox.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        TextView logo = Ui.text(c(), "💬", 26, Color.WHITE, false);
        logo.setGravity(Gravity.CENTER);
        iconBox.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        head.addView(iconBox, Ui.lp(Ui.dp(56), Ui.dp(56)));

        LinearLayout names = Ui.vbox(c(), 3);
        nameView = Ui.h3(c(), "Discord");
        statView = Ui.small(c(), "Betöltés…");
        names.addView(nameView, Ui.lp(-1, -2));
        names.addView(statView, Ui.lp(-1, -2));
        head.addView(names, Ui.grow());
        card.addView(head, Ui.lp(-1, -2));

        card.addView(Ui.body(c(), "Kérdezz, ötletelj, segíts másoknak, és értesülj elsőként az újdonságokról. A fejlesztők is itt vannak."),
                Ui.lp(-1, -2));

        LinearLayout actions = Ui.hbox(c(), 10);
        TextView join = Ui.button(c(), "Csatlakozom a szerverhez", 0, () -> {
            // Opening the invite is wrapped because no installed app may handle the view intent,
            // and in that case a toast is shown instead of crashing.
            try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Discord.INVITE))); }
            catch (Exception e) { act.toast("Nem sikerült megnyitni a meghívót"); }
        });
        // The corner radius is four below the theme radius but never under 10, so a theme radius
        // of 12 gives 10 and 20 gives 16.
        join.setBackground(Ui.ripple(Ui.shape(BLURPLE, Math.max(10, Theme.radius - 4)),
                Math.max(10, Theme.radius - 4)));
        join.setTextColor(Color.WHITE);
        actions.addView(join, Ui.grow());
        actions.addView(Ui.button(c(), "Link másolása", 0, () -> {
            ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            // The system clipboard service can be null, so the action reports the failure and
            // stops.
            if (cb == null) { act.toast("Nem sikerült másolni"); return; }
            cb.setPrimaryClip(ClipData.newPlainText("Melnelix Discord", Discord.INVITE));
            act.toast("Link kimásolva");
        }), Ui.lp(-2, -2));
        card.addView(actions, Ui.lp(-1, -2));

        // Shows the invite without its http or https scheme prefix.
        card.addView(Ui.small(c(), Discord.INVITE.replaceFirst("^https?://", "")),
                Ui.lp(-1, -2));

        // Any previously loaded info is shown at once, so the placeholder only stays when nothing
        // is stored yet.
        Discord.Info cached = Discord.last();
        if (cached != null) fill(cached);
        if (Discord.cached() == null) {
            final TextView sv = statView;
            Async.run(Discord::invite, info -> {
                // Applies the result only if statView still holds the same view and it is on
                // screen; a later render replaces statView, so a stale callback must not touch
                // views that are no longer shown.
                if (sv == statView && sv.isAttachedToWindow()) fill(info);
            }, e -> { /* keep the placeholder text */ });
        }
        return card;
    }

    private void fill(Discord.Info info) {
        // Without live data only the status line changes, and the default name and placeholder
        // icon stay.
        if (!info.live()) { statView.setText("Discord-szerver · a létszám most nem tölthető be"); return; }
        nameView.setText(info.name);
        if (info.icon != null) {
            ImageView img = new ImageView(c());
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setImageBitmap(info.icon);
            iconBox.removeAllViews();
            iconBox.addView(img, new FrameLayout.LayoutParams(-1, -1));
        }
        List<String> parts = new ArrayList<>();
        parts.add("Discord-szerver");
        // The pieces are joined with dots. Online 12 and members 40 give "Discord-szerver · ● 12
        // online · 40 tag". A null count just drops its piece.
        if (info.online != null) parts.add("● " + info.online + " online");
        if (info.members != null) parts.add(info.members + " tag");
        String s = String.join(" · ", parts);
        SpannableString ss = new SpannableString(s);
        int dot = s.indexOf('●');
        // Only the bullet character is coloured green; without an online count indexOf returns -1
        // and no span is set.
        if (dot >= 0) ss.setSpan(new ForegroundColorSpan(ONLINE), dot, dot + 1, 0);
        statView.setText(ss);
    }
}
