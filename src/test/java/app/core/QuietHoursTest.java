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
        settings.notificationsOn = false;
        settings.fromHour = 0;
        settings.tillHour = 24;
        // Hours 0 to 24 on all seven weekdays (127 is bits 0 to 6) cover every moment, so only
        // notificationsOn can make the flag false.
        settings.weekdays = new BitFlags(127);
        MailApp.getMailController().saveSettings(4711, settings);
        assertFalse(BusinessLogic.getScheduleFlags(4711)[0]);
    }
}
