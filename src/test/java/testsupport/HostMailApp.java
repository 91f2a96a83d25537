/*
 * The Application the Robolectric tests run (src/test/resources/robolectric.properties names it): MailApp
 * itself, ending as a process ends. Robolectric calls onTerminate after each test (no device does) and
 * then creates the next test's MailApp in the same class loader, where the state MailApp.onTerminate
 * released (app.core.AppSettings.releaseState nulls its caches) would still be null; a new process
 * starts with empty ones. So after MailApp's own onTerminate the released caches get fresh empty
 * instances of their own classes, and the start-up flags the roaming, auth and privacy paths set are cleared.
 */
package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;

public class HostMailApp extends MailApp {
    @Override
    public void onTerminate() {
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
            AppSettings.sslVerified = false;
            AppSettings.pushEnabled = false;
            AppSettings.retryDelay = 0;
            app.core.AppSettings.selectedIndex = 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
