/*
 * Acts as a do-nothing interstitial helper that reports disabled priority and answers false to
 * every enablement, usability, load and show check.
 */
package com.talvebex.app;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {
    /**
     * Empty because the helper holds no ad state to clear.
     */
    @Override
    protected final void reset() {
    }

    @Override
    protected final int getPriority() {
        return AdPriority.DISABLED;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean canLoadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isUsable() {
        return false;
    }
}
