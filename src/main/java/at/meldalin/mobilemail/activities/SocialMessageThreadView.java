/*
 * Shows one conversation thread of social messages as a list, starting from a message id taken
 * from the launch intent or the saved state. onCreate wires the views and calls loadThread, which
 * reads the message in the background, then on the UI thread builds a ThreadAdapter over the
 * thread cursor, adds a header and, after a short delay, marks the rows read. A tap on a row
 * fetches that message into selectedMessage in the background before showMessageMenu builds an
 * action dialog from it. Binding a row with an empty body may start a body download.
 * refreshReceiver, registered in onResume and unregistered in onPause, reloads the list when a
 * broadcast names a message id found in the cursor. The fields message, cursor and adapter stay
 * null until loadThread has run, so most handlers check them first.
 */
package at.meldalin.mobilemail.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.notification.MailService;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.FOM;
import at.meldalin.mobilemail.views.ShowMailAdressesView;

import java.util.ArrayList;
import java.util.Vector;

import app.billing.BaseActivity;

import app.asynctask.BackgroundCallbackTask;
import app.asynctask.ContactActionAdapter;
import app.asynctask.MailBodyTask;

import app.settings.AppSettings;
import app.settings.Logger;

import app.core.BusinessLogic;
import app.core.ImageData;
import app.core.MailMessage;

import app.request.MessageFetchRequest;

import app.dialogs.MessageThreadRow;
import app.dialogs.StyledAlertDialog;

/**
 * View to display a thread (conversation) of social network messages
 */
public class SocialMessageThreadView extends BaseActivity
{
	String accountName;
	/**
	 * List type passed to getAdjacentMessageIds and openShowMail, so that previous and next come
	 * from the same list the thread was opened from; it defaults to 0 when the extra is missing.
	 */
	int msglistType;
	ListView listView;
	FOM fom;
	ThreadAdapter adapter;
	/**
	 * Message the thread was opened with. It is written by loadThread's background runnable and
	 * stays null until that lookup succeeds.
	 */
	MailMessage message;
	String toAddress, replyAddress, fromAddress;
	private View footerPlaceholder, fomPlaceholder;
	private TextView emptyView;
	/**
	 * Thread cursor from getThreadCursor. Column 0 holds the message id, which hasMessageId and
	 * markAllMessagesRead read. It is closed in onDestroy.
	 */
	private Cursor cursor;
	private ProgressBar progressBar;
	/**
	 * Refers to the activity itself, so code inside anonymous classes can reach it where this
	 * would mean the inner class.
	 */
	Context context = this;
	/**
	 * Stays -1 when neither the intent nor the saved state supplies an id, and onCreate then
	 * leaves the screen.
	 */
	int messageId = -1;
	String ccAddress = null;
	
	/**
	 * Handler bound to the thread that constructs the activity. The receiver and loadThread use it
	 * to post work later.
	 */
	Handler handler = new Handler();
	/**
	 * Message of the last tapped row. showMessageMenuFor writes it on a background thread, and the
	 * menu actions read it afterwards.
	 */
	private MailMessage selectedMessage = null;
	
