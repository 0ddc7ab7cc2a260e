/*
 * Static helpers only; the private constructor stops instances from being made.
 */
package com.talvebex.app;

/**
 * Null-safe helpers for comparing field values.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    // True when both are null, the same object, or equal by equals.
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
