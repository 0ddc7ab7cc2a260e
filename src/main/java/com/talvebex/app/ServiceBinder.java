/*
 * Lets a client in the same process reach the service object without keeping the service alive.
 */
package com.talvebex.app;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so get() gives
 * null once the service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Callers must check the result of serviceRef.get() for null before they use it.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
