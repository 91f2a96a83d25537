/*
 * Robolectric's Service shadow (robolectric.properties names it) keeping the services a test created
 * and has not destroyed, whoever created them (Standin, MailScreens or a test's own ServiceController),
 * so that HostMailApp.closeAll can end them after the test, as the end of the process would.
 */
package testsupport;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class HostService extends ShadowService {
    static final List<Service> alive = new ArrayList<>();

    @RealObject
    private Service real;

    /**
     * Replaces the shadow's onCreate for every service, whichever way it was created, so each one
     * gets recorded.
     */
    @Implementation
    protected void onCreate() {
        alive.add(real);
    }

    @Implementation
    @Override
    protected void onDestroy() {
        // Removed before the shadow's own handling, so a service destroyed by the test itself is
        // not ended again by closeAll.
        alive.remove(real);
        super.onDestroy();
    }
}
