package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.settings.Logger;

public class ImageData {

    public byte[] imageBytes;
    public byte[] thumbnailBytes;

    public int rotation = 0;
    public int quality;
    public int width;
    public int height;
    public long timestamp;
    public int size;

    public String title = "";
    public String description = "";
    public String altText = "";

    public boolean cached;

    public boolean valid;

    private String signature;

    // as the account row (accounts table): timestamp is the server's account id (serverId),
    // thumbnailBytes the picture hash (iconHash), imageBytes the icon (iconContent), height the
    // licence type (lictype), quality contactType, valid contactsOn, cached reducedRR, size the
    // protocol (protocol) and type the account kind, its message type (msgType)
    public String name;
    public String email;
    public int type;

    // sent by the server but not stored
    public String label;
    public String displayName = "";
    public String login;
    public int mode;
    public String screenName;
    public String ownAddress;
    public String ownName;

    public ImageData() {
        reset();
    }

    /**
     * Resets only cached and title. The other fields keep their values.
     */
    private final void reset() {
        this.cached = false;
        this.title = "";
    }

    /**
     * Returns null when imageBytes is null, when the bytes cannot be decoded, or when decoding
     * throws. Any exception is logged.
     */
    public Bitmap decodeImage() {
        Bitmap iBit;

        if (imageBytes != null) {
            try {
                iBit = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            } catch (Exception e) {
                iBit = null;
                Logger.error(" getIBit", e);
            }
        } else {
            iBit = null;
        }
        return iBit;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