	/**
	 * Takes care of a long click on a row
	 */
	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		// The position is ignored and the adapter id is used. Returning true even for the header
		// row consumes the long press, so the plain click listener does not also fire.
		public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) 
		{
			
			// Only thread rows open a menu; the header view and the footer placeholders are not
			// MessageThreadRow instances.
			if(v != null && v instanceof MessageThreadRow){
				MessageThreadRow mtr = (MessageThreadRow)v;
				showMessageMenuFor(id, mtr.getLinkifiedUrls());
			}
			
			return true;
		}
	}; 

	/**
	 * Takes care of a normal click on an entry
	 */
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) 
		{
			if(v instanceof MessageThreadRow){
				MessageThreadRow mtr = (MessageThreadRow)v;
				// Uses the view id, which bindView set to the message id from cursor column 0.
				showMessageMenuFor(mtr.getId(), mtr.getLinkifiedUrls());
			}
		}
	};
	/**
	 * Kept in a field so the dialog's own buttons can close it and onPause can dismiss it if it is
	 * still showing.
	 */
	private StyledAlertDialog deleteDialog = null;
	
	
	/**
	 * Two-entry arrays filled by updateNavigationButtons. A -1 in either entry means there is no
	 * neighbour and disables the matching button. The arrays are handed unchanged to openShowMail.
	 */
	private int[] previousMessageIds = {-1,-1};
	private int[] nextMessageIds = {-1,-1};
	
	/**
	 * One receiver serves the four actions registered in onResume. Every intent first goes to the
	 * sent and delete confirmation helpers, whatever its action.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() 
	{
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            BusinessLogic.showMailSentConfirmation(SocialMessageThreadView.this, intent);
    		BusinessLogic.showDeleteResult(getApplicationContext(), intent);
            
            // Social action results show a confirmation, and only result code 110 also reloads the
            // list.
            if( action.equals("at.meldalin.mobilemail.APP_SOCIAL_ACTION") ){
            	int what = intent.getIntExtra("what", -1);
            	boolean resultok = intent.getBooleanExtra("resultok", false);
            	BusinessLogic.showSocialConfirmation(what, resultok);
				
            	if( what == 110 ){
            		reloadAdapter();
            	}
            }
            
            // Both ids default to -1, so intents without these extras skip both branches. When
            // both are set, the success branch wins.
            int messageID = intent.getIntExtra("messageID", -1);
            int failedMessage = intent.getIntExtra("failedMessage", -1);
            
            // hasMessageId scans the whole cursor, so broadcasts about messages from other threads
            // are ignored. The scan also moves the cursor's position.
            if( messageID != -1 && hasMessageId(messageID) ){
            	
            	handler.post(new Runnable(){
					public void run() {
						reloadAdapter();
						progressBar.setVisibility(View.GONE);
					}});
            }else if( failedMessage != -1 && hasMessageId(failedMessage) ){
            	
            	handler.post(new Runnable(){
					public void run() {
						Toast.makeText(context, R.string.popup_messageloadingerror, Toast.LENGTH_LONG).show();
						progressBar.setVisibility(View.GONE);
					}});
            }
        }
    };
	
    
	
	/**
	 * Creates a popup to delete this conversation
	 */
	private final void showDeleteConversationDialog(){
		
		// Without a loaded message there is no id to delete.
		if( message == null ){
			return;
		}
		
		// Only message.id, the id the screen was opened with, is marked for deletion. The marking
		// runs in a background task, and its callback reloads the list and closes the activity.
		deleteDialog = new StyledAlertDialog(BaseActivity.activeContext, 
				R.string.dialog_delete_conversation, 
				R.string.dialog_yes, 
				R.string.dialog_no, 
				new View.OnClickListener(){
                public void onClick(View v) {
                	deleteDialog.dismiss();
                	
                	final Vector<Integer> ids = new Vector<Integer>(0);
                	ids.add(message.id);
                	
        			new BackgroundCallbackTask(
        		            new Runnable(){ 
        		                public void run (){
        		                	BusinessLogic.markDeletionByLocalIds(ids, SocialMessageThreadView.this);
        		                }
        		        	}, 
        		        	new Runnable(){ 
        		                public void run (){
        		                	ids.clear();
        		                	reloadAdapter();
        		                	finish();
        		                }
        		            }
        		        );
                }
            }, 
            new View.OnClickListener(){
                public void onClick(View v) {
                	deleteDialog.dismiss();
                }
            }
        ); 
	}
	
	
	/**
	 * Creates a popup that lets the user pick the sender's email address
	 */
	private void showEmailAddressPicker(){
		
		 // Looks up the sender's addresses through MethodAccessorNewApi. No address shows a toast,
		 // one opens the composer directly, and several are offered as a list.
		 if( selectedMessage != null ){
			 ContentResolver cr = getContentResolver();
			 final ArrayList<String> addresses = MethodAccessorNewApi.getEmailAddresses(cr, MethodAccessorNewApi.getEmailUri(selectedMessage.senderId, selectedMessage.senderAddress));

			if( addresses.size() == 0 ){
				Toast.makeText(getApplicationContext(), R.string.label_address_no_address_found, Toast.LENGTH_LONG).show();
				
			}else if( addresses.size() == 1 ){
				composeMailTo(addresses.get(0).toString());
			}else{
			
				// The dialog's item index matches the index in addresses, which the click handler
				// relies on.
				CharSequence[] cs = new CharSequence[addresses.size()]; 
				addresses.toArray(cs);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
				builder.setTitle(R.string.label_address_pickemail);
				builder.setItems(cs, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	composeMailTo(addresses.get(item).toString());
				    }
				});
				builder.create().show();
			}
		}
	}
	
	
	/**
	 * Shows a selectable context menu for a selected message
	 */
	private void showMessageMenu(URLSpan[] urls){
		
		if( selectedMessage == null )return;
		
		final ContactActionAdapter adapter = new ContactActionAdapter(this);
		
		// Each link in the row's text becomes its own action 14 entry, with the URL as its label.
		// These entries are listed before the fixed actions.
		if( urls != null && urls.length > 0 ){
			for( URLSpan span : urls ){
				adapter.addTextAction( 14, span.getURL() );
			}
		}
		
		// Type 2 gets action 6 and type 3 gets action 12. Any other type gets no profile entry.
		if( selectedMessage.type == 2 ){
    		adapter.addAction(6);
    	}else if( selectedMessage.type == 3 ){
    		adapter.addAction(12);
    	}
		
		// A sender id of -1 means no contact is linked, so the open-contact action is left out.
		if( selectedMessage.senderId != -1l ){
    		adapter.addAction(11);		
    	}
		
		// Each pair of actions is a toggle. For example, a starred message gets 8 (clear star) and
		// an unstarred one gets 7; an unread message gets 9 (mark read) and a read one gets 10.
		adapter.addAction( selectedMessage.favorite ? 8 : 7 );
		adapter.addAction( selectedMessage.unread ? 9 : 10 );
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(selectedMessage.senderName);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// which is the position in the order the actions were added, so the stored
				// actionType, not the position, chooses the branch.
				switch( adapter.actions.elementAt(which).actionType )
				 {
					// open contact
					case 11 :
						context.startActivity(MethodAccessorNewApi.newContactIntent(selectedMessage.senderId, selectedMessage.senderAddress, selectedMessage.senderName, false));
						
						break;
						
					// pick an email address
					case 5 :
						showEmailAddressPicker();
						
						break;
						
					// facebook details
					case 6 :
						if( selectedMessage != null ){
							openFacebookNewsfeed(selectedMessage.accountId, selectedMessage.from, selectedMessage.senderName, false);
						}
						break;
						
					// message info
					case 2 :
						openMessageInfo();
					break;
							
					// twitter profile
					case 12 :
						if( selectedMessage != null ){
							try{
								// from is split at the first dot into a numeric id and a name. For
								// example, "12345.alice" gives uid 12345 and name "alice". Without
								// a dot nothing opens, and a non-numeric id is caught and printed.
								int pos = selectedMessage.from.indexOf(".");
								if(pos > -1){
									long uid = Long.parseLong(selectedMessage.from.substring(0, pos));
									String name = selectedMessage.from.substring(pos+1);
									openTwitterProfileFor(selectedMessage.accountId, uid, name, selectedMessage.senderName);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					break;
					
					case 7 :
						if( selectedMessage != null ){
							setMessageStarred(selectedMessage);  
						}
					break;
							
					case 8 :
						if( selectedMessage != null ){
							clearMessageStarred(selectedMessage);
						}
					break;
					
					case 9 :
						if( selectedMessage != null ){
							markMessageRead(selectedMessage);
						}
					break;
							
					case 10 :
						if( selectedMessage != null ){
							markMessageUnread(selectedMessage);
						}
					break;
						
					// open a link of the message
					case 14 :
						// For action 14 the label holds the URL that addTextAction stored.
						String link = adapter.actions.elementAt(which).label;  
						if( link != null && link.length() > 0 ){
							BusinessLogic.openLink(SocialMessageThreadView.this, link, -1l);
						}
						
					break;	
				 }
				
			}
		});
		
		builder.create().show();
	}
	
	
	/**
	 * Opens a view to show extended details about this mail
	 */
	private void openMessageInfo(){
		// Opens the contact screen for the selected message's from value and sender name.
		if(selectedMessage != null){
			startActivity(MethodAccessorNewApi.newMailContactIntent(selectedMessage.from, selectedMessage.senderName, false));
		}
	}

	
	
	/**
	 * Opens the facebook profile of the sender for the current message
	 */
	private final void openFacebookReply(){

		if( message != null ){
			// Builds a profile URL from the thread message's from value and opens it.
			BusinessLogic.openUrl(BusinessLogic.getFacebookProfileUrl(message.from), SocialMessageThreadView.this);
		}
	}
	
	
	/**
	 * Opens a new view to reply to the current conversation. This view only appears with Twitter...
	 */
	private final void sendReply() {
		
		if(message != null){
			
			// Account of the thread message; its ownAddress tells whether the user sent this
			// message.
			ImageData id = MailApp.getMailController().getAccount(message.accountId);
			String senderId = null, senderName = null, recipientId = null, recipientName = null;
			// from and to are each split at the first dot into an id and a name. When there is no
			// dot, the pair stays null.
			int idxs = message.from.indexOf(".");
			if( idxs > -1){
				senderId = message.from.replace("\n", "").substring(0, idxs);
				senderName = message.from.replace("\n", "").substring(idxs+1);
			}
			
			int idxr = message.to.indexOf(".");
			if( idxr > -1){
				recipientId = message.to.replace("\n", "").substring(0, idxr);
				recipientName = message.to.replace("\n", "").substring(idxr+1);
			}
			
			// if the own account sent the message, reply to the recipient
			if( senderName != null && id.ownAddress != null && senderName.equals(id.ownAddress) ){
				
				BusinessLogic.composeTwitter(this, message.accountId, message.type, recipientId, "@"+recipientName);
				
			}else{
				BusinessLogic.composeTwitter(this, message.accountId, message.type, senderId, "@"+senderName);
			}
		}
		
		if( message != null && fromAddress != null && fromAddress.length() > 0 && ccAddress != null && ccAddress.length() > 0 && toAddress != null && toAddress.length() > 0 ){

			if( replyAddress != null && replyAddress.length() > 0 ){
				
			}
		}
	}

	
	/**
	 * Opens a reply to the specified address
	 * @param address
	 */
	private void composeMailTo( String address ){
		
		// ComposeMail is started with send type 0 and the chosen address as receiver.
		Intent iWrite = new Intent(this, ComposeMail.class);
		iWrite.putExtra("showAccountPickerOnCall", true);
		iWrite.putExtra("sendtype", 0);
		iWrite.putExtra("receiver", address);
		startActivity(iWrite);
	}
	
	
	/**
	 * mark the message with the favorite star
	 * 
	 * @param message
	 */
	private void setMessageStarred( MailMessage message ){
		
		// Reloading after the flag change refreshes the row's star from the database.
		BusinessLogic.setFlagged(message, true);
		reloadAdapter();
	}
	
	
	/**
	 * Marks the selected message as read
	 * (Also refresh the adapter to update the view)
	 * 
	 * @param message, only checked for null
	 */
	private void markMessageRead(MailMessage message){
		
		if(  message != null ){
			BusinessLogic.setMailRead(selectedMessage, false); 
		}
		
		// The list reloads even when the argument is null.
		reloadAdapter();
	}
	
	
	private void clearMessageStarred( MailMessage message ){
		
		BusinessLogic.setFlagged(message, false);
		reloadAdapter();
	}
	
	
	private void markMessageUnread(MailMessage message){
		
		if(  message != null ){
			BusinessLogic.setMailRead(selectedMessage, true);
		}
		
		reloadAdapter();
	}
	
	
	/** 
	 * loads the messagebody if not already there
	 * 
	 * @param id 
	 * @param body
	 */
	private void loadMessageBodyIfMissing(final int id, String body){
		
		// Only a null or empty body schedules work. The database lookup runs in a background task
		// with no completion callback. bindView calls this on every bind, so repeated binds of the
		// same row schedule repeated lookups, and the status checks in requestMessageDownload
		// decide whether a fetch is actually sent.
		if(body == null || body.length() == 0 ){
			
			new BackgroundCallbackTask( 
	            new Runnable(){ 
	                public void run (){
	                	
	                	MailMessage mailMessage = MailApp.getMailController().getMessage(id);
	                	requestMessageDownload( mailMessage );
	                }
	        	}, 
	        	null
	        );
		}
	}
	
	
	/**
	 * Prepare a new download request to load the message body of the specified message.
	 * 
	 * @param mailMessage, the MailMessage to download the body for
	 */
	private void requestMessageDownload(MailMessage mailMessage){
		
    	// getMessage may return null for an unknown id, which ends the request here.
    	if( mailMessage == null )return; 
    	
    	// Runs first and may start its own stream fetch when the stored parse version differs.
    	queueBodyDownload(mailMessage);
    	
    	// The download states 9 (a fetch sent from here), 7 and 6 are left alone here, as 7 and 6
    	// are in queueBodyDownload: a fetch is already in progress, and starting a second one would
    	// duplicate it.
    	if( ! mailMessage.fullyLoaded &&
    			mailMessage.hasBody &&
    			mailMessage.status != 9 &&
    			mailMessage.status != 7 &&
    			mailMessage.status != 6 ){
    		
    		// When offline, no fetch is sent. Instead a reconnect broadcast limited to this
    		// package goes out and a toast explains the situation. UI work goes through
    		// runOnUiThread because this runs on a background thread.
    		if( ! AppSettings.syncEnabled ){
    			Intent reconnectIntent = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
				reconnectIntent.setPackage( AppSettings.packageName );
				sendBroadcast(reconnectIntent);
				
				runOnUiThread(new Runnable(){
					public void run() {
						Toast.makeText(SocialMessageThreadView.this, R.string.toast_noconnection_loadMsg, Toast.LENGTH_LONG).show(); 
					}
				});
				
    		}else{
    			
    			// set progress bar 
    			runOnUiThread(new Runnable(){
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
    			
    			// Status 9 is saved before the request is sent, so later binds of the same row
    			// skip the fetch.
    			mailMessage.status = 9;
        		MailApp.getMailController().updateMessage(mailMessage);
    		
    			// increase pending load counter
    			if( MailService.getInstance() != null )MailService.getInstance().pendingLoads ++;
    			// start download
    			MailApp.sendRequest(new MessageFetchRequest(mailMessage, MailService.getInstance(), 0, -1, false, false));
    		}
    	}
	}
	
	
	/**
	 * Downloads the specified message body again if it was parsed with another parse version
	 * 
	 * @param mm, the MailMessage to download the body for
	 */
	private void queueBodyDownload(final MailMessage mm){
		
		// A body parsed with the current parse version needs nothing more.
		if( mm.parseVersion == AppSettings.mailParseVersion )return;
		
		// For a message that is fully loaded, has no body, or is in state 7 or 6, the method stops
		// if the body is complete or a load is pending. For example, totalSize 500 with a
		// 500-character body returns. A fully loaded message with totalSize 900 and a
		// 500-character body falls through and is fetched again.
		if( mm.fullyLoaded || 
				!mm.hasBody || 
				mm.status == 7 || 
				mm.status == 6 ){
			
			if( mm.totalSize <= (mm.body == null ? 0 : mm.body.length()) ){
				
				return; // body downloaded
			}
			
			if( mm.status == 7 || 
					mm.status == 6 ){ 
				
				return; // please wait
			}
		}
		
		// With sync off, this method does nothing further and shows no message.
		if( AppSettings.syncEnabled ){
			
			// Takes a fresh stream id and advances the shared counter, so MailBodyTask and the
			// MessageFetchRequest below share one id that no other request uses.
			int streamId = AppSettings.nextStreamId++;
			
			// set progress bar 
			runOnUiThread(new Runnable(){
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			
			MailBodyTask task = new MailBodyTask(streamId, mm);
			task.execute((Void)null);
			
			MessageFetchRequest request = new MessageFetchRequest(mm, null, 0, streamId, true, false);
	        MailApp.sendRequest(request);
		}
	}
	
	
	private boolean hasMessageId(int id){
		
		// Returns false for a null or empty cursor and compares column 0 row by row. The cursor is
		// left on the matching row or after the last one.
		if(cursor != null && cursor.moveToFirst() ){
			
			do{
				int currentId = cursor.getInt(0);
				if( currentId == id ){
					return true;
				}
			}
			while( cursor.moveToNext() );
		}
		
		return false;
	}
	
	
	/**
	 * Loads arrays with ids of previous and next messages, displayed with the current list
	 */
	private void updateNavigationButtons(){
		
		// Called from loadThread's background runnable, so both database lookups run off the UI
		// thread. Only the button updates are posted to it.
		if(message == null)return;
		
		previousMessageIds = MailApp.getMailController().getAdjacentMessageIds(message, true, msglistType);
		nextMessageIds = MailApp.getMailController().getAdjacentMessageIds(message, false, msglistType);
		
		runOnUiThread(new Runnable(){
			public void run() {
				
				// A neighbour counts only when both of its entries are set. For example, {17, -1}
				// disables the button.
				if( previousMessageIds != null && previousMessageIds[0] != -1 && previousMessageIds[1] != -1 ){
					fom.setPreviousButtonEnabled(true);
				}else{
					fom.setPreviousButtonEnabled(false);
				}
				
				if( nextMessageIds != null && nextMessageIds[0] != -1 && nextMessageIds[1] != -1 ){
					fom.setNextButtonEnabled(true);
				}else{
					fom.setNextButtonEnabled(false);
				}
			}});
	}
	
	
	/**
	 * mark all messages of this thread as read
	 */
	private void markAllMessagesRead(){
		
		// Called from the UI thread through the handler. The ids are copied out of the cursor
		// first, and the database writes then run in the background, touching only messages still
		// unread.
		if( cursor == null || ! cursor.moveToFirst() ){
			return;
		}
		
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		do{	
			ids.add(cursor.getInt(0));
		}
		while( cursor.moveToNext() );
	
		new BackgroundCallbackTask( 
	            new Runnable(){ 
	                public void run (){
	                	for(Integer id : ids){
	                		
	                		MailMessage rm = MailApp.getMailController().getMessage(id);
		                	if(rm.unread){
		                		BusinessLogic.setMailRead(rm, false);
		                	}
	                	}
	                }
	        	}, 
	        	null
	        );
	}
	
	
	/**
	 * update or load the whole adapter again
	 */
	private void reloadAdapter(){
		
		// Does nothing until loadThread has created the adapter. The cursor is requeried before
		// the notify so the list redraws from fresh rows.
		if(adapter != null){
			adapter.requery();
			adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Handles the actions triggered from the header view and the floating options menu.
	 */
	@Override
	public void onOptionsButtonClicked(int actionid)
	{
		// Action ids come from the header view and the floating menu. Reply (6) and delete (3)
		// only act on type 3 threads.
		switch(actionid)
		 {			
			case 8 :
				showPreviousMessage();
			break;
			
			case 9 :
				showNextMessage();
			break;
		 	
			case 6 :
				if( message != null && message.type == 3 ){
					sendReply();
				}
			break;
			
			case 3 :
				if( message != null && message.type == 3 ){
					showDeleteConversationDialog();
				}
			break;
		 }
	}
	
	
	/**
	 * any touch on the screen will call this method, in this case we use this
	 * signal to restart the options-fade-timer.
	 * @param motionEvent
	 */
	public boolean dispatchTouchEvent(MotionEvent motionEvent) 
	{
		// The event is dispatched normally first, then any touch restarts the fade timer. The
		// result of super is returned unchanged.
		boolean l = super.dispatchTouchEvent(motionEvent);
		
	    if( fom != null )fom.restartFadeTimer();
	    
	    return l;
	}
	
	
	/**
	 * Binds thread cursor rows to MessageThreadRow views. The column layout read by bindView is: 0
	 * id, 1 body, 2 sender, 4 unread, 5 date, 6 starred, 7 social type, 11 sender id, 12 sender
	 * name.
	 */
	private class ThreadAdapter extends CursorAdapter{
		
		
		/// *** Fields *** ///
		
		/** LayouInflater */
		private LayoutInflater inflater;
		
		public boolean isRequeryPending = false;
		
		/// *** Methods *** ///
	
		
		/**
		 * The constructor initializes the adapter.
		 *  
		 * @param context a reference to this adapters parent context.
		 * @param aCursor the cursor to take objects from. 
		 * @param anActivity the parent activity (not used). 
		 */
		public ThreadAdapter(Context context, Cursor aCursor, Activity anActivity) 
		{
			super(context, aCursor);
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Updates the cursor. After the database was updated, this method
		 * needs to be called. 
		 */
		public void requery(){
			
			Cursor cursor = getCursor();
			// A missing cursor makes this a no-op.
			if( cursor != null ){
				cursor.requery();
			}
		}
		
		
		/**
		 * Updates an unused view with a new cursor ...
		 * 
		 * @param view the view to use again.
		 * @param context the parent context of the new view.
		 * @param cursor new values for the view.
		 */
		public void bindView(View view, Context context, Cursor cursor) 
		{
			// newView only creates MessageThreadRow views, so any other view is left untouched.
			if( view instanceof MessageThreadRow){
			
				int id = cursor.getInt(0);
				String message = cursor.getString(1);
				String sender = cursor.getString(2);
				// Only the value 1 counts as true; any other value reads as false, and the starred
				// flag below follows the same rule.
				boolean unread = cursor.getInt(4) == 1;
				long mailDate = cursor.getLong(5);
				boolean starred = cursor.getInt(6) == 1;
				int socialType = cursor.getInt(7);
				String senderName= cursor.getString(12);
				long senderId = cursor.getLong(11);
				
				MessageThreadRow mr = (MessageThreadRow)view;
				mr.bind(SocialMessageThreadView.this, id, sender, mailDate, message, socialType, senderName, senderId, unread, starred);
				
	
				// Setting the view id to the message id lets clickListener read the id back from
				// the row.
				view.setId(id);
				
				Logger.d("from " + sender + " " + id + ", " + message);
				// An empty body column starts the download checks for this message.
				loadMessageBodyIfMissing(id, message);
			}
		}
		
		
		/**
		 * Creates a new empty view for this cursor.  
		 * 
		 * @param context the parent context of the view.
		 * @param cursor the cursor to get the values from.
		 * @param parent the parent view group.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			// Every new row gets a fresh MessageThreadRow, which bindView then fills.
			MessageThreadRow mr = new MessageThreadRow(context, inflater);
			return mr;
		}
	}
	
	
	/**
	 * loads the selected thread
	 */
	private void loadThread(){
		
		/// read out messages from db and fill and display the listView
		new BackgroundCallbackTask( 
            new Runnable(){ 
                public void run (){
                
                	// The message is read off the UI thread. If it is not found, nothing is shown
                	// and the list stays empty.
                	message = MailApp.getMailController().getMessage(messageId);
                	if( message != null ){
                		
                		runOnUiThread(new Runnable(){
							public void run() {
								
								// configure the floating menu for the social type
								if( message.type == 2 ){
									// The floating menu is configured with 5 for type 2 and 11 for
									// type 3. Other types leave it unconfigured.
									fom.configure(5, SocialMessageThreadView.this);
								}else if( message.type == 3 ){
									fom.configure(11, SocialMessageThreadView.this);
								}
								
								// If the cursor is null the adapter stays null, and setAdapter
								// below receives null.
								cursor = MailApp.getMailController().getThreadCursor(message.threadId);
								if(cursor != null){
									adapter = new ThreadAdapter(context, cursor, SocialMessageThreadView.this);
								}
								
								ShowMailAdressesView headerView = new ShowMailAdressesView(context);
								headerView.setMail(message, true);
								// The header is added before setAdapter, the order ListView
								// requires on older platform versions.
								listView.addHeaderView(headerView);
								
								listView.setAdapter(adapter);
			
								Animation listfadein = AnimationUtils.loadAnimation(context, R.anim.listfadein);
								listView.startAnimation(listfadein);
								
								// Marking everything read waits 500 ms after the list is shown and
								// reads the cursor on the UI thread.
								handler.postDelayed(new Runnable(){
									public void run() {
										markAllMessagesRead();
									}
								}, 500);
							}});
                		
                		// Runs on the background thread right after the UI work is posted, so it
                		// may finish before that work has run.
                		updateNavigationButtons();
                	}
                }
        	}, 
        	null
        );
	}
	
	
	/**
	 * opens the next message if available
	 */
	private final void showNextMessage(){
		
		// The last flag is false here and true in showPreviousMessage. The arrays are passed even
		// when they hold -1.
		BusinessLogic.openShowMail(this, nextMessageIds, msglistType, accountName, false);
	}
	
	
	/**
	 * opens the previous message if available
	 */
	private final void showPreviousMessage(){
		
		BusinessLogic.openShowMail(this, previousMessageIds, msglistType, accountName, true);
	}
	
	
	/**
	 * shows a detailpage 
	 * @param accountId
	 * @param displayAddress
	 * @param senderName
	 * @param includeInPreviousNextList
	 */
	private void openFacebookNewsfeed(long accountId, String userId, String userName, boolean isPage){
		BusinessLogic.openFacebookNewsfeed(this, accountId, userId, userName, isPage);	
	}
	
	
	/**
	 * shows a detailpage for the specified twitter profile
	 * @param accountId
	 * @param id
	 * @param senderName
	 * @param accountName
	 */
	private void openTwitterProfileFor(long accountId, long id, String senderName, String accountName){
		BusinessLogic.openTwitterProfile(this, accountId, id, senderName, accountName);	
	}
	
	
	private boolean showMessageMenuFor(final long id, final URLSpan[] urls){
		
		new BackgroundCallbackTask( 
	            new Runnable(){ 
	                public void run (){
	                	// The id is narrowed to int for the lookup. A failed lookup stores null,
	                	// and the callback then opens no menu.
	                	selectedMessage = MailApp.getMailController().getMessage((int)id);
	                }
	        	}, 
	        	new Runnable(){ 
	                public void run (){
	                    if( selectedMessage != null ){
	                    	showMessageMenu(urls);
	                    }
	                }
	            }
	         );
		
		// Always returns true; the menu opens later, from the task's callback.
		return true;
	}

	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
	    super.onPrepareOptionsMenu(menu);
	    
	    // The refresh item is hidden in every case.
	    menu.findItem(R.id.menu_socialmessagethread_refresh).setVisible(false);
	    
	    // With quick links on, next and previous are hidden, and type 3 also hides reply and
	    // delete. Without quick links, type 3 shows them. Type 2 shows only the external reply in
	    // both modes.
	    if( app.core.AppSettings.isUseQuickLinks() ){
	    	
	    	menu.findItem(R.id.menu_socialmessagethread_next).setVisible(false);
		    menu.findItem(R.id.menu_socialmessagethread_previous).setVisible(false);
		    
	    	// Before loadThread has set message, only the navigation items are changed.
	    	if( message == null )return true;
		    
	    	if(message != null && message.type == 2){
		    	menu.findItem(R.id.menu_socialmessagethread_reply_fbext).setVisible(true);
		    	
		    	menu.findItem(R.id.menu_socialmessagethread_deletethread).setVisible(false);
	    		menu.findItem(R.id.menu_socialmessagethread_reply).setVisible(false);
		    	
		    }else if(message != null && message.type == 3){
		    	menu.findItem(R.id.menu_socialmessagethread_reply_fbext).setVisible(false);
		    	
	    		menu.findItem(R.id.menu_socialmessagethread_deletethread).setVisible(false);
	    		menu.findItem(R.id.menu_socialmessagethread_reply).setVisible(false);
		    	
		    }
	    	
	    }else{
	    	
	    	menu.findItem(R.id.menu_socialmessagethread_next).setVisible(true);
		    menu.findItem(R.id.menu_socialmessagethread_previous).setVisible(true);
		    
	    	if( message == null )return true;
		    
	    	if(message != null && message.type == 2){
		    	menu.findItem(R.id.menu_socialmessagethread_reply_fbext).setVisible(true);
		    	
		    	menu.findItem(R.id.menu_socialmessagethread_deletethread).setVisible(false);
	    		menu.findItem(R.id.menu_socialmessagethread_reply).setVisible(false);
		    	
		    }else if(message != null && message.type == 3){
		    	menu.findItem(R.id.menu_socialmessagethread_reply_fbext).setVisible(false);
		    	
		    	menu.findItem(R.id.menu_socialmessagethread_deletethread).setVisible(true);
		    	menu.findItem(R.id.menu_socialmessagethread_reply).setVisible(true);
		    	
		    }
	    }
	    
	    return true;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		/// 1. Basic initializations ///  
				
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.socialmessagethreadview);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Intent extras take precedence. The saved state is read only when the intent carries
			// no extras at all.
			messageId = extras.getInt("messageID", -1);
			accountName = extras.getString("accountName");
			msglistType = extras.getInt("msglistType");
		}else if( savedInstanceState != null ){
			messageId = savedInstanceState.getInt("lastmsgID", -1);
			msglistType = savedInstanceState.getInt("msglistType");
			accountName = savedInstanceState.getString("lastAccountName");
		}
		
		// With no message id, the activity finishes, opens the main screen and returns before any
		// view is wired.
		if(messageId == -1){
			finish();
			BusinessLogic.openMainScreen(this, null);
			return;
		}
		
		CompoundHeaderView ch = (CompoundHeaderView)findViewById(R.id.headerView);
		ch.setHeaderLabel(accountName);
		ch.setActivityCallback(this);
		
		fom = (FOM)findViewById(R.id.fom);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		/// 2. Initialize ListViews ///
		
		/// initialize listview
        listView = ((ListView)findViewById(R.id.listview));
        
	     // create footer-placeholder at the bottom of the list
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A non-selectable footer placeholder is added only when the resource flag enables it.
		if( getResources().getBoolean( R.bool.show_messagelist_list_placeholderbottom ) ){
		    footerPlaceholder = inflater.inflate(R.layout.list_placeholder_line, null); 
		    listView.addFooterView(footerPlaceholder, null, false);
		}
		listView.setVerticalFadingEdgeEnabled(getResources().getBoolean(R.bool.socialmessagethreadview_list_fadingedge_enabled));
		
	    // placeholder footer for the floating options menu
	    fomPlaceholder = inflater.inflate(R.layout.list_placeholder_fom, null); 
	    // FOM decides whether the floating-menu placeholder is added to the list.
	    FOM.addFooterViewIfNeeded(listView, fomPlaceholder);
		
        emptyView = (TextView) findViewById(R.id.emptyView);
 		listView.setEmptyView(emptyView);
 		    			
 		listView.setOnItemClickListener(clickListener);
 		listView.setOnItemLongClickListener(longClickListener);
        
 		// Loading is asynchronous, so the list fills after onCreate returns.
 		loadThread();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the thread cursor once the activity is destroyed; it is still null if loadThread
		// never created it.
		if(cursor != null ) cursor.close();
	}
	
	
	/**
	 * This method handles changes in screen orientation (from portrait
	 * to landscape or vice versa).
	 */
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.socialmessagethreadview_menu, menu);
	    return true;

	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 
	 if(item.getItemId() == R.id.menu_socialmessagethread_next){
		 showNextMessage();
		 
	 }else if(item.getItemId() == R.id.menu_socialmessagethread_previous){
		 showPreviousMessage();
		 
	 }else if( item.getItemId() == R.id.menu_socialmessagethread_refresh ){
		 
		 // nothing to do, the refresh item is hidden
		 
	 }else if( item.getItemId() == R.id.menu_socialmessagethread_reply_fbext ){
		 
		 openFacebookReply();
		 
	 }else if( item.getItemId() == R.id.menu_socialmessagethread_reply){
		 if( message != null && message.type == 3 ){
			 sendReply();
		 }
		 
	 }else if( item.getItemId() == R.id.menu_socialmessagethread_deletethread ){
		 
		 showDeleteConversationDialog();
	 }
	 
	 // Every item, known or not, is reported as handled.
	 return true;
	}
		
		
	
	
	/**
	 * register broadcast receiver
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
        
		// Register Intent Receiver
        registerReceiver(refreshReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SOCIAL_ACTION"));
        registerReceiver(refreshReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_MAILBODY"));
        registerReceiver(refreshReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));
        registerReceiver(refreshReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGDELETED"));
        
        BusinessLogic.updateFomVisibility(fom, fomPlaceholder);
        
        // Picks up database changes made while the screen was paused.
        reloadAdapter();
	}
	
	
	/**
	 * unregister broadcast receiver
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// A delete dialog still open when the screen pauses is dismissed.
		if( deleteDialog != null && deleteDialog.isShowing() ){
			deleteDialog.dismiss();
		}
		
		// unregisterReceiver throws if the receiver is not registered. The exception is logged and
		// does not interrupt the pause.
		try{
			unregisterReceiver(refreshReceiver);
		}catch(Exception e){
			Logger.d("unregisterReceiver " + e);
		}
	}

}
