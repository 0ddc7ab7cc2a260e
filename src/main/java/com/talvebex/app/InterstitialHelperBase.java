/*
 * Providers implement the priority, enabled and usable flags, the per-activity load and show
 * checks, and reset; a subclass that keeps getProviderName reports "none".
 */
package com.talvebex.app;

import android.app.Activity;

/**
 * One interstitial ad provider as AdHelper sees it.
 */
public abstract class InterstitialHelperBase {
    public String getProviderName() {
        return "none";
    }

    protected abstract void reset();

    protected abstract int getPriority();

    protected abstract boolean isEnabled();

    protected abstract boolean canLoadAd(Activity activity);

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isUsable();
}
