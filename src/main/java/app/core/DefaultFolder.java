package app.core;

public class DefaultFolder {

    public String title="";
    public String name="";
    public long timestamp;
    public int count;
	public boolean hidden;
	public int level=-1;
	public int status;
	public int position=-1;
	public long lastUpdated;
	public long lastChecked;
	
    public DefaultFolder() {
    	
    }
    
	public DefaultFolder(final String news, final long time, final int unread, final boolean hdn, final int lvl) {
		name= news;
		timestamp = time;
		count = unread;
		hidden = hdn;
		level = lvl;
	}
}
