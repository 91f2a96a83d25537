/*
 * Robolectric's BroadcastReceiver shadow with one host slip mended (robolectric.properties names it).
 * Robolectric keeps one pending result per receiver instance: when two broadcasts, one of them ordered,
 * are queued for the same instance (the manifest receivers Widget and NotificationReceiver are single
 * instances here, and MailService sends SERVICE_NEWMAILS ordered from its threads), the second
 * replaces the first's pending result, the first delivery finishes it, and the second delivery's finish
 * throws "Broadcast already finished". On a device each delivery has its own. Here a delivery whose
 * pending result was already finished does not finish it again; onReceive runs as before.
 */
package testsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BroadcastReceiver.class)
public class HostBroadcastReceiver extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        BroadcastReceiver.PendingResult result = real.getPendingResult();
        // A finished future means an earlier delivery to this same receiver instance already
        // finished this pending result. Clearing it keeps the shadow from finishing it a second
        // time and throwing; onReceive still runs.
        if (result != null && ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone())
            real.setPendingResult(null);
        super.onReceive(context, intent, abort);
    }
}
