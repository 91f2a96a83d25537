/*
 * Plays a voicemail from its row in the voicemail account's message list, reusing
 * VVMShowMailTest's helpers for the list, the server message, the audio file and the shadow
 * player. The test taps the row's player view and waits until the shared view cache reports
 * playback. It then compares the downloaded bytes with the server's attachment. Last, it
 * rebroadcasts the list update, checks that the rebound row still marks the playing voicemail, and
 * taps again to pause.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;

import app.core.AppSettings;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.VvmRowPlayerView;
import server.Store;
import testsupport.Standin;

/** A voicemail played from its row in the message list; the row's button toggles playback. */
@RunWith(RobolectricTestRunner.class)
public class VVMRowPlayerTest {
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    /**
     * The player is the first child of the row's icon container. Its play/stop button is looked up
     * again on each call, because a list reload can rebind the row.
     */
    private static View playButton(MessageList list) {
        return MailScreens.row(list, VVMShowMailTest.SUBJECT).iconContainer.getChildAt(0).findViewById(R.id.vvm_rowplayer_playstopbutton);
    }

    @Test
    public void theRowLoadsTheVoicemailDownloadsItsAudioAndPlaysItThenPausesOnTheNextTap() throws IOException {
        Store.Message voicemail = VVMShowMailTest.onServer(standin);
        MessageList list = VVMShowMailTest.voicemails(screens);
        // Kept as a reference from before the reload. The second tap at the end goes to this same
        // view.
        View player = MailScreens.row(list, VVMShowMailTest.SUBJECT).iconContainer.getChildAt(0);
        assertTrue(player instanceof VvmRowPlayerView);
        // the voicemail is not loaded yet: the tap fetches it, then downloads the audio, then plays it
        player.performClick();
        // 15000 ms covers all three steps the tap starts: fetching the message, downloading its
        // audio and starting the player.
        assertTrue(MailScreens.idleUntil(() -> AppSettings.viewCache.isPlaying(), 15000));
        assertArrayEquals(voicemail.attachments.get(0).data, Files.readAllBytes(VVMShowMailTest.audio(voicemail).toPath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, VVMShowMailTest.player().getState());
        assertEquals(DataSource.toDataSource(VVMShowMailTest.audio(voicemail).getPath()), VVMShowMailTest.player().getDataSource());
        // a list reload binds the row again: it still shows the voicemail that plays
        Intent reload = new Intent("at.meldalin.mobilemail.APP_UPDATEMSGLISTADAPATER").setPackage(list.getPackageName());
        list.sendBroadcast(reload);
        // The condition is never true, so this only runs queued work for 1000 ms to let the rebind
        // finish.
        MailScreens.idleUntil(() -> false, 1000);
        assertTrue(playButton(list).isSelected());
        // A second tap on a playing row pauses rather than stops, as the PAUSED state shows.
        player.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, VVMShowMailTest.player().getState());
    }
}
