/*
 * Lists every loaded subject as a labelled text field prefilled with its stored custom name; each
 * keystroke writes into St.prefs.names and persists.
 */
package hu.melnelix.app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.St;

/** Nevek: saját név adható minden tantárgynak; üresen hagyva a KRÉTA neve látszik. */
public final class NamesScreen extends Screen {

    public NamesScreen(MainActivity a) { super(a); }

    @Override public void render(LinearLayout root) {
        root.addView(Ui.muted(c(), "Adj saját nevet a tantárgyaknak; mindenhol ez látszik majd."), Ui.lp(-1, -2));
        LinearLayout card = Ui.card(c());
        List<String> subs = St.allSubjects();
        if (subs.isEmpty()) card.addView(Ui.empty(c(), "Még nincs betöltött tantárgy"));
        for (String s : subs) {
            String own = St.prefs.names.get(s);
            EditText in = Ui.input(c(), s, own == null ? "" : own);
            Ui.onText(in, t -> {
                // Whitespace-only text removes the entry instead of storing an empty name, and
                // persist runs after every change, so each keystroke is saved.
                if (t.trim().isEmpty()) St.prefs.names.remove(s);
                else St.prefs.names.put(s, t.trim());
                St.persist();
            });
            card.addView(Ui.field(c(), s, in), Ui.lp(-1, -2));
        }
        root.addView(card, Ui.lp(-1, -2));
    }
}
