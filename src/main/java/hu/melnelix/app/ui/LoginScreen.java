/*
 * Builds the login view and runs two ways of signing in to KRÉTA: an in-app web login, whose
 * returned authorization code is exchanged for tokens, and a fallback where the user copies the
 * redirect address from a browser and pastes it back. All visible state lives in fields (mode,
 * error text, busy, advanced panel), and every change ends in draw(), which rebuilds the card from
 * nothing. Both paths make a PKCE set first, require the terms checkbox, and meet in
 * finishWithCode. That method runs the exchange through Async and calls onDone on success. An
 * advanced panel edits the stored endpoint settings.
 */
package hu.melnelix.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.R;
import hu.melnelix.app.data.Config;
import hu.melnelix.app.data.Kreta;
import hu.melnelix.app.util.Async;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bejelentkezés: a gomb megnyitja a KRÉTA saját belépőjét; tartalékként a cím
 *  beillesztésével is be lehet lépni. */
public final class LoginScreen {

    private final MainActivity act;
    private final Runnable onDone;
    /**
     * Created in build() and emptied and refilled by every draw(), so draw() must not be called
     * before build().
     */
    private LinearLayout card;

    /**
     * Any value other than "web" draws the paste-the-address page.
     */
    private String mode = "web";          // "web" | "link"
    /**
     * A null value means no error box is shown. A non-null value is shown on either page.
     */
    private String errMsg;
    /** A nyers hibaszöveg, a hibadobozban a "Részletek" alatt látható és másolható. */
    private String errDetail;
    private boolean advanced = false;
    /**
     * Set while a code is being exchanged and cleared only on failure. On the web page it disables
     * the login button.
     */
    private boolean busy = false;
    /**
     * Static, so the PKCE set made before opening the external browser outlives this LoginScreen
     * instance while the user is away. It is used once and then cleared by finishLink.
     */
    private static Kreta.Pkce pending;
    /**
     * Static for the same reason: the pasted text survives rebuilding the screen, and it also
     * fills the input box when it is drawn again.
     */
    private static String pasted = "";
    /** Az Általános Szerződési Feltételek elfogadása; sikeres belépés után visszaáll. */
    private static boolean accepted;

    public LoginScreen(MainActivity act, String error, Runnable onDone) {
        this.act = act; this.onDone = onDone; this.errMsg = error;
    }

    private Context c() { return act; }

