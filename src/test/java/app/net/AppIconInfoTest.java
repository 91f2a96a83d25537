/*
 * Points the application's icon at a platform drawable and checks that AppIconInfo.load finds it
 * by name, with that resource id and a positive width and height. It also checks that load returns
 * null for a null name.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIconInfoTest {

    @Test
    public void findsTheAppIconAndItsSize() {
        Context context = RuntimeEnvironment.getApplication();
        // Set directly so that load has a known drawable to match.
        context.getApplicationInfo().icon = android.R.drawable.ic_dialog_info;

        AppIconInfo info = AppIconInfo.load(context, "ic_dialog_info");
        assertEquals(android.R.drawable.ic_dialog_info, info.resourceId);
        assertTrue(info.width > 0 && info.height > 0);
        assertNull(AppIconInfo.load(context, null));
    }
}
