/*
 * Hosts the whole app in one activity: the login page when no account is stored, otherwise a shell
 * with a header, a scrolling content column and a bottom navigation bar that swaps screens by key.
 * Opening the app paints cached data first, then a network refresh runs and schedules the next
 * silent refresh at a randomized delay. While the activity is resumed, a status tick, a
 * minute-aligned clock tick and a time broadcast receiver keep the header and the screen current;
 * onPause stops all of them. Flags shared by these paths (inApp, exiting, refreshing,
 * pendingRender) decide whether a redraw runs now, waits, or is dropped after logout. The activity
 * also runs the file export and import pickers, the web login activity, the notification
 * permission steps and the self-update install.
 */
package hu.melnelix.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hu.melnelix.app.bg.Alarms;
import hu.melnelix.app.bg.LessonReminder;
import hu.melnelix.app.bg.Notifs;
import hu.melnelix.app.data.Config;
import hu.melnelix.app.data.Feedback;
import hu.melnelix.app.data.Migration;
import hu.melnelix.app.data.St;
import hu.melnelix.app.data.Stats;
import hu.melnelix.app.data.Store;
import hu.melnelix.app.data.Updater;
import hu.melnelix.app.ui.AbsencesScreen;
import hu.melnelix.app.ui.ContactScreen;
import hu.melnelix.app.ui.DashboardScreen;
import hu.melnelix.app.ui.FeedbackForm;
import hu.melnelix.app.ui.GradesScreen;
import hu.melnelix.app.ui.HomeworkScreen;
import hu.melnelix.app.ui.LoginScreen;
import hu.melnelix.app.ui.NamesScreen;
import hu.melnelix.app.ui.NotesScreen;
import hu.melnelix.app.ui.PackScreen;
import hu.melnelix.app.ui.PlannerScreen;
import hu.melnelix.app.ui.Screen;
import hu.melnelix.app.ui.SettingsScreen;
import hu.melnelix.app.ui.StatsScreen;
import hu.melnelix.app.ui.Theme;
import hu.melnelix.app.ui.TimetableScreen;
import hu.melnelix.app.ui.Transition;
import hu.melnelix.app.ui.Ui;
import hu.melnelix.app.ui.WebLoginActivity;
import hu.melnelix.app.util.Async;
import hu.melnelix.app.util.Dt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {
  /**
   * Intent extra holding a screen key to open. onCreate and onNewIntent read it, and a key not
   * found in KEYS falls back to the dashboard.
   */
  public static final String EXTRA_OPEN = "open";
  /**
   * KEYS, LABELS and ICONS are parallel arrays: the index indexOf finds in KEYS also selects the
   * label and the icon, so all three must keep the same length and order. For example, "timetable"
   * is at index 3, which gives the label "Órarend" and ic_calendar.
   */
  public static final String[] KEYS = {"dashboard", "grades", "stats", "timetable", "homework", "absences", "planner",
      "pack", "notes", "names", "settings", "contact"};
  public static final String[] LABELS = {"Kezdőlap", "Jegyek", "Statisztika", "Órarend", "Házi",
      "Hiányzás", "Jegyzetek", "Táska", "Feljegyzések", "Nevek", "Beállítások",
      "Kapcsolatok"};
  private static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_book, R.drawable.ic_chart,
      R.drawable.ic_calendar, R.drawable.ic_assignment, R.drawable.ic_clock, R.drawable.ic_playlist_add,
      R.drawable.ic_bag, R.drawable.ic_chat, R.drawable.ic_label, R.drawable.ic_settings, R.drawable.ic_contact};

  /**
   * PRIMARY keys each get a bottom-bar button, and MORE keys go in the "Továbbiak" sheet. PRIMARY
   * followed by MORE is also the tab order navDir uses. Every key listed here must exist in KEYS,
   * because drawBottomBar and openMore use indexOf's result directly as an array index.
   */
  private static final String[] PRIMARY = {"dashboard", "grades", "timetable", "homework"};
  private static final String[] MORE = {"stats", "absences", "planner", "pack", "notes", "names", "settings", "contact"};

  /**
   * Key of the screen on display. show keeps it a valid KEYS entry.
   */
  private String current = "dashboard";
  /**
   * True from enterApp until showLogin. Async callbacks and ticks check it so that work finishing
   * after a logout does nothing.
   */
  private boolean inApp = false;
  private boolean bootLoading = false;   // cold start: skeleton until first data
  private boolean pendingRender = false; // data arrived while the user was typing
  private boolean exiting = false;       // a page transition is running
  /**
   * Slide direction for the entering page once the running exit animation ends. A show() call made
   * during the exit overwrites it.
   */
  private int exitDir = 1;
  /**
   * Epoch millis before which a limited refresh is refused. It is set from the server's waitSec
   * after each successful fetch and also dims the sync button.
   */
  private long nextAt = 0;
  private long autoAt = 0;               // when the randomized silent refresh fires
  /**
   * When non-empty, replaces the "frissítve …" age text in the header.
   */
  private String note = "";
  /**
   * Stored as the comma-joined error keys, so a silent refresh toasts only when the set of failing
   * endpoints changes.
   */
  private String lastErrs = "";          // endpoints that failed on the last refresh

  /**
   * Set when installUpdate has to send the user to the install-permission screen. onResume then
   * retries the install once.
   */
  private boolean installAfterPermission = false;
  /**
   * Column that the current screen renders into. buildShell replaces it, so code that outlives a
   * rebuild must compare against the newest instance.
   */
  private Ui.MaxWidthLayout content;

  private FrameLayout frame;
  private LinearLayout shell, bottomBar;
  private ScrollView scroll;
  private SwipeRefreshLayout swipe;
  private TextView titleView, freshView, avatarView;
  private ImageView syncIcon;
  private FrameLayout syncButton;
  /**
   * Rotation animator for the sync icon. setSpinning creates a new one each time spinning starts.
   */
  private ObjectAnimator spin;
  /**
   * Current screen instance. show creates a new one on every call, even for the same key.
   */
  private Screen screen;

  // System file pickers (no storage permission).
  private ActivityResultLauncher<String> exportLauncher;
  private ActivityResultLauncher<String[]> importLauncher;
  /**
   * Export text waiting for the picker result. It is cleared when the result arrives, so a
   * cancelled picker leaves nothing behind.
   */
  private String pendingExport;
  /**
   * Import callback waiting for the picker result. It is cleared on arrival, like pendingExport.
   */
  private Consumer<String> importCb;

  // Login runs as its own Activity; results arrive here.
  private WebLoginHandler webLoginHandler;

  /**
   * Receives (code, verifier, null) after a successful login. On failure or cancel it receives
   * null code and verifier, plus the error extra when one was returned.
   */
  @FunctionalInterface
  public interface WebLoginHandler {
    void onResult(String code, String verifier, String err);
  }

  private ActivityResultLauncher<String> notifPermission;
  private boolean setupReturn = false;   // came back from a system settings screen
  private String drawnPermSig = "";      // permission state the last draw() used

  /**
   * Every launcher is registered here, before the activity starts, because the Activity Result API
   * rejects registration after STARTED. Edge-to-edge drawing is turned on, so newFrame's insets
   * listener supplies all padding.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    webLogin = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
      r -> {
        // The handler is taken and cleared before it is called, so each launch delivers at most
        // one result and a stale handler is never reused.
        WebLoginHandler h = webLoginHandler;
        webLoginHandler = null;
        if (h == null) return;
        Intent d = r.getData();
        if (r.getResultCode() == RESULT_OK && d != null) {
          h.onResult(d.getStringExtra("code"),
              d.getStringExtra("verifier"), null);
        } else {
          // A failed or cancelled login with no returned data reports all three values as null.
          h.onResult(null, null, d == null ? null : d.getStringExtra("error"));
        }
      });
    exportLauncher = registerForActivityResult(
      new ActivityResultContracts.CreateDocument("application/json"),
      uri -> {
        String text = pendingExport;
        pendingExport = null;
        if (uri == null || text == null) return;
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
          // Writes the text as UTF-8. Any exception, including a failure to open the stream, ends
          // in the failure toast with the exception message.
          os.write(text.getBytes(StandardCharsets.UTF_8));
          toast("Exportálva");
        } catch (Exception e) {
          toast("Az exportálás nem sikerült: " + e.getMessage());
        }
      });
    importLauncher = registerForActivityResult(
      new ActivityResultContracts.OpenDocument(),
      uri -> {
        // Same one-shot handoff as the export: the callback is consumed whether or not a file was
        // picked.
        Consumer<String> cb = importCb;
        importCb = null;
        if (uri == null || cb == null) return;
        try (InputStream is = getContentResolver().openInputStream(uri);
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
          // Reads in 8 KB chunks and checks the size after each chunk, so reading stops once the
          // buffer passes 2,000,000 bytes, at most one chunk later. That IOException, a read error
          // and a decoding error all show the same "Érvénytelen fájl" toast.
          byte[] tmp = new byte[8192]; int n;
          while ((n = is.read(tmp)) > 0) {
            buf.write(tmp, 0, n);
            if (buf.size() > 2_000_000) throw new IOException("túl nagy fájl");
          }
          // Decodes the whole file as UTF-8 before handing it to the callback.
          cb.accept(buf.toString("UTF-8"));
        } catch (Exception e) {
          toast("Érvénytelen fájl");
        }
      });
    notifPermission = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(),
      granted -> {
        // A grant moves straight on to the battery-exemption step when that is still missing. A
        // denial without a rationale on API 33+ opens the system settings, and a denial with a
        // rationale only gets a toast.
        if (granted && !Notifs.unrestricted(this)) requestUnrestricted();
        else if (!granted && Build.VERSION.SDK_INT >= 33
            && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
          // permanently denied: the dialog won't show again, so open the
          // system notification settings instead
          setupReturn = true;
          try { startActivity(Notifs.channelSettingsIntent(this)); }
          catch (Exception e) {
            toast("Beállítások → Alkalmazások → Melnelix → Értesítések");
          }
        }
        else if (!granted) toast("Értesítések nélkül nem tudunk szólni az új jegyekről. Később a Beállításokban bekapcsolhatod.");
        // Runs after every outcome, so alarms and the permission-dependent UI reflect the new
        // state.
        Alarms.reschedule(this);
        rerender();
      });

    // A screen key from the launching intent. enterApp consumes it once, either now or after a
    // later login.
    pendingOpen = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_OPEN);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // The screen gets first chance to consume back, for example to close its own overlay.
        // Next, back returns to the configured start view, and only from there does the activity's
        // default back run.
        if (inApp && screen != null && screen.onBack()) return;
        if (inApp && !current.equals(St.prefs.startView)) { show(St.prefs.startView); return; }
        // Disabling this callback before re-dispatching keeps the dispatcher from looping back
        // into this same handler. It is enabled again afterwards: on newer Android the default
        // back only moves the task to the background, and the activity lives on.
        setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
      }
    });

    // A stored account skips the login page entirely.
    if (Store.account() == null) showLogin(null); else enterApp();
  }

  /** Follows the system night mode: "auto" themes restyle in place, others
   *  just redraw; the login screen is rebuilt. */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    // Not in the app means the login page is rebuilt with fresh theme colors. An "auto" theme
    // needs a full shell rebuild to pick up the new day/night palette, while other themes only
    // redraw the screen.
    super.onConfigurationChanged(newConfig);
    if (!inApp) showLogin(null);
    else if (St.prefs.theme.equals("auto")) restyle();
    else rerender();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Removing before posting keeps a single status-tick chain even when onResume runs twice
    // without an onPause in between.
    Async.handler().removeCallbacks(statusTick);
    Async.handler().post(statusTick);   // drives the "frissítve ..." relative age
    // TIME_TICK keeps the clock live while the receiver is attached; a
    // self-aligned post keeps ticks coming as well.
    if (!clockOn) {
      IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
      f.addAction(Intent.ACTION_TIME_CHANGED); // manual clock/timezone edits
      f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
      f.addAction(Intent.ACTION_DATE_CHANGED);
      ContextCompat.registerReceiver(this, clock, f, ContextCompat.RECEIVER_NOT_EXPORTED);
      clockOn = true;
    }
    Async.ui(this::clockTick);            // resync immediately
    alignMinuteTick();
    // Retries the install only if the update is READY and the permission is now granted. Otherwise
    // the flag stays set for a later resume.
    if (installAfterPermission && Updater.state() == Updater.State.READY && Updater.canInstall(this)) {
      installAfterPermission = false;
      installUpdate(); // came back from the permission screen
    }
    // The update check and usage stats run on every resume, logged in or not.
    Updater.checkIfDue(this);
    Stats.opened(this);
    if (inApp) {
      if (Migration.takeWelcome(this)) Async.ui(this::showRenamed);
      Alarms.ensure(this);
      LessonReminder.rescheduleSoon(this);
      // A redraw is needed after returning from a settings screen, or when any permission changed
      // while the app was away; permSig compares the two states as strings.
      if (setupReturn || !permSig().equals(drawnPermSig)) { // back from system settings
        setupReturn = false;
        rerender();
      }
      // onPause removed autoTick, so it is re-armed here. If autoAt has already passed, a limited
      // silent refresh runs now; otherwise it is posted for the remaining delay.
      if (autoAt > 0 && System.currentTimeMillis() >= autoAt) refresh(true, true); // silent
      else if (autoAt > 0) Async.ui(autoTick, autoAt - System.currentTimeMillis());
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Pending state is flushed before the app may be killed in the background.
    St.flushNow();
    // Clearing resumed first makes any runnable already queued return without rescheduling.
    resumed = false;
    Async.handler().removeCallbacks(autoTick);
    Async.handler().removeCallbacks(statusTick);
    Async.handler().removeCallbacks(minuteTick);
    if (clockOn) {
      // Unregistering errors are ignored; clockOn is reset either way.
      try { unregisterReceiver(clock); } catch (Exception ignored) {}
      clockOn = false;
    }
  }

  private boolean clockOn = false;
  private boolean resumed = false;

  private final BroadcastReceiver clock = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent intent) {
      // Every time broadcast ticks the clock. Time, timezone and date edits also move the
      // wall-clock minute boundary, so the posted minute tick is re-aligned; TIME_TICK itself
      // arrives on a boundary and needs no re-alignment.
      clockTick();
      if (resumed && !Intent.ACTION_TIME_TICK.equals(intent.getAction())) alignMinuteTick();
    }
  };

  private final Runnable minuteTick = new Runnable() {
    @Override public void run() {
      // Stops the self-rescheduling chain once the activity is paused.
      if (!resumed) return;
      clockTick();
      alignMinuteTick();
    }
  };
  private void alignMinuteTick() {
    Async.handler().removeCallbacks(minuteTick);
    // 30 ms past the boundary: lands safely inside the new minute
    long rem = 60_000 - (System.currentTimeMillis() % 60_000);
    Async.ui(minuteTick, rem + 30);
  }

