package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.core.AppSettings;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.Splashscreen;
import testsupport.Standin;

/**
 * The dynamic splash image the server streams (request 98) is stored with its colour and end
 * of validity, and the start screen shows it until then.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenRequestTest {
    @Rule
    public Standin standin = Standin.empty();

    private static View splashLayout() {
        return Robolectric.buildActivity(Splashscreen.class).setup().get().findViewById(R.id.splashscreen_layout);
    }

    @Test
    public void theServersSplashImageIsStoredAndShownWhileValid() {
        // first run: no accounts yet, so the start screen stays up
        standin.connect();
        assertTrue(AppSettings.isDynSplashScreenEnabled());
        // Given without alpha; the check below expects 0xFF2266AA, so the stored colour is fully
        // opaque.
        standin.store().splashColor = 0x2266AA;
        MailApp.sendRequest(new SplashScreenRequest());
        File stored = new File(MailApp.appContext.getFilesDir(), "splash/splash");
        // Both the file and a validity end in the future must be there before the image counts as
        // stored.
        assertTrue("no splash image stored", Standin.idleUntil(() -> stored.length() > 0
                && AppSettings.getDynSplashScreenValidTill() > System.currentTimeMillis(), 15000));
        assertEquals(0xFF2266AA, AppSettings.getDynSplashScreenBgColor());
        assertTrue(splashLayout().getBackground() instanceof BitmapDrawable);

        // One millisecond in the past is enough to expire it; splashLayout builds a fresh
        // Splashscreen, so the new setting is read again.
        AppSettings.setDynSplashScreenValidTill(System.currentTimeMillis() - 1);
        assertFalse(splashLayout().getBackground() instanceof BitmapDrawable);
    }
}
