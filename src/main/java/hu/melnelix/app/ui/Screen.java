package hu.melnelix.app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.LocalDateTime;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Async;
import hu.melnelix.app.util.Dt;

/**
 * Egy képernyő az alsó sávból vagy a Továbbiak menüből. A MainActivity minden megjelenítéskor újat
 * készít, és a render a tartalom-oszlopba építi.
 */
public abstract class Screen {
    protected final MainActivity act;

    protected Screen(MainActivity a) {
        act = a;
    }

    protected Context c() { return act; }

    /** Fetches the week of that day when it is not at hand, as the timetable pages it, then redraws. */
    protected void needWeek(LocalDate day) {
        LocalDate monday = Dt.mondayOf(day);
        if (St.lessonsOf(monday) != null) return;
        Async.run(() -> St.fetchWeek(monday, false), r -> {
            St.weekCache.put(Dt.iso(monday), r);
            if (act.currentScreen() == this) act.rerender();
        });
    }

    /** A fejléc címe; üres esetén a MainActivity a saját címkéjét használja. */
    public String title() { return ""; }

    public abstract void render(LinearLayout root);

    /** true, ha a képernyő maga kezelte a Vissza gombot. */
    public boolean onBack() { return false; }

    /** Akkor fut, amikor a felhasználó erre a képernyőre vált. */
    public void entered() { }

    /** true, ha az óra múlása miatt újra kell rajzolni. */
    public boolean clockChanged(LocalDateTime now) { return false; }

    /** Helyben frissít (pl. haladásjelzők) újrarajzolás nélkül. */
    public void tick(LocalDateTime now) { }
}
