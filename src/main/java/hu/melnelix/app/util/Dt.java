/*
 * Date and time helpers with Hungarian names: week math (Monday-based), relative days, short and
 * full formats, and "x perce" ages.
 */
package hu.melnelix.app.util;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public final class Dt {
    private Dt() { }

    /** Day names, Monday first (index = {@link #wd}). */
    public static final String[] DAYS = {"Hétfő", "Kedd", "Szerda", "Csütörtök", "Péntek", "Szombat", "Vasárnap"};
    private static final String[] MONTHS = {"január", "február", "március", "április", "május", "június",
            "július", "augusztus", "szeptember", "október", "november", "december"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    public static LocalDate today() { return LocalDate.now(); }

    /** 0 for Monday … 6 for Sunday. */
    public static int wd(LocalDate d) { return d.getDayOfWeek().getValue() - 1; }

    public static LocalDate mondayOf(LocalDate d) { return d.minusDays(wd(d)); }

    public static String iso(LocalDate d) { return d.toString(); }

    /** Whole days from {@code a} to {@code b} (negative when b is earlier). */
    public static long days(LocalDate a, LocalDate b) { return ChronoUnit.DAYS.between(a, b); }

    public static boolean sameDay(LocalDateTime t, LocalDate d) { return t != null && d != null && t.toLocalDate().equals(d); }

    public static boolean sameDay(LocalDateTime a, LocalDateTime b) { return a != null && b != null && a.toLocalDate().equals(b.toLocalDate()); }

    /** Minutes from {@code now} to {@code t}, rounded up. */
    public static long minutesUntil(LocalDateTime now, LocalDateTime t) {
        long s = Duration.between(now, t).getSeconds();
        return s <= 0 ? s / 60 : (s + 59) / 60;
    }

    /** "45 perc", "1 óra 5 perc", "2 nap". */
    public static String duration(long minutes) {
        if (minutes < 60) return Math.max(0, minutes) + " perc";
        if (minutes < 24 * 60) {
            long h = minutes / 60, m = minutes % 60;
            return h + " óra" + (m > 0 ? " " + m + " perc" : "");
        }
        return (minutes / (24 * 60)) + " nap";
    }

    /** "09.15." */
    public static String fmtDate(LocalDate d) { return String.format("%02d.%02d.", d.getMonthValue(), d.getDayOfMonth()); }

    public static String fmtDate(LocalDateTime t) { return fmtDate(t.toLocalDate()); }

    /** "2025. szeptember 15." */
    public static String fmtFull(LocalDate d) { return d.getYear() + ". " + MONTHS[d.getMonthValue() - 1] + " " + d.getDayOfMonth() + "."; }

    /** "2025. szeptember 15. 08:00" */
    public static String fmtFull(LocalDateTime t) { return fmtFull(t.toLocalDate()) + " " + fmtTime(t); }

    public static String fmtTime(LocalDateTime t) { return t.format(TIME); }

    /** "Hétfő, szeptember 15." */
    public static String longDay(LocalDate d) { return DAYS[wd(d)] + ", " + MONTHS[d.getMonthValue() - 1] + " " + d.getDayOfMonth() + "."; }

    /** "ma", "holnap", "tegnap", otherwise the full date. */
    public static String relDay(LocalDate d) {
        long n = days(today(), d);
        if (n == 0) return "ma";
        if (n == 1) return "holnap";
        if (n == -1) return "tegnap";
        return fmtFull(d);
    }

    /** Age of an epoch-seconds moment: "most", "5 perce", "2 órája", "3 napja". */
    public static String ago(double epochSec) {
        long s = (long) (System.currentTimeMillis() / 1000.0 - epochSec);
        if (s < 60) return "most";
        if (s < 3600) return (s / 60) + " perce";
        if (s < 86400) return (s / 3600) + " órája";
        return (s / 86400) + " napja";
    }

    /** A date from "2025-09-15", "2025-09-15T08:00:00" or an offset timestamp; null when unreadable. */
    public static LocalDate parseDate(String s) {
        if (s == null || s.length() < 10) return null;
        try {
            return LocalDate.parse(s.substring(0, 10));
        } catch (RuntimeException e) {
            try { return OffsetDateTime.parse(s).toLocalDate(); } catch (RuntimeException e2) { return null; }
        }
    }
}
