/*
 * Walks an account's settings through the same screens a user takes: the Settings list, the
 * account entry, SettingsProcessor and then SettingsAccount. The processor loads what is missing,
 * starts the editor and finishes only after a save reaches the server. Robolectric does not pass
 * results between activities built separately, so saveWithBack hands the editor's result code to
 * the processor by hand. That is why processor and toEditor are kept as fields between the
 * helpers. The tests cover saving and reloading, an edit made after pause and resume, an account
 * type with only a name, and a load the server refuses.
 */
package at.meldalin.mobilemail.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppSettings;
import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** An account's settings are loaded (122, 23), edited in SettingsAccount and saved (120, 30). */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Rule
    public Standin standin = Standin.seeded();

    /**
     * Set by openProcessor and read later by saveWithBack, so a test must open the processor
     * before saving.
     */
    private SettingsProcessor processor;
    /**
     * The intent the processor used to start the editor. receiveResult needs it to match the
     * result to that request.
     */
    private Intent toEditor;

    /** Settings, then the account's entry: the processor loads what is missing. */
    private void openProcessor(String address) {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen accounts = (PreferenceScreen) settings.findPreference("SETTINGS_SHOW_ACCOUNTS");
        for (int i = 0; i < accounts.getPreferenceCount(); i++) {
            Preference p = accounts.getPreference(i);
            // Entries are matched by their summary, which shows the address. Every matching entry
            // is clicked.
            if (address.equals(String.valueOf(p.getSummary())))
                p.getOnPreferenceClickListener().onPreferenceClick(p);
        }
        processor = Robolectric.buildActivity(SettingsProcessor.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** ... and opens the editor once both settings are there. */
    private SettingsAccount openEditor(String address) {
        return editorController(address).get();
    }

    private ActivityController<SettingsAccount> editorController(String address) {
        openProcessor(address);
        // Waits up to 10000 ms for the processor to finish loading and start the editor.
        assertTrue(Standin.idleUntil(() -> shadowOf(processor).peekNextStartedActivity() != null, 10000));
        toEditor = shadowOf(processor).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsAccount.class, toEditor).setup();
    }

    /** Back asks whether to save; "yes" saves, and the processor finishes once the server has the settings. */
    private void saveWithBack(SettingsAccount editor) {
        // Back is consumed and brings up the save prompt instead of simply closing the editor.
        assertTrue(editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        SaveSettingsAccountDialogPreference save = (SaveSettingsAccountDialogPreference) editor.findPreference("SETTINGS_ACCOUNT_DOSAVE");
        ((AlertDialog) save.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, after which the editor is expected to be
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        shadowOf(processor).receiveResult(toEditor, shadowOf(editor).getResultCode(), null);
        // The processor finishes only once the server has the settings, so the store can be read
        // right after this.
        assertTrue(Standin.idleUntil(processor::isFinishing, 10000));
    }

    @Test
    public void editedSignatureAndSyncAreSavedAndComeBackOnTheNextLoad() {
        SettingsAccount editor = openEditor("ben@standin.test");
        CheckBoxPreference sync = (CheckBoxPreference) editor.findPreference("SETTINGS_NOTIF_NTFON");
        assertTrue(sync.isChecked());
        ((EditTextPreference) editor.findPreference("SETTINGS_ACCOUNT_SIGNATURETEXT")).setText("Regards, Ben");
        sync.setChecked(false);

        saveWithBack(editor);
        Store.Account ben = standin.store().accounts.get(1002L);
        assertEquals("Regards, Ben", ben.signature);
        assertFalse(ben.syncEnabled);

        // the next load, as after a restart: nothing of it held in memory
        AppSettings.setAccountSettings(1002, null);
        // Both cached pieces are cleared, so the reopened editor can only show what the server
        // returns.
        AppSettings.setAccountInfo(1002, null);
        editor = openEditor("ben@standin.test");
        assertEquals("Regards, Ben", ((EditTextPreference) editor.findPreference("SETTINGS_ACCOUNT_SIGNATURETEXT")).getText());
        assertFalse(((CheckBoxPreference) editor.findPreference("SETTINGS_NOTIF_NTFON")).isChecked());
    }

    /** An edit made after the editor was left for a moment and came back is still asked about and saved. */
    @Test
    public void anEditAfterLeavingTheEditorForAMomentIsSaved() {
        // pause() then resume() leaves the editor and returns to it before the edit is made, so
        // the save prompt must still pick up that edit.
        SettingsAccount editor = editorController("ben@standin.test").pause().resume().get();
        ((EditTextPreference) editor.findPreference("SETTINGS_ACCOUNT_SIGNATURETEXT")).setText("Regards, Ben");
        saveWithBack(editor);
        assertEquals("Regards, Ben", standin.store().accounts.get(1002L).signature);
    }

    @Test
    public void aFacebookAccountOffersOnlyItsName() {
        SettingsAccount editor = openEditor("anna.berger");
        assertNotNull(editor.findPreference("SETTINGS_ACCOUNT_NAME"));
        for (String key : new String[] {"SETTINGS_PREFSCR_ACCSETS", "SETTINGS_PREFSCR_NOTSETS", "SETTINGS_ACCOUNT_SIGNATURETEXT",
                "SETTINGS_ACCOUNT_DISPLAYNAME", "SETTINGS_ACCOUNT_AUTODELON"})
            assertNull(key, editor.findPreference(key));
    }

    @Test
    public void aLoadTheServerRefusesShowsItsMessageAndOpensNoEditor() {
        // the account's server settings arrived with the init; its sync settings are fetched now
        assertTrue(Standin.idleUntil(() -> AppSettings.getAccountSettings(1002) != null, 10000));
        // Removed after its settings have arrived, so only the sync-settings request made by the
        // processor meets a missing account.
        standin.store().accounts.remove(1002L);
        openProcessor("ben@standin.test");

        assertTrue(Standin.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.diag_message)).getText().toString();
        // The expected text goes through Html.fromHtml, as the shown message is rendered from
        // HTML. It is the error prefix plus the server's " unknown account".
        assertEquals(Html.fromHtml(processor.getString(R.string.label_settingsprocessor_onerror_prefix) + " unknown account").toString(), message);
        // On a refused load, no editor is started.
        assertNull(shadowOf(processor).getNextStartedActivity());
    }
}
