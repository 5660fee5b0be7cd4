package hu.melnelix.app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import java.time.LocalDateTime;

import hu.melnelix.app.MainActivity;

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
