/*
 * Runs the purchase flow for account 1002 once its licence type is MoreMail. Connecting leaves the
 * account offline, opening its message list makes the list start the Buy screen, and confirming
 * the offer dialog sends the purchase. openBuyAndConfirm does this shared part and keeps the list
 * and the Buy intent in fields. Each test can then hand Buy's result back to the list by hand and
 * check whether the list finishes. The two tests differ only in whether the server's payment
 * authorisation is set before the flow starts.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.AppSettings;
import app.core.BusinessLogic;
import app.settings.AccountType;
import at.meldalin.mobilemail.R;
import testsupport.Standin;

/** An account on the MoreMail add-on is offline until the add-on is bought (server opcode 88). */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    private static final long BEN = 1002;

    @Rule
    public Standin standin = Standin.seeded(false);

    private MessageList list;
    private Intent buyIntent;

    /** Ben's account runs on MoreMail; opening its list leads to the Buy screen, whose offer is confirmed. */
    private Buy openBuyAndConfirm() {
        // The licence type is changed in the server store before connect, so the account list the
        // app takes from the connection already carries it.
        standin.store().accounts.get(BEN).licType = AccountType.MORE_MAIL;
        standin.connect();
        // the init's account list is stored from the connection's thread
        assertTrue(Standin.idleUntil(() -> BusinessLogic.isOfflineFor(BEN), 5000));

        Application app = RuntimeEnvironment.getApplication();
        BusinessLogic.openMessageList(app, 0, BEN, "Ben Kraus", true);
        // The list is built from the intent that openMessageList started. The list then starts Buy
        // on its own later, hence the wait below.
        list = Robolectric.buildActivity(MessageList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(Standin.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 5000));
        buyIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(Buy.class.getName(), buyIntent.getComponent().getClassName());

        Buy buy = Robolectric.buildActivity(Buy.class, buyIntent).setup().get();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("MoreMail", ((TextView) offer.findViewById(R.id.diag_message)).getText().toString());
        offer.findViewById(R.id.pos_button).performClick();
        // Buy finishing marks that the confirmed purchase has been answered, so the tests can read
        // its result code, toast and settings straight after.
        assertTrue(Standin.idleUntil(buy::isFinishing, 10000));
        return buy;
    }

    @Test
    public void unpaidServerRefusesAndTheListCloses() {
        Buy buy = openBuyAndConfirm();
        assertEquals(buy.getString(R.string.label_buyaddon_onbuynotauthorized), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
        assertFalse(AppSettings.isAddonMoreMailBought());
        assertTrue(BusinessLogic.isOfflineFor(BEN));

        // The list learns the outcome only when Buy's result reaches it, delivered here by hand; a
        // cancellation makes the list finish.
        shadowOf(list).receiveResult(buyIntent, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void paidPurchaseBuysTheAddonAndTheListStays() {
        // Set before openBuyAndConfirm, because the purchase is sent inside it.
        standin.server.setPaymentAuthorised(1, true);
        Buy buy = openBuyAndConfirm();
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        assertTrue(AppSettings.isAddonMoreMailBought());
        assertEquals(-1, AppSettings.getAddonMoreMailExpDate());
        assertFalse(BusinessLogic.isOfflineFor(BEN));

        shadowOf(list).receiveResult(buyIntent, Activity.RESULT_OK, null);
        assertFalse(list.isFinishing());
    }
}
