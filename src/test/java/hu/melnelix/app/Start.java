package hu.melnelix.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import hu.melnelix.stubs.KeystoreStub;

/**
 * The start command (no test): runs the app under Robolectric as Android would (App, then
 * MainActivity from the launcher intent) and reads commands from standard input:
 * list | tap TEXT | type TEXT | scroll [up] | back | shot FILE.png | pick FILE | quit.
 */
public final class Start {

    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(Session.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h800dp")
    public static class Session {
        private EditText focused;

        @Test public void run() throws Exception {
            KeystoreStub.install();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            System.out.println("ready (list | tap TEXT | type TEXT | scroll [up] | back | shot FILE.png | pick FILE | quit)");
            for (String line; (line = in.readLine()) != null; ) {
                Screens.idle();
                String cmd = line.trim(), arg = "";
                int sp = cmd.indexOf(' ');
                if (sp > 0) { arg = cmd.substring(sp + 1).trim(); cmd = cmd.substring(0, sp); }
                View root = Screens.root(a);
                switch (cmd) {
                    case "list" -> Screens.texts(root).forEach(System.out::println);
                    case "tap" -> {
                        View v = Screens.find(root, arg);
                        if (v instanceof EditText) { focused = (EditText) v; v.requestFocus(); }
                        System.out.println(Screens.tap(a, arg) ? "ok" : "not found: " + arg);
                    }
                    case "type" -> {
                        EditText e = focused != null && focused.isAttachedToWindow() ? focused : Screens.firstEdit(root);
                        if (e == null) System.out.println("no field");
                        else { e.setText(arg); e.clearFocus(); System.out.println("ok"); }
                    }
                    case "scroll" -> { scroll(root, arg.equals("up") ? -600 : 600); System.out.println("ok"); }
                    case "back" -> {
                        Dialog d = ShadowDialog.getLatestDialog();
                        if (d != null && d.isShowing()) d.dismiss(); else a.getOnBackPressedDispatcher().onBackPressed();
                        System.out.println("ok");
                    }
                    case "shot" -> {
                        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                        root.draw(new Canvas(b));
                        try (FileOutputStream o = new FileOutputStream(arg.isEmpty() ? "screen.png" : arg)) {
                            b.compress(Bitmap.CompressFormat.PNG, 100, o);
                        }
                        System.out.println("saved " + (arg.isEmpty() ? "screen.png" : arg));
                    }
                    case "pick" -> {
                        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(a);
                        org.robolectric.shadows.ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
                        if (r == null) System.out.println("no picker open");
                        else {
                            sa.receiveResult(r.intent, android.app.Activity.RESULT_OK,
                                    new Intent().setData(android.net.Uri.fromFile(new java.io.File(arg).getAbsoluteFile())));
                            System.out.println("picked " + arg);
                        }
                    }
                    case "quit" -> { return; }
                    case "" -> { }
                    default -> System.out.println("unknown: " + cmd);
                }
                Screens.idle();
                for (Intent i; (i = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) != null; )
                    System.out.println("opened: " + (i.getData() != null ? i.getData() : i));
                System.out.flush();
            }
        }

        private static void scroll(View v, int dy) {
            if (v instanceof ScrollView) v.scrollBy(0, dy);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i), dy);
        }
    }
}
