/*
 * Builds the feedback form for bug reports, ideas and messages, either inside a bottom sheet or as
 * an embedded page view. Both entry points pass a kind order and a Draft to build. In build, each
 * widget writes its edits into the Draft, the segment control re-applies the kind-specific texts,
 * and the send button checks the message and sends it off the main thread. The embedded page
 * always reuses the one static PAGE draft, so its contents survive rebuilds, while every sheet
 * gets a fresh Draft.
 */
package hu.melnelix.app.ui;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Feedback;
import hu.melnelix.app.util.Async;

import java.util.function.Consumer;

/** Visszajelzés űrlap: bejelentés / ötlet / üzenet. Két előadásmód, egy forma:
 *  beágyazva (mint oldal) és sheetként. */
public final class FeedbackForm {

    /** Munkatábla a beágyazott oldalnak: újraépítve is megmarad. */
    private static final Draft PAGE = new Draft();

    private FeedbackForm() {}

    /** Sheetként: a típus és a szöveg előre kitöltve. */
    public static void open(MainActivity activity, String preText, String preKind) {
        Ui.Sheet sheet = Ui.sheet(activity, null);
        // A new Draft per opening means nothing typed in an earlier sheet carries over; a null
        // preKind falls back in build to order[0], which is "bug" here.
        Draft d = new Draft();
        d.kind = preKind;
        d.text = preText == null ? "" : preText;
        View form = build(activity, new String[]{"bug", "idea", "msg"}, d, sheet::dismiss,
                k -> {
                    sheet.dismiss();
                    activity.toast(k.thanks);
                });
        sheet.body.addView(form, Ui.lp(-1, -2));
        // Adjust-resize makes the keyboard shrink the sheet instead of covering the text fields.
        if (sheet.dlg.getWindow() != null)
            sheet.dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        sheet.show();
    }

    /** Beágyazva, szülő nélkül: csak a forma. */
    static View embedded(MainActivity activity) {
        // The default applies only the first time; later rebuilds keep whichever kind was last
        // selected.
        if (PAGE.kind == null) PAGE.kind = "msg";
        // Passing a null onCancel means there is no cancel button, and an offline send leaves the
        // embedded form open.
        return build(activity, new String[]{"msg", "bug", "idea"}, PAGE, null,
                k -> activity.toast(k.thanks));
    }

