/*
 * Runs live login, refresh, throttling, relogin, keep-alive and logout against a KretaStub HTTPS
 * server on port 443, fed from a JSON data file. Logins go through the paste flow or through
 * WebLoginActivity. The activity opens the authorize address, browserLogin posts the credentials
 * to it directly, and the resulting redirect is pasted in or handed to the web view's client.
 * After a login, waitFetched polls until an account exists and St.raw holds all seven endpoint
 * results. Each test stops its server in tearDown.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import hu.melnelix.app.data.Config;
import hu.melnelix.app.data.Kreta;
import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.ui.WebLoginActivity;
import hu.melnelix.app.util.Dt;
import hu.melnelix.stubs.KeystoreStub;
import hu.melnelix.stubs.KretaStub;

/** Live login, refresh, throttling, relogin and keep-alive against the KRÉTA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KretaTest {

    private KretaStub stub;
    private MainActivity act;

    @Before public void setUp() throws Exception {
        KeystoreStub.install();
        stub = new KretaStub(443, "stubs/kreta/data.json", "target/stubs.p12");
        // Starts without the demo and ticks the terms box, so each test begins on the login
        // screen.
        act = DemoTest.start(null);
        Screens.tap(act, "[ ]");
    }

    /**
     * Stopping the server frees the port for the next test's new instance.
     */
    @After public void tearDown() { stub.stop(); }

    private String all() { return String.join("\n", Screens.texts(Screens.root(act))); }

    private static void waitBg() { for (int k = 0; k < 40; k++) Screens.idle(); }

    /** Waits, up to 20 s, for the endpoints of a fresh login to arrive (each call is 1 s apart). */
    private static void waitFetched() {
        // Up to 200 idles of about 100 ms each, and it ends as soon as seven raw entries and an
        // account are present. A failed fetch simply times out here.
        for (int k = 0; k < 200 && !(Store.account() != null && St.raw.size() == 7); k++) Screens.idle();
        waitBg();
    }

    /** Logs in on the stand-in's authorize page as a browser would; returns the redirect address. */
    private static String browserLogin(String authorizeUrl, String user, String password) throws Exception {
        // Redirects are not followed so that the 302 Location, which carries the code, can be
        // read. Any other response returns null.
        HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    private String pasteLogin(String password) throws Exception {
        // In paste mode the login button starts an activity whose data is the authorize address.
        // That address is used here without a browser.
        assertTrue(Screens.tap(act, "Belépés a cím beillesztésével"));
        assertTrue(Screens.tap(act, "Belépés a KRÉTA-ban"));
        String url = shadowOf(act).getNextStartedActivity().getData().toString();
        String redirect = browserLogin(url, "diak", password);
        // A failed login pastes "nincs" so the app sees an address without a code. Only a
        // successful one waits for the fetch.
        Screens.firstEdit(Screens.root(act)).setText(redirect == null ? "nincs" : redirect);
        assertTrue(Screens.tap(act, "Kész, belépek"));
        if (redirect == null) waitBg(); else waitFetched();
        return redirect;
    }

    @Test public void pastedRedirectLogsInAndFetchesLiveData() throws Exception {
        assertTrue(pasteLogin("jelszo").contains("code="));
        assertEquals("diak", Store.account().username);
        assertEquals("teszt", Store.account().inst);
        assertTrue(St.numericGrades().stream().anyMatch(g -> g.id.equals("g1")));
        assertTrue(all(), all().contains("Friss jegyek"));
    }

    @Test public void wrongLinkIsRefusedWithAMessage() throws Exception {
        // A wrong password gives no redirect, and the app must refuse the paste with "Nem találtam
        // kódot".
        assertNull(pasteLogin("rossz"));
        assertNull(Store.account());
        assertTrue(all(), all().contains("Nem találtam kódot"));
        assertTrue(Screens.tap(act, "Belépés a KRÉTA-ban"));
        shadowOf(act).getNextStartedActivity();
        // This second paste does carry a code, but one the server never issued, so the exchange
        // must fail with its own message.
        Screens.firstEdit(Screens.root(act))
                .setText("https://mobil.e-kreta.hu/ellenorzo-student/prod/oauthredirect?code=hamis");
        assertTrue(Screens.tap(act, "Kész, belépek"));
        waitBg();
        assertNull(Store.account());
        assertTrue(all(), all().contains("A kód beváltása nem sikerült"));
    }

    @Test public void webLoginReturnsTheCodeToMainActivity() throws Exception {
        assertTrue(Screens.tap(act, "Belépés a KRÉTA-ban"));
        // In web mode the authorize address travels in the "url" extra of an activity started for
        // a result.
        Intent launch = shadowOf(act).getNextStartedActivityForResult().intent;
        WebLoginActivity web = Robolectric.buildActivity(WebLoginActivity.class, launch).setup().get();
        String redirect = browserLogin(launch.getStringExtra("url"), "diak", "jelszo");
        WebView wv = findWebView(web);
        // A hand-built main-frame request for the redirect lets the web view client be called
        // directly. It must take over the load, finish with RESULT_OK, and return an intent that
        // MainActivity can use to log in.
        android.webkit.WebResourceRequest req = new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(redirect); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, req));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        shadowOf(act).receiveResult(launch, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        waitFetched();
        assertEquals("diak", Store.account().username);
    }

    private static WebView findWebView(Activity a) {
        // Searches only the direct children of the content view's first child, and returns null if
        // the WebView sits deeper.
        android.view.ViewGroup g = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof WebView) return (WebView) g.getChildAt(i);
        return null;
    }

    @Test public void advancedSettingsSaveAndReset() {
        assertTrue(Screens.tap(act, "Haladó beállítások"));
        ((EditText) Screens.find(Screens.root(act), "https://idp.e-kreta.hu")).setText("https://127.0.0.1:8443");
        assertTrue(Screens.tap(act, "Mentés"));
        assertEquals("https://127.0.0.1:8443", Config.idp());
        assertTrue(Screens.tap(act, "Alaphelyzet"));
        assertEquals("https://idp.e-kreta.hu", Config.idp());
    }

    @Test public void refreshThrottlesAndARefusedTokenLeadsToLogin() throws Exception {
        pasteLogin("jelszo");
        // A forced fetch right after the login's fetches must be throttled and report a positive
        // wait.
        St.Bundle b = St.fetchBundle(true);
        assertTrue(b.throttled);
        assertTrue(b.waitSec > 0);
        // With tokens revoked on the server and the stored expiry set to 0, the refresh has to
        // renew the token and is refused. The app must then drop back to the login screen.
        stub.revokeTokens();
        Store.Account a = Store.account();
        a.expires = 0;
        Store.save(a);
        St.reset();                     // nothing fetched yet, so every endpoint is due
        act.refresh(false);
        waitBg();
        assertTrue(all(), all().contains("Kipróbálom teszt fiókkal"));
    }

    @Test public void refreshedTimetableReachesTheTimetableScreen() throws Exception {
        stub.stop();
        Path data = Files.createTempFile("kreta", ".json");
        String json = Files.readString(Path.of("stubs/kreta/data.json"));
        // Moving the data file's fixed week onto this week's Monday makes the server's timetable
        // land on the week the screen shows.
        Files.writeString(data, json.replace("2026-12-21", Dt.iso(Dt.mondayOf(Dt.today()))));
        stub = new KretaStub(443, data.toString(), "target/stubs.p12");
        pasteLogin("jelszo");
        act.show("timetable");
        Screens.idle();
        assertTrue(Screens.tap(act, "Hét"));
        // At the weekend the screen opens on next week; the refresh brings this one.
        if (Dt.wd(Dt.today()) > 4) assertTrue(Screens.tap(act, "@ic_chevron_left"));
        waitBg();
        assertTrue(all(), all().contains("B3"));
        // The room text is changed in the file while the server runs, so only a real new fetch can
        // show "C7".
        Files.writeString(data, Files.readString(data).replace("\"B3\"", "\"C7\""));
        // Clearing St's private fetchedAt map by reflection makes every endpoint look stale, so
        // the refresh is not held back by the throttle.
        java.lang.reflect.Field at = St.class.getDeclaredField("fetchedAt");   // the data is older than a minute
        at.setAccessible(true);
        ((java.util.Map<?, ?>) at.get(null)).clear();
        act.refresh(false);
        for (int k = 0; k < 200 && !all().contains("C7"); k++) Screens.idle();
        assertTrue(all(), all().contains("C7"));
    }

    @Test public void keepAliveRefreshesTheSession() throws Exception {
        pasteLogin("jelszo");
        String before = Store.account().access;
        // A keep-alive with a valid session must succeed and replace the access token.
        assertTrue(Kreta.keepAlive());
        assertNotEquals(before, Store.account().access);
        stub.revokeTokens();
        // After the server revokes the tokens, keep-alive must still report success and St.raw
        // must still hold data.
        assertTrue(Kreta.keepAlive());
        assertFalse(St.raw.isEmpty());
    }

    @Test public void logoutForgetsTheTokens() throws Exception {
        pasteLogin("jelszo");
        act.logout(false);
        waitBg();
        assertNull(Store.account());
        assertTrue(all().contains("Belépés a KRÉTA-ban"));
    }
}
