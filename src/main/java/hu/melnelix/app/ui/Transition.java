/*
 * Animates page changes in two phases on a single view. out() plays the chosen effect from fully
 * shown to gone over 40% of the clamped duration and then runs a callback, usually the content
 * swap. in() then plays the same frames in reverse over the remaining 60%. frame() turns one
 * progress value into view properties, and reset() undoes all of them. The static cur/curView pair
 * tracks the one running page animation, so every phase first cancels and resets the previous one.
 * preview() chains both phases on its own animator and sequence counter, apart from cur.
 */
package hu.melnelix.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public final class Transition {
    private Transition() {}

    // keys with their labels
    public static final String[][] TYPES = {
        {"none", "Nincs"}, {"fade", "Áttűnés"}, {"slide", "Csúszás"},
        {"rise", "Felúszás"}, {"zoom", "Nagyítás"}, {"blur", "Elmosás"}, {"wipe", "Függöny"}
    };

    /**
     * False for null, for "none", or when the system has animators turned off; out() and preview()
     * then run their callbacks at once with no animation.
     */
    public static boolean active(String t) {
        return t != null && !t.equals("none") && ValueAnimator.areAnimatorsEnabled();
    }

    // splits the clamped total (100..800 ms): 40% for out, the rest for in
    private static int[] times(int total) {
        // Worked numbers: total 500 gives out 200 and in 300; total 50 clamps to 100 and gives
        // 40/60; total 2000 clamps to 800 and gives 320/480.
        int t = Math.min(800, Math.max(100, total));
        int out = Math.round(t * 0.4f);
        return new int[]{out, t - out};
    }

    // one frame at progress 0 (fully shown) -> 1 (fully gone); dist gives the sideways direction
    private static void frame(String t, View v, float p, int dist, boolean isIn) {
        // Keys not listed here, "fade" included, fall to the plain alpha fade; every effect except
        // wipe also fades.
        switch (t) {
            case "slide":
                v.setAlpha(1 - p);
                // Out moves against the sign of dist and in arrives from its side: with dist 1 at
                // p 1, the outgoing view sits 32dp left and the incoming one 32dp right; larger
                // dist values scale the offset.
                v.setTranslationX(Ui.dp(32) * dist * p * (isIn ? 1 : -1));
                break;
            case "rise":
                v.setAlpha(1 - p);
                // In starts 20dp below its place; out drifts 10dp upward.
                v.setTranslationY((isIn ? Ui.dp(20) : -Ui.dp(10)) * p);
                break;
            case "zoom":
                v.setAlpha(1 - p);
                // In grows from 0.94 to 1 as p falls; out swells to 1.04 while fading.
                float s = isIn ? 1 - 0.06f * p : 1 + 0.04f * p;
                v.setScaleX(s);
                v.setScaleY(s);
                break;
            case "blur":
                v.setAlpha(1 - p);
                // Before API 31 blur is only a fade.
                if (Build.VERSION.SDK_INT >= 31) {
                    // radii too small to see are dropped
                    float r = Ui.dp(8) * p;
                    v.setRenderEffect(r < 0.5f ? null
                            : RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP));
                }
                break;
            case "wipe":
                int w = v.getWidth(), h = v.getHeight();
                // Width and height are read on every frame, so an unlaid-out view clips to
                // nothing. When isIn matches the sign of dist, the right part stays; otherwise the
                // left part stays. Example w 400, p 0.25: Rect(100,0,400,h) or Rect(0,0,300,h).
                if (p <= 0) v.setClipBounds(null);
                else v.setClipBounds((isIn == dist > 0)
                        ? new Rect(Math.round(w * p), 0, w, h)
                        : new Rect(0, 0, Math.round(w * (1 - p)), h));
                break;
            default: // fade
                v.setAlpha(1 - p);
        }
    }

    /**
     * Restores every property frame() can change; the pivot is left as set.
     */
    public static void reset(View v) {
        v.setAlpha(1);
        v.setTranslationX(0);
        v.setTranslationY(0);
        v.setScaleX(1);
        v.setScaleY(1);
        v.setClipBounds(null);
        if (Build.VERSION.SDK_INT >= 31) v.setRenderEffect(null);
    }

    // scale around the centre of the visible part of the view
    private static void pivot(View v) {
        Rect vis = new Rect();
        // When part of the view is on screen, zoom scales around the vertical centre of that part;
        // otherwise it falls back to half the height.
        v.setPivotX(v.getWidth() / 2f);
        v.setPivotY(v.getLocalVisibleRect(vis) ? vis.exactCenterY() : v.getHeight() / 2f);
    }

    /**
     * Only out()/in() use these; preview() keeps its own animator, so cancel() does not stop a
     * preview.
     */
    private static ValueAnimator cur;
    private static View curView;

    // stops the running page animation and restores its view
    public static void cancel() {
        ValueAnimator a = cur;
        View v = curView;
        cur = null;
        curView = null;
        if (a != null) {
            // Listeners are stripped before cancel(), because ValueAnimator.cancel() also fires
            // onAnimationEnd; without this, a cancelled out-phase would still run its swap
            // callback.
            a.removeAllListeners();
            a.removeAllUpdateListeners();
            a.cancel();
        }
        if (v != null) reset(v);
    }

    private static ValueAnimator animator(String t, View v, int dist, boolean isIn, int ms,
                                          Runnable end) {
        ValueAnimator a = ValueAnimator.ofFloat(0, 1);
        a.setDuration(ms);
        // The exit curve accelerates away and the enter curve decelerates into place.
        a.setInterpolator(isIn ? ENTER : EXIT);
        a.addUpdateListener(anim -> {
            float p = (float) anim.getAnimatedValue();
            // the in-phase runs the same frames backwards
            frame(t, v, isIn ? 1 - p : p, dist, isIn);
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator x) {
                // Fires only when the animation ends on its own, because every cancel path removes
                // listeners first.
                if (end != null) end.run();
            }
        });
        return a;
    }

    // out-phase: animates the current page away, then runs end
    public static void out(View v, String t, int total, int dist, Runnable end) {
        // When inactive, end runs synchronously inside this call.
        cancel();
        if (!active(t)) {
            end.run();
            return;
        }
        pivot(v);
        // The slot is cleared before end runs, so an in() started from end finds nothing to
        // cancel.
        ValueAnimator a = animator(t, v, dist, false, times(total)[0], () -> {
            cur = null;
            curView = null;
            end.run();
        });
        cur = a;
        curView = v;
        a.start();
    }

    // in-phase: animates the new content in
    public static void in(View v, String t, int total, int dist) {
        cancel();
        // The first frame is applied right away so the new content does not flash fully visible
        // before the animator's first update.
        reset(v);
        if (!active(t)) return;
        frame(t, v, 1, dist, true);
        // Size and visible rect are valid only after layout, so the pivot is posted; it is skipped
        // if this view's animation has already finished or been cancelled.
        v.post(() -> {
            if (curView == v) pivot(v);
        });
        ValueAnimator a = animator(t, v, dist, true, times(total)[1], () -> {
            cur = null;
            curView = null;
            // Clears leftover clip bounds and blur once the view is fully shown.
            reset(v);
        });
        cur = a;
        curView = v;
        a.start();
    }

    // preview: out, swap, then back in
    private static ValueAnimator previewAnim;
    /**
     * Each preview() call takes a new number, which its closures capture; callbacks from an older
     * preview see a newer number and do nothing.
     */
    private static int previewSeq = 0;

    public static void preview(View v, String t, int total, int dist, Runnable swap) {
        int seq = ++previewSeq;
        // drop a preview that is still running
        if (previewAnim != null) {
            previewAnim.removeAllListeners();
            previewAnim.removeAllUpdateListeners();
            previewAnim.cancel();
            previewAnim = null;
        }
        reset(v);
        if (!active(t)) {
            swap.run();
            return;
        }
        // Unlike page transitions, the preview pivots on the view's full centre.
        v.setPivotX(v.getWidth() / 2f);
        v.setPivotY(v.getHeight() / 2f);
        int[] d = times(total);
        previewAnim = animator(t, v, dist, false, d[0], () -> {
            if (seq != previewSeq) return;
            swap.run();
            reset(v);
            // After the swap, the view is put straight into its fully gone state before the
            // in-phase starts.
            frame(t, v, 1, dist, true);
            previewAnim = animator(t, v, dist, true, d[1], () -> {
                // Only the latest preview clears previewAnim and restores the view.
                if (seq == previewSeq) {
                    previewAnim = null;
                    reset(v);
                }
            });
            previewAnim.start();
        });
        previewAnim.start();
    }

    /**
     * Cubic-bezier curves: EXIT starts slow and speeds up, ENTER starts fast and settles.
     */
    private static final Interpolator EXIT = new PathInterpolator(0.4f, 0, 1, 1);
    private static final Interpolator ENTER = new PathInterpolator(0, 0, 0.2f, 1);
}
