package com.talvebex.app;

/**
 * Track info loading that outlives one request. Audio198885 drops its loader when the cache
 * service disconnects; it loads nothing through it yet.
 */
final class InfoLoader {
}
