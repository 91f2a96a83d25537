package app.core;

/**
 * account specific settings
 */

public class AccountSettings implements Cloneable {

    public boolean selected = false;
    public boolean unread;
    public boolean hasSignature;
    public boolean autoDelete;
    public boolean deleted;

    public long accountId;

    public int viewType = 1;
    public int syncState = 0;
    public int[] protocols;
    public int partialFetchSize;
    public int protocol;
    public int authMode;
    public String providerName;

    private String email;
    private String password;
    public final int getAutoDeleteDays() { return this.autoDeleteDays; }
    /**
     * The getters return "" for a null field, so callers never see null from them. The public
     * fields displayName and name can still be null.
     */
    public final String getEmail() { return this.email != null ? this.email : ""; }
    public final String getPassword() { return this.password != null ? this.password : ""; }

    /**
     * Public and also reachable through its getter and setter, so writes can bypass setAutoDeleteDays.
     */
    public int autoDeleteDays;

    public String displayName;
    public String name;

    private String server;
    private String username;
    private String signature;

    public final void setAutoDeleteDays(int autoDeleteDays)     { this.autoDeleteDays = autoDeleteDays; }
    public final void setEmail(String email)                    { this.email = email; }
    public final void setPassword(String password)              { this.password = password; }
    public final void setServer(String server)                  { this.server = server; }
    public final void setUsername(String username)              { this.username = username; }
    public final void setSignature(String signature)            { this.signature = signature; }
    public final String getServer()                             { return this.server != null? this.server : ""; }
    public final String getUsername()                           { return this.username != null? this.username : ""; }
    public final String getSignature()                          { return this.signature != null? this.signature : ""; }

    /**
     * Shallow copy: the protocols array is shared between the original and the clone, so changing its
     * elements affects both.
     */
    @Override
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException cnse) {
            //shouldn't happen
        }
        return clone;
    }
}
