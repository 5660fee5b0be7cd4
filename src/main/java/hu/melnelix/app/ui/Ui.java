/*
 * Static view builders shared by the screens. Each builder reads Theme's fields at the moment it
 * is called, so already built views keep their colours until they are rebuilt. Sizes given in dp
 * go through dp, which uses the density captured by init; until init runs, the density is 1. Three
 * view classes sit beside the builders: Sheet shows a Dialog pinned to the bottom, Flow wraps
 * children into rows, and MaxWidthLayout caps a column's width.
 */
package hu.melnelix.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import hu.melnelix.app.R;

/**
 * Nézet-építő segédek: dobozok, kártyák, szövegek, gombok, chipek, beviteli mezők és a lapok
 * (sheet). Minden szín és méret a Theme aktuális értékeiből jön.
 */
public final class Ui {

    /**
     * Set by init; while it is 1, dp returns its input rounded.
     */
    private static float density = 1f;

    private Ui() {}

    public static void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel, e.g. 6 dp at density 2.75 is 16.5, which gives 17.
     */
    public static int dp(float v) { return Math.round(v * density); }

    /**
     * Callers pass -1 and -2, which are MATCH_PARENT and WRAP_CONTENT.
     */
    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight) { return new LinearLayout.LayoutParams(w, h, weight); }

    /**
     * Zero width with weight 1 makes the view take the space left over in a horizontal row.
     */
    public static LinearLayout.LayoutParams grow() { return lp(0, -2, 1f); }

    public static LinearLayout.LayoutParams margin(LinearLayout.LayoutParams p, int l, int t, int r, int b) {
        // Margins are given in dp; the same params object is returned so the call can be chained.
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    /** Átlátszó térköz elválasztónak (LinearLayout divider). */
    public static Drawable gap(int size, boolean vertical) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.TRANSPARENT);
        // Only the size along the layout axis matters for the divider spacing; the other dimension
        // is 1 px.
        g.setSize(vertical ? 1 : dp(size), vertical ? dp(size) : 1);
        return g;
    }

    public static GradientDrawable shape(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // The radius is in dp.
        g.setCornerRadius(dp(radius));
        return g;
    }

    public static GradientDrawable shape(int color, float radius, int stroke, float strokeW) {
        GradientDrawable g = shape(color, radius);
        // The stroke is at least 1 px, even when strokeW converts to 0.
        g.setStroke(Math.max(1, dp(strokeW)), stroke);
        return g;
    }

    public static Drawable ripple(Drawable content, float radius) {
        // A ripple tinted with accent at 25% alpha; the white shape acts only as the mask that
        // keeps the ripple inside the rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(Theme.withAlpha(Theme.accent, 0.25f)), content,
                shape(Color.WHITE, radius));
    }

    /** Az oldal háttere a választott hátterstílus szerint. */
    public static Drawable background() {
        // "dots" and "grid" both get only a vertical gradient; any unknown style gets the flat bg
        // colour.
        switch (Theme.bgStyle) {
            case "glow":
                return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{Theme.glow1, Theme.bg, Theme.glow2});
            case "dots":
            case "grid":
                return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Theme.bg2, Theme.bg});
            default:
                return new ColorDrawable(Theme.bg);
        }
    }

    /** A kártyák háttere a kártyastílus szerint. */
    public static Drawable cardBg() {
        int fill = Theme.withAlpha(Theme.surface, Theme.cardAlpha);
        // outline cards have a transparent fill with a border stroke, and glass uses the cardAlpha
        // fill with a faint white stroke. Any other style is a plain filled shape with the
        // cardAlpha fill.
        if (Theme.cardStyle.equals("outline"))
            return shape(Theme.withAlpha(Theme.surface, 0f), Theme.radius, Theme.border, Theme.borderW);
        if (Theme.cardStyle.equals("glass"))
            return shape(fill, Theme.radius, Theme.withAlpha(Color.WHITE, 0.18f), Theme.borderW);
        return shape(fill, Theme.radius);
    }

    private static LinearLayout box(Context c, int orientation, int gap) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(orientation);
        // A gap of 0 or less sets no divider, so the children touch.
        if (gap > 0) {
            l.setDividerDrawable(gap(gap, orientation == LinearLayout.VERTICAL));
            l.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        return l;
    }

    public static LinearLayout vbox(Context c, int gap) { return box(c, LinearLayout.VERTICAL, gap); }

    public static LinearLayout hbox(Context c, int gap) {
        LinearLayout l = box(c, LinearLayout.HORIZONTAL, gap);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout card(Context c) {
        // Card spacing is Theme.gap minus 2 but at least 8, e.g. gap 12 gives 10 and the compact
        // gap 8 gives 8.
        LinearLayout l = vbox(c, Math.max(8, Theme.gap - 2));
        l.setBackground(cardBg());
        int p = dp(Theme.pad);
        l.setPadding(p, p, p, p);
        return l;
    }

    /** Kártya címsorral és (ha van) egy jobb oldali számlálóval. */
    public static LinearLayout card(Context c, String title, String badge) {
        LinearLayout l = card(c);
        LinearLayout head = hbox(c, 8);
        head.addView(h3(c, title), grow());
        // A null badge leaves out the chip.
        if (badge != null) head.addView(chip(c, badge));
        l.addView(head, lp(-1, -2));
        return l;
    }

    /** Egy sor egy listában: vízszintes, középre igazítva. */
    public static LinearLayout item(Context c) {
        LinearLayout l = hbox(c, 12);
        l.setPadding(dp(10), dp(8), dp(10), dp(8));
        return l;
    }

    public static TextView text(Context c, CharSequence s, float size, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size is in sp and is multiplied by Theme.fontScale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * Theme.fontScale);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    public static TextView h2(Context c, CharSequence s) { return text(c, s, 20, Theme.text, true); }
    public static TextView h3(Context c, CharSequence s) { return text(c, s, 17, Theme.text, true); }
    public static TextView bold(Context c, CharSequence s) { return text(c, s, 15, Theme.text, true); }
    public static TextView body(Context c, CharSequence s) { return text(c, s, 15, Theme.text, false); }
    public static TextView muted(Context c, CharSequence s) { return text(c, s, 14, Theme.muted, false); }
    public static TextView small(Context c, CharSequence s) { return text(c, s, 12.5f, Theme.muted, false); }

    public static TextView empty(Context c, CharSequence s) {
        TextView t = text(c, s, 14, Theme.muted, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(12), dp(18), dp(12), dp(18));
        return t;
    }

    /** style: 0 másodlagos, 1 elsődleges (kiemelő szín), 2 veszélyes. */
    public static TextView button(Context c, String s, int style, Runnable onClick) {
        return btn(c, s, style, onClick, 15, 12);
    }

    public static TextView smallButton(Context c, String s, int style, Runnable onClick) {
        return btn(c, s, style, onClick, 13, 7);
    }

    private static TextView btn(Context c, String s, int style, Runnable onClick, float size, int padV) {
        // style 2 uses the g1 grade colour as its danger colour; any style other than 1 or 2 is
        // drawn as secondary.
        int fg = style == 1 ? Theme.onAccent : style == 2 ? Theme.g[1] : Theme.text;
        TextView t = text(c, s, size, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(14), dp(padV), dp(14), dp(padV));
        // The corner radius is the theme radius minus 4, at least 8.
        float r = Math.max(8, Theme.radius - 4);
        t.setBackground(ripple(style == 1 ? shape(Theme.accent, r)
                : style == 2 ? shape(Theme.withAlpha(Theme.g[1], 0.12f), r, Theme.withAlpha(Theme.g[1], 0.5f), 1)
                : shape(Theme.surface2, r, Theme.border, 1), r));
        t.setClickable(true);
        t.setOnClickListener(v -> onClick.run());
        return t;
    }

    public static TextView chip(Context c, String s) { return chip(c, s, 0); }

    /** kind: 0 semleges, 1 jó, 2 figyelmeztető, 3 rossz, 4 kiemelt. */
    public static TextView chip(Context c, String s, int kind) {
        // Any kind outside 1 to 4 is drawn like 0, in muted.
        int col = kind == 1 ? Theme.g[5] : kind == 2 ? Theme.g[3] : kind == 3 ? Theme.g[1]
                : kind == 4 ? Theme.accent : Theme.muted;
        // Neutral chips keep the normal text colour, while their fill and stroke use muted.
        TextView t = text(c, s, 12, kind == 0 ? Theme.text : col, true);
        t.setPadding(dp(9), dp(3), dp(9), dp(3));
        // The fill is the kind colour at 16% alpha and the stroke at 45%.
        t.setBackground(shape(Theme.withAlpha(col, 0.16f), 20, Theme.withAlpha(col, 0.45f), 1));
        return t;
    }

    public static TextView preBadge(Context c) { return chip(c, "előzetes", 2); }

    public static ImageView icon(Context c, int res, int color, int size) {
        ImageView i = new ImageView(c);
        i.setImageResource(res);
        i.setColorFilter(color);
        i.setLayoutParams(lp(dp(size), dp(size)));
        return i;
    }

    /** Kerek, koppintható ikon; az ImageView a FrameLayout egyetlen gyereke. */
    public static FrameLayout iconButton(Context c, int res, int color, Runnable onClick) {
        FrameLayout f = new FrameLayout(c);
        ImageView i = icon(c, res, color, 24);
        // The 24 dp icon is centred inside a 40 dp tap area.
        f.addView(i, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        f.setLayoutParams(lp(dp(40), dp(40)));
        f.setBackground(ripple(shape(Color.TRANSPARENT, 20), 20));
        f.setClickable(true);
        f.setOnClickListener(v -> onClick.run());
        return f;
    }

    public static View dot(Context c, int color) {
        View v = new View(c);
        v.setBackground(shape(color, 8));
        v.setLayoutParams(lp(dp(8), dp(8)));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Theme.border);
        // About half a dp but at least 1 px: dp(1) / 2 + 1, e.g. 3 / 2 + 1 = 2 px at density 3.
        v.setLayoutParams(lp(-1, Math.max(1, dp(1) / 2 + 1)));
        return v;
    }

    /** Haladásjelző sáv; frac 0–1. */
    public static View bar(Context c, float frac, int color) {
        LinearLayout track = hbox(c, 0);
        track.setBackground(shape(Theme.surface2, 4));
        View fill = new View(c);
        fill.setBackground(shape(color, 4));
        // frac is clamped, then the fill and the remainder share the width by weight, e.g. 0.3
        // gives weights 0.3 and 0.7. At 1 no remainder view is added.
        float f = Math.max(0f, Math.min(1f, frac));
        track.addView(fill, lp(0, dp(6), f));
        if (f < 1f) track.addView(new View(c), lp(0, dp(6), 1f - f));
        track.setLayoutParams(lp(-1, dp(6)));
        return track;
    }

    /** Jegy-jelvény: a jegy színével töltött kör a szöveggel. */
    public static TextView gradeBadge(Context c, String txt, Double value, int size, float textSize) {
        TextView t = text(c, txt, textSize, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        // A radius of half the size turns the square into a circle; a null value gives the muted
        // colour.
        t.setBackground(shape(Theme.gradeColor(value), size / 2f));
        t.setLayoutParams(lp(dp(size), dp(size)));
        t.setMinWidth(dp(size));
        t.setMinHeight(dp(size));
        return t;
    }

    public static CheckBox check(Context c, boolean on, Consumer<Boolean> onChange) {
        CheckBox b = new CheckBox(c);
        b.setChecked(on);
        b.setButtonTintList(ColorStateList.valueOf(Theme.accent));
        // The listener is attached after setChecked, so the initial state does not call onChange.
        b.setOnCheckedChangeListener((v, x) -> onChange.accept(x));
        return b;
    }

    public static MaterialSwitch toggle(Context c, boolean on, Consumer<Boolean> onChange) {
        MaterialSwitch s = new MaterialSwitch(c);
        s.setChecked(on);
        // The tints are single colours rather than state lists, so the listener must reset them on
        // every change.
        s.setThumbTintList(ColorStateList.valueOf(on ? Theme.onAccent : Theme.muted));
        s.setTrackTintList(ColorStateList.valueOf(on ? Theme.accent : Theme.surface2));
        s.setOnCheckedChangeListener((v, x) -> {
            s.setThumbTintList(ColorStateList.valueOf(x ? Theme.onAccent : Theme.muted));
            s.setTrackTintList(ColorStateList.valueOf(x ? Theme.accent : Theme.surface2));
            onChange.accept(x);
        });
        return s;
    }

    public static View switchRow(Context c, String label, boolean on, Consumer<Boolean> onChange) {
        LinearLayout r = hbox(c, 12);
        r.setPadding(0, dp(4), 0, dp(4));
        r.addView(body(c, label), grow());
        MaterialSwitch s = toggle(c, on, onChange);
        r.addView(s);
        // A tap anywhere on the row toggles the switch, which fires its listener and thus
        // onChange.
        r.setOnClickListener(v -> s.toggle());
        return r;
    }

    public static View labeledSwitchSub(Context c, String label, String sub, boolean on, Consumer<Boolean> onChange) {
        LinearLayout r = hbox(c, 12);
        LinearLayout t = vbox(c, 2);
        t.addView(bold(c, label), lp(-1, -2));
        t.addView(small(c, sub), lp(-1, -2));
        r.addView(t, grow());
        MaterialSwitch s = toggle(c, on, onChange);
        r.addView(s);
        r.setOnClickListener(v -> s.toggle());
        return r;
    }

    /** Szegmentált választó: ids és labels párhuzamos tömbök. */
    public static View seg(Context c, String[] ids, String[] labels, String selected, Consumer<String> onPick) {
        LinearLayout r = hbox(c, 4);
        r.setPadding(dp(3), dp(3), dp(3), dp(3));
        r.setBackground(shape(Theme.surface2, Math.max(8, Theme.radius - 2)));
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            // Only items whose id equals selected start highlighted; with no match, none is.
            boolean on = id.equals(selected);
            TextView t = text(c, labels[i], 13.5f, on ? Theme.onAccent : Theme.text, on);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(6), dp(8), dp(6), dp(8));
            if (on) t.setBackground(shape(Theme.accent, Math.max(6, Theme.radius - 5)));
            t.setOnClickListener(v -> {
                // Restyles every child of r, which holds only these TextViews, then reports the
                // tapped id.
                for (int k = 0; k < r.getChildCount(); k++) {
                    TextView o = (TextView) r.getChildAt(k);
                    boolean sel = o == v;
                    o.setTextColor(sel ? Theme.onAccent : Theme.text);
                    o.setTypeface(Typeface.DEFAULT, sel ? Typeface.BOLD : Typeface.NORMAL);
                    o.setBackground(sel ? shape(Theme.accent, Math.max(6, Theme.radius - 5)) : null);
                }
                onPick.accept(id);
            });
            r.addView(t, grow());
        }
        return r;
    }

    /** Lenyíló lista; a választott sor indexét adja. */
    public static Spinner select(Context c, List<String> items, int selected, IntConsumer onPick) {
        Spinner s = new Spinner(c, Spinner.MODE_DROPDOWN);
        // The anonymous subclass recolours the closed spinner's text with Theme.text; the dropdown
        // rows keep the system layout's colours.
        ArrayAdapter<String> a = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) ((TextView) v).setTextColor(Theme.text);
                return v;
            }
        };
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        // The initial index is clamped into the list's range.
        s.setSelection(Math.max(0, Math.min(items.size() - 1, selected)));
        s.setBackground(shape(Theme.surface2, Math.max(8, Theme.radius - 4), Theme.border, 1));
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean first = true;
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The Spinner reports its initial selection once after layout; first swallows that
                // call, so onPick runs only for later choices.
                if (first) { first = false; return; }
                onPick.accept(pos);
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        return s;
    }

    /** A csúszka lépésközére igazított érték a [min, max] tartományban. */
    public static float snap(float min, float max, float step, float v) {
        float x = Math.max(min, Math.min(max, v));
        // Clamps v and rounds to the nearest step from min, then caps at max again because
        // rounding can overshoot. Example: min 1, max 5, step 0.5 and v 3.3 give 1 + round(4.6) *
        // 0.5 = 3.5.
        return Math.min(max, min + Math.round((x - min) / step) * step);
    }

    /** onMove húzás közben, onSet elengedéskor fut. */
    public static Slider slider(Context c, float min, float max, float step, float value,
                                Consumer<Float> onMove, Consumer<Float> onSet) {
        Slider s = new Slider(c);
        s.setValueFrom(min);
        s.setValueTo(max);
        s.setStepSize(step);
        // The Material Slider needs a value that lies on a step inside the range, so the value is
        // snapped first.
        s.setValue(snap(min, max, step, value));
        s.setTrackActiveTintList(ColorStateList.valueOf(Theme.accent));
        s.setThumbTintList(ColorStateList.valueOf(Theme.accent));
        // onMove fires on every value change, including the setValue above if listeners were set;
        // onSet fires only when a touch ends.
        s.addOnChangeListener((sl, v, fromUser) -> onMove.accept(v));
        s.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override public void onStartTrackingTouch(Slider sl) { }
            @Override public void onStopTrackingTouch(Slider sl) { onSet.accept(sl.getValue()); }
        });
        return s;
    }

    public static View field(Context c, String label, View input) {
        LinearLayout l = vbox(c, 5);
        l.addView(small(c, label), lp(-1, -2));
        l.addView(input, lp(-1, -2));
        return l;
    }

    public static EditText input(Context c, String hint, String value) {
        EditText e = new EditText(c);
        e.setHint(hint);
        // null becomes empty text.
        e.setText(value == null ? "" : value);
        e.setTextColor(Theme.text);
        e.setHintTextColor(Theme.muted);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * Theme.fontScale);
        // Single line by default; textArea switches this off.
        e.setSingleLine(true);
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        e.setBackground(shape(Theme.surface2, Math.max(8, Theme.radius - 4), Theme.border, 1));
        return e;
    }

    public static EditText numberInput(Context c, String hint, String value) {
        EditText e = input(c, hint, value);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return e;
    }

    public static EditText textArea(Context c, String hint, String value, int lines) {
        EditText e = input(c, hint, value);
        e.setSingleLine(false);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        e.setMinLines(lines);
        e.setGravity(Gravity.TOP | Gravity.START);
        return e;
    }

    public static void onText(EditText e, Consumer<String> f) {
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int n) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int n) { }
            // Only afterTextChanged is forwarded, with the whole text, so setText calls made after
            // registration also reach f.
            @Override public void afterTextChanged(Editable s) { f.accept(s.toString()); }
        });
    }

    public static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    /** Megerősítő lap: cím, szöveg, a Mégse és a művelet gombja. */
    public static void confirm(Context c, String title, String msg, String ok, boolean danger, Runnable onOk) {
        Sheet s = sheet(c, title);
        s.body.addView(body(c, msg), lp(-1, -2));
        LinearLayout row = hbox(c, 10);
        row.addView(button(c, "Mégse", 0, s::dismiss), grow());
        // The sheet is dismissed first, then onOk runs.
        row.addView(button(c, ok, danger ? 2 : 1, () -> { s.dismiss(); onOk.run(); }), grow());
        s.body.addView(row, lp(-1, -2));
        s.show();
    }

    /** Alulról nyíló lap: a tartalom a body-ba kerül. */
    public static final class Sheet {
        public final Dialog dlg;
        public final LinearLayout body;

        Sheet(Context c, String title) {
            dlg = new Dialog(c);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ScrollView sv = new ScrollView(c);
            body = vbox(c, 12);
            int p = dp(18);
            body.setPadding(p, p, p, p);
            // Only the body has a rounded background; the window background is made transparent
            // below, so just the rounded panel shows at the bottom at full width.
            body.setBackground(shape(Theme.bg2, Math.max(12, Theme.radius)));
            // A null title leaves out the header and its close button.
            if (title != null) {
                LinearLayout head = hbox(c, 8);
                head.addView(h3(c, title), grow());
                head.addView(iconButton(c, R.drawable.ic_close, Theme.muted, this::dismiss));
                body.addView(head, lp(-1, -2));
            }
            sv.addView(body);
            dlg.setContentView(sv);
            Window w = dlg.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setGravity(Gravity.BOTTOM);
                w.setLayout(-1, -2);
            }
        }

        public void show() { dlg.show(); }

        public void dismiss() { dlg.dismiss(); }
    }

    public static Sheet sheet(Context c, String title) { return new Sheet(c, title); }

    public static Flow flow(Context c, int gap) { return new Flow(c, gap); }

    /** Sorba tördelő elrendezés: a gyerekek egymás mellé, ami nem fér, új sorba. */
    public static final class Flow extends ViewGroup {
        private final int gap;

        public Flow(Context c, int gapDp) {
            super(c);
            gap = dp(gapDp);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int max = MeasureSpec.getSize(wSpec);
            // Bounded specs wrap children at the given width; unbounded, all children stay in one
            // row and the width is that row's.
            boolean bounded = MeasureSpec.getMode(wSpec) != MeasureSpec.UNSPECIFIED;
            int x = 0, y = 0, rowH = 0, widest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View ch = getChildAt(i);
                if (ch.getVisibility() == GONE) continue;
                // Each child may be at most as wide as the available width, and its height is
                // unconstrained.
                measureChild(ch, MeasureSpec.makeMeasureSpec(bounded ? max : 0, bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int w = ch.getMeasuredWidth(), h = ch.getMeasuredHeight();
                // A row wraps only if it already holds a child, so a child wider than max gets a
                // row to itself.
                if (bounded && x > 0 && x + w > max) { x = 0; y += rowH + gap; rowH = 0; }
                x += w + gap;
                rowH = Math.max(rowH, h);
                // x carries a trailing gap after each child, and subtracting it gives the row
                // width, e.g. widths 40 and 60 with gap 6 give x 46, then 112, so widest is 106.
                widest = Math.max(widest, x - gap);
            }
            // The height is the top of the last row plus that row's height; when bounded, the
            // width is always the full max.
            setMeasuredDimension(bounded ? max : widest, y + rowH);
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Repeats the walk from onMeasure with the actual width, so the wrap points match when
            // that width equals the measured one.
            int max = r - l, x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View ch = getChildAt(i);
                if (ch.getVisibility() == GONE) continue;
                int w = ch.getMeasuredWidth(), h = ch.getMeasuredHeight();
                if (x > 0 && x + w > max) { x = 0; y += rowH + gap; rowH = 0; }
                ch.layout(x, y, x + w, y + h);
                x += w + gap;
                rowH = Math.max(rowH, h);
            }
        }
    }

    /** Függőleges oszlop, amely legfeljebb maxDp széles. */
    public static final class MaxWidthLayout extends LinearLayout {
        private final int max;

        public MaxWidthLayout(Context c, int maxDp) {
            super(c);
            max = dp(maxDp);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            // Only EXACTLY and AT_MOST specs wider than max are capped, and they keep their mode;
            // UNSPECIFIED passes through unchanged.
            if (MeasureSpec.getMode(wSpec) != MeasureSpec.UNSPECIFIED && w > max)
                wSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.getMode(wSpec));
            super.onMeasure(wSpec, hSpec);
        }
    }
}
