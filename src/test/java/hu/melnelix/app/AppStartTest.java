/*
 * Launches MainActivity from a launcher intent and checks that the first screen shows both the
 * KRÉTA login button and the demo-account button. The texts are read through the Screens helper.
 */
package hu.melnelix.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import hu.melnelix.stubs.KeystoreStub;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The keystore stub is installed before the activity is built, as in the other activity tests.
     */
    @Before public void setUp() { KeystoreStub.install(); }

    @Test public void launcherOpensLoginScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Drains the main looper so the first render has finished before any texts are collected.
        Screens.idle();
        List<String> texts = Screens.texts(Screens.root(a));
        assertTrue(texts.toString(), texts.contains("Belépés a KRÉTA-ban"));
        assertTrue(texts.toString(), texts.contains("Kipróbálom teszt fiókkal"));
    }
}
