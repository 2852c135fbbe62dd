/*
 * Drives the app's services under Robolectric for the tests. Each service class gets one
 * ServiceController, kept from its first use until stop or close, so repeated starts and binds
 * reach the same instance as on a device. runUntil alternates three steps: idling the main looper,
 * starting the services the app asked for, and sleeping for real so worker threads and the HTTP
 * server can progress. The recorder collects the AudioCache broadcasts, which tests then filter
 * with broadcasts(name).
 */
package com.belvotor.laguwannaonelengkap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the audio cache under Robolectric, for the tests and the example: it
 * starts and binds services as Android does, starts each service that the app asks Android to
 * start (Robolectric only records those requests), lets the main looper and the worker threads
 * run, and records every AudioCache broadcast.
 */
final class AndroidHost {

    static final String ACTION = "com.belvotor.laguwannaonelengkap.AudioCache.action.";
    static final String BROADCAST = "com.belvotor.laguwannaonelengkap.AudioCache.broadcast.";
    static final String EXTRA = "com.belvotor.laguwannaonelengkap.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The AudioCache broadcasts in the order they were received, on the main thread.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Keyed by class name. Insertion order is kept, so close destroys services in the order they
     * were created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Each start command gets the next id, as Android gives every start a new one.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    AndroidHost() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        // A broadcast that carries the default category, as WorkerService.send adds, matches only
        // a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create() runs onCreate once, and later starts reuse this controller.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Gives the intent's service a start command, creating the service first if it isn't running.
     */
    Service start(Intent intent) {
        // The controller gets this intent before startCommand, so the service sees this request
        // and not the intent it was built with.
        return controller(intent).withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * An AudioCache action for the service, such as DOWNLOAD.
     */
    Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction(ACTION + name);
    }

    /**
     * Binds to AudioCacheService as a client in the package does and returns what the binder gives.
     */
    AudioCacheService bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Calling onBind directly skips ServiceConnection. The cast holds only for a service whose
        // onBind returns a ServiceBinder.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller(intent).get().onBind(intent);
        return (AudioCacheService) binder.getService();
    }

    /**
     * Android stops the service, as when the system or the app stops it.
     */
    void stop(Class<? extends Service> service) {
        // The service must be running. Removing its controller makes a later start create a new
        // instance.
        services.remove(service.getName()).destroy();
    }

    /**
     * Lets the main looper (its clock moving on) and the workers run, starting each service the
     * app asks for, until done holds; fails after about ten seconds.
     */
    void runUntil(BooleanSupplier done) {
        // 2000 rounds of a 5 ms real sleep give the ten seconds. Each round also moves the main
        // looper's clock on by 10 ms, which fires any messages now due.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            // getNextStartedService takes each request off Robolectric's list, so each is started
            // once. A service started here may ask for more, and the loop starts those too.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
            }
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The message lists every broadcast so far, to show how far the work got.
        fail("the work did not finish; broadcasts: " + broadcasts);
    }

    /**
     * The AudioCache broadcasts so far with the given name, such as DOWNLOADED.
     */
    List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Stops every service still running and stops recording.
     */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
