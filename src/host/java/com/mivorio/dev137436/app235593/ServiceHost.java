package com.mivorio.dev137436.app235593;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the start and the tests: Robolectric runs no service by
 * itself, so this hands every intent that the app starts to one instance of its service, binds
 * the services that the app binds to those instances, lets MediaPlayer accept any data source and
 * runs the main looper while background threads work.
 */
public final class ServiceHost {
    /** How long the host's player takes a track to last, in ms. */
    public static final int TRACK_MILLIS = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /** Robolectric lists bound intents among the started ones: these are the app's bind-only intents. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /** An intent that the app both starts and binds is listed twice, and started once. */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

    public ServiceHost() {
        forgetLocalBroadcastManager();
        ShadowMediaPlayer.setMediaInfoProvider(ServiceHost::mediaInfo);
        AudioService audio = service(AudioService.class);
        Intent start = new Intent("com.mivorio.dev137436.app235593.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        bind(start, audio);
        bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bind(cache, service(AudioCacheService.class));
        bindOnly.add(new Intent.FilterComparison(start));
        bindOnly.add(new Intent.FilterComparison(cache));
    }

    /**
     * Each run is a new process of the app, which starts with no LocalBroadcastManager; Robolectric
     * keeps statics from one test to the next, with the receivers of earlier screens in them.
     */
    private static void forgetLocalBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Hands each intent started so far to its service. Returns true if there was any. */
    public boolean deliverStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent)) {
                continue;
            }
            any = true;
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                lastStartIds.put(serviceClass, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /**
     * As Android does, destroys a service that is not bound once it has stopped itself, by
     * stopSelf() or by stopSelf(id) of its latest start; the next start creates a new one.
     */
    private synchronized void destroyStoppedServices() {
        Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            boolean bound = entry.getKey() == AudioService.class || entry.getKey() == AudioCacheService.class;
            int stopId = shadow.getStopSelfId();
            if (!bound && shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.getOrDefault(entry.getKey(), 0))) {
                it.remove();
                entry.getValue().destroy();
            }
        }
    }

    /** Delivers started intents and runs the main looper's due work once. */
    public void step() {
        destroyStoppedServices();
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until condition holds, at most timeoutMillis of real time. Returns the condition. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
            step();
        }
        return true;
    }

    /** Steps for about millis of real time, so background threads can finish what they began. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(10);
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Moves the app's clock on, running what falls due, e.g. the elapsed-time ticks. */
    public void advanceClock(long millis) {
        step();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        step();
    }

    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
