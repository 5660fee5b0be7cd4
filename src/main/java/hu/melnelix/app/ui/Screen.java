package hu.melnelix.app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.data.Models;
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

    /**
     * The lessons of the week of that day; a week not at hand is fetched as the timetable pages it,
     * then the screen redraws, and null is returned meanwhile.
     */
    protected List<Models.Lesson> needWeek(LocalDate day) {
        LocalDate monday = Dt.mondayOf(day);
        List<Models.Lesson> week = St.lessonsOf(monday);
        if (week != null) return week;
        Async.run(() -> St.fetchWeek(monday, false), r -> {
            St.weekCache.put(Dt.iso(monday), r);
            if (act.currentScreen() == this) act.rerender();
        });
        return null;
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
