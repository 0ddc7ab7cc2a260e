/*
 * Stands in for the Android system under Robolectric. It creates each service class once and
 * reuses it, and it points binds for the two audio services at their binders. It also drains the
 * intents started through the application by calling straight into the cached services.
 * Construction resets process-wide state, so each test makes its own Host first. After a step that
 * may start a service, a test calls run(), or runUntil() when the work runs on another thread.
 */
package com.talvebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: keeps one instance of each service, answers binds to
 * AudioService and AudioCacheService, and runs every started intent as the system would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a bind and every later started intent for one class reach the same
     * object for as long as this Host lives.
     */
    private final Map<String, Service> services = new HashMap<>();

    Host() {
        // The broadcast manager is a process-wide singleton: a new one keeps earlier tests'
        // receivers and broadcasts away.
        try {
            // Nulling the static field makes the next getInstance call build a new manager; a
            // failed lookup fails the test right here.
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Cache maps are registered process-wide too.
        AudioCacheService.registerCacheMap(AudioService.CACHE_KEY, null);
        // service() runs onCreate before onBind is called, and Robolectric then hands this binder
        // to every bindService call for the component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        // Matched on an intent with the START action and this class, so only bind intents equal to
        // it get this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.talvebex.app.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /**
     * Creates on the first request and caches; the unchecked cast holds because only an object
     * built from a class is stored under that class's name.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    // Collects the local broadcasts of these actions from now on.
    List<Intent> listen(String... actions) {
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so entries appear
        // only when the looper idles, as run() does; the receiver is never unregistered.
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must hold every category of an intent, so broadcasts carrying the default
        // category would miss without this; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    // Runs the started intents until done says so, for at most ten seconds, for work on other threads.
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 500 passes of 20 ms make the ten seconds; done is tested before each pass, so finished
        // work returns before any sleep.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            run();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not done in ten seconds");
        }
    }

    // Runs the started intents, idling the main looper between them, until none is left.
    // Robolectric lists bind intents there too; both services take their START as a no-op.
    void run() {
        // Idling first lets work already posted start its services before the queue is read;
        // idling after each intent delivers what it posted before the next one runs.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            handle(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs one started intent in its service, leaving what it posts to the main looper.
    void handle(Intent intent) {
        try {
            // The intent must name its component, and that class must extend Service, or this
            // throws.
            final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // Looked up on IntentService but invoked on the subclass, so the override runs
                // synchronously on the test thread rather than being queued to the service's
                // worker thread.
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // A throw inside the service arrives wrapped in InvocationTargetException and fails
            // the test the same way.
            throw new AssertionError(e);
        }
    }
}
