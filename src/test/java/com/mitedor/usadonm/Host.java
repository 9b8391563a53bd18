package com.mitedor.usadonm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out, shared by the start command and the tests: the
 * system creates the app's real services, hands their binders to bindService and each started
 * intent to the service, and the device has mounted storage and plays any track it is given.
 */
final class Host {
    static final int TRACK_MILLIS = 2500;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A new process: the app's and the support library's static state starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mediaCaches", null);
        Audio453610_PlaylistManager.setCurrentPlaylist(null);
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /** The running instance of a service class, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type, controller);
            // The binds the app makes: the player with its START or PLAY intent, the cache plainly.
            String[] actions = type == AudioService.class ? new String[] {
                    "com.mitedor.usadonm.audio.action.START", "com.mitedor.usadonm.audio.action.PLAY" }
                    : type == AudioCacheService.class ? new String[] { null } : new String[0];
            for (String action : actions) {
                Intent intent = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), controller.get().onBind(intent));
            }
        }
        return (T) controller.get();
    }

    /** Ends a service as the system does when it is stopped; the next use creates a new one. */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Hands every intent started so far to its service, without waiting for the work. */
    boolean deliver() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Robolectric records each bindService as a start too; the app starts its two bound
                // services only with an action, so an intent without one is such a record.
                if (intent.getAction() == null && (type == AudioService.class || type == AudioCacheService.class)) {
                    continue;
                }
                service(type);
                ServiceController<? extends Service> controller = services.get(type);
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** Runs the main looper, the services' intents and their worker threads until all is quiet. */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry
                    : new LinkedHashMap<>(services).entrySet()) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        destroy(service.getClass());
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy = (shadowOf(app).peekNextStartedService() != null
                    || !shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    /** Settles until the condition holds, giving background tasks real time; fails after 10 s. */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the device's clock run, as while a track plays. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }
}
