/*
 * Picks one interstitial provider out of a fixed array by checking each one's priority, enabled
 * and usable flags and whether it can load for the activity. loadAds runs that choice, and reset
 * passes on to every provider in the array.
 */
package com.talvebex.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: consults the interstitial providers. No ad SDK is part of this app: both providers report
 * DISABLED, so no provider is chosen and the ad layout stays empty.
 */
final class AdHelper {
    private static final InterstitialHelperBase[] providers = {
            new AppBrainInterstitialHelper(), new NullInterstitialHelper()
    };

    private AdHelper() {
    }

    // The enabled, usable provider with the highest priority that can load an ad, or null.
    static InterstitialHelperBase chooseProvider(Activity activity) {
        InterstitialHelperBase chosen = null;
        for (InterstitialHelperBase provider : providers) {
            // The checks run left to right, so canLoadAd is asked only of providers that passed
            // the cheaper ones. Strict greater-than keeps the earlier provider in the array when
            // two share a priority.
            if (provider.getPriority() != AdPriority.DISABLED && provider.isEnabled() && provider.isUsable()
                    && provider.canLoadAd(activity) && (chosen == null || provider.getPriority() > chosen.getPriority())) {
                chosen = provider;
            }
        }
        return chosen;
    }

    // Stand-in for the ad loading: with no ad SDK there is nothing to put in adLayout, and with
    // both providers disabled none is chosen anyway.
    static void loadAds(Activity activity, LinearLayout adLayout) {
        chooseProvider(activity);
    }

    static void reset() {
        for (InterstitialHelperBase provider : providers) {
            provider.reset();
        }
    }
}
