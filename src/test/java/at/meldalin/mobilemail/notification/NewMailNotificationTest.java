package at.meldalin.mobilemail.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.billing.BaseActivity;
import app.core.MailMessage;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.activities.ShowMail;
import at.meldalin.mobilemail.net.gcm.MyGcmListenerService;
import server.Store;
import testsupport.Standin;

/**
 * New mail on the server reaches the app (a Firebase wake-up push or the server's own
 * push 55), MailService stores it and the new-mail notification opens that message.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {
    @Rule
    public Standin standin = Standin.seeded();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noScreenOnTop() {
        // A static, so it would otherwise carry the activity of an earlier test.
        BaseActivity.currentActivity = null;
    }

    private Notification newMailNotification() {
        // Notification id 1 is the new-mail notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Starts MailService as the app asked and waits until the seeded mail's (and voicemail's) notification is out. */
    private void serviceRunsAndSeedMailNotified() {
        standin.startServices();
        assertTrue(MailService.isRunning());
        // Waits until every seeded message is stored and none counts as new, so later checks see
        // only the new mail. The seeded notification is then cleared so the next lookup cannot
        // find it.
        assertTrue("no notification for the seeded mail", Standin.idleUntil(() -> newMailNotification() != null
                && standin.store().messages.stream().allMatch(m -> MailApp.getMailController().hasMessage(m.number))
                && MailApp.getMailController().getNewMailCount() == 0, 15000));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private void firebasePush() {
        // The intent action Firebase messaging delivers; the "mail" type marks a new-mail wake-up.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("from", "1234567890");
        push.putExtra("type", "mail");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
    }

    /** The message the new-mail notification opens, once it is posted. */
    private MailMessage opened(String subject) {
        assertTrue("no new-mail notification", Standin.idleUntil(() -> newMailNotification() != null, 15000));
        Intent open = shadowOf(newMailNotification().contentIntent).getSavedIntent();
        assertEquals(ShowMail.class.getName(), open.getComponent().getClassName());
        // -1 when the extra is missing.
        MailMessage m = MailApp.getMailController().getMessage(open.getIntExtra("messageID", -1));
        assertNotNull(m);
        assertEquals(subject, m.subject);
        return m;
    }

    @Test
    public void aFirebasePushStartsTheServiceOrRefreshesAndTheNewMailIsNotified() {
        // the service the init asked for is not running yet: the push starts it, for a push sync
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) { }
        firebasePush();
        Standin.idleUntil(() -> true, 0);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(MailService.class.getName(), start.getComponent().getClassName());
        assertEquals(2, start.getIntExtra("type", -1));
        // The push takes a wake lock to keep the device up until the service runs.
        assertNotNull(MailApp.wakeLock);
        serviceRunsAndSeedMailNotified();

        // while it runs, a push makes it refresh the folders: mail the server got silently arrives
        standin.store().addMail(1002, Store.INBOX, "Carla Moser", "carla@example.org", "Ben Kraus",
                "ben@standin.test", "Concert tickets", "Two tickets for Saturday.", System.currentTimeMillis());
        firebasePush();
        opened("Concert tickets");
    }

    @Test
    public void newMailPushedByTheServerRaisesTheNotificationThatOpensIt() {
        serviceRunsAndSeedMailNotified();
        // receive makes the server push the mail to the app.
        standin.store().receive(1001, "Dan Weber", "dan@example.org", "Train delayed", "I will be late.");
        MailMessage m = opened("Train delayed");
        assertEquals(1001, m.accountId);
        assertEquals("Dan Weber", shadowOf(newMailNotification()).getContentTitle());
        // swiping it away tells the app's own receiver (API 26+ delivers no implicit broadcast to it)
        assertEquals(app.getPackageName(), shadowOf(newMailNotification().deleteIntent).getSavedIntent().getPackage());
    }
}
