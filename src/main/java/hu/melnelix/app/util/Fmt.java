/*
 * Number and text formatting: Hungarian decimal comma, lenient number parsing, HTML to text.
 */
package hu.melnelix.app.util;

import java.util.Locale;

public final class Fmt {
    private Fmt() { }

    /** Two decimals with a comma: 4.5 gives "4,50"; NaN or null gives "–". */
    public static String f2(Double v) {
        if (v == null || v.isNaN()) return "–";
        return String.format(Locale.US, "%.2f", v).replace('.', ',');
    }

    /** A number without trailing zeros: 4.0 gives "4", 4.25 gives "4,25". */
    public static String num(double v) {
        if (v == Math.rint(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        String s = String.format(Locale.US, "%.2f", v).replaceAll("0+$", "");
        return s.replace('.', ',');
    }

    /** Reads "4,5" or "4.5"; null when empty or not a number. */
    public static Double parse(String s) {
        if (s == null) return null;
        s = s.trim().replace(',', '.');
        if (s.isEmpty()) return null;
        try {
            double d = Double.parseDouble(s);
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Plain text from HTML: line breaks kept, tags dropped, common entities decoded. */
    public static String stripHtml(String html) {
        if (html == null) return "";
        String s = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n").replaceAll("<[^>]*>", "");
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return s.replaceAll("\n{3,}", "\n\n").trim();
    }
}
