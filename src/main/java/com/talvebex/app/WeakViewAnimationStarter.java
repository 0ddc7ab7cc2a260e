/*
 * Runnable that later starts an animation on a view without keeping that view alive, skipping the
 * call when the view was collected, the animation is null, or the view is GONE.
 */
package com.talvebex.app;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class WeakViewAnimationStarter implements Runnable {
    /**
     * Weak so a queued runnable does not hold a discarded view in memory.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public WeakViewAnimationStarter(View targetView, Animation animation) {
        viewRef = new WeakReference<>(targetView);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Null once the view has been garbage-collected, in which case nothing runs.
        View target = viewRef.get();
        if (target != null) {
            if (animation == null) {
                return;
            } else if (target.getVisibility() == View.GONE) {
                // Hidden views are not animated
                return;
            } else {
                target.startAnimation(animation);
            }
        }
    }
}
