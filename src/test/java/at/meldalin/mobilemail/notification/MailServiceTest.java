package at.meldalin.mobilemail.notification;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.settings.AppSettings;
import at.meldalin.mobilemail.MailApp;
import testsupport.Standin;

/** MailService's periodic check stops the service and its connection once the app has been out of sight for ten minutes. */
@RunWith(RobolectricTestRunner.class)
public class MailServiceTest {
    @Rule
    public Standin standin = Standin.seeded();

    /** Moves the clock on a minute at a time (the check's period), up to the given minutes, until cond holds. */
    private static boolean minutesUntil(BooleanSupplier cond, int minutes) {
        // Each step moves the clock one minute, then gives the posted work up to a second to run.
        for (int i = 0; i < minutes; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            if (Standin.idleUntil(cond, 1000))
                return true;
        }
        return false;
    }

    @Test
    public void theServiceStopsItselfAndItsConnectionWhenTheAppIsUnused() {
        standin.startServices();
        assertTrue(MailService.isRunning());
        // the app was last in sight eleven minutes ago and is in the background now
        AppSettings.lastSyncTime = System.currentTimeMillis() - 11 * 60 * 1000;
        // No running processes listed means the app counts as in the background.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());

        // the first checks after a start only reschedule themselves (for ten seconds)
        assertTrue("the service did not stop", minutesUntil(() -> !MailService.isRunning(), 20));
        // The connection must go with the service.
        assertNull(MailApp.netIo);
    }
}
