package hu.melnelix.app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Az átnevezés (ZsírKréta → Melnelix) utáni teendők: az első indításkor, ha a régi csomag még
 * fent van, egyszer megjelenik az új név ismertetője.
 */
public final class Migration {

    /** A régi alkalmazás csomagneve. */
    static final String OLD_PKG = "hu.zsirkreta.app";

    private Migration() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("migration", Context.MODE_PRIVATE);
    }

    /** Az indításkor fut, minden más előtt; csak egyszer dönt. */
    public static void run(Context c) {
        SharedPreferences sp = sp(c);
        if (sp.getBoolean("done", false)) return;
        sp.edit().putBoolean("done", true).putBoolean("welcome", oldInstalled(c)).apply();
    }

    /** Igaz egyszer, ha az ismertetőt meg kell mutatni. */
    public static boolean takeWelcome(Context c) {
        SharedPreferences sp = sp(c);
        if (!sp.getBoolean("welcome", false)) return false;
        sp.edit().putBoolean("welcome", false).apply();
        return true;
    }

    /** Fent van-e még a régi csomag. */
    public static boolean oldInstalled(Context c) {
        try {
            c.getPackageManager().getPackageInfo(OLD_PKG, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A rendszer eltávolító párbeszéde a régi csomaghoz. */
    public static Intent uninstallOld() {
        return new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + OLD_PKG));
    }
}
