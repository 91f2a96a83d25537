/*
 * Mutable description of one account's mail folder: path, name, kind, visibility, message type and
 * view or refresh times; msgType and messageCount default to -1.
 */
package app.core;

public class DefaultFolder {

    public String path="";
    public String name="";
    public long accountId;
    public int type;
	public boolean hidden;
	public int msgType=-1;
	public int id;
	public int messageCount=-1;
	public long lastViewed;
	public long lastRefresh;
	
    public DefaultFolder() {
    	
    }
    
	/**
	 * Path stays empty and messageCount, id and the times keep their defaults.
	 */
	public DefaultFolder(final String folderName, final long account, final int kind, final boolean isHidden, final int messageType) {
		name= folderName;
		accountId = account;
		type = kind;
		hidden = isHidden;
		msgType = messageType;
	}
}
