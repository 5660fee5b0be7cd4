package hu.melnelix.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDateTime;

import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;

/** Listasorok, amelyeket több képernyő és lap is használ. */
public final class Rows {

    private Rows() {}

    /** Két egymás alatti nézet egy oszlopban. */
    public static LinearLayout twoLine(Context c, View top, View bottom) {
        LinearLayout l = Ui.vbox(c, 2);
        l.addView(top, Ui.lp(-1, -2));
        l.addView(bottom, Ui.lp(-1, -2));
        return l;
    }

    /** Koppinthatóvá teszi a sort (hullámzó háttérrel). */
    public static void tappable(View row, Runnable onTap) {
        float r = Math.max(8, Theme.radius - 4);
        row.setBackground(Ui.ripple(Ui.shape(Theme.withAlpha(Theme.surface2, 0f), r), r));
        row.setClickable(true);
        row.setOnClickListener(v -> onTap.run());
    }

    /** A határidő chipje: lejárt piros, ma/holnap figyelmeztető, később semleges. */
    public static TextView dueChip(Context c, LocalDateTime due) {
        if (due == null) return Ui.chip(c, "nincs határidő");
        long d = Dt.days(Dt.today(), due.toLocalDate());
        int kind = d < 0 ? 3 : d <= 1 ? 2 : 0;
        return Ui.chip(c, d < 0 ? "lejárt" : Dt.relDay(due.toLocalDate()), kind);
    }

    /** Az óra tanára; helyettesítéskor a helyettesítő, jelölve. */
    public static String lessonTeacher(Models.Lesson l) {
        if (!l.sub.isEmpty()) return "🔁 " + St.teacherName(l.sub);
        return St.teacherName(l.teacher);
    }

    /** Egy számonkérés sora: tárgy, téma, nap. */
    public static View test(Context c, Models.TestItem t) {
        LinearLayout r = Ui.item(c);
        r.addView(Ui.dot(c, Theme.subjColor(t.subject)));
        String sub = (t.kind.isEmpty() ? "Számonkérés" : t.kind) + (t.topic.isEmpty() ? "" : " · " + t.topic);
        r.addView(twoLine(c, Ui.bold(c, St.subjName(t.subject)), Ui.small(c, sub)), Ui.grow());
        if (t.date != null) r.addView(Ui.chip(c, Dt.relDay(t.date.toLocalDate()), 2));
        return r;
    }
}
