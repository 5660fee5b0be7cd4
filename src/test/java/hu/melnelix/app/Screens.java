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
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.CompoundButton && ((TextView) v).getText().length() == 0) {
            out.add(box((android.widget.CompoundButton) v));
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
            CharSequence h = ((TextView) v).getHint();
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
        if (!(v instanceof TextView)) return null;
        TextView t = (TextView) v;
        return t.getText().length() == 0 && t.getHint() != null ? t.getHint().toString() : t.getText().toString();
    }

    /** The first visible view whose text equals the given text, else the first that contains it. */
    public static View find(View v, String text) {
        View exact = find(v, text, true);
        return exact != null ? exact : find(v, text, false);
    }

    private static View find(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String l = label(v);
        if (l != null && (exact ? l.equals(text) : l.contains(text))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text, exact);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first visible text field. */
    public static android.widget.EditText firstEdit(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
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
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
        return true;
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        ShadowLooper.idleMainLooper();
    }
}
