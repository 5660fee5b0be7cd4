/*
 * Renders the cached "feljegyzesek" data as one card of entries, each with a bold title, the
 * content with HTML stripped, and a footer of date and teacher name. The data is read only from
 * St.raw; nothing is fetched here.
 */
package hu.melnelix.app.ui;

import android.widget.LinearLayout;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.Norm;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

/** Feljegyzések: a tanárok bejegyzései (dicséret, figyelmeztetés, üzenet) a KRÉTA-ból. */
public final class NotesScreen extends Screen {

    public NotesScreen(MainActivity a) { super(a); }

    @Override public void render(LinearLayout root) {
        Models.Raw raw = St.raw.get("feljegyzesek");
        // Missing data, or a payload that is not a JSON array, falls back to an empty array, which
        // shows the placeholder.
        JSONArray arr = raw != null && raw.data instanceof JSONArray ? (JSONArray) raw.data : new JSONArray();
        LinearLayout card = Ui.card(c());
        if (arr.length() == 0) card.addView(Ui.empty(c(), "Nincs feljegyzés"));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject n = arr.optJSONObject(i);
            // Elements that are not JSON objects are skipped without a row.
            if (n == null) continue;
            LinearLayout box = Ui.vbox(c(), 4);
            box.setPadding(Ui.dp(4), Ui.dp(6), Ui.dp(4), Ui.dp(6));
            box.addView(Ui.bold(c(), n.optString("Cim", "Feljegyzés")), Ui.lp(-1, -2));
            box.addView(Ui.body(c(), Fmt.stripHtml(n.optString("Tartalom", ""))), Ui.lp(-1, -2));
            // When the date string does not parse, the footer shows only the teacher name, without
            // the separator.
            LocalDateTime d = Norm.dateTime(n.optString("FeljegyzesDatuma", ""));
            box.addView(Ui.small(c(), (d == null ? "" : Dt.fmtFull(d.toLocalDate()) + " · ")
                    + St.teacherName(n.optString("KeszitoTanarNeve", ""))), Ui.lp(-1, -2));
            // Dividers go between entries, so none is placed before the element at index 0.
            if (i > 0) card.addView(Ui.divider(c()));
            card.addView(box, Ui.lp(-1, -2));
        }
        root.addView(card, Ui.lp(-1, -2));
    }
}