/**
 * True when the system configuration is in night mode. Theme.apply uses it to pick the palette.
 */
private boolean systemDark() {
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  // ---------- Login ----------
  public void showLogin(String message) {
    // Tears down app state in order: cancels transitions and auto refresh, drops the screen,
    // resets St, then re-themes from the reset prefs. LoginScreen gets enterApp as its success
    // callback.
    inApp = false;
    Transition.cancel();
    exiting = false;
    stopAuto();
    screen = null;
    St.reset();
    Theme.apply(St.prefs, systemDark());
    paintWindow();
    FrameLayout f = newFrame();
    LoginScreen login = new LoginScreen(this, message, this::enterApp);
    f.addView(login.build(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(f);
    ViewCompat.requestApplyInsets(f);
  }

  /**
   * @param name suggested file name
   * @param json the content to save
   */
  public void exportText(String name, String json) {
    // The text waits in pendingExport until the picker returns. A second call before that replaces
    // the first text.
    pendingExport = json;
    exportLauncher.launch(name);
  }

  /**
   * @param cb receives the picked file's text
   */
  public void importText(Consumer<String> cb) {
    // Offers JSON, plain text and any other type, so files without a matching MIME type can still
    // be picked.
    importCb = cb;
    importLauncher.launch(new String[]{"application/json", "text/plain", "*/*"});
  }

  /** Opens the login window; {@code cb} gets (code, verifier, error). */
  public void launchWebLogin(String url, String verifier, WebLoginHandler cb) {
    // Only one login callback is held; launching again replaces the earlier handler.
    webLoginHandler = cb;
    Intent i = new Intent(this, WebLoginActivity.class);
    i.putExtra("url", url);
    i.putExtra("verifier", verifier);
    webLogin.launch(i);
  }

  public void enterApp() {
    Store.Account acc = Store.account();
    // A vanished account sends the user back to login instead of building the shell.
    if (acc == null) { showLogin(null); return; }
    St.reset();
    // Prefs must load before buildShell, because the theme, start view and header emoji all come
    // from St.prefs.
    St.prefs = Store.loadPrefs(acc.ukey);
    inApp = true;
    // A valid key from a notification intent wins over the start view; an invalid one is ignored.
    current = pendingOpen != null && indexOf(pendingOpen) >= 0 ? pendingOpen : St.prefs.startView;
    pendingOpen = null;
    Alarms.ensure(this);
    LessonReminder.rescheduleSoon(this);
    buildShell();
    // Set before show so the first draw paints skeletons instead of an empty screen.
    bootLoading = true;
    show(current);
    nextAt = 0;
    autoAt = 0;
    note = "";
    lastErrs = "";
    // instant paint from cache (off the main thread), then a silent refresh
    Async.run(St::cachedBundle,
        bundle -> {
          if (!inApp) return; // user logged out while the cache was being read
          St.applyBundle(bundle, false);
          if (!St.raw.isEmpty()) bootLoading = false;
          rerender();
          refresh(true, true);
        },
        e -> refresh(true, true));
  }

  public Screen currentScreen() { return screen; }
  /** {@code true} while the first load still has nothing to show — the UI
   *  paints skeletons until the initial data arrives. */
  public boolean isLoading() { return bootLoading && St.raw.isEmpty(); }

  // ---------- Shell ----------
  private FrameLayout newFrame() {
    // Every full rebuild creates a new frame, so the insets listener is attached to the current
    // tree.
    FrameLayout f = new FrameLayout(this);
    f.setBackground(bgDrawable());
    ViewCompat.setOnApplyWindowInsetsListener(f, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      // Side and top padding come from system bars and cutouts; bottom padding is the larger of
      // the nav bar and the keyboard, which keeps content above the keyboard. An IME inset over
      // 120 dp counts as an open keyboard and hides the bottom nav.
      v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
      // hide the bottom nav while the keyboard is open
      if (bottomBar != null) bottomBar.setVisibility(ime.bottom > Ui.dp(120) ? View.GONE : View.VISIBLE);
      // Consuming the insets stops child views from padding themselves a second time.
      return WindowInsetsCompat.CONSUMED;
    });
    return f;
  }

  private Drawable bgDrawable() {
    return Ui.background();
  }

  /** Window chrome colors and icon contrast must track the active theme. */
  private void paintWindow() {
    // Light-bar appearance, meaning dark icons, is used only with light themes, so system icons
    // stay readable against Theme.bg.
    getWindow().getDecorView().setBackgroundColor(Theme.bg);
    WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    c.setAppearanceLightStatusBars(!Theme.dark);
    c.setAppearanceLightNavigationBars(!Theme.dark);
    // On API 29+ this turns off the system's contrast scrim, so the navigation bar area shows the
    // app's own bottom bar color.
    if (Build.VERSION.SDK_INT >= 29) getWindow().setNavigationBarContrastEnforced(false);
  }

  // ---------- Live restyle (preview without recreate) ----------
  // Restyles in place and restores the scroll position. Where the finger last
  // came down picks the row that is kept in place across the rebuild.
  private float lastDownY = -1f;

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    // Raw screen Y matches the getLocationOnScreen coordinates that restyleNow compares it
    // against. Recording happens before dispatch, so even touches a child consumes are noted.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) lastDownY = ev.getRawY();
    return super.dispatchTouchEvent(ev);
  }

  /**
   * True while a restyle is posted but has not run yet.
   */
  private boolean restyleQueued = false;

  public void restyle() {
    // Several pref changes in one burst post a single rebuild; later calls return until the posted
    // task clears the flag.
    if (!inApp || restyleQueued) return; // a burst of pref changes paints once
    restyleQueued = true;
    Async.ui(() -> {
      restyleQueued = false;
      if (inApp) restyleNow();
    });
  }

  private void restyleNow() {
    // Anchor example: the tapped row's top is at 900 inside content and oldScroll is 700, so
    // anchorOff is 200. If the row's top is 960 after the rebuild, the scroll becomes 760 and the
    // row keeps its on-screen position.
    int oldScroll = scroll != null ? scroll.getScrollY() : 0;
    // anchor: the row under the last tap (else the old scroll offset); re-find
    // the same row BY INDEX after redraw — view instances are rebuilt, indices aren't
    int anchorIdx = -1, anchorOff = 0;
    // lastDownY starts at -1, so before any touch there is no anchor and the plain scroll offset
    // is restored.
    if (content != null && lastDownY >= 0) {
      int[] loc = new int[2];
      for (int i = 0; i < content.getChildCount(); i++) {
        View child = content.getChildAt(i);
        child.getLocationOnScreen(loc);
        if (lastDownY >= loc[1] && lastDownY < loc[1] + child.getHeight()) {
          anchorIdx = i;
          anchorOff = child.getTop() - oldScroll;
          break;
        }
      }
    }
    buildShell();
    // Shows the same key without animation on the new content column. The scroll fix is posted
    // afterwards so it runs once layout has measured the new rows.
    show(current, false); // no fade/slide: silent repaint
    final int aIdx = anchorIdx, aOff = anchorOff, aScroll = oldScroll;
    scroll.post(() -> {
      // The index is re-checked because the redraw may produce fewer rows. Scroll never goes below
      // 0.
      if (aIdx >= 0 && aIdx < content.getChildCount())
        scroll.scrollTo(0, Math.max(0, content.getChildAt(aIdx).getTop() - aOff));
      else scroll.scrollTo(0, aScroll);
    });
  }

  private void buildShell() {
    // The theme is applied first; every color below is read from Theme while the views are built.
    Theme.apply(St.prefs, systemDark());
    paintWindow();
    frame = newFrame();
    shell = Ui.vbox(this, 0);

    // header
    LinearLayout header = Ui.hbox(this, 12);
    header.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(8), Ui.dp(4));
    LinearLayout tc = Ui.vbox(this, 2);
    titleView = Ui.text(this, "", 22, Theme.text, true);
    freshView = Ui.small(this, "");
    tc.addView(titleView, Ui.lp(-2, -2));
    tc.addView(freshView, Ui.lp(-2, -2));
    header.addView(tc, Ui.grow());
    // A header tap requests a limited, non-silent refresh, so the user sees the routine toasts.
    syncButton = Ui.iconButton(this, R.drawable.ic_refresh, Theme.muted, () -> refresh(true));
    // Only the icon rotates, so the button's ripple background stays still.
    syncIcon = (ImageView) syncButton.getChildAt(0); // spin just the icon
    header.addView(syncButton);
    avatarView = Ui.text(this, St.prefs.emoji, 18, Theme.text, false);
    avatarView.setGravity(Gravity.CENTER);
    avatarView.setBackground(Ui.ripple(Ui.shape(Theme.accentSoft, 14, Theme.border, 1), 14));

    avatarView.setOnClickListener(v -> show("settings"));
    header.addView(avatarView, Ui.lp(Ui.dp(40), Ui.dp(40)));
    shell.addView(header, Ui.lp(-1, -2));

    // scroll + pull to refresh
    swipe = new SwipeRefreshLayout(this);
    swipe.setColorSchemeColors(Theme.accent);
    swipe.setProgressBackgroundColorSchemeColor(Theme.surface);
    swipe.setOnRefreshListener(() -> refresh(true));
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // MaxWidthLayout caps the content column at 680dp; the wrapping frame centers it.
    content = new Ui.MaxWidthLayout(this, 680);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setDividerDrawable(Ui.gap(Theme.gap, true));
    content.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    content.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(24));
    // The content column is centered by the surrounding frame when MaxWidthLayout caps its width.
    FrameLayout center = new FrameLayout(this);
    center.addView(content, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
    scroll.addView(center, new FrameLayout.LayoutParams(-1, -2));
    swipe.addView(scroll, new ViewGroup.LayoutParams(-1, -1));
    // Weight 1 with zero height gives the pull-to-refresh area all the height between the header
    // and the nav.
    shell.addView(swipe, Ui.lp(-1, 0, 1f));

    // bottom nav
    bottomBar = Ui.hbox(this, 0);
    bottomBar.setBackgroundColor(Theme.withAlpha(Theme.surface, 0.97f));
    bottomBar.setPadding(Ui.dp(4), Ui.dp(6), Ui.dp(4), Ui.dp(6));
    shell.addView(Ui.divider(this));
    shell.addView(bottomBar, Ui.lp(-1, -2));
    // Needs current to already hold the shown key to mark the active item.
    drawBottomBar();

    frame.addView(shell, new FrameLayout.LayoutParams(-1, -1));
    // Replaces the whole previous view tree, which is why titleView, scroll, content and the other
    // view fields are all reassigned above.
    setContentView(frame);
    ViewCompat.requestApplyInsets(frame);
  }

  private int indexOf(String key) {
    // Linear search over the 12 keys; returns -1 for an unknown key.
    return Arrays.asList(KEYS).indexOf(key);
  }

  private void drawBottomBar() {
    // Rebuilt on every show so the highlight follows current.
    bottomBar.removeAllViews();
    List<String> items = new ArrayList<>(Arrays.asList(PRIMARY));
    for (String key : items) {
      bottomBar.addView(navItem(ICONS[indexOf(key)], LABELS[indexOf(key)], key.equals(current), () -> show(key)),
          Ui.lp(0, -2, 1f));
    }
    // The "more" item lights up whenever the current key is not a primary tab, for example
    // "stats".
    boolean moreActive = !items.contains(current);
    bottomBar.addView(navItem(R.drawable.ic_more, "Továbbiak", moreActive, this::openMore), Ui.lp(0, -2, 1f));
  }

  private View navItem(int icon, String label, boolean active, Runnable onClick) {
    LinearLayout item = Ui.vbox(this, 3);
    item.setGravity(Gravity.CENTER_HORIZONTAL);
    item.setPadding(0, Ui.dp(2), 0, Ui.dp(2));
    FrameLayout pill = new FrameLayout(this);
    // Only the active item gets the soft accent pill behind its icon.
    pill.setBackground(active ? Ui.shape(Theme.accentSoft, 16) : null);
    ImageView iv = new ImageView(this);
    iv.setImageResource(icon);

    iv.setColorFilter(active ? Theme.accent : Theme.muted);
    pill.addView(iv, new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
    item.addView(pill, Ui.lp(Ui.dp(56), Ui.dp(32)));
    TextView t = Ui.text(this, label, 11, active ? Theme.text : Theme.muted, active);
    t.setSingleLine(true);
    item.addView(t, Ui.lp(-2, -2));
    // A transparent shape still gives the ripple its rounded 14 dp bounds.
    item.setBackground(Ui.ripple(Ui.shape(0x00000000, 14), 14));

    item.setOnClickListener(v -> onClick.run());
    return item;
  }

  private void openMore() {
    Ui.Sheet sheet = Ui.sheet(this, "Továbbiak");
    LinearLayout col = Ui.vbox(this, 10);
    // Cards are laid out two per row; the 8 MORE keys make 4 full rows.
    for (int i = 0; i < MORE.length; i += 2) {
      LinearLayout row = Ui.hbox(this, 10);
      for (int j = i; j < Math.min(i + 2, MORE.length); j++) {
        String key = MORE[j];
        int idx = indexOf(key);
        LinearLayout card = Ui.hbox(this, 12);
        boolean active = key.equals(current);
        card.setBackground(Ui.ripple(
            Ui.shape(active ? Theme.accentSoft : Theme.surface2, 14, Theme.border, 1), 14));
        card.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));
        card.addView(Ui.icon(this, ICONS[idx], active ? Theme.accent : Theme.muted, 24));
        card.addView(Ui.text(this, LABELS[idx], 15, Theme.text, true), Ui.grow());

        // The sheet is dismissed before navigating, so the new screen is not drawn under an open
        // sheet.
        card.setOnClickListener(v -> { sheet.dismiss(); show(key); });
        row.addView(card, Ui.lp(0, -2, 1f));
      }
      // An odd last card gets an empty weighted spacer so it keeps half the row width instead of
      // stretching across.
      if (row.getChildCount() == 1) row.addView(new View(this), Ui.lp(0, 1, 1f));
      col.addView(row, Ui.lp(-1, -2));
    }
    // feedback entry
    LinearLayout fb = Ui.hbox(this, 12);
    fb.setBackground(Ui.ripple(Ui.shape(Theme.surface2, 14, Theme.border, 1), 14));
    fb.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));
    fb.addView(Ui.icon(this, R.drawable.ic_feedback, Theme.accent, 24));
    LinearLayout fbText = Ui.vbox(this, 2);
    fbText.addView(Ui.text(this, "Hiba / ötlet", 15, Theme.text, true), Ui.lp(-1, -2));
    fbText.addView(Ui.small(this, "Hibabejelentés, ötlet vagy üzenet a fejlesztőknek"), Ui.lp(-1, -2));
    fb.addView(fbText, Ui.grow());
    // Opens the feedback form with empty text and the "bug" type.
    fb.setOnClickListener(v -> { sheet.dismiss(); FeedbackForm.open(this, "", "bug"); });
    col.addView(fb, Ui.lp(-1, -2));

    sheet.body.addView(col, Ui.lp(-1, -2));
    sheet.show();
  }

  /**
   * Navigation from screens and the UI always animates.
   */
  public void show(String key) { show(key, true); }

  /**
   * Builds a fresh screen for each key. Any key without a case gets the dashboard.
   */
  private Screen make(String key) {
    switch (key) {
      case "dashboard": return new DashboardScreen(this);
      case "grades": return new GradesScreen(this);
      case "stats": return new StatsScreen(this);
      case "timetable": return new TimetableScreen(this);
      case "homework": return new HomeworkScreen(this);
      case "absences": return new AbsencesScreen(this);
      case "planner": return new PlannerScreen(this);
      case "pack": return new PackScreen(this);
      case "notes": return new NotesScreen(this);
      case "names": return new NamesScreen(this);
      case "settings": return new SettingsScreen(this);
      case "contact": return new ContactScreen(this);
    }
    return new DashboardScreen(this);
  }

  /** Tab order, so a transition knows which way to slide. */
  private static int navDir(String from, String to) {
    // Example: from "grades" (position 1) to "stats" (position 4) gives 1, a forward slide; from
    // "settings" to "dashboard" gives -1. Equal positions count as forward.
    List<String> order = new ArrayList<>(Arrays.asList(PRIMARY));
    order.addAll(Arrays.asList(MORE));
    int a = order.indexOf(from), b = order.indexOf(to);
    return b >= a ? 1 : -1; // unknown (-1 from "login") slides as forward
  }

  /** Which page is showing—"login" while we're out of the app. */
  public String currentView() { return inApp ? current : "login"; }

  /** @param animate false for prefs-change redraws: no fade/slide */
  private void show(String key, boolean animate) {
    // The direction is computed before current is overwritten, because it needs the old key.
    // entered() runs only on a real change, while the screen object is recreated even for the same
    // key.
    if (indexOf(key) < 0) key = "dashboard"; // unknown key
    boolean changed = !key.equals(current) || screen == null;
    int dir = navDir(current, key);
    current = key;
    screen = make(key);
    if (changed) screen.entered();
    drawBottomBar();
    titleView.setText(key.equals("dashboard") ? "Melnelix" : LABELS[indexOf(key)]);
    // During a running exit only the direction is updated. The exit's completion reads the screen
    // field, so the newest screen is the one that appears.
    if (exiting) { exitDir = dir; return; } // the running exit will render the newest screen
    final LinearLayout page = content; // by exit-end, `content` may be a NEWER page's layout
    // The exit animation runs only when animating, when the page changed, when there is an old
    // page to slide out, and when a transition style is active. Otherwise the new page is drawn at
    // once.
    if (animate && changed && page.getChildCount() > 0
        && Transition.active(St.prefs.transition)) {
      exiting = true;
      exitDir = dir;
      Transition.out(page, St.prefs.transition, St.prefs.transitionMs, dir, () -> {
        exiting = false;
        // Skips the reveal if the user logged out, or if buildShell swapped in a new content
        // column while the old page was leaving.
        if (!inApp || screen == null || page != content) return; // logged out / replaced meanwhile
        reveal(true, exitDir, true);
      });
    } else {
      reveal(changed, dir, animate && changed);
    }
  }

  private void reveal(boolean scrollTop, int dir, boolean animateIn) {
    // Draws before scrolling and before starting the entry animation, so both act on the new rows.
    draw();
    updateFresh();
    if (scrollTop) scroll.scrollTo(0, 0);
    if (animateIn) Transition.in(content, St.prefs.transition, St.prefs.transitionMs, dir);
  }

  /** The notification permission state, as one comparable signature. */
  private String permSig() {
    // Example value: "true,false,true" means permitted, not unrestricted, and exact alarms
    // allowed. Any single change makes the string differ from drawnPermSig.
    return Notifs.permitted(this) + "," + Notifs.unrestricted(this)
        + "," + Notifs.exactAllowed(this);
  }

  private void draw() {
    // Records the permission state and the day being painted, which onResume and clockTick compare
    // against later.
    drawnPermSig = permSig();
    drawnDate = LocalDate.now();
    content.removeAllViews();
    // During the first load, three 96 dp placeholders stand in for the screen.
    if (isLoading()) {
      // Skeleton while the first data pull runs.
      for (int i = 0; i < 3; i++) content.addView(skeleton(), Ui.lp(-1, Ui.dp(96)));
      return;
    }
    try {
      screen.render(content);
    } catch (RuntimeException e) {
      // A screen failed to render: don't leave a blank page, offer a bug report
      content.removeAllViews();
      // Falls back to the first label if current were not in KEYS.
      String label = LABELS[Math.max(0, indexOf(current))];
      String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
      LinearLayout c = Ui.card(this);
      c.addView(Ui.muted(this, "Hiba a megjelenítésben: " + e));
      // The button pre-fills a bug report naming the page and the exception message, or the class
      // name when the message is null.
      c.addView(Ui.smallButton(this, "🐞 Hiba bejelentése", 0,
          () -> FeedbackForm.open(this, "A(z) " + label + " oldal nem jelenik meg: " + msg, "bug")),
          Ui.lp(-2, -2));
      content.addView(c, Ui.lp(-1, -2));
      Log.e("Melnelix", "render", e);
      // Keeps the exception, tagged with the page key, for a later feedback report.
      Feedback.keep("megjelenítés (" + current + ")", e);
    }
  }

  /** Loading placeholder with an alpha pulse that runs only while the view
   *  is attached. */
  private View skeleton() {
    View v = new View(this);
    v.setBackground(Ui.shape(Theme.surface, Theme.radius));
    // REVERSE with infinite repeats pulses between 45% and full opacity, one full cycle every 1.6
    // s.
    ObjectAnimator pulse = ObjectAnimator.ofFloat(v, View.ALPHA, 0.45f, 1f);
    pulse.setDuration(800);
    pulse.setRepeatMode(ObjectAnimator.REVERSE);
    pulse.setRepeatCount(ObjectAnimator.INFINITE);
    v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      // The pulse runs only while the view is attached; removeAllViews detaches the placeholders
      // and cancels their animators.
      @Override public void onViewAttachedToWindow(View w) { pulse.start(); }
      @Override public void onViewDetachedFromWindow(View w) { pulse.cancel(); }
    });
    return v;
  }

  /** Re-draw the current screen without scroll or fade jumps. Skipped while an exit
   *  animation runs: the right screen draws when that animation completes. */
  public void rerender() {
    // Clearing pendingRender here means any caller also settles a deferred redraw.
    if (!inApp || screen == null || exiting) return;
    pendingRender = false;
    int scrollY = scroll.getScrollY();
    draw();
    updateFresh();
    // The scroll is restored after layout, because the new content's height is not known until
    // then.
    scroll.post(() -> scroll.scrollTo(0, scrollY));
  }

  /** Re-render that resets to the top with a gentle fade. */
  public void rerenderTop() {
    if (!inApp || screen == null || exiting) return;
    pendingRender = false;
    // Cancels a running transition so its end action does not fight the fade below.
    Transition.cancel(); // stop any running transition before redrawing
    draw();
    updateFresh();
    scroll.scrollTo(0, 0);
    // The second scroll runs after layout, because a taller new page can shift the position set
    // just above.
    scroll.post(() -> scroll.scrollTo(0, 0)); // again once layout settled
    content.setAlpha(0f);
    content.setTranslationY(Ui.dp(8));
    // A 160 ms fade in from transparent while sliding up 8 dp.
    content.animate().alpha(1f).translationY(0f).setDuration(160).start();
  }

  /**
   * True from the start of a fetch until its callback; blocks overlapping refreshes.
   */
  private boolean refreshing = false;

  private void updateFresh() {
    if (freshView == null) return;
    long now = System.currentTimeMillis();
    String relative;
    if (refreshing) {
      relative = "Frissítés…";
    } else {
      Double t = St.freshest();
      // Example: with no note, a freshest timestamp and autoAt 42 s away, the line reads
      // "frissítve …" followed by " · újra 42 mp múlva". A note replaces the age part, and an
      // empty result hides the line.
      String text = !note.isEmpty() ? note : (t != null ? "frissítve " + Dt.ago(t) : "");
      String next = "";
      if (autoAt > now) next = "újra " + secondsUntil(autoAt) + " mp múlva";
      relative = text.isEmpty() ? next : (next.isEmpty() ? text : text + " · " + next);
    }
    freshView.setText(relative);
    freshView.setVisibility(relative.isEmpty() ? View.GONE : View.VISIBLE);
    avatarView.setText(St.prefs.emoji); // the header avatar tracks the chosen emoji
    // The sync button is dimmed while fetching or while a limited refresh would still be refused.
    if (syncButton != null) syncButton.setAlpha((refreshing || now < nextAt) ? 0.45f : 1f);
  }

  private static long secondsUntil(long at) {
    // Rounds up to whole seconds: 1500 ms gives 2, 1 ms gives 1. Moments already past are clamped
    // to 1, so the countdown never shows 0.
    long s = (at - System.currentTimeMillis() + 999) / 1000;
    return Math.max(1, s);
  }

  /** Last day painted — a ticker notices midnight within a minute of it. */
  private LocalDate drawnDate;

  /** One tick of the live clock: redraws when the date changed or the screen
   *  asks for it, otherwise lets the screen freshen in place. While the user
   *  types, a needed redraw is deferred instead of dropped. */
  private void clockTick() {
    // Skips work while logged out, before a screen exists, or while paused.
    if (!inApp || screen == null || !resumed) return;
    // boot skeletons have nothing live to freshen
    if (isLoading()) return;
    LocalDateTime now = LocalDateTime.now();
    // On the same day, if the screen reports no clock-driven change, it only updates in place
    // through tick().
    if (now.toLocalDate().equals(drawnDate) && !screen.clockChanged(now)) {
      screen.tick(now);
      return;
    }
    // A needed redraw during typing is deferred; statusTick performs it once the focus leaves the
    // text field.
    if (typing()) pendingRender = true; // don't kill an open search field
    else rerender(); // rerender() skips itself during exit animations
  }

  /** Randomized silent refresh interval: at least 1 minute (and at least the
   *  server's throttle window), plus a 0.5 s + 0–1.5 s offset beyond that. */
  private void scheduleAuto(St.Bundle b) {
    Async.handler().removeCallbacks(autoTick);
    // Example: waitSec 30 and cooldownSec 90 give max(60000, 90000) + 500 = 90500 ms, plus 0–1500
    // ms of random delay. A failed fetch passes null and waits 60.5–62 s.
    long waitMs = Math.max(Config.AUTO_REFRESH_MS,
        Math.max(b == null ? 0L : b.waitSec, b == null ? 0L : b.cooldownSec) * 1000L) + 500;
    long delta = waitMs + (long) (Math.random() * 1500);
    autoAt = System.currentTimeMillis() + delta;
    // While paused only autoAt is stored, and onResume posts the tick from it.
    if (resumed) Async.ui(autoTick, delta);
  }

  private boolean typing() {
    View f = getCurrentFocus();
    // Only a focused EditText inside the content column counts; text fields anywhere else do not
    // defer redraws.
    return f instanceof EditText && content != null && isInside(f, content);
  }

  private static boolean isInside(View child, View ancestor) {
    // Walks the parent chain upward; the child itself is not compared with the ancestor.
    for (ViewParent p = child.getParent(); p != null; p = p.getParent()) if (p == ancestor) return true;
    return false;
  }

  public void toast(String s) {
    Ui.toast(this, s);
  }

  private static String labelsOf(Collection<String> keys) {
    List<String> out = new ArrayList<>();
    // Data keys with no entry in St.LABELS are shown as the raw key.
    for (String k : keys) out.add(St.LABELS.containsKey(k) ? St.LABELS.get(k) : k);
    return String.join(", ", out);
  }

  // ---------- Refresh ----------
  public void refresh(boolean limited) { refresh(limited, false); }

  /** @param limited respect the server's wait window
   *  @param silent  background refresh: skip the routine toasts */
  public void refresh(boolean limited, boolean silent) {
    // A second request while fetching, or any request after logout, only stops the pull-to-refresh
    // spinner.
    if (refreshing || !inApp) {
      if (swipe != null) swipe.setRefreshing(false);
      return;
    }
    // A limited request before nextAt is refused, with a countdown toast unless it is silent.
    if (limited && System.currentTimeMillis() < nextAt) {
      if (swipe != null) swipe.setRefreshing(false);
      if (!silent) toast("Túl gyakran frissítenél, " + secondsUntil(nextAt) + " mp múlva lehet újra");
      return;
    }
    refreshing = true;
    setSpinning(true);
    updateFresh();
    Async.run(() -> St.fetchBundle(limited),
        b -> {

          // Flags and spinners are reset before the inApp check, so they stop even if the user
          // logged out mid-fetch.
          refreshing = false;
          setSpinning(false);

          if (swipe != null) swipe.setRefreshing(false);
          if (!inApp) return;
          // A relogin request ends auto refresh and returns to the login page with a message.
          if (b.relogin != null) {
            stopAuto();
            showLogin("Lejárt a belépés, jelentkezz be újra");
            return;
          }
          // Captured before being cleared, so the first fetch repaints even when nothing changed
          // and the skeleton gets replaced.
          boolean firstLoad = bootLoading;
          bootLoading = false;
          List<String> changed = St.applyBundle(b, true);
          note = b.cooldownSec > 0 ? "a KRÉTA lassít, kicsit várunk"
              : (b.stale ? "a KRÉTA nem elérhető, régebbi adat" : "");
          // Even a zero waitSec resets nextAt, to now.
          nextAt = System.currentTimeMillis() + b.waitSec * 1000L;
          String errs = String.join(",", St.errors.keySet());
          // A non-silent refresh always reports failing endpoints. A silent one reports them only
          // when the set differs from the last refresh, so the same failures every minute toast
          // only once.
          if (!St.errors.isEmpty() && (!silent || !errs.equals(lastErrs))) {
            toast("Nem minden adat töltődött be (" + labelsOf(St.errors.keySet()) + ")");
          }
          lastErrs = errs;
          // New data is announced even on silent refreshes. Otherwise throttling, then "no new
          // data", are reported only for non-silent requests, and the latter only for limited ones
          // without errors.
          if (!changed.isEmpty()) toast("Frissítve, új adat: " + labelsOf(changed));
          else if (!silent && b.throttled) toast("Túl gyakran frissítenél, " + secondsUntil(nextAt) + " mp múlva lehet újra");
          else if (!silent && limited && St.errors.isEmpty()) toast("Frissítve, nincs új adat");
          // a new timetable (or throttling) keeps only the current week cached
          if (b.throttled || changed.contains("orarend")) {
            // Keeps only the entry keyed by this week's Monday in ISO form.
            St.weekCache.keySet().retainAll(
                Collections.singleton(Dt.iso(Dt.mondayOf(Dt.today()))));
          }
          // Every successful fetch schedules the next silent one from this bundle's wait values.
          scheduleAuto(b);
          // Repaint after the cold boot or when new data arrived; while the user
          // is typing, the repaint waits.
          if (firstLoad || !changed.isEmpty()) {
            // Deferred while typing; the 1-second status tick redraws once typing stops.
            if (typing()) pendingRender = true;
            else rerender();
          }
          updateFresh();
        },
        e -> {
          refreshing = false;
          // On failure the loading flag is cleared anyway, so the rerender below replaces the
          // skeletons with whatever cached data exists.
          bootLoading = false; // the cached view is as good as it gets right now
          setSpinning(false);
          if (swipe != null) swipe.setRefreshing(false);
          note = "a frissítés nem sikerült";
          // A null bundle falls back to the minimum interval of about one minute.
          scheduleAuto(null);
          rerender(); // drop the loading skeleton even on failure
          if (!silent) toast(e.getMessage() == null ? "Hiba a frissítéskor" : e.getMessage());
        });
  }

  /**
   * Posted by scheduleAuto and onResume; runs a limited silent refresh only while logged in and
   * resumed.
   */
  private final Runnable autoTick = () -> { if (inApp && resumed) refresh(true, true); };

  /**
   * Zeroing autoAt hides the header countdown and stops onResume from re-arming the tick.
   */
  private void stopAuto() { Async.handler().removeCallbacks(autoTick); autoAt = 0; }

  /** 1-second status tick while resumed: keeps the freshness line current and
   *  runs a deferred redraw once the user stops typing. */
  private final Runnable statusTick = new Runnable() {
    @Override public void run() {
      // Returning without reposting ends the chain; onResume starts a new one.
      if (!resumed) return;
      if (inApp) {
        updateFresh();
        // Here a redraw deferred by typing finally runs.
        if (pendingRender && !typing()) rerender();
      }
      // Reposts itself every second while resumed; onPause removes it.
      Async.ui(this, 1000);
    }
  };

  private void setSpinning(boolean on) {
    if (syncIcon == null) return;
    if (on) {
      // One linear turn every 900 ms, repeating until stopped.
      spin = ObjectAnimator.ofFloat(syncIcon, View.ROTATION, 0f, 360f);
      spin.setDuration(900);
      spin.setInterpolator(new LinearInterpolator());
      spin.setRepeatCount(ObjectAnimator.INFINITE);
      spin.start();
    } else if (spin != null) {
      spin.cancel();
      // Resets to upright so the icon does not rest at a random angle.
      syncIcon.setRotation(0f);
    }
  }

  /**
   * Registered in onCreate and used by launchWebLogin.
   */
  private ActivityResultLauncher<Intent> webLogin;
  private String pendingOpen;

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent() calls return this newer intent.
    setIntent(intent);
    String open = intent.getStringExtra(EXTRA_OPEN);
    if (open == null) return;
    // When logged in the screen opens at once; otherwise the key waits for enterApp after login.
    if (inApp) show(open); else pendingOpen = open;
  }

  /** Turns notifications on, reschedules alarms and walks the permission steps. */
  public void setupNotifications() {
    // Enables notifications and reschedules alarms before any permission is asked.
    Notifs.setEnabled(this, true);
    Alarms.reschedule(this);
    askPermissions();
  }

  /** Walks the permissions one by one — each step lands on the screen that
   *  fixes it; when everything is granted the screen is redrawn. */
  public void askPermissions() {
    // Each call advances at most one step (notification permission, then battery exemption, then
    // exact alarms) and returns after opening it. The redraw on return comes from onResume's
    // setupReturn and permission-signature checks.
    if (!Notifs.permitted(this)) {
      // The runtime dialog exists only on API 33+ and only while not yet granted. In every other
      // case where notifications are not permitted, the settings screen is the way to enable them.
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
      } else {
        // no dialog to show: send the user to the system notification settings
        setupReturn = true;
        try { startActivity(Notifs.channelSettingsIntent(this)); }
        catch (Exception e) {
          toast("Beállítások → Alkalmazások → Melnelix → Értesítések");
        }
      }
      return;
    }
    if (!Notifs.unrestricted(this)) { requestUnrestricted(); return; }
    if (!Notifs.exactAllowed(this)) {
      setupReturn = true;
      // If the exact-alarm settings screen cannot be opened, nothing else happens.
      try { startActivity(Notifs.exactIntent(this)); } catch (Exception ignored) {}
      return;
    }
    // Reached only when all three checks pass.
    rerender(); // everything is granted
  }

  // Battery-exemption prompt.
  public void requestUnrestricted() {
    // the user may grant it on the system screen: latch the return so
    // onResume repaints
    setupReturn = true;
    // Tries the app-specific exemption screen first, then the system list, and shows a toast with
    // the settings path if both fail.
    try {
      startActivity(Notifs.unrestrictIntent(this));
    } catch (Exception e) {
      // fall back to the system list of battery optimizations
      try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
      catch (Exception e2) {
        toast("Beállítások → Akkumulátor → Melnelix → Korlátozás nélkül");
      }
    }
  }

  /** Notice after the ZsírKréta → Melnelix rename, offering the uninstall of the
   *  old package when it is still installed. */
  private void showRenamed() {
    // A one-off sheet shown when Migration.takeWelcome returns true on resume.
    Ui.Sheet s = Ui.sheet(this, "Új név: Melnelix");
    s.body.addView(Ui.body(this,
        "A ZsírKréta mostantól Melnelix. A belépésed és a beállításaid átkerültek, "
        + "minden ugyanúgy működik, mint eddig."), Ui.lp(-1, -2));
    // The uninstall option and its hint appear only when the old package is still installed.
    boolean canRemove = Migration.oldInstalled(this);
    if (canRemove) s.body.addView(Ui.small(this,
        "A régi verzióra már nincs szükség: töröld, hogy ne legyen kétszer fent az app. "
        + "Az Android megkérdezi, biztosan törlöd-e."),
        Ui.lp(-1, -2));
    LinearLayout row = Ui.hbox(this, 10);
    if (canRemove) {
      row.addView(Ui.button(this, "Később", 0, s::dismiss), Ui.grow());
      row.addView(Ui.button(this, "Régi verzió törlése", 1, () -> {
        s.dismiss();
        // The system asks for confirmation before uninstalling; a failure to launch shows a toast
        // with the settings path.
        try { startActivity(Migration.uninstallOld()); }
        catch (Exception e) {
          toast("Beállítások → Alkalmazások → régi Melnelix (ZsírKréta) → Eltávolítás");
        }
      }), Ui.grow());
    } else {
      row.addView(Ui.button(this, "Rendben", 1, s::dismiss), Ui.grow());
    }
    s.body.addView(row, Ui.lp(-1, -2));
    s.show();
  }

  /** Self-update: if the unknown-sources permission is missing, open its
   *  settings screen and resume here; otherwise install the downloaded APK. */
  public void installUpdate() {
    // Without install permission, the user is sent to its settings screen and
    // installAfterPermission lets onResume resume the install.
    if (!Updater.canInstall(this)) {
      installAfterPermission = true;
      try {
        startActivity(Updater.permissionIntent(this));
      } catch (Exception e) {
        toast("Nyisd meg: Beállítások → Alkalmazások → Melnelix → Ismeretlen alkalmazások telepítése");
      }
      return;
    }
    Intent intent = Updater.installIntent(this);
    // A null intent is treated as a missing download, and a new update check starts.
    if (intent == null) {
      toast("A letöltött frissítés eltűnt, töltsd le újra");
      Updater.check(this, true);
      return;
    }
    try {
      // A failure to start the installer shows the exception message.
      startActivity(intent);
    } catch (Exception e) {
      toast("Nem sikerült elindítani a telepítőt: " + e.getMessage());
    }
  }

  /** @param clearAll delete all stored data instead of just logging out */
  public void logout(boolean clearAll) {
    // Pending state is flushed and background alarms and reminders are cancelled before the stored
    // account is removed. showLogin then resets St and the UI.
    St.flushNow();
    stopAuto();
    Alarms.cancel(this);
    LessonReminder.cancel(this);
    if (clearAll) Store.deleteAll(); else Store.logout();
    showLogin(null);
  }
}
