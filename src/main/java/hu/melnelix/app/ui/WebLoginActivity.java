/*
 * Shows a sign-in page in an embedded browser and intercepts each navigation the page requests.
 * onCreate builds the header and WebView and loads the "url" extra, and every navigation then
 * passes through handle, which finishes the screen once the redirect address is reached. The close
 * button returns a cancellation with no data.
 */
package hu.melnelix.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import hu.melnelix.app.R;
import hu.melnelix.app.data.Config;

/**
 * A KRÉTA belépőoldala egy WebView-ban. Amikor az oldal a visszairányítási címre lépne, a kódot
 * (vagy a hibát) a hívó MainActivity-nek adja vissza a verifierrel együtt, és bezárul.
 */
public class WebLoginActivity extends Activity {

    /**
     * Read once in onCreate and only echoed back with a successful code; null when the caller sent
     * no extra.
     */
    private String verifier;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        verifier = getIntent().getStringExtra("verifier");
        LinearLayout root = Ui.vbox(this, 0);
        root.setBackground(Ui.background());
        LinearLayout head = Ui.hbox(this, 8);
        head.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(8), Ui.dp(8));
        head.addView(Ui.h3(this, "Belépés a KRÉTA-ba"), Ui.grow());
        head.addView(Ui.iconButton(this, R.drawable.ic_close, Theme.muted, () -> {
            setResult(RESULT_CANCELED);
            finish();
        }));
        root.addView(head, Ui.lp(-1, -2));
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setUserAgentString(Config.ua());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true stops the WebView from loading the redirect address itself, while
                // false lets ordinary pages load.
                return handle(r.getUrl().toString());
            }
        });
        // Zero height with weight 1 makes the page fill all space below the header.
        root.addView(web, Ui.lp(-1, 0, 1f));
        setContentView(root);
        String url = getIntent().getStringExtra("url");
        // Without a "url" extra the WebView stays blank until the user closes it.
        if (url != null) web.loadUrl(url);
    }

    /** true, ha az url a visszairányítási cím volt: ekkor az eredménnyel bezárul. */
    boolean handle(String url) {
        // This is a prefix match, so a redirect with any query, such as redirectUri plus
        // "?code=abc", still counts.
        if (!url.startsWith(Config.redirectUri())) return false;
        Uri u = Uri.parse(url);
        String code = u.getQueryParameter("code");
        Intent data = new Intent();
        // An empty value, as in "?code=", is treated as a failure.
        if (code != null && !code.isEmpty()) {
            data.putExtra("code", code).putExtra("verifier", verifier);
            setResult(RESULT_OK, data);
        } else {
            String err = u.getQueryParameter("error_description");
            // The readable error_description wins over the short error code, and a fixed message
            // is used when neither is present.
            if (err == null) err = u.getQueryParameter("error");
            data.putExtra("error", err == null ? "A belépés nem sikerült." : err);
            setResult(RESULT_CANCELED, data);
        }
        finish();
        return true;
    }
}
