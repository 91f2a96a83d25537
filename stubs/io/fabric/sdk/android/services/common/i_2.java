package io.fabric.sdk.android.services.common;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK's common utilities, outside code that can't be had: only m(), the
 * app's icon resource id from its application info.
 */
public final class i_2 {

    public static int m(Context context) {
        return context.getApplicationContext().getApplicationInfo().icon;
    }
}
