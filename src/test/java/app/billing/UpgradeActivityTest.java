/*
 * Drives UpgradeActivity, the Accounts header entry and the Settings buy entry against a
 * PlayBillingService built by Robolectric. Each test asserts the freemium state FreemiumManager
 * reports and which info layouts and buttons the upgrade screen shows. Tests that need the store
 * call connectPlay first, so that a bind to the store's component reaches that service's binder;
 * without it, the screen reports no market. A purchase is played through by clicking buy, checking
 * that an intent sender request went out, and then delivering the result through the shadow's
 * callOnActivityResult.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.FreemiumManager;
import app.core.FreemiumManager.FreemiumState;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.Accounts;
import at.meldalin.mobilemail.activities.settings.Settings;

/** The freemium upgrade through the Play billing service (its stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    /**
     * Product id that setOwned and purchaseResult are keyed by; owning it is what turns the state
     * to PRO in these tests.
     */
    private static final String SKU = "at.meldalin.mobilemail.premium";
    private PlayBillingService play;

    @Before
    public void setUp() {
        // Built before each test, but only reachable once connectPlay hands its binder to the
        // bind. Tests that never call connectPlay therefore run with no store at all.
        play = Robolectric.setupService(PlayBillingService.class);
    }

    private void connectPlay() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the service's binder for the store's component name, so the application's
        // bindService call for that component connects to play.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), play.onBind(null));
    }

    private static UpgradeActivity openUpgrade() {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // Runs the work queued on the main looper during setup, so the views show the outcome of
        // the screen's start-up before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return upgrade;
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidPurchaseEndsCancelledAndTheStateStaysFree() {
        connectPlay();
        // MailApp's start-up check ran without the store: nothing owned, so FREE
        assertEquals(FreemiumState.FREE, FreemiumManager.getFreemiumState());
        UpgradeActivity upgrade = openUpgrade();
        // Before any purchase, the success layout stays hidden.
        assertFalse(visible(upgrade, R.id.freemium_billing_layout_info_onsuccess));

        upgrade.findViewById(R.id.freemiumbilling_dobuy).performClick();
        assertNotNull("the store's purchase screen opens", shadowOf(upgrade).getLastIntentSenderRequest());
        // the purchase screen is left unpaid
        shadowOf(upgrade).callOnActivityResult(2378, Activity.RESULT_CANCELED, null);

        // A cancelled result shows the error layout with the cancelled text and leaves buy visible
        // for another try, while the state stays FREE.
        assertTrue(visible(upgrade, R.id.freemium_billing_layout_info_onerror));
        assertEquals(upgrade.getString(R.string.billing_canceled),
                ((TextView) upgrade.findViewById(R.id.freemium_billing_layout_info_onerror_infolabel)).getText().toString());
        assertTrue(visible(upgrade, R.id.freemiumbilling_dobuy));
        assertEquals(FreemiumState.FREE, FreemiumManager.getFreemiumState());
    }

    @Test
    public void withoutTheStoreTheScreenSaysNoMarketAndBuyIsOff() {
        UpgradeActivity upgrade = openUpgrade();
        assertEquals(upgrade.getString(R.string.billing_nomarket),
                ((TextView) upgrade.findViewById(R.id.freemium_billing_layout_info_onerror_infolabel)).getText().toString());
        // No connectPlay here, so nothing answers the bind: the error label reads the no-market
        // text and the buy button is disabled.
        assertFalse(upgrade.findViewById(R.id.freemiumbilling_dobuy).isEnabled());
        assertEquals(FreemiumState.FREE, FreemiumManager.getFreemiumState());
    }

    @Test
    public void ownedPremiumMakesProAndHidesThePremiumButtonAndBuyEntry() {
        connectPlay();
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        View premium = accounts.findViewById(R.id.headerHome);
        assertEquals(View.VISIBLE, premium.getVisibility());
        // While the state is FREE, the header entry is visible and opens UpgradeActivity. The
        // intent is kept in next so that the upgrade screen can later be built from that same
        // intent.
        premium.performClick();
        Intent next = shadowOf(accounts).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        Settings freeSettings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference buy = freeSettings.findPreference("SETTINGS_FREEMIUM_BUY");
        // Calls the preference's listener directly, as a tap on the buy entry would, and checks
        // that it also routes to UpgradeActivity.
        buy.getOnPreferenceClickListener().onPreferenceClick(buy);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(freeSettings).getNextStartedActivity().getComponent().getClassName());

        // Ownership is set only after the free screens were checked, so the upgrade screen built
        // next is the first to find the premium owned.
        play.setOwned(SKU, true);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the screen with the premium owned sets PRO and shows the success layout in place
        // of the buy button.
        assertEquals(FreemiumState.PRO, FreemiumManager.getFreemiumState());
        assertTrue(visible(upgrade, R.id.freemium_billing_layout_info_onsuccess));
        assertFalse(visible(upgrade, R.id.freemiumbilling_dobuy));

        // Screens built after the state became PRO hide the header entry, drop the buy preference
        // and end the app info summary with the bought text.
        Accounts again = Robolectric.buildActivity(Accounts.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.headerHome).getVisibility());
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertNull(settings.findPreference("SETTINGS_FREEMIUM_BUY"));
        assertTrue(settings.findPreference("SETTINGS_APP_INFO").getSummary().toString().endsWith(settings.getString(R.string.freemium_settings_info_bought)));
    }

    @Test
    public void completedPurchaseMakesPro() {
        connectPlay();
        UpgradeActivity upgrade = openUpgrade();
        upgrade.findViewById(R.id.freemiumbilling_dobuy).performClick();
        assertNotNull(shadowOf(upgrade).getLastIntentSenderRequest());
        // purchaseResult builds the OK result data for the SKU. The activity handles it as a
        // completed purchase, reports PRO and shows the success layout with the close button.
        shadowOf(upgrade).callOnActivityResult(2378, Activity.RESULT_OK, play.purchaseResult(SKU));

        assertEquals(FreemiumState.PRO, FreemiumManager.getFreemiumState());
        assertTrue(visible(upgrade, R.id.freemium_billing_layout_info_onsuccess));
        assertTrue(visible(upgrade, R.id.freemiumbilling_doclose));
    }
}