    public View build() {
        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true);
        FrameLayout fl = new FrameLayout(act);
        Ui.MaxWidthLayout col = new Ui.MaxWidthLayout(act, 460);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(18), Ui.dp(28), Ui.dp(18), Ui.dp(28));
        col.setDividerDrawable(Ui.gap(18, true));
        col.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LinearLayout head = Ui.vbox(act, 8);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView mark = new ImageView(act);
        mark.setImageResource(R.drawable.ic_logo);
        head.addView(mark, Ui.lp(Ui.dp(76), Ui.dp(76)));
        head.addView(Ui.text(act, "Melnelix", 28, Theme.text, true),
                Ui.margin(Ui.lp(-2, -2), 0, 6, 0, 0));
        TextView lead = Ui.muted(act, "Jegyek, órarend, statisztikák, a saját neveiddel.");
        lead.setGravity(Gravity.CENTER);
        head.addView(lead, Ui.lp(-2, -2));
        col.addView(head, Ui.lp(-1, -2));

        card = Ui.card(act);
        col.addView(card, Ui.lp(-1, -2));

        draw();
        fl.addView(col, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        sv.addView(fl, new FrameLayout.LayoutParams(-1, -1));
        return sv;
    }

    /**
     * The advanced section is always added last, below whichever login page the mode selects.
     */
    private void draw() {
        card.removeAllViews();
        if (mode.equals("web")) drawWeb(); else drawLink();
        drawAdvanced();
    }

    /** A piros hibadoboz. Az üzenet mindig látszik; a nyers részletek a "Részletek" alatt
     *  nyithatók ki, és vágólapra másolhatók. */
    private LinearLayout errorBox() {
        LinearLayout box = Ui.vbox(act, 6);
        box.setBackground(Ui.shape(Theme.withAlpha(Theme.g[1], 0.14f), 12,
                Theme.withAlpha(Theme.g[1], 0.5f), 1));
        box.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));

        box.addView(Ui.text(act, errMsg, 13.5f, Theme.g[1], true), Ui.lp(-1, -2));

        // The expandable part exists only when there is detail text. It starts hidden, and the
        // copy button copies the detail, not the short message.
        if (errDetail != null && !errDetail.isEmpty()) {
            TextView det = Ui.text(act, errDetail, 11f, Theme.muted, false);
            det.setTypeface(Typeface.MONOSPACE);
            det.setTextIsSelectable(true);
            det.setVisibility(View.GONE);

            TextView toggle = Ui.text(act, "Részletek ▾", 12.5f, Theme.accent, true);
            toggle.setOnClickListener(v -> {
                // Each tap flips the visibility and the arrow together, so the arrow always
                // matches the state.
                boolean show = det.getVisibility() != View.VISIBLE;
                det.setVisibility(show ? View.VISIBLE : View.GONE);
                toggle.setText(show ? "Részletek ▴" : "Részletek ▾");
            });
            box.addView(toggle, Ui.lp(-2, -2));
            box.addView(det, Ui.lp(-1, -2));

            box.addView(Ui.smallButton(act, "Másolás", 0, () -> {
                ClipboardManager cb =
                        (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("KRÉTA belépés", errDetail));
                act.toast("Kimásolva");
            }), Ui.lp(-2, -2));
        }
        return box;
    }

    /** Hiba beállítása és azonnali újrarajzolás. */
    private void setError(String msg, String detail) {
        this.errMsg = msg;
        this.errDetail = detail;
        draw();
    }

    /** Az ÁSZF elfogadásának pipája és a feltételeket megnyitó hivatkozás. */
    private View termsRow() {
        LinearLayout row = Ui.hbox(act, 6);
        row.addView(Ui.check(act, accepted, on -> {
            accepted = on;
            // Bepipáláskor az elfogadásra felszólító hibaüzenetet azonnal levesszük.
            if (on && errMsg != null && errMsg.startsWith("A belépéshez fogadd el")) {
                // The redraw is posted instead of run here, because draw() removes and rebuilds
                // this checkbox, and that should happen after its callback returns.
                errMsg = null; errDetail = null; card.post(this::draw);
            }
        }));

        String before = "Elolvastam és elfogadom az ";
        String link = "Általános Szerződési Feltételeket";
        SpannableString ss = new SpannableString(before + link + ".");
        // The span covers only the link words: the prefix is 27 characters and the link is 33, so
        // characters 27 to 60 are clickable and the final period is not.
        ss.setSpan(new ClickableSpan() {
            @Override public void onClick(View w) { TermsDialog.open(act); }
            @Override public void updateDrawState(TextPaint p) {
                p.setColor(Theme.accent); p.setUnderlineText(true); p.setFakeBoldText(true);
            }
        }, before.length(), before.length() + link.length(), 0);

        TextView t = Ui.text(act, ss, 13.5f, Theme.text, false);
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod set. The
        // transparent highlight stops a coloured block from flashing on tap.
        t.setMovementMethod(LinkMovementMethod.getInstance());
        t.setHighlightColor(Color.TRANSPARENT);
        row.addView(t, Ui.grow());
        return row;
    }

    /** Ha a feltételek nincsenek elfogadva, hibát mutat, és igazat ad vissza. */
    private boolean needTerms() {
        if (accepted) return false;
        setError("A belépéshez fogadd el az Általános Szerződési Feltételeket.", null);
        return true;
    }

    /* ==================== Webes belépés (alapértelmezett) ==================== */
    private void drawWeb() {
        // Each entry is a title and a description. The first step's number is drawn with the
        // accent colour to mark it as current.
        String[][] steps = {
                {"Lépj be a KRÉTA-ban", "A gomb megnyitja a KRÉTA saját belépőoldalát. Ott a szokásos neveddel és jelszavaddal lépj be."},
                {"Kész is", "A belépés után az app magától átveszi a belépést, semmit nem kell másolnod."},
        };
        LinearLayout list = Ui.vbox(act, 10);
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = Ui.hbox(act, 10);
            row.setGravity(Gravity.TOP);
            TextView num = Ui.text(act, String.valueOf(i + 1), 13,
                    i == 0 ? Theme.onAccent : Theme.text, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.shape(i == 0 ? Theme.accent : Theme.surface2, 13));
            row.addView(num, Ui.lp(Ui.dp(26), Ui.dp(26)));
            row.addView(Rows.twoLine(act, Ui.bold(act, steps[i][0]),
                    Ui.small(act, steps[i][1])), Ui.grow());
            list.addView(row, Ui.lp(-1, -2));
        }
        card.addView(list, Ui.lp(-1, -2));

        card.addView(termsRow(), Ui.lp(-1, -2));

        // While busy, the button is disabled and dimmed, so a second exchange cannot start from
        // this page.
        TextView go = Ui.button(act, busy ? "Belépés…" : "Belépés a KRÉTA-ban", 1, null);
        go.setEnabled(!busy);
        go.setAlpha(busy ? 0.6f : 1f);
        go.setOnClickListener(v -> startWebLogin());
        card.addView(go, Ui.lp(-1, -2));

        if (errMsg != null) {
            card.addView(errorBox(), Ui.lp(-1, -2));
        }

        card.addView(Ui.small(act,
                "A jelszavad csak a KRÉTA oldalára kerül, az app nem látja és nem tárolja. " +
                "A belépés után csak egy titkosított megújító token marad a telefonon " +
                "(az Android Keystore védi), így nem kell újra belépned."), Ui.lp(-1, -2));
        card.addView(Ui.divider(act));
        card.addView(Ui.button(act, "Kipróbálom teszt fiókkal", 0, this::demo),
                Ui.lp(-1, -2));
        card.addView(Ui.small(act,
                "A teszt fiók kitalált jegyekkel, órákkal, házikkal és dolgozatokkal van " +
                "feltöltve, a KRÉTA-hoz nem kapcsolódik."), Ui.lp(-1, -2));
        TextView link = Ui.text(act, "Belépés a cím beillesztésével", 13, Theme.accent, true);
        link.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        // Switching pages clears any error so it does not carry over to the other page.
        link.setOnClickListener(v -> { mode = "link"; errMsg = null; errDetail = null; draw(); });
        card.addView(link, Ui.lp(-2, -2));
    }

    /** Demó-belépés: a mintaadatok beültetése és az appba léptetés. */
    private void demo() {
        if (needTerms()) return;
        Kreta.demoAccount();
        // Resetting acceptance means the next login, after a logout, asks for the terms again.
        accepted = false;
        onDone.run();
    }

    /** Megnyitja a KRÉTA belépőjét, és a visszakapott kóddal befejezi a belépést. */
    private void startWebLogin() {
        if (needTerms()) return;
        // A fresh PKCE set is made for each attempt. The verifier travels with the launch and
        // comes back in the callback beside the code, so no field has to hold it on this path.
        Kreta.Pkce p = Kreta.newPkce();
        errMsg = null;
        errDetail = null;
        draw();
        act.launchWebLogin(Kreta.authorizeUrl(p.challenge, p.state), p.verifier,
                (code, verifier, err) -> {
                    // With no code, the attempt ends. An empty or null error leaves the screen
                    // unchanged; otherwise the error text is shown.
                    if (code == null) {
                        if (err != null && !err.isEmpty()) setError(err, null);
                        return;
                    }
                    finishWithCode(code, verifier);
                });
    }

    /** A kapott kódot tokenre váltja, és elmenti a felhasználót. */
    private void finishWithCode(String code, String verifier) {
        // The redraw before the async work is what shows the disabled "Belépés…" button.
        busy = true;
        draw();
        Async.run(
                () -> {
                    Kreta.TokenResp t = Kreta.exchangeCode(code, verifier);
                    if (!t.ok()) {
                        // The detail prefers error_description, then error; if both are missing it
                        // becomes, for example, "HTTP 400". The user sees only the fixed retry
                        // message, and the detail goes under "Részletek".
                        String desc = t.json.optString("error_description", t.json.optString("error", ""));
                        throw new Kreta.KretaError(
                                "A kód beváltása nem sikerült. Próbáld újra a „Belépés a KRÉTA-ban” gombbal.",
                                401, "login", desc.isEmpty() ? "HTTP " + t.status : desc);
                    }
                    return t.json;
                },
                json -> { Kreta.saveUser("?", null, json, true); accepted = false; onDone.run(); },
                e -> {
                    busy = false;
                    // KretaError supplies both the message and the expandable detail. Other
                    // failures show only their message after a fixed prefix, with no details
                    // section.
                    if (e instanceof Kreta.KretaError) {
                        Kreta.KretaError ke = (Kreta.KretaError) e;
                        setError(ke.getMessage(), ke.detail);
                    } else {
                        setError("A KRÉTA nem elérhető: " + e.getMessage(), null);
                    }
                });
    }

    /* ============ Belépés a cím beillesztésével (tartalék) ============ */
    private void drawLink() {
        String[] steps = {
                "Nyomd meg a gombot, és lépj be a KRÉTA oldalán a böngésződben.",
                "A végén hibaoldal vagy üres lap jön, ez így jó. Másold ki a címsorból a teljes címet (benne a ?code= résszel).",
                "Gyere vissza ide, és illeszd be a címet.",
        };
        LinearLayout sl = Ui.vbox(act, 6);
        for (int i = 0; i < steps.length; i++) sl.addView(Ui.muted(act, (i + 1) + ". " + steps[i]), Ui.lp(-1, -2));
        card.addView(sl, Ui.lp(-1, -2));

        card.addView(termsRow(), Ui.lp(-1, -2));

        card.addView(Ui.button(act, "Belépés a KRÉTA-ban", 1, () -> {
            if (needTerms()) return;
            // Stored statically, not passed along, because the code will come back later by paste,
            // through finishLink, not through a callback.
            pending = Kreta.newPkce();
            try {
                // Opening the browser can fail, for example when no app handles the address. The
                // exception message is then shown under the details.
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Kreta.authorizeUrl(pending.challenge, pending.state))));
            } catch (Exception e) { setError("Nem tudtam megnyitni a böngészőt", e.getMessage()); }
        }), Ui.lp(-1, -2));

        card.addView(Ui.button(act, "Beillesztés és belépés", 0, () -> {
            // Közvetlenül a vágólapról is, hogy ne kelljen kézzel keresni a szövegmezőben.
            ClipboardManager cb = (ClipboardManager)
                    act.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence clip = null;
            // Only the first clip item is read, and coerceToText turns non-text clips into text
            // where it can.
            if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip().getItemCount() > 0) {
                clip = cb.getPrimaryClip().getItemAt(0).coerceToText(act);
            }
            if (clip == null || clip.length() == 0) {
                setError("A vágólap üres. Másold ki a címet a böngésző címsorából.", null);
                return;
            }
            // The clipboard text replaces the input contents in pasted, but the field on screen is
            // only updated on the next redraw.
            pasted = clip.toString();
            finishLink();
        }), Ui.lp(-1, -2));

        EditText input = Ui.input(act, "https://…oauthredirect?code=…", pasted);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Every edit is written straight into the static pasted, so finishLink reads what was
        // typed even though it never touches the EditText.
        Ui.onText(input, t -> pasted = t);
        card.addView(Ui.field(act, "Vagy illeszd be ide a címet", input), Ui.lp(-1, -2));

        if (errMsg != null) {
            card.addView(errorBox(), Ui.lp(-1, -2));
        }
        card.addView(Ui.button(act, busy ? "Belépés…" : "Kész, belépek", 0, this::finishLink), Ui.lp(-1, -2));
        TextView back = Ui.text(act, "Vissza a normál belépéshez", 13, Theme.accent, true);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        back.setOnClickListener(v -> { mode = "web"; errMsg = null; errDetail = null; draw(); });
        card.addView(back, Ui.lp(-2, -2));
    }

    /**
     * Runs from both the paste button and the "Kész, belépek" button. It needs a prior "Belépés a
     * KRÉTA-ban" press, because only that press creates pending.
     */
    private void finishLink() {
        if (needTerms()) return;
        if (pending == null) {
            setError("Előbb nyomd meg a „Belépés a KRÉTA-ban” gombot.", null);
            return;
        }
        String raw = pasted.trim(), code = null;
        // Parse failures leave code null; getQueryParameter throws for addresses that are not
        // hierarchical.
        try { code = Uri.parse(raw).getQueryParameter("code"); } catch (Exception ignored) {}
        if ((code != null && !code.isEmpty()) ||
                raw.contains("?") || raw.contains("/") || raw.length() < 20) {
            raw = code;   // címből csak a code paraméter számít; különben a szöveg maga a kód
        }
        if (raw == null || raw.isEmpty()) {
            setError("Nem találtam kódot a címben. A cím végén ?code=... kell legyen.", null);
            return;
        }
        // Pending is cleared before the exchange, so after a failed exchange the user has to start
        // again from the browser button.
        Kreta.Pkce p = pending;
        pending = null;
        finishWithCode(raw, p.verifier);
    }

    /** Haladó beállítások: a KRÉTA végpontjai itt módosíthatók. */
    private void drawAdvanced() {
        TextView toggle = Ui.text(act, advanced ? "Haladó beállítások ▴" : "Haladó beállítások ▾", 13, Theme.muted, true);
        toggle.setPadding(0, Ui.dp(8), 0, Ui.dp(4));
        toggle.setOnClickListener(v -> { advanced = !advanced; draw(); });
        card.addView(toggle, Ui.lp(-2, -2));
        if (!advanced) return;

        card.addView(Ui.small(act,
                "Ha a belépés nem működik, a KRÉTA végpontjait itt módosíthatod (üresen hagyva az alapértelmezett érvényes)."),
                Ui.lp(-1, -2));

        // Config.KEYS and Config.LABELS are read by the same index. The LinkedHashMap keeps the
        // fields in that order for saving.
        Map<String, String> defaults = Config.defaults();
        Map<String, EditText> fields = new LinkedHashMap<>();
        for (int i = 0; i < Config.KEYS.length; i++) {
            String k = Config.KEYS[i];
            // The hint shows the default value, or "alapértelmezett" when the default is empty.
            // The box is prefilled with the current stored value from Config.get.
            EditText in = Ui.input(act, defaults.get(k).isEmpty() ? "alapértelmezett" : defaults.get(k), Config.get(k));
            in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            in.setTextSize(13);
            fields.put(k, in);
            card.addView(Ui.field(act, Config.LABELS[i], in), Ui.lp(-1, -2));
        }
        LinearLayout row = Ui.hbox(act, 10);
        row.addView(Ui.button(act, "Mentés", 0, () -> {
            Map<String, String> vals = new LinkedHashMap<>();
            // Every field is saved, empty ones included, as raw text with no trimming or checking.
            for (Map.Entry<String, EditText> e : fields.entrySet()) vals.put(e.getKey(), e.getValue().getText().toString());
            Config.set(vals);
            act.toast("Mentve");
        }), Ui.grow());
        // Redrawing after the reset refills the fields from the configuration that was just reset.
        // Saving does not redraw, because the fields already show what was saved.
        row.addView(Ui.button(act, "Alaphelyzet", 2, () -> { Config.reset(); act.toast("Alaphelyzetbe állítva"); draw(); }), Ui.grow());
        card.addView(row, Ui.lp(-1, -2));
    }
}
