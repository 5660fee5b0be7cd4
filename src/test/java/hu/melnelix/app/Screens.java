/*
 * Gives the Robolectric tests a way to read and tap the app's views by their visible text. root
 * picks the showing dialog over the activity, texts walks the visible tree in order, and find
 * searches it in four passes. Exact matches come before partial ones, and views that can take a
 * click come before the rest. tap clicks the nearest clickable view, then calls idle. idle
 * alternates main-looper drains with short sleeps so work that background threads post back is
 * shown.
 */
package hu.melnelix.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the visible texts of the activity (and the open dialog), and taps by text. */
public final class Screens {
    private Screens() {}

    public static View root(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked. When it is showing, the activity behind it is not
        // read at all.
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible view hides its whole subtree, because the walk stops here before visiting
        // children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.CompoundButton && ((TextView) v).getText().length() == 0) {
            out.add(box((android.widget.CompoundButton) v));
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
            CharSequence h = ((TextView) v).getHint();
            // A hint is listed in brackets only when the field's text is empty.
            if ((t == null || t.length() == 0) && h != null) out.add("[" + h + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** A text-less checkbox or switch is listed and tapped as "[ ]" or "[x]". */
    private static String box(android.widget.CompoundButton b) { return b.isChecked() ? "[x]" : "[ ]"; }

    private static String label(View v) {
        if (v instanceof android.widget.CompoundButton && ((TextView) v).getText().length() == 0)
            return box((android.widget.CompoundButton) v);
        if (v instanceof android.widget.ImageView) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) v).getDrawable();
            // The name comes from the resource the drawable was created from. A drawable built in
            // code has no id and gives no label.
            int id = d == null ? 0 : org.robolectric.Shadows.shadowOf(d).getCreatedFromResId();
            return id == 0 ? null : "@" + v.getResources().getResourceEntryName(id);
        }
        if (!(v instanceof TextView)) return null;
        TextView t = (TextView) v;
        // An empty view with a hint is matched by the hint, without the brackets used in texts.
        return t.getText().length() == 0 && t.getHint() != null ? t.getHint().toString() : t.getText().toString();
    }

    /**
     * The first visible view whose text (or "@" and drawable name) equals the given text, else the
     * first that contains it; a view that takes the tap (it or a parent is clickable) goes first.
     */
    public static View find(View v, String text) {
        // Pass 0 is exact and tappable, pass 1 contains and tappable, pass 2 exact at any view,
        // and pass 3 contains at any view.
        for (int pass = 0; pass < 4; pass++) {
            View f = find(v, text, pass % 2 == 0, pass < 2);
            if (f != null) return f;
        }
        return null;
    }

    private static View taker(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v.isClickable() ? v : null;
    }

    private static View find(View v, String text, boolean exact, boolean tappable) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String l = label(v);
        // Depth-first, so the first match in tree order wins within a pass.
        if (l != null && (exact ? l.equals(text) : l.contains(text)) && (!tappable || taker(v) != null)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text, exact, tappable);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first visible text field. */
    public static android.widget.EditText firstEdit(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        // Invisible subtrees are skipped, as in the text walk.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Taps the view with the text, or the nearest clickable parent; false when none is found. */
    public static boolean tap(Activity a, String text) {
        View v = find(root(a), text);
        if (v == null) return false;
        View t = taker(v);
        (t != null ? t : v).performClick();
        idle();
        return true;
    }

    public static void idle() {
        // The 20 ms sleeps give background threads a chance to post their results before the next
        // drain.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        ShadowLooper.idleMainLooper();
    }
}
