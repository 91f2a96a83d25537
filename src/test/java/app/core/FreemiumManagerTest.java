package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.FreemiumManager.FreemiumState;

/** The start-up check (MailApp.startupInit) of the freemium state against the Play billing service. */
@RunWith(RobolectricTestRunner.class)
public class FreemiumManagerTest {
    @Test
    public void startupCheckAsksTheStoreOnlyWhileTheStateIsUnknown() {
        PlayBillingService play = Robolectric.setupService(PlayBillingService.class);
        // Owned from the start, so any query that reaches the store would answer PRO.
        play.setOwned("at.meldalin.mobilemail.premium", true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), play.onBind(null));

        // MailApp's own check ran without a store: FREE, and no second query
        FreemiumManager.checkFreemiumState();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FreemiumState.FREE, FreemiumManager.getFreemiumState());

        // a fresh install (no state stored) finds the owned premium
        AppSettings.setIntPreference("PREFERENCES_FREEMIUM_STATE", -1);
        assertEquals(FreemiumState.UNKNOWN, FreemiumManager.getFreemiumState());
        FreemiumManager.checkFreemiumState();
        // Idled so the store's answer is handled before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FreemiumState.PRO, FreemiumManager.getFreemiumState());
    }
}
