package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for started services under Robolectric: builds each service once and
 * hands it the intents that startService recorded, then pumps the main looper until a condition
 * holds.
 */
final class ServiceHarness {
    /**
     * Keyed by class name, so a substitute takes the starts addressed to the real class. The
     * insertion order is also the order in which destroy() runs.
     */
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    /**
     * Shared by all services and incremented before use, so the first start of the run gets id 1.
     */
    private int startId;

    /** Has the recorded starts of one service class handled by another instance, such as a test subclass. */
    void substitute(Class<? extends Service> type, Service service) {
        // This replaces any instance already built for the type. That instance is then no longer
        // destroyed by destroy().
        services.put(type.getName(), service);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate, so each service is created only once, on first use.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Hands the next recorded start to its service, as the system would; false when none. */
    boolean deliverOne() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // Only explicit intents can be delivered: the class is taken from the intent's component.
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        if (service instanceof IntentService) {
            // onHandleIntent is protected. Calling it by reflection runs the work at once on the
            // caller's thread instead of on the IntentService worker.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
        return true;
    }

    /** Hands every recorded start to its service, then runs what the main looper holds. */
    void deliver() throws Exception {
        while (deliverOne()) {
            // next
        }
        ShadowLooper.idleMainLooper();
    }

    /** Delivers starts and runs the main looper until the condition holds (at most 10 s). */
    void await(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock time, not the looper clock. The condition is checked once more after each
        // delivery, so success still wins on the last pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Lets background threads make progress between passes.
            Thread.sleep(10);
        }
    }

    /** Destroys the services, so their receivers leave the shared LocalBroadcastManager. */
    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
