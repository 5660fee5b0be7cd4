/*
 * Light-hearted texts: the disclaimer shown before good-student mode turns on, one picked at
 * random each time, and the dashboard's line about tomorrow's lessons.
 */
package hu.melnelix.app.data;

import android.content.Context;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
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

    /** A line about tomorrow's lessons (subject names, in order) and tests; the same all day. */
    public static String quip(LocalDate tomorrow, List<String> lessons, List<String> tests) {
        List<String> out = new ArrayList<>();
        if (lessons.isEmpty()) {
            out.add("Holnap nincs óra. A táskád is kipihenheti magát.");
            out.add("Holnap szünet az órákból: az ébresztő is alhat egy kicsit tovább.");
        } else {
            out.add("Holnap " + lessons.size() + " óra vár. Lehetne több is… de minek?");
            out.add("Holnap az első óra: " + lessons.get(0) + ". Egy jó reggeli sokat segít.");
            out.add("Holnap az utolsó óra: " + lessons.get(lessons.size() - 1) + ". Onnan már csak a csengő választ el.");
        }
        if (!tests.isEmpty()) out.add("Holnap számonkérés: " + tests.get(0) + ". Ma este a füzet a legjobb barátod.");
        return out.get(new Random(tomorrow.toEpochDay()).nextInt(out.size()));
    }
}
