/*
 * Takes the push channel through the Settings entry, SettingsPushChannelProcessor and the
 * SettingsPushChannel chooser. It saves a new choice and opens the chooser again to read it back.
 * As in the account settings test, the chooser's result code is passed to the processor by hand,
 * and the processor finishes once the store has the value.
 */
package at.meldalin.mobilemail.activities.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** The push channel is loaded (71), chosen in SettingsPushChannel and saved (72). */
@RunWith(RobolectricTestRunner.class)
public class PushChannelSettingsTest {
    @Rule
    public Standin standin = Standin.seeded();

    /**
     * Kept between openChannels and the save steps, so receiveResult can reach the processor that
     * started the chooser.
     */
    private SettingsPushChannelProcessor processor;
    private Intent toChannels;

    /** Settings, then its push channel entry: the processor loads the channels and opens the chooser. */
    private SettingsPushChannel openChannels() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference entry = settings.findPreference("SETTINGS_SHOW_PUSH_CHANNEL");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        processor = Robolectric.buildActivity(SettingsPushChannelProcessor.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Waits up to 10000 ms for the channel load to end with the chooser being started.
        assertTrue(Standin.idleUntil(() -> shadowOf(processor).peekNextStartedActivity() != null, 10000));
        toChannels = shadowOf(processor).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsPushChannel.class, toChannels).setup().get();
    }

    @Test
    public void theChosenChannelIsSavedAndReadBack() {
        // a full build: the freemium build leaves the channel out of this screen
        app.settings.AppSettings.clientType = "ANDROID";
        // the app channel is offered for notifications with sound even without vibration
        standin.store().pushVibrate = false;
        SettingsPushChannel channels = openChannels();
        ListPreference channel = (ListPreference) channels.findPreference("SETTINGS_PUSHCHANNEL_CHANNEL");
        // With vibration off in the store, exactly "1" and "3" are offered, and "1" is selected at
        // first.
        assertArrayEquals(new CharSequence[] {"1", "3"}, channel.getEntryValues());
        assertEquals("1", channel.getValue());

        channel.setValue("3");
        // Back is consumed and shows the save prompt rather than leaving at once.
        assertTrue(channels.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        SavePushChannelDialogPreference save = (SavePushChannelDialogPreference) channels.findPreference("SETTINGS_PUSHCHANNEL_DOSAVE");
        ((AlertDialog) save.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(processor).receiveResult(toChannels, shadowOf(channels).getResultCode(), null);
        assertTrue(Standin.idleUntil(processor::isFinishing, 10000));
        // The store holds the channel as a number, so "3" from the list arrives as 3.
        assertEquals(3, standin.store().pushChannel);

        // Opening again builds a new processor that loads from the store, so the value and summary
        // come from the server and not from the earlier screen.
        channel = (ListPreference) openChannels().findPreference("SETTINGS_PUSHCHANNEL_CHANNEL");
        assertEquals("3", channel.getValue());
        assertEquals(channels.getString(R.string.label_pushchannel_j2meandroid), String.valueOf(channel.getSummary()));
    }
}
