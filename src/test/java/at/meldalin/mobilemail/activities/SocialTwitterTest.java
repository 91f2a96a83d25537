package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** J31: the Twitter account opens its timeline; a user found by the user search is followed from the profile. */
@RunWith(RobolectricTestRunner.class)
public class SocialTwitterTest {
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    private static EditText edit(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (edit(((ViewGroup) v).getChildAt(i)) != null)
                return edit(((ViewGroup) v).getChildAt(i));
        return null;
    }

    @Test
    public void timelineLoadsAndAFollowIsRecorded() {
        SocialNewsfeed timeline = SocialNewsfeedTest.openFeed(screens, "anna_b");
        assertTrue(SocialNewsfeedTest.shows(timeline, "Release 2.0 is out today #standin"));
        assertTrue(SocialNewsfeedTest.shows(timeline, "Reading about range coders this morning."));

        timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_twitterusersearch));
        Dialog search = ShadowDialog.getLatestDialog();
        edit(search.getWindow().getDecorView()).setText("dan");
        MailScreens.confirm();
        SocialNewsfeed found = (SocialNewsfeed) MailScreens.started(timeline);
        assertTrue(SocialNewsfeedTest.shows(found, "@dan_w"));

        ListView list = found.findViewById(R.id.messagelist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        SocialNewsfeed profile = (SocialNewsfeed) MailScreens.started(found);
        assertTrue(SocialNewsfeedTest.shows(profile, "Release 2.0 is out today #standin"));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_socialnewsfeed_twitterfollow));
        assertTrue(MailScreens.idleUntil(() -> standin.store().accounts.get(1004L).following.contains(9002L), 10000));
    }
}
