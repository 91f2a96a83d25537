package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** J34: a status written from the feed's status box is posted to the server and shows in the feed. */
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
        feed.findViewById(R.id.social_statusupdater_edittext).performClick();
        SocialStatusUpdater updater = (SocialStatusUpdater) MailScreens.started(feed);
        ((EditText) updater.findViewById(R.id.social_statusupdater_content)).setText("Off to the lake tomorrow");
        updater.findViewById(R.id.social_statusupdater_buttonDoShare).performClick();
        assertTrue(updater.isFinishing());
        assertTrue(SocialNewsfeedTest.shows(feed, "Off to the lake tomorrow"));
        assertTrue(standin.store().posts.stream().anyMatch(p -> p.account == 1003 && p.text.equals("Off to the lake tomorrow")));
    }
}
