/*
 * Defines an interstitial ad provider named "appbrain" that is switched off in every respect: it
 * reports disabled priority and answers false to being enabled, usable, and able to load or show
 * an ad.
 */
package com.talvebex.app;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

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
