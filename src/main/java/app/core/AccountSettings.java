package app.core;

/**
 * account specific settings
 */

public class AccountSettings implements Cloneable {

    public boolean selected = false;
    public boolean unread;
    public boolean starred;
    public boolean draft;
    public boolean deleted;

    public long lastSync;

    public int viewType = 1;
    public int syncState = 0;
    public int[] sizes;
    public int position;
    public int protocol;
    public int accountType;
    public String providerName;

    private String folderName;
    private String accountName;
    public final int getSortOrder() { return this.sortOrder; }
    /**
     * The getters return "" for a null field, so callers never see null from them. The public
     * fields sender and subject can still be null.
     */
    public final String getFolderName() { return this.folderName != null ? this.folderName : ""; }
    public final String getAccountName() { return this.accountName != null ? this.accountName : ""; }

    /**
     * Public and also reachable through its getter and setter, so writes can bypass setSortOrder.
     */
    public int sortOrder;

    public String sender;
    public String subject;

    private String displayName;
    private String emailAddress;
    private String signature;

    public final void setSortOrder(int sortOrder)               { this.sortOrder = sortOrder; }
    public final void setFolderName(String folderName)          { this.folderName = folderName; }
    public final void setAccountName(String accountName)        { this.accountName = accountName; }
    public final void setDisplayName(String displayName)        { this.displayName = displayName; }
    public final void setEmailAddress(String emailAddress)      { this.emailAddress = emailAddress; }
    public final void setSignature(String signature)            { this.signature = signature; }
    public final String getDisplayName()                        { return this.displayName != null? this.displayName : ""; }
    public final String getEmailAddress()                       { return this.emailAddress != null? this.emailAddress : ""; }
    public final String getSignature()                          { return this.signature != null? this.signature : ""; }

    /**
     * Shallow copy: the sizes array is shared between the original and the clone, so changing its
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
