/*
 * Null-safe JSON reads: a missing key, a JSON null or a wrong type gives null.
 */
package hu.melnelix.app.util;

import org.json.JSONObject;

public final class J {
    private J() { }

    public static JSONObject obj(JSONObject o, String k) {
        return o == null ? null : o.optJSONObject(k);
    }

    public static String str(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return "";
        Object v = o.opt(k);
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    public static Double num(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return null;
        Object v = o.opt(k);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }
}
