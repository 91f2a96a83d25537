/*
 * Opens a voicemail from the voicemail account's message list and checks what happens. It checks
 * the audio download, playback, the loudspeaker switch, calling back and deleting. The static
 * helpers (list, server message, audio file, shadow player) are shared with VVMRowPlayerTest.
 * open() clicks a row, pauses the list, takes the VVMShowMail it started and waits for its media
 * control to become visible. The tests then read the playing state from the player field of the
 * shared view cache.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.core.AppSettings;
import app.core.BusinessLogic;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** A voicemail opened from its list downloads its audio and plays; call back and delete. */
@RunWith(RobolectricTestRunner.class)
public class VVMShowMailTest {
    /**
     * Not annotated as rules themselves. The RuleChain applies them with standin outermost, so the
     * server exists before the screens rule starts.
     */
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /**
     * The voicemail account's id in the store. SUBJECT is built from CALLER, so the same number is
     * both found in the list and expected in the dial intent.
     */
    static final long ACCOUNT = 1005;
    static final String CALLER = "+436641112223", SUBJECT = "Voicemail " + CALLER;

    /** The voicemail account's message list, as the overview opens it, with the voicemail's row shown. */
    static MessageList voicemails(MailScreens screens) {
        Accounts accounts = screens.openAccounts().get();
        BusinessLogic.openMessageList(accounts, 0, ACCOUNT, "Voicemail", true);
        // The activity that Accounts started is expected to be the message list; the cast fails
        // otherwise.
        MessageList list = (MessageList) MailScreens.started(accounts);
        assertTrue(MailScreens.idleUntil(() -> MailScreens.row(list, SUBJECT) != null, 15000));
        // the player prepares the file it is given; Robolectric's player plays any file for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        return list;
    }

    /**
     * Takes the first stored message with SUBJECT. get() throws if there is none, which fails the
     * test.
     */
    static Store.Message onServer(Standin standin) {
        return standin.store().messages.stream().filter(m -> m.subject.equals(SUBJECT)).findFirst().get();
    }

    /** The audio file the app keeps for the voicemail. */
    static File audio(Store.Message voicemail) {
        // The path the app uses for the account's first attachment, by name. The download is
        // expected to land there.
        return new File(BusinessLogic.getAttachmentPath(ACCOUNT, voicemail.attachments.get(0).name));
    }

    /**
     * Reads the private player field by reflection on every call. After pause and resume it
     * therefore follows whichever player the cache holds at that moment.
     */
    static ShadowMediaPlayer player() {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(AppSettings.viewCache, "player"));
    }

    private VVMShowMail open() {
        return open(voicemails(screens), SUBJECT);
    }

    /**
     * The wait for the media control to show stands for the audio being downloaded and prepared,
     * up to 15000 ms.
     */
    private VVMShowMail open(MessageList list, String subject) {
        MailScreens.click(list, subject);
        // as on a device, the list pauses under the voicemail screen, so its rows leave the screen's download alone
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
        VVMShowMail screen = (VVMShowMail) MailScreens.started(list);
        View control = screen.findViewById(R.id.vvm_showmail_mediacontrol);
        assertTrue(MailScreens.idleUntil(() -> control.getVisibility() == View.VISIBLE, 15000));
        return screen;
    }

    @Test
    public void openingAVoicemailDownloadsItsAudioAndPlaysIt() throws IOException {
        Store.Message voicemail = onServer(standin);
        VVMShowMail screen = open();
        // Byte-for-byte equality with the server's attachment, so a partial or altered download
        // fails here.
        assertArrayEquals(voicemail.attachments.get(0).data, Files.readAllBytes(audio(voicemail).toPath()));
        screen.findViewById(R.id.vvm_mediacont_playpause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(audio(voicemail).getPath()), player().getDataSource());
    }

    @Test
    public void aSecondVoicemailPlaysItsOwnAudio() throws IOException {
        // Added before the list is opened, so the list loads both voicemails.
        Store.Message second = standin.store().addVoicemail(ACCOUNT, "+436649998887", 2, System.currentTimeMillis());
        MessageList list = voicemails(screens);
        // Each open pauses the list. Resuming it here puts it back in the state a real return to
        // the list would give, before the second voicemail is opened.
        open(list, SUBJECT).finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
        VVMShowMail screen = open(list, second.subject);
        assertArrayEquals(second.attachments.get(0).data, Files.readAllBytes(audio(second).toPath()));
        screen.findViewById(R.id.vvm_mediacont_playpause).performClick();
        // The data source must be the second voicemail's own file and not the first one's.
        assertEquals(DataSource.toDataSource(audio(second).getPath()), player().getDataSource());
    }

    @Test
    public void theSpeakerButtonMovesPlaybackToTheVoiceCallStreamAndTheChoiceIsKept() {
        VVMShowMail screen = open();
        // Playback starts on the music stream until the speaker button is pressed.
        assertEquals(AudioManager.STREAM_MUSIC, player().getTheAudioStreamType());
        screen.findViewById(R.id.vvm_mediacont_playpause).performClick();
        screen.findViewById(R.id.vvm_mediacont_loudspeaker).performClick();
        assertEquals(AudioManager.STREAM_VOICE_CALL, player().getTheAudioStreamType());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // leaving the screen releases the player; coming back prepares the audio on the chosen stream
        screen.onPause();
        screen.onResume();
        // The stream choice survives the release and re-preparation done by pause and resume.
        assertEquals(AudioManager.STREAM_VOICE_CALL, player().getTheAudioStreamType());
    }

    @Test
    public void callBackDialsTheCaller() {
        VVMShowMail screen = open();
        shadowOf(screen).clickMenuItem(R.id.menu_vvm_showmail_callback);
        // The wait's result is not asserted. The item click below fails on its own if no dialog
        // appeared.
        MailScreens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // the caller's menu lists "call" first
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Uri.decode undoes the escaping of '+' in the tel: URI before comparing with CALLER.
        assertEquals("tel:" + CALLER, Uri.decode(call.getDataString()));
    }

    @Test
    public void deletingAVoicemailRemovesItOnTheServer() {
        Store.Message voicemail = onServer(standin);
        VVMShowMail screen = open();
        shadowOf(screen).clickMenuItem(R.id.menu_vvm_showmail_delete);
        // Accepts the delete confirmation. The screen is then expected to be finishing.
        MailScreens.confirm();
        assertTrue(screen.isFinishing());
        // Both must hold within 15000 ms: the store has moved the message to TRASH, and the mail
        // controller no longer holds its number.
        assertTrue(MailScreens.idleUntil(() -> voicemail.folder == Store.TRASH
                && !MailApp.getMailController().hasMessage(voicemail.number), 15000));
    }
}
