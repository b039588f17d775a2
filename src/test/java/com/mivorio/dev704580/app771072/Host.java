package com.mivorio.dev704580.app771072;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does Android's part for the tests and the runner: creates the app's services when they are
 * started or bound, hands a bound service's binder to the screen, delivers the intents the app
 * starts, and runs the main thread. Robolectric's MediaPlayer stands for the device's: every
 * track it is given plays for three seconds.
 */
final class Host {
    static final String P = "com.mivorio.dev704580.app771072.";
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // Each test is a fresh start of the app's process: no receivers or cache maps are left
        // from an earlier test.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "mapsByFile");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
    }

    private static void clearStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binding this intent connects the screen to the real service.
     */
    void bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        try {
            Class<?> type = Class.forName(className);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main thread and delivers the started intents until nothing is left to do.
     */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /**
     * Lets the given time pass on the main thread, delivering what is started meanwhile.
     */
    void runFor(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        run();
    }

    /**
     * Runs until the condition holds; work on other threads gets up to ten seconds.
     */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            run();
        }
    }
}