    private static View build(MainActivity activity, String[] order, Draft d,
                              Runnable onCancel, Consumer<Feedback.Kind> onSuccess) {
        LinearLayout col = Ui.vbox(activity, 10);
        String[] labels = new String[order.length];
        // labels is parallel to order, so labels[i] is the tab label for order[i].
        for (int i = 0; i < order.length; i++) labels[i] = Feedback.kind(order[i]).tab;
        if (d.kind == null) d.kind = order[0];

        TextView desc = Ui.h3(activity, "");
        TextView sub = Ui.small(activity, "");
        EditText text = Ui.textArea(activity, "", d.text, 5);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Feedback.MAX_TEXT)});
        EditText contact = Ui.input(activity,
                "E-mail vagy elérhetőség (nem kötelező)", d.contact);
        contact.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        contact.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Feedback.MAX_CONTACT)});
        // While apply sets the switch in code, lock stops the listener from recording that value,
        // so d.tech holds only the user's own toggles.
        boolean[] lock = {false};
        MaterialSwitch tech = Ui.toggle(activity, false, isChecked -> {
            if (!lock[0]) d.tech = isChecked;
        });
        TextView err = Ui.text(activity, "", 13, Theme.g[1], true);
        err.setVisibility(View.GONE);
        Consumer<String> showErr = msg -> {
            err.setText(msg == null ? "" : msg);
            err.setVisibility(msg != null && !msg.isEmpty() ? View.VISIBLE : View.GONE);
        };

        Consumer<String> apply = kk -> {
            Feedback.Kind k = Feedback.kind(kk);
            d.kind = k.key;
            desc.setText(k.title);
            sub.setText(k.desc);
            text.setHint(k.hint);
            lock[0] = true;
            // A non-null d.tech is the user's choice; null falls back to the kind's default.
            tech.setChecked(d.tech != null ? d.tech : k.tech);
            lock[0] = false;
            showErr.accept(null);
        };
        col.addView(Ui.seg(activity, order, labels, d.kind, kk -> {
            // Switching kind discards the user's tech choice, so the new kind's default takes
            // effect.
            d.tech = null;
            apply.accept(kk);
        }), Ui.lp(-1, -2));
        col.addView(desc, Ui.lp(-1, -2));
        col.addView(sub, Ui.lp(-1, -2));

        Ui.onText(text, s -> d.text = s);
        col.addView(text, Ui.lp(-1, -2));
        Ui.onText(contact, s -> d.contact = s);
        col.addView(contact, Ui.lp(-1, -2));

        LinearLayout row = Ui.hbox(activity, 12);
        row.addView(Ui.body(activity, "Technikai adatok csatolása"),
                Ui.grow());
        row.addView(tech, Ui.lp(-2, -2));
        row.setOnClickListener(v -> tech.toggle());
        row.setMinimumHeight(Ui.dp(44));
        col.addView(row, Ui.lp(-1, -2));

        TextView privacy = Ui.small(activity, "");
        // The runnable is stored so the focus listener can rebuild the privacy text with the
        // current Feedback.errorCount().
        Runnable fillHelp = () -> privacy.setText(
                "Melyik oldalon vagy, téma, képernyőméret és a legutóbbi hibaüzenetek ("
                        + Feedback.errorCount() + " db). A készülék típusa, az Android és az app "
                        + "verziója mindig része a bejelentésnek. Jegyek, nevek és jelszó "
                        + "nem kerülnek bele.");
        fillHelp.run();
        text.setOnFocusChangeListener((v, f) -> fillHelp.run());
        col.addView(privacy, Ui.lp(-1, -2));

        col.addView(err, Ui.lp(-1, -2));

        LinearLayout actions = Ui.hbox(activity, 10);
        if (onCancel != null)
            actions.addView(Ui.button(activity, "Mégsem", 0, onCancel),
                    Ui.grow());
        TextView[] send = new TextView[1];
        send[0] = Ui.button(activity, "Küldés", 1, () -> {
            Feedback.Kind k = Feedback.kind(d.kind);
            String msg = text.getText().toString().trim();
            String co = contact.getText().toString().trim();
            // The check uses the trimmed text, so "  hi  " becomes "hi", which has length 2 and is
            // rejected with the kind's tooShort text.
            if (msg.length() < 5) {
                showErr.accept(k.tooShort);
                return;
            }
            showErr.accept(null);
            /* A küldés háttérszálon fut; addig a gomb tiltva. */
            send[0].setEnabled(false);
            send[0].setAlpha(0.6f);
            send[0].setText("Küldés…");
            // The switch state and the current page are read here on the main thread, so the
            // background task never touches views.
            final boolean techOn = tech.isChecked();
            final String page = activity.currentView();
            Runnable unlock = () -> {
                send[0].setEnabled(true);
                send[0].setAlpha(1f);
                send[0].setText("Küldés");
            };
            // A null result from Feedback.send means success and is mapped to "", so the callback
            // can test isEmpty() without a null check.
            Async.run(() -> {
                String e = Feedback.send(activity.getApplicationContext(), k, msg, co, techOn,
                        page);
                return e == null ? "" : e;
            }, e -> {
                unlock.run();
                if (!e.isEmpty()) {
                    showErr.accept(e);
                    return;
                }
                // Clearing the draft as well keeps an embedded rebuild from restoring text that
                // was already sent.
                d.text = "";
                text.setText("");
                // Offline, onSuccess is skipped and a toast says the message is queued instead.
                if (Feedback.online(activity)) onSuccess.accept(k);
                else activity.toast("Most nincs net: az üzenetet eltettük, és elküldjük, "
                        + "amint lesz kapcsolat.");
                // For the sheet, onCancel dismisses it, so an offline send still closes the sheet;
                // the embedded form has no onCancel and stays open.
                if (!Feedback.online(activity) && onCancel != null) onCancel.run();
            }, err2 -> {
                unlock.run();
                showErr.accept("Nem sikerült elküldeni, próbáld újra később");
            });
        });
        actions.addView(send[0], Ui.grow());
        col.addView(actions, Ui.lp(-1, -2));

        // Runs once every view exists, setting the titles, hint and switch for the current kind.
        apply.accept(d.kind);
        return col;
    }

    /** A szöveg- és mezőtartalom a beágyazott verzió újraépítései közt megmarad. */
    private static final class Draft {
        /**
         * Kind key; null until build picks order[0].
         */
        String kind;
        String text = "";
        String contact = "";
        /**
         * Null means the user has made no tech choice for the current kind.
         */
        Boolean tech;
    }
}
