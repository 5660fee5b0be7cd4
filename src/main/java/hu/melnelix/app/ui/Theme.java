/*
 * Holds the current colours and sizes in static fields that the view builders read at creation
 * time, so views built before a call to apply keep the old values. apply first picks a palette row
 * and fills colours from its dark or light half. It then sets density and card style, and finally
 * lets custom declarations override single values. The static initializer applies default Prefs,
 * so the fields hold values before the first explicit call.
 */
package hu.melnelix.app.ui;

import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hu.melnelix.app.data.Prefs;

/**
 * A megjelenés aktuális színei és méretei, a Prefs-ből (színtéma, kiemelő szín, sűrűség,
 * lekerekítés, kártyastílus) és a saját CSS-változókból számolva. apply állítja be őket.
 */
public final class Theme {

    /**
     * {id, név, kiemelő szín, 14 sötét szín, 14 világos szín}; a 14 szín sorrendje:
     * bg, bg2, surface, surface2, border, text, muted, g1..g5, glow1, glow2.
     */
    public static final String[][] PALETTES = {
            {"ocean", "Óceán", "#6c8cff",
                    "#0f1420", "#161d2c", "#1b2334", "#232d42", "#2e3a54", "#e8ecf5", "#8f9ab0",
                    "#ff5d6c", "#ff9a52", "#f5c84c", "#7ccf6b", "#3fbf8f", "#24356b", "#16424f",
                    "#f3f6fb", "#e8edf6", "#ffffff", "#eef2f9", "#d5dcea", "#1a2233", "#5e6a80",
                    "#e0394b", "#e87a2e", "#c99a12", "#4fa83d", "#1e9a6c", "#c9d6ff", "#c6ece6"},
            {"forest", "Erdő", "#4fbf7a",
                    "#0f1712", "#15201a", "#1b281f", "#233429", "#2f4536", "#e6f0e9", "#8ea596",
                    "#ff5d6c", "#ff9a52", "#f5c84c", "#7ccf6b", "#3fbf8f", "#1f4a2c", "#3d4a1a",
                    "#f3f8f4", "#e7f0ea", "#ffffff", "#edf5ef", "#d2e2d7", "#17261c", "#5b7263",
                    "#e0394b", "#e87a2e", "#c99a12", "#4fa83d", "#1e9a6c", "#cdeed8", "#e6efc4"},
            {"sunset", "Naplemente", "#ff7a59",
                    "#1a1214", "#22181b", "#2a1e22", "#34262b", "#47333a", "#f5e9ec", "#b09aa1",
                    "#ff5d6c", "#ff9a52", "#f5c84c", "#7ccf6b", "#3fbf8f", "#5a2430", "#5a3a1a",
                    "#fdf5f2", "#f8ebe6", "#ffffff", "#fbefea", "#ecd6cf", "#2a1a1e", "#7a6268",
                    "#e0394b", "#e87a2e", "#c99a12", "#4fa83d", "#1e9a6c", "#ffd4c8", "#ffe6bf"},
    };

    public static final String[] SWATCHES = {
            "#6c8cff", "#4fbf7a", "#ff7a59", "#e05da0", "#9b6cff", "#2bb6c9", "#f2b632", "#ff5d6c"};

    /** {--név, leírás} a saját CSS-ben megadható változókról. */
    public static final String[][] VARS = {
            {"--accent", "kiemelő szín"}, {"--bg", "háttér"}, {"--bg2", "második háttér"},
            {"--surface", "kártya"}, {"--surface2", "beágyazott elem"}, {"--border", "keret"},
            {"--text", "szöveg"}, {"--muted", "halvány szöveg"}, {"--on-accent", "szöveg a kiemelőn"},
            {"--g1", "1-es jegy"}, {"--g2", "2-es jegy"}, {"--g3", "3-as jegy"}, {"--g4", "4-es jegy"},
            {"--g5", "5-ös jegy"}, {"--radius", "lekerekítés (px)"}, {"--card-alpha", "kártya átlátszósága (0–1)"},
            {"--border-width", "keretvastagság (px)"}, {"--kpi-scale", "nagy számok mérete"}};

