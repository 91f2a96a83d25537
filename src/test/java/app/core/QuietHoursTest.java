package app.core;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.meldalin.mobilemail.MailApp;

/** Notification settings stored with an account (as after a restart) still decide whether new mail notifies. */
@RunWith(RobolectricTestRunner.class)
public class QuietHoursTest {
    @Test
    public void storedSettingsThatSwitchNotificationsOffAreObeyed() {
        AccountSettings2 settings = new AccountSettings2();
        settings.syncEnabled = false;
        settings.port = 0;
        settings.timeout = 24;
        settings.account = new BitFlags(127);
        MailApp.getMailController().saveSettings(4711, settings);
        assertFalse(BusinessLogic.getScheduleFlags(4711)[0]);
    }
}
