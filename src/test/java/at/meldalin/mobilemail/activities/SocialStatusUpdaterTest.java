package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** A status written from the feed's status box, with or without a photo, is posted and shows in the feed. */
@RunWith(RobolectricTestRunner.class)
public class SocialStatusUpdaterTest {
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    @Test
    public void postedStatusShowsInTheFeed() {
        SocialNewsfeed feed = SocialNewsfeedTest.openFeed(screens, "anna.berger");
        assertTrue(SocialNewsfeedTest.shows(feed, "Back from the Alps"));
        // Tapping the status box does not edit in place; it starts the updater as a new activity.
        feed.findViewById(R.id.social_statusupdater_edittext).performClick();
        SocialStatusUpdater updater = (SocialStatusUpdater) MailScreens.started(feed);
        ((EditText) updater.findViewById(R.id.social_statusupdater_content)).setText("Off to the lake tomorrow");
        updater.findViewById(R.id.social_statusupdater_buttonDoShare).performClick();
        // The updater closes itself after sharing.
        assertTrue(updater.isFinishing());
        assertTrue(SocialNewsfeedTest.shows(feed, "Off to the lake tomorrow"));
        // Account 1003 is the Facebook account that the "anna.berger" feed belongs to, so the new
        // post must be stored under it with the exact text.
        assertTrue(standin.store().posts.stream().anyMatch(p -> p.account == 1003 && p.text.equals("Off to the lake tomorrow")));
    }

    /** The photo goes up after the post as an upload named by the post's id; the server's result push refreshes the feed. */
    @Test
    public void photoIsUploadedForThePostedStatus() throws Exception {
        SocialNewsfeed feed = SocialNewsfeedTest.openFeed(screens, "anna.berger");
        assertTrue(SocialNewsfeedTest.shows(feed, "Back from the Alps"));
        // A real PNG file in the app's cache dir gives the updater a file URI it can read.
        File photo = new File(feed.getCacheDir(), "lake.png");
        Files.write(photo.toPath(), Store.png(32, 32, 0x3366AA));
        feed.findViewById(R.id.social_statusupdater_edittext).performClick();
        SocialStatusUpdater updater = (SocialStatusUpdater) MailScreens.started(feed);
        // The photo URI is passed straight to the result callback with request code 1004 and
        // RESULT_OK, as the picker's result would arrive.
        updater.onActivityResult(1004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) updater.findViewById(R.id.social_statusupdater_content)).setText("The lake at noon");
        updater.findViewById(R.id.social_statusupdater_buttonDoShare).performClick();
        // The upload follows the post, so the test waits until the stored post with this text has
        // kind "photo".
        assertTrue(MailScreens.idleUntil(() -> standin.store().posts.stream()
                .anyMatch(p -> p.text.equals("The lake at noon") && p.kind.equals("photo")), 15000));
        assertTrue(SocialNewsfeedTest.shows(feed, "The lake at noon"));
    }
}
