/*
 * Holds the priority constants that AdHelper compares when it chooses a provider.
 */
package com.talvebex.app;

/**
 * Interstitial provider priorities; a higher value is consulted first, DISABLED never.
 */
final class AdPriority {
    static final int DISABLED = 0;

    private AdPriority() {
    }
}
