package com.obrivik.tripmaster;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helper: runs a button's action on the main thread while the host's clock runs, as a device's does.
 * The app's progress HUD (unnamed.ActivityView.show) runs a nested Looper.loop() on the main thread that a
 * message delayed by 50 ms ends by throwing, an exception the app catches. Under Robolectric the clock stands
 * still while the main thread waits there, and Robolectric's Looper.loop() takes the exception as a crash of
 * the main looper and parks the thread. While run(action) runs, a second thread moves the clock on in step
 * with real time, so the delayed message comes, and lets a main looper parked so go on: its loop() returns
 * as the nested loop's end, and the action goes on from there.
 */
public final class HostClock {
    private static final long STEP_MS = 10;
    private static volatile boolean running;

    private HostClock() {
    }

    public static void run(Runnable action) {
        MainLooperControl control = new MainLooperControl();
        Thread ticker = new Thread(() -> {
            while (running) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MS));
                control.resumeIfParked();
                try {
                    Thread.sleep(STEP_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "host clock");
        running = true;
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        ticker.setDaemon(true);
        ticker.start();
        try {
            action.run();
        } finally {
            running = false;
            try {
                ticker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
    }

    /** The main looper's control in Robolectric 4.18: its state, and the queue of tasks a parked looper runs. */
    private static final class MainLooperControl {
        private final Object service, lock, crashed, paused, resume;
        private final Field state;
        private final BlockingQueue<Object> tasks;

        @SuppressWarnings("unchecked")
        MainLooperControl() {
            try {
                Field f = ShadowPausedLooper.class.getDeclaredField("looperControlService");
                f.setAccessible(true);
                service = f.get(Shadow.extract(Looper.getMainLooper()));
                Class<?> cls = service.getClass();
                lock = field(cls, "lock").get(service);
                state = field(cls, "state");
                tasks = (BlockingQueue<Object>) field(cls, "controlQueue").get(service);
                Class<?> states = Class.forName(cls.getName() + "$State", false, cls.getClassLoader());
                crashed = enumValue(states, "CRASHED");
                paused = enumValue(states, "PAUSED");
                Class<?> task = Class.forName(cls.getName() + "$CancelableRunnableFuture", false, cls.getClassLoader());
                resume = Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { task }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "run":
                            synchronized (lock) {
                                state.set(service, paused);
                            }
                            return null;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }

        private static Object enumValue(Class<?> cls, String name) {
            for (Object v : cls.getEnumConstants())
                if (((Enum<?>) v).name().equals(name))
                    return v;
            throw new IllegalStateException(name);
        }

        void resumeIfParked() {
            try {
                synchronized (lock) {
                    if (state.get(service) != crashed)
                        return;
                }
                if (!tasks.contains(resume))
                    tasks.put(resume);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
