/*
 * Light-hearted texts: the disclaimer shown before good-student mode turns on, one picked at
 * random each time.
 */
package hu.melnelix.app.data;

import android.content.Context;

import java.util.Random;

public final class Funny {
    private Funny() { }

    private static final String[] DISCLAIMERS = {
        "A jótanuló mód csak a képernyőn szépíti a jegyeidet. A naplóban, a szüleidnél és a "
            + "tanáraidnál minden marad a régiben.",
        "Ez a mód nem javít ki egyetlen jegyet sem. Ha mégis jobb jegyet szeretnél, arra a "
            + "tanulás a bevált módszer.",
        "A jótanuló mód játék: amit mutat, az nem a valódi eredményed. Ne mutasd meg senkinek "
            + "igaziként.",
    };
    private static final Random RND = new Random();

    public static String randomDisclaimer(Context ctx) {
        return DISCLAIMERS[RND.nextInt(DISCLAIMERS.length)];
    }
}