    /** Kész CSS-részletek a saját CSS szerkesztőhöz. */
    public static final Map<String, String> CSS_PRESETS = new LinkedHashMap<>();
    static {
        // Each preset is declaration text in the same --name: value; form that apply parses from
        // customCss.
        CSS_PRESETS.put("Szögletes", "--radius: 2px;");
        CSS_PRESETS.put("Vastag keret", "--border-width: 2px;");
        CSS_PRESETS.put("Neon", "--accent: #39ff88;\n--text: #eafff2;");
        CSS_PRESETS.put("Nagy számok", "--kpi-scale: 1.3;");
    }

    public static boolean dark = true;
    public static int accent, accentSoft, onAccent, bg, bg2, surface, surface2, border, text, muted;
    public static int glow1, glow2;
    /**
     * Grade colours indexed by grade value 1 to 5; apply sets index 0 to muted.
     */
    public static final int[] g = new int[6];
    public static int radius = 14, gap = 12, pad = 14;
    public static float cardAlpha = 1f, borderW = 1f, fontScale = 1f, kpiScale = 1f;
    public static String bgStyle = "flat", cardStyle = "fill";

    static { apply(new Prefs(), true); }

    private Theme() {}

    public static String[] palette(String id) {
        for (String[] p : PALETTES) if (p[0].equals(id)) return p;
        return PALETTES[0];
    }

    /** A Prefs alapján beállítja az összes színt és méretet. */
    public static void apply(Prefs p, boolean systemDark) {
        // "auto" follows systemDark. Every other value except "light", including "amoled", counts
        // as dark.
        dark = p.theme.equals("auto") ? systemDark : !p.theme.equals("light");
        String[] pal = palette(p.palette);
        // Offset into the palette row: 3 skips id, name and accent, and 17 = 3 + 14 is where the
        // light block starts.
        int o = dark ? 3 : 17;
        int[] c = new int[14];
        for (int i = 0; i < 14; i++) c[i] = Color.parseColor(pal[o + i]);
        bg = c[0]; bg2 = c[1]; surface = c[2]; surface2 = c[3]; border = c[4]; text = c[5]; muted = c[6];
        // Block entries 7 to 11 are g1 to g5, so g[i] = c[6 + i].
        for (int i = 1; i <= 5; i++) g[i] = c[6 + i];
        g[0] = muted;
        glow1 = c[12]; glow2 = c[13];
        // amoled replaces only the four background and surface colours after the dark block is
        // loaded; text and grade colours stay.
        if (p.theme.equals("amoled")) { bg = Color.BLACK; bg2 = Color.BLACK; surface = 0xff0d0d0d; surface2 = 0xff161616; }
        // The stored accent wins, and if it does not parse, the palette's own accent at index 2 is
        // used.
        accent = parseColor(p.accent, Color.parseColor(pal[2]));
        radius = p.radius;
        gap = p.density.equals("compact") ? 8 : p.density.equals("cozy") ? 16 : 12;
        pad = p.density.equals("compact") ? 10 : p.density.equals("cozy") ? 18 : 14;
        fontScale = (float) p.fontScale;
        bgStyle = p.bgStyle;
        cardStyle = p.cardStyle;
        // glass gets alpha 0.6 and outline a border width of 1.5; custom declarations below can
        // still override both.
        cardAlpha = p.cardStyle.equals("glass") ? 0.6f : 1f;
        borderW = p.cardStyle.equals("outline") ? 1.5f : 1f;
        // Reset on every call, so a removed --kpi-scale stops applying.
        kpiScale = 1f;
        // on stays null unless --on-accent is given as a valid colour; null falls back to the
        // luminance rule below.
        Integer on = null;
        // Matches each --name: value pair, with the value ending before ;, { or }; "--radius:
        // 2px;" yields "radius" and "2px".
        Matcher m = Pattern.compile("--([a-zA-Z0-9-]+)\\s*:\\s*([^;{}]+)").matcher(p.customCss);
        while (m.find()) {
            String name = m.group(1).toLowerCase(), val = m.group(2).trim();
            Integer col = parseColorOrNull(val);
            Float num = number(val);
            switch (name) {
                case "accent": if (col != null) accent = col; break;
                case "bg": if (col != null) bg = col; break;
                case "bg2": if (col != null) bg2 = col; break;
                case "surface": if (col != null) surface = col; break;
                case "surface2": if (col != null) surface2 = col; break;
                case "border": if (col != null) border = col; break;
                case "text": if (col != null) text = col; break;
                case "muted": if (col != null) muted = col; break;
                case "on-accent": on = col; break;
                case "radius": if (num != null) radius = Math.round(num); break;
                // card-alpha is clamped to 0..1 and border-width to at least 0; a later
                // declaration of the same name overrides an earlier one.
                case "card-alpha": if (num != null) cardAlpha = Math.max(0f, Math.min(1f, num)); break;
                case "border-width": if (num != null) borderW = Math.max(0f, num); break;
                case "kpi-scale": if (num != null) kpiScale = num; break;
                default:
                    // g1 to g5 map to g[1] to g[5] through the digit; any other name is ignored.
                    if (name.matches("g[1-5]") && col != null) g[name.charAt(1) - '0'] = col;
            }
        }
        // Derived after the overrides, so both follow a custom accent.
        accentSoft = withAlpha(accent, dark ? 0.22f : 0.16f);
        // Accents with luminance above 0.6 get the fixed dark text colour, and all others get
        // white.
        onAccent = on != null ? on : luminance(accent) > 0.6 ? 0xff111111 : Color.WHITE;
    }

