/*
 * Sends one blocking HTTP request and reads the whole reply into a Resp holding the status, the
 * UTF-8 body and the Retry-After seconds; Kreta uses it for both token requests and API calls.
 */
package hu.melnelix.app.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Small blocking HTTP client over HttpURLConnection. */
public final class Http {
    private Http() {}

    public static final class Resp {
        public final int code;
        public final String body;
        /** The Retry-After header in seconds, 0 when missing. */
        public final long retryAfter;

        public Resp(int code, String body, long retryAfter) {
            this.code = code;
            this.body = body;
            this.retryAfter = retryAfter;
        }

        public boolean ok() { return code >= 200 && code < 300; }
    }

    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // Every Java platform must support UTF-8, so the charset name itself cannot cause
            // this.
            throw new IllegalStateException(e);
        }
    }

    /** Sends one request; body may be null. Network failures throw IOException. */
    public static Resp send(String method, String url, Map<String, String> headers, String body, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            // Redirects are not followed: a 3xx reply comes back with its own code, and ok()
            // reports it as a failure.
            c.setInstanceFollowRedirects(false);
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // For 4xx and 5xx replies the body is in the error stream, which can be null; the body
            // is then the empty string.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            long retry = 0;
            // A missing header becomes the string "null", and an HTTP-date value does not parse
            // either, so both leave retryAfter at 0.
            try { retry = Long.parseLong(String.valueOf(c.getHeaderField("Retry-After")).trim()); } catch (NumberFormatException ignored) {}
            return new Resp(code, in == null ? "" : new String(read(in), StandardCharsets.UTF_8), retry);
        } finally {
            // disconnect runs even when a timeout or read error throws.
            c.disconnect();
        }
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }
}
