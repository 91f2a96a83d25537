/*
 * Starts the Updater activity when a broadcast carries extras, passing on the mandatory flag, the
 * new version number and the download URL; a broadcast without extras is ignored.
 */
package at.meldalin.mobilemail.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import at.meldalin.mobilemail.activities.Updater;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            Intent newAct = new Intent(context, Updater.class);
            newAct.putExtra("mandatory", extras.getBoolean("mandatory"));
            newAct.putExtra("newVersion", extras.getFloat("newVersion"));
            newAct.putExtra("newVersionURL", extras.getString("newVersionURL"));
            // NEW_TASK is required because a receiver's Context is not an activity; missing extras
            // arrive as false, 0 or null.
            newAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newAct);
        }
    }
}
