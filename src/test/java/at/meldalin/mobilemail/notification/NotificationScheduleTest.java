package at.meldalin.mobilemail.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.billing.BaseActivity;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.activities.ShowMail;
import testsupport.Standin;

/** An account whose notification schedule (its push settings, request 23) is switched off raises no new-mail notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScheduleTest {
    /**
     * No automatic connect, so the account's setting is changed before the app fetches it.
     */
    @Rule
    public Standin standin = Standin.seeded(false);

    private final Application app = RuntimeEnvironment.getApplication();

    private Notification newMailNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void anAccountWithNotificationsOffIsLeftOut() {
        // A static, so it is cleared before anything is posted.
        BaseActivity.currentActivity = null;
        // Anna switched her account's new-mail notifications off; the app fetches that with its accounts
        standin.store().accounts.get(1001L).syncEnabled = false;
        standin.connect();
        standin.startServices();
        // the seeded mail of the other accounts is notified; Anna's two stay new
        assertTrue(Standin.idleUntil(() -> newMailNotification() != null
                && MailApp.getMailController().getNewMailCount() == 2, 15000));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // Anna's mail arrives first; if it counted, the notification would not open Ben's.
        standin.store().receive(1001, "Dan Weber", "dan@example.org", "Budget draft", "See the numbers.");
        standin.store().receive(1002, "Carla Moser", "carla@example.org", "Concert tickets", "Two for Saturday.");
        assertTrue(Standin.idleUntil(() -> newMailNotification() != null, 15000));
        // only Ben's mail counts: the notification opens it
        Intent open = shadowOf(newMailNotification().contentIntent).getSavedIntent();
        assertEquals(ShowMail.class.getName(), open.getComponent().getClassName());
        // The notification opens Ben's mail, so Anna's was left out.
        assertEquals("Concert tickets", MailApp.getMailController().getMessage(open.getIntExtra("messageID", -1)).subject);
    }
}
