package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import at.meldalin.mobilemail.R;
import server.Store;
import testsupport.Standin;

/** A Facebook account is signed up in the browser and found by polling the account list. */
@RunWith(RobolectricTestRunner.class)
public class AccountWizardThirdPartyTest {
    @Rule
    public Standin standin = Standin.empty();

    private ActivityController<AccountWizardThirdParty> controller;
    private AccountWizardThirdParty wizard;
    /** The sign-up token of the start URL the browser was sent to. */
    private String token;
    /** Account lists the app received (APP_GETACCOUNTS). */
    private final int[] lists = new int[1];

    /** Picks Facebook in the adder; the wizard opens the server's start URL in the browser. */
    private void openTheBrowser() throws IOException {
        // a new process has no start URL yet (the app keeps the one it fetched for the process's life)
        app.settings.AppSettings.pendingAccount = null;
        AccountWizardTest.connectWithoutAccounts(standin);
        AccountAdder adder = AccountWizardTest.openAdder();
        Intent toWizard = AccountWizardTest.pickProvider(adder, "Facebook");
        assertEquals(AccountWizardThirdParty.class.getName(), toWizard.getComponent().getClassName());
        controller = Robolectric.buildActivity(AccountWizardThirdParty.class, toWizard).setup();
        wizard = controller.get();

        // (Robolectric keeps one list of started activities: the adder's start of the wizard is in it too)
        Intent[] browser = new Intent[1];
        // The wizard's started activities are drained, not peeked: the adder's start of the wizard
        // is in the same list, so the first entry need not be the browser intent.
        assertTrue(Standin.idleUntil(() -> {
            for (Intent i; (i = shadowOf(wizard).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction()))
                    browser[0] = i;
            return browser[0] != null;
        }, 10000));
        // The browser URL carries the sign-up token as its "token" query parameter; it is the key
        // of the server's pending authorisation.
        token = Uri.parse(browser[0].getDataString()).getQueryParameter("token");
        assertTrue(standin.store().pendingAuthorisations.containsKey(token));
        // The receiver is registered only after the browser opened, so lists counts just the polls
        // that follow; the first resume then brings it to 1.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An array element, because a local captured by the anonymous class cannot be
                // reassigned.
                lists[0]++;
            }
        }, new IntentFilter("at.meldalin.mobilemail.APP_GETACCOUNTS"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Runs the poll that is due (a second after the last list) and waits for its list. */
    private void nextPoll() {
        int before = lists[0];
        // This moves the main looper's clock a second on, so the delayed poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list arrives by broadcast, so the check compares against the count taken before the
        // poll.
        assertTrue(Standin.idleUntil(() -> lists[0] > before, 10000));
    }

    @Test
    public void findsTheAccountMadeInTheBrowserByPolling() throws IOException {
        openTheBrowser();
        // back from the browser before the sign-up is done: the first poll finds nothing new
        Integer type = standin.store().pendingAuthorisations.remove(token);
        // Pause and resume stand in for returning from the browser, which starts the first poll.
        controller.pause().resume();
        assertTrue(Standin.idleUntil(() -> lists[0] == 1, 10000));
        View done = wizard.findViewById(R.id.account_wizard_donebutton);
        assertEquals(View.GONE, done.getVisibility());

        // the sign-up completes on the provider's side; the next poll, a second later, finds it
        standin.store().pendingAuthorisations.put(token, type);
        // authorise needs the pending entry put back on the line above.
        Store.Account feed = standin.store().authorise(token);
        nextPoll();
        assertTrue(Standin.idleUntil(() -> done.getVisibility() == View.VISIBLE, 10000));

        done.performClick();
        assertTrue(Standin.idleUntil(wizard::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // With a default of -1, a missing accId extra fails the check.
        assertEquals(feed.id, shadowOf(wizard).getResultIntent().getLongExtra("accId", -1));
    }

    /** The sign-up's feed account can be listed before its messages account: the wizard then takes the partner. */
    @Test
    public void findsTheAccountWhenItsFeedIsListedFirst() throws IOException {
        openTheBrowser();
        standin.store().pendingAuthorisations.remove(token);
        // The feed account is added before the type-2 account of the same user; the wizard must
        // return the type-2 one.
        standin.store().addAccount(0, "user9", "user9", Store.FACEBOOK, "Facebook");
        Store.Account messages = standin.store().addAccount(0, "user9", "user9", 2, "Facebook");
        controller.pause().resume();
        View done = wizard.findViewById(R.id.account_wizard_donebutton);
        assertTrue(Standin.idleUntil(() -> done.getVisibility() == View.VISIBLE, 10000));

        done.performClick();
        assertTrue(Standin.idleUntil(wizard::isFinishing, 10000));
        assertEquals(messages.id, shadowOf(wizard).getResultIntent().getLongExtra("accId", -1));
    }

    @Test
    public void givesUpAfterTenPollsWithoutANewAccount() throws IOException {
        openTheBrowser();
        // the login in the browser was abandoned
        standin.store().pendingAuthorisations.remove(token);
        controller.pause().resume();
        assertTrue(Standin.idleUntil(() -> lists[0] == 1, 10000));
        // Ten polls after the first one, so 11 lists in all.
        for (int i = 0; i < 10; i++)
            nextPoll();
        // One more second lets the give-up dialog show after the last empty poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.label_account_wizard_thirdparty_couldnotfinish),
                ((TextView) failure.findViewById(R.id.diag_message)).getText().toString());
        assertEquals(11, lists[0]);
        failure.findViewById(R.id.ok_button).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(View.GONE, wizard.findViewById(R.id.account_wizard_donebutton).getVisibility());
    }
}
