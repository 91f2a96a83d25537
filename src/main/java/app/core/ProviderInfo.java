package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A mail or social provider the account wizard offers (a teaser from the server, or the default
 * "other" entry), with the texts its setup screens show.
 */
public class ProviderInfo {

    public int providerId;
    public int providerVersion;
    public int sortOrder;
    public String[] domains;
    /** 6 debug, 8 Facebook, 9 Twitter */
    public int serverType;
    public int clientMode;
    public long accountId;

    /**
     * hasIcon can be true while iconData is still null. MailController.prepareProviders fills
     * iconData from the logo cache, looked up by logoUrl.
     */
    public boolean hasIcon;
    public byte[] iconData;

    public String name;
    public String subtitle;
    public String description;
    public String heading;
    public String caption;
    public String note;
    public String infoText;
    /**
     * prepareProviders uses this as the key of the logo cache (the md5 column), not only as a
     * link.
     */
    public String logoUrl;
    public String buttonText;
    public String linkUrl;

    public boolean hasExtra;
    /**
     * This is a Boolean object, so it can be null as well as true or false.
     */
    public Boolean extraFlag;
    public String extraText;

    public boolean hasOptions;
    public boolean optionFlag;
    public String optionText;

    public boolean enabled;

    public String accountName;
    public String emailLabel;
    public String emailHint;
    public String emailDomain;
    public String passwordLabel;
    public String helpUrl;
    public String notificationsLabel;
    public boolean preconfigured;
    public boolean manualSetup;
    public boolean signup;
    public boolean custom;
    public boolean oauth;
    public boolean activeSync;
    public boolean removable;
    public String accountLabel;
    public String displayNameLabel;
    public String displayNameText;
    public String displayNameHint;
    public String emailText;
    public String passwordText;
    public String passwordHint;

    public ProviderInfo() {
    }

    /**
     * The provider's icon, or null when it has none or it cannot be decoded.
     */
    public Bitmap loadIcon() {
        // decodeByteArray also returns null when the bytes are not an image it can read.
        return iconData == null ? null : BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
    }
}
