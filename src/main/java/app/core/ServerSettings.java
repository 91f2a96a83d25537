package app.core;

/**
 * An add-on package offered for purchase, as listed in the init reply's add-on lists
 * (AppSettings.pendingUpdates for MoreMail, pendingRemovals for MoreMail Business).
 */
public class ServerSettings {

    // package id, sent back by BuyRequest
    public String username;
    // text shown in the purchase dialog
    public String password;
    public String host;
    public boolean useSsl;
    // 1 = MoreMail, 2 = MoreMail Business
    public int port;
}
