/*
 * The Application the Robolectric tests run (src/test/resources/robolectric.properties names it): MailApp
 * itself, ending as a process ends. Robolectric calls onTerminate after each test (no device does) and
 * then creates the next test's MailApp in the same class loader, where everything static the test left
 * would still be there; a new process starts afresh. So after each test:
 * - the activities and services the test left alive are ended (paused, stopped, destroyed) and the main
 *   looper idled, so no screen's handlers, receivers or timers run into the next test (closeAll, which
 *   Standin calls before it stops the connection, and onTerminate for tests without Standin);
 * - MailApp's connection is stopped and its thread waited for (stopConnection; MailApp.onTerminate only
 *   drops it, and its thread would go on retrying and calling back into the next test's app);
 * - the caches MailApp.onTerminate released (app.core.AppSettings.releaseState nulls them) get fresh empty
 *   instances of their own classes;
 * - the static fields of the classes holding the app's global state (STATE) that hold a value (null, a
 *   string, a number, a flag) get back the value they had when the first MailApp of this class loader was
 *   created.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowInstrumentation;

import app.net2.Connection;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

public class HostMailApp extends MailApp {
    /**
     * Only static non-final fields of these classes are reset, and only those whose first value
     * was null, a string, a boxed number, a flag or a char.
     */
    private static final Class<?>[] STATE = { app.settings.AppSettings.class, app.core.AppSettings.class, MailService.class,
            app.billing.BaseActivity.class, app.core.BusinessLogic.class, app.core.FreemiumManager.class, app.core.MediaCapture.class,
            app.request.MessageUpdateRequest.class, app.services.ServiceLocator.class, at.meldalin.mobilemail.net.UploadService.class,
            at.meldalin.mobilemail.notification.Widget.class, at.meldalin.mobilemail.activities.settings.SettingsPushChannel.class };
    /**
     * Set once, by the first MailApp of this class loader, and kept across the later ones. The
     * LinkedHashMap restores fields in the order they were read.
     */
    private static Map<Field, Object> fresh;

    private static final List<Activity> alive = new ArrayList<>();
    private static final Set<Activity> started = new HashSet<>(), resumed = new HashSet<>();

    @Override
    public void onCreate() {
        // The snapshot is taken before super.onCreate, so it holds the values the classes had
        // before the app first ran.
        if (fresh == null) {
            // app.settings.AppSettings reads its server address from appContext as it loads
            MailApp.appContext = getApplicationContext();
            fresh = new LinkedHashMap<>();
            try {
                for (Class<?> c : STATE)
                    for (Field f : c.getDeclaredFields()) {
                        // Final fields are skipped because set() on them would fail.
                        if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                            continue;
                        f.setAccessible(true);
                        Object v = f.get(null);
                        // Other objects are left out: keeping the reference would not bring back
                        // their contents.
                        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character)
                            fresh.put(f, v);
                    }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // These lists are static and each test gets a new app, so anything left from the last app
        // is dropped here. The callbacks are registered again on each new app.
        alive.clear();
        started.clear();
        resumed.clear();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) {
                alive.add(a);
            }

            public void onActivityStarted(Activity a) {
                started.add(a);
            }

            public void onActivityResumed(Activity a) {
                resumed.add(a);
            }

            public void onActivityPaused(Activity a) {
                resumed.remove(a);
            }

            public void onActivityStopped(Activity a) {
                started.remove(a);
            }

            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            public void onActivityDestroyed(Activity a) {
                alive.remove(a);
                started.remove(a);
                resumed.remove(a);
            }
        });
        super.onCreate();
    }

    /** Ends the activities (newest first) and the services the test left alive, then idles the main looper. */
    public static void closeAll() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        try {
            // performStop is reached through reflection. Its (boolean, String) signature must
            // match the Android framework Robolectric runs, or this throws NoSuchMethodException.
            Method stop = Activity.class.getDeclaredMethod("performStop", boolean.class, String.class);
            stop.setAccessible(true);
            while (!alive.isEmpty()) {
                // The last created is ended first, as a back stack unwinds.
                Activity a = alive.get(alive.size() - 1);
                // Only the steps the activity is still due get run, so no pause or stop runs
                // twice.
                if (resumed.contains(a))
                    instrumentation.callActivityOnPause(a);
                if (started.contains(a))
                    stop.invoke(a, true, "closeAll");
                instrumentation.callActivityOnDestroy(a);
                // Removed here even if no destroyed callback ran, so the loop always ends.
                alive.remove(a);
            }
            List<Thread> workers = new ArrayList<>();
            while (!HostService.alive.isEmpty()) {
                // The newest service is ended first.
                Service s = HostService.alive.get(HostService.alive.size() - 1);
                // the mail service's worker threads end after its onDestroy quits their loopers
                if (s instanceof MailService)
                    for (String name : new String[] { "requestThread", "responseThread" })
                        workers.add((Thread) field(MailService.class, name).get(s));
                s.onDestroy();
                // Removed here even if the shadow's onDestroy did not run, so the loop always
                // ends.
                HostService.alive.remove(s);
            }
            awaitEnd(workers);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs whatever the ends posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops MailApp's connection and waits until its thread has ended (a response it is still handling
     * would reach the next test's app); again if the connection's last callbacks started a new one.
     */
    public static void stopConnection() {
        try {
            // Bounded to 5 rounds: the stopped connection's last callbacks may start another one,
            // and each round stops the newest.
            for (int i = 0; i < 5 && MailApp.netIo != null; i++) {
                Connection c = MailApp.netIo;
                Object writer = field(Connection.class, "writerThread").get(c);
                // The thread is captured before stopNetIo, which may clear MailApp.netIo.
                List<Thread> thread = List.of((Thread) field(writer.getClass(), "thread").get(writer));
                MailApp.stopNetIo(0);
                // from its waits before the next attempt straight to its shutdown check
                thread.get(0).interrupt();
                c.signalReady();
                awaitEnd(thread);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits (at most 10 s in all) until these threads have ended, so none of them works on into the next test. */
    static void awaitEnd(List<Thread> threads) {
        // One deadline covers all the threads, not 10 s each. Math.max keeps the wait at least 1
        // ms: once the deadline has passed, join(1) still returns at once, whereas join(0) would
        // wait forever.
        long end = System.currentTimeMillis() + 10000;
        try {
            for (Thread t : threads)
                if (t != null)
                    t.join(Math.max(1, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The remaining threads are then not waited for.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onTerminate() {
        closeAll();
        // MailApp.onTerminate drops the connection without stopping it
        stopConnection();
        // The class of each cache is recorded before super.onTerminate nulls it, so a fresh
        // instance of the same class can be made afterwards.
        Map<Field, Class<?>> held = new LinkedHashMap<>();
        try {
            for (Field f : app.core.AppSettings.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                Object v = f.get(null);
                if (v != null)
                    held.put(f, v.getClass());
            }
            super.onTerminate();
            for (Map.Entry<Field, Class<?>> e : held.entrySet())
                if (e.getKey().get(null) == null)
                    e.getKey().set(null, e.getValue().getDeclaredConstructor().newInstance());
            // Restored after super.onTerminate, so anything it set is overwritten by the first
            // app's values.
            for (Map.Entry<Field, Object> e : fresh.entrySet())
                e.getKey().set(null, e.getValue());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
