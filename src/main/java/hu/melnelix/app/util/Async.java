/*
 * Background work and main-thread callbacks: a small thread pool for network and disk work, and
 * one main-looper Handler that delivers results and posts timed ticks.
 */
package hu.melnelix.app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class Async {
    private Async() { }

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "melnelix-bg");
        t.setDaemon(true);
        return t;
    });
    private static Handler main;

    /** The main thread's handler. */
    public static synchronized Handler handler() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    /** Runs {@code r} off the main thread. */
    public static void bg(Runnable r) {
        POOL.execute(() -> {
            try { r.run(); } catch (RuntimeException e) { Log.w("Melnelix", "bg", e); }
        });
    }

    /** Posts {@code r} to the main thread. */
    public static void ui(Runnable r) { handler().post(r); }

    /** Posts {@code r} to the main thread after {@code delayMs}. */
    public static void ui(Runnable r, long delayMs) { handler().postDelayed(r, Math.max(0, delayMs)); }

    /** Runs {@code task} in the background and hands its result to {@code ok} on the main thread. */
    public static <T> void run(Callable<T> task, Consumer<T> ok) {
        run(task, ok, e -> Log.w("Melnelix", "async", e));
    }

    /** As above; a thrown exception goes to {@code err} on the main thread instead. */
    public static <T> void run(Callable<T> task, Consumer<T> ok, Consumer<Exception> err) {
        POOL.execute(() -> {
            try {
                T v = task.call();
                ui(() -> ok.accept(v));
            } catch (Exception e) {
                ui(() -> err.accept(e));
            }
        });
    }
}
