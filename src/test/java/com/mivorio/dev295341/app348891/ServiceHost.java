/*
 * Runs AudioService, AudioCacheService and the services the app starts, inside a Robolectric test,
 * as the system would. The constructor must run before any screen binds. It clears the shared
 * LocalBroadcastManager, creates one instance of each of the two services and registers their
 * binders with the shadow application, so every bindService reaches those instances.
 * runStartedServices then works through Robolectric's queue of started intents and idles the main
 * looper after each one.
 */
package com.mivorio.dev295341.app348891;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app's services under Robolectric: binds the screens to one
 * running AudioService and AudioCacheService, and runs the services the app starts, in order.
 */
final class ServiceHost {
    final AudioService audio;
    final AudioCacheService cache;

    ServiceHost() {
        // A fresh LocalBroadcastManager, without the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // create() runs onCreate. These two instances serve both the bindings and the started
        // commands, so both share their state.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // onBind(null) is called once, here, so every later bind gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs every service started so far, and those they start, then idles the main thread. */
    void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while this loop runs are added to the queue, so they are handled in the
        // same pass. The loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // A start of either service that carries no action is skipped as well, since it looks
            // the same as a bind.
            if (intent.getAction() == null && (type == AudioService.class || type == AudioCacheService.class)) {
                // Robolectric lists bindService's intents here too: binding starts no command.
                continue;
            } else if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a fresh instance, and its request runs on this thread through
                // handle, not on a worker thread.
                handle(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs one request on an IntentService in this thread, as its worker would. */
    static void handle(IntentService service, Intent intent) throws Exception {
        // The method is looked up on IntentService because it is protected there. invoke still
        // runs the subclass override, and any exception it throws comes back wrapped in
        // InvocationTargetException.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }
}
