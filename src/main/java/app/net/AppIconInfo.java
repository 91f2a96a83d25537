/*
 * Holds an app icon's resource name, id and pixel size. load takes the resource id from
 * i_2.m(context), not from the name, which is only stored. It logs the id, reads only the bounds
 * of that resource, and returns null when the name is null or any step throws.
 */
package app.net;

import android.content.Context;
import android.graphics.BitmapFactory;

public class AppIconInfo {
    public final int height;
    public final String name;
    public final int resourceId;
    public final int width;

    public AppIconInfo(String iconResourceName, int iconResourceId, int iconWidth, int iconHeight) {
        this.name = iconResourceName;
        this.resourceId = iconResourceId;
        this.width = iconWidth;
        this.height = iconHeight;
    }

    public static AppIconInfo load(Context context, String iconResourceName) {
        if (iconResourceName != null) {
            try {
                int iconId = io.fabric.sdk.android.services.common.i_2.m(context);
                io.fabric.sdk.android.c_2.q().k("Fabric", "App icon resource ID is " + iconId);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // only the bounds are needed, the bitmap itself is not decoded
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), iconId, options);
                // outWidth and outHeight are -1 if the bounds could not be decoded.
                return new AppIconInfo(iconResourceName, iconId, options.outWidth, options.outHeight);
            } catch (Exception e) {
                io.fabric.sdk.android.c_2.q().h("Fabric", "Failed to load icon", e);
            }
        }
        return null;
    }
}
