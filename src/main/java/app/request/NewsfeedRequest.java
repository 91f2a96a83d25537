/*
 * Requests one page of news items for an account, with a filter and three flags, and hands the
 * result to whichever view was supplied. The constructor marks the store offline and the account
 * key pending; onFinished undoes both before delivering. readBody builds the item list only for a
 * non-empty reply, so items stays null for zero items or failure. The reply goes to the address
 * view when it is set, otherwise to the newsfeed view.
 */
package app.request;

import at.meldalin.mobilemail.activities.SocialNewsfeed;
import at.meldalin.mobilemail.views.CompoundAddressView;
import app.core.AppSettings;
import app.core.NewsItem;
import app.settings.Logger;
import app.io.DataStream;
import app.net2.Request;

import java.io.IOException;
import java.util.ArrayList;

public class NewsfeedRequest extends Request{
	
	private long accountId;
	private int page;
	private int limit;
	private String filter;
	private boolean unread, flagT, flagU;
	private ArrayList<NewsItem> items = null;
	
	private SocialNewsfeed newsfeedView;
	private CompoundAddressView addressView;
	private String accountKey;
	
	public NewsfeedRequest(SocialNewsfeed newsfeedView, CompoundAddressView addressView, String accountKey, long accountId, int page, int limit, String filter, boolean unread, boolean flagT, boolean flagU){		
		this.type = 130;
		this.accountId = accountId;
		this.page = page;
		this.limit = limit;
		this.filter = filter;
		this.unread = unread;
		this.flagT = flagT;
		this.flagU = flagU;
		this.newsfeedView = newsfeedView;
		this.addressView = addressView;
		this.accountKey = accountKey;
		// The offline flag set here is cleared again in onFinished.
		AppSettings.getStore().offline = true;
		AppSettings.setPendingAccount(this.accountKey, true, false);
	}

	@Override
	public void onFinished() {
		AppSettings.getStore().offline = false;
		AppSettings.setPendingAccount(accountKey, false, false);
		if (addressView != null){
			// The address view takes precedence; if both views are set, the newsfeed view is never
			// told.
			addressView.showSearchResults(responseCode == 100, items);
		}
		else if (newsfeedView != null){
			// The last argument marks the end of the feed: it is true when items is null, which
			// covers a failed reply and a size of 0, or when items is empty.
			newsfeedView.onFeedFetched(responseCode == 100, items, page, items == null || items.size() == 0);
		}
	}

	@Override
	public void readBody(DataStream in) throws IOException {
	    if (responseCode == 3)  return;
	    if (responseCode == 100){
	    	int size = in.readInt();
	    	// With size 0 or less, items remains null rather than becoming an empty list.
	    	if (size > 0){
	    		items = new ArrayList<NewsItem>(size);
	    		for (int i=0; i<size; i++){
	    			NewsItem ni = new NewsItem();
	    			ni.id = in.readLong();
	    			ni.screenName = in.readString();
	    			ni.name = in.readString();
	    			items.add(ni);
	    		}
	    	}
	    }
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		// Unlike the PendingRequest subclasses, this body writes no base-class part first.
		out.writeLong(accountId);
		out.writeInt(page);
		Logger.d("request page "+page);
		out.writeInt(limit);
	    out.writeString(filter);
	    out.writeBoolean(unread);
	    out.writeBoolean(flagT);
	    out.writeBoolean(flagU);
	}
}