    private static Float number(String v) {
        // Only a leading number counts: "2px" gives 2, "-.5em" gives -0.5, and "px2" gives null.
        Matcher m = Pattern.compile("^-?\\d*\\.?\\d+").matcher(v);
        return m.find() ? Float.parseFloat(m.group()) : null;
    }

    private static double luminance(int c) {
        // A weighted channel sum scaled to 0..1, e.g. pure red gives 0.299.
        return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
    }

    /** #rgb, #rrggbb, #aarrggbb vagy színnév; érvénytelenre null. */
    public static Integer parseColorOrNull(String s) {
        if (s == null) return null;
        s = s.trim();
        // Three-digit shorthand has each digit doubled before parsing, so #abc becomes #aabbcc.
        if (s.matches("#[0-9a-fA-F]{3}"))
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        try { return Color.parseColor(s); } catch (Exception e) { return null; }
    }

    public static int parseColor(String s, int fallback) {
        Integer c = parseColorOrNull(s);
        return c == null ? fallback : c;
    }

    public static int withAlpha(int color, float a) {
        // Alpha is clamped, scaled to 0..255 and placed in the top byte, replacing the colour's
        // own alpha; e.g. 0.5 gives round(127.5) = 128.
        return (Math.round(Math.max(0f, Math.min(1f, a)) * 255) << 24) | (color & 0xffffff);
    }

    /** A jegy színe (1–5), kerekítve; nincs jegy: halvány. */
    public static int gradeColor(Double v) {
        if (v == null) return muted;
        // Rounds, then clamps to 1..5: 4.49 gives 4, 4.5 gives 5, and 0.2 gives 1.
        int i = (int) Math.max(1, Math.min(5, Math.round(v)));
        return g[i];
    }

    /** Tantárgyanként állandó szín a név hash-éből. */
    public static int subjColor(String subject) {
        int h = subject == null ? 0 : subject.hashCode();
        // Masking the sign bit keeps the hash non-negative, so the hue is 0..359 and fixed per
        // name; saturation and brightness depend on dark.
        float hue = (h & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[]{hue, dark ? 0.55f : 0.65f, dark ? 0.95f : 0.8f});
    }
}
