/*
 * Shows one list of messages, chosen by msglistType: an account inbox, one of an account's sent,
 * draft, trash or outgoing folders, a combined list across all accounts, favorites, or the social
 * inbox. The rows come from a database Cursor that the inner MessageCursorAdapter binds into
 * MessageRow views. onCreate wires the views and buttons, and onResume registers the broadcast
 * receiver and calls loadFolder. loadFolder resolves account, folder and labels, then calls
 * updateCursorAdapter to create or requery the cursor. Most storage access is handed to
 * BackgroundCallbackTask as a pair of runnables, and view updates go in the second runnable or
 * through runOnUiThread. In selection mode, tapped rows are collected in selectedIds, which the
 * delete and remove actions then consume.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.settings.Settings;
import at.meldalin.mobilemail.notification.MailService;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.CompoundMiniHeaderView;
import at.meldalin.mobilemail.views.FOM;
import at.meldalin.mobilemail.views.VvmRowPlayerView;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import app.billing.BaseActivity;

import app.settings.Logger;

import app.core.ImageData;
import app.core.AppSettings;
import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.DefaultFolder;
import app.core.MailMessage;

import app.request.MessageDeleteRequest;
import app.request.MessageFetchRequest;

import app.asynctask.BackgroundCallbackTask;
import app.asynctask.MailBodyTask;

import app.dialogs.AccountPickerDialog;
import app.dialogs.FolderPickerDialog;
import app.dialogs.MessageRow;
import app.dialogs.StyledAlertDialog;
import app.dialogs.StyledOkDialog;

/**
 * The fields at the bottom are shared by UI callbacks, background runnables, the handler and the
 * receiver: cursor, folder, account, selectedIds, msglistType, selectionMode and removeMode.
 */
public class MessageList extends BaseActivity {
	
	/**
	 * Runs before the options menu is shown. The base call goes first, then items are switched
	 * visible for the current list type. Items that are not touched keep the visibility they were
	 * inflated with from R.menu.messagelist_menu. List types with no case here (3, 8, 9, 10 or any
	 * other value) get no changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		int accountCount = AppSettings.getAccountCount();
		
		// When quick links are in use, the show* helpers leave out refresh, compose and delete.
		// onOptionsButtonClicked can still trigger those same actions.
		boolean disableInteraction = AppSettings.isUseQuickLinks();
		
		
		// With exactly one account and the one-account-mode resource flag set, the accounts item
		// is hidden because there is no other account to switch to.
		if(accountCount == 1 && getResources().getBoolean(R.bool.oneaccountmode_enabled)){
			menu.findItem(R.id.menu_msglist_accounts).setVisible(false);
		}
		
		
		// list types: 0 account, 1 all inboxes, 2 favorites, 4-7 account sent/draft/trash/outgoing,
		// 11-14 all sent/drafts/trash/outgoing, 15 social inbox
		switch (msglistType) {
        case 0:
        	// account is filled in by loadFolder's background work, so it can still be null here.
        	// In that case -1 sends showVvmMenu into its generic branch.
        	int accountType = account != null ? account.type : -1;
        	showVvmMenu(menu, disableInteraction, accountCount, accountType);                                              
            break;
        case 1:
        	showAccountFolderMenu(menu, disableInteraction);       	
			break;
        case 2:
        	showFavoritesMenu(menu, disableInteraction);
			break;
        case 4:
        	showSentMenu(menu, disableInteraction);
			break;
        case 5:
        	showDraftMenu(menu, disableInteraction);
			break;
        case 6:
        	showTrashMenu(menu, disableInteraction);
			break;        
        case 7:
        	showOutboxMenu(menu, disableInteraction);
			break;
        // Types 11 to 14 (all-accounts sent, drafts, trash, outgoing) share the same aggregated
        // folder menu.
        case 11:
        	showAccountFolderMenu(menu, disableInteraction);
			break;
        case 12:
        	showAccountFolderMenu(menu, disableInteraction);
			break;
        case 13:
        	showAccountFolderMenu(menu, disableInteraction);
			break;
        case 14:
        	showAccountFolderMenu(menu, disableInteraction);
			break;
        case 15:
        	showAggregatedMenu(menu, disableInteraction);
			break;
		}
		
		return true;
	}
	
	
	/**
	 * Only the favorites list offers removeallfromfavs, which matches the msglistType 2 guard in
	 * removeAllFromFavorites.
	 */
	private void showFavoritesMenu(Menu menu, boolean disableInteraction) {
		
		menu.findItem(R.id.menu_msglist_markallread).setVisible(true);
		menu.findItem(R.id.menu_msglist_removeallfromfavs).setVisible(true);
		
	
		
		if(!disableInteraction){
			menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
			menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
			menu.findItem(R.id.menu_msglist_delete).setVisible(true);
		}
		
	}


	/**
	 * The dialog is built only while the socialInboxInfoShown preference is false, and that same
	 * key is passed to StyledOkDialog. It is stored in firstRunInfoDialog so that onPause can
	 * dismiss it.
	 */
	private void showSocialInboxInfo() {
		
		if(!AppSettings.getBooleanPreference("socialInboxInfoShown", false)){	
	   		
			firstRunInfoDialog  = new StyledOkDialog(activityContext, R.string.label_socialinbox_info_onfirstshow, "socialInboxInfoShown", true, true, false);
	   	}
		
	}


	/**
	 * Sent-folder menu. It adds folders, plus refresh, compose and delete when quick links are
	 * off.
	 */
	private void showSentMenu(Menu menu, boolean disableInteraction) {		
	
		menu.findItem(R.id.menu_msglist_folders).setVisible(true);
		
		if(!disableInteraction){
			menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
			menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
			menu.findItem(R.id.menu_msglist_delete).setVisible(true);
		}
		
	}
	
	
	/**
	 * Menu for the social inbox (type 15). The folders item is retitled for the aggregated view
	 * but stays hidden, and mark-all-read is shown.
	 */
	private void showAggregatedMenu(Menu menu, boolean disableInteraction) {
		
		menu.findItem(R.id.menu_msglist_markallread).setVisible(true);

		// item resides in xml
		MenuItem menuFolder = menu.findItem(R.id.menu_msglist_folders);
		menuFolder.setVisible(false);
		menuFolder.setTitle(R.string.menu_msglist_folders_aggregated);
		
		if(!disableInteraction){
			menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
			menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
			menu.findItem(R.id.menu_msglist_delete).setVisible(true);
		}
	}
	
	
	/**
	 * Draft-folder menu, with the same items as the sent, trash and outgoing menus.
	 */
	private void showDraftMenu(Menu menu, boolean disableInteraction) {

		menu.findItem(R.id.menu_msglist_folders).setVisible(true);
		
		if(!disableInteraction){
			menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
			menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
			menu.findItem(R.id.menu_msglist_delete).setVisible(true);
		}
		
	}
	
	
	/**
	 * Whatever its name, this serves every type 0 list and branches on the account type: 4, 2, and
	 * a generic branch for every other type, including -1 when the account is not yet loaded.
	 */
	private void showVvmMenu(Menu menu, boolean disableInteraction, int accountCount, int accountType) {
		
		// Account type 4 gets no compose item. Its mark-all-read item carries its own title, and
		// add-account is offered only while no sync is pending.
		if(accountType != -1 && accountType == 4){
			
			if(!disableInteraction){
				menu.findItem(R.id.menu_msglist_refresh).setVisible(true);	
				menu.findItem(R.id.menu_msglist_delete).setVisible(true);	
			}
			MenuItem markAllRead = menu.findItem(R.id.menu_msglist_markallread);
			markAllRead.setVisible(true);
			markAllRead.setTitle(R.string.menu_msglist_vvm_markallread);
			
			if(accountCount == 1){
				menu.findItem(R.id.menu_msglist_favorites).setVisible(true);
				if(!app.settings.AppSettings.pendingSync){
					menu.findItem(R.id.menu_msglist_addaccount).setVisible(true);
				}
				menu.findItem(R.id.menu_msglist_settings).setVisible(true);
				menu.findItem(R.id.menu_msglist_info).setVisible(true);
				menu.findItem(R.id.menu_msglist_help).setVisible(true);	
			}else{
				menu.findItem(R.id.menu_msglist_accountsettings).setVisible(true);
			}
		}else if (accountType != -1 && accountType == 2){
			if(!disableInteraction){
				menu.findItem(R.id.menu_msglist_refresh).setVisible(true);	
				menu.findItem(R.id.menu_msglist_go2fbapp).setVisible(false);
			}
			
			menu.findItem(R.id.menu_msglist_markallread).setVisible(true);	
			
			if(accountCount == 1){
				menu.findItem(R.id.menu_msglist_favorites).setVisible(true);
				menu.findItem(R.id.menu_msglist_addaccount).setVisible(true);
				menu.findItem(R.id.menu_msglist_settings).setVisible(true);
				menu.findItem(R.id.menu_msglist_info).setVisible(true);
				menu.findItem(R.id.menu_msglist_help).setVisible(true);	
			}else{
				menu.findItem(R.id.menu_msglist_accountsettings).setVisible(true);
			}
		}else{
			
			if(!disableInteraction){
				menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
				menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
				menu.findItem(R.id.menu_msglist_delete).setVisible(true);
			}
			
			menu.findItem(R.id.menu_msglist_markallread).setVisible(true);
			
			// The global items (favorites, add account, settings, info, help) appear only in
			// one-account mode. Otherwise the per-account settings item appears. Folders is shown
			// in both cases.
			if(accountCount == 1 && getResources().getBoolean(R.bool.oneaccountmode_enabled)){
				menu.findItem(R.id.menu_msglist_favorites).setVisible(true);
				menu.findItem(R.id.menu_msglist_addaccount).setVisible(true);
				menu.findItem(R.id.menu_msglist_settings).setVisible(true);
				menu.findItem(R.id.menu_msglist_info).setVisible(true);
				menu.findItem(R.id.menu_msglist_folders).setVisible(true);
				menu.findItem(R.id.menu_msglist_help).setVisible(true);
			}else{
				menu.findItem(R.id.menu_msglist_accountsettings).setVisible(true);
				menu.findItem(R.id.menu_msglist_folders).setVisible(true);
			}
		}

	}

	
	/**
	 * Trash-folder menu, with the same items as the sent menu.
	 */
	private void showTrashMenu(Menu menu, boolean disableInteraction) {
		
		menu.findItem(R.id.menu_msglist_folders).setVisible(true);
		
		if(!disableInteraction){
			menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
			menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
			menu.findItem(R.id.menu_msglist_delete).setVisible(true);
		}
	}

	/**
	 * Outgoing-folder menu, with the same items as the sent menu.
	 */
	private void showOutboxMenu(Menu menu, boolean disableInteraction) {
		
		menu.findItem(R.id.menu_msglist_folders).setVisible(true);
		
		if(!disableInteraction){
			menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
			menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
			menu.findItem(R.id.menu_msglist_delete).setVisible(true);
		}
	}
	
	/**
	 * displays the aggregated folders menu: mark all read, folders, settings,
	 * refresh, compose, delete (optional)
	 * @param menu
	 * @param disableInteraction
	 */
	private void showAccountFolderMenu(Menu menu,boolean disableInteraction){
		
		menu.findItem(R.id.menu_msglist_markallread).setVisible(true);
		
		// item resides in xml
		MenuItem menuFolder = menu.findItem(R.id.menu_msglist_folders);
		menuFolder.setVisible(true);
		// This uses the same aggregated title as showAggregatedMenu, but here the folders item is
		// left visible.
		menuFolder.setTitle(R.string.menu_msglist_folders_aggregated);
		menu.findItem(R.id.menu_msglist_settings).setVisible(true);
		
		if(!disableInteraction){
			menu.findItem(R.id.menu_msglist_refresh).setVisible(true);
			menu.findItem(R.id.menu_msglist_composemsg).setVisible(true);
			menu.findItem(R.id.menu_msglist_delete).setVisible(true);
		}
		
	}


	/**
	 * Sets up views, buttons and the adapter. The list stays empty until onResume's loadFolder
	 * supplies a cursor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		// activityContext is used as the Context for dialogs, the FOM view and calls into
		// BusinessLogic, including from inner runnables.
		activityContext = this;
		
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		setContentView(R.layout.messagelist);
		
				
		listView = (ListView) findViewById(R.id.messagelist);
		onloadLayout = (LinearLayout) findViewById(R.id.messagelist_onload);
		headerView = (CompoundHeaderView) findViewById(R.id.headerView);
		fomView = (FOM) this.findViewById(R.id.fom);
		// Mode 1 is the starting configuration. loadFolder reconfigures the FOM view with 2 or 3
		// when the account type is 2 or 4.
		fomView.configure(1,this);
		
		miniHeader = (CompoundMiniHeaderView) this.findViewById(R.id.compoundminiheader);
		
		miniHeader.setToplineVisible(getResources().getBoolean(R.bool.show_messagelist_miniheader_topline));
		miniHeader.setBottomlineVisible(getResources().getBoolean(R.bool.show_messagelist_miniheader_bottomline));
		
		deleteButton = (Button) findViewById(R.id.delbuttons_dodelete);
		cancelButton = (Button) findViewById(R.id.delbuttons_docancel);
		deleteAllButton = (Button) findViewById(R.id.delbuttons_deleteAll);
		
		
		// accountId is preset to -1 so that list types that carry no account keep -1 after
		// restoreArguments. The offline check below skips that value.
		this.accountId = -1;
		
		// The intent's extras take precedence. savedInstanceState is read only when the intent has
		// no extras at all.
		restoreArguments(getIntent().getExtras(), savedInstanceState);
				
		// In removeMode (set by loadFolder for sent, draft, trash and outgoing lists) the button
		// only removes local copies. Otherwise it goes through the deletion prompt.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {	
						
					if(removeMode){
						confirmRemoveSelected();
					}else{
						confirmDeleteSelected();
					}
					
		
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
				// The selection is cleared before leaving the mode. setSelectionMode clears it
				// again and then refreshes the button label.
				if(selectedIds != null){
					selectedIds.clear();
				}
				
				setSelectionMode(false);
					
		
			}
		});
		
		
		
		
		// In removeMode this clears the whole list locally. Otherwise it asks before marking every
		// non-social row for deletion.
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
						
					if(removeMode){
						confirmRemoveAllFromList();
					}else{
						confirmDeleteAll();
					}
					
				}	
			
		});
		
		
		
		
		headerView.setActivityCallback(this);
		
				
		listView.setVerticalFadingEdgeEnabled(getResources().getBoolean(R.bool.messagelist_list_fadingedge_enabled));
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The placeholder footer is added as not selectable. setSelectionMode removes it while
		// selecting and adds it back afterwards.
		if(getResources().getBoolean(R.bool.show_messagelist_list_placeholderbottom)){
			footerPlaceholder = inflater.inflate(R.layout.list_placeholder_line, null);
			listView.addFooterView(footerPlaceholder, null, false);	
		}
		
		// The FOM placeholder is inflated every time, but FOM.addFooterViewIfNeeded decides
		// whether it goes into the list.
		fomPlaceholder = inflater.inflate(R.layout.list_placeholder_fom, null);
		
		
		FOM.addFooterViewIfNeeded(listView, fomPlaceholder);
		
		
		emptyView = (TextView) this.findViewById(R.id.emptyView);
	  
		// cursor is still null at this point, so the adapter starts empty. updateCursorAdapter
		// later attaches the real cursor with changeCursor.
		adapter = new MessageCursorAdapter(this, cursor, this);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		// Long presses on rows then reach onCreateContextMenu.
		registerForContextMenu(this.listView);
		
		
		
		
        Animation fadein = AnimationUtils.loadAnimation(activityContext, R.anim.listfadein);
         
      
        
        listView.startAnimation(fadein);
		
		
		showMarqueeText();
		
		// Checks the offline state of the restored account in the background. Lists without an
		// account (-1) skip the check.
		new BackgroundCallbackTask (new Runnable() {			
			@Override
			public void run() {
				
				if(MessageList.this.accountId != -1 && BusinessLogic.isOfflineFor(MessageList.this.accountId)){
					handleOffline(MessageList.this.accountId);
				}
	  			
				
			}
			}, null);

		
	}


	/**
	 * Reads the message id from column 0 of the pressed row and loads the message. Footer rows,
	 * positions past the cursor and ids that can't be loaded produce no menu. The item IDs added
	 * here are the ones handleContextAction switches on: 7 open, 8 delete, 12 remove from list, 4
	 * reply, 5 reply all, 6 forward, 2/3 read state, 9/10 favorite, 13 call back.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        int msgId = -1;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is checked against the cursor count because footer positions lie past the
        // last cursor row.
        if(info.position >= 0 && cursor != null && cursor.getCount() > info.position && cursor.moveToPosition(info.position)) {
        	msgId = cursor.getInt(0);
        }

        if(msgId == -1)return;


        final MailMessage message = MailApp.getMailController().getMessage(msgId);

        if(message == null)return;

        // Folder lists (4 to 7, 11 to 14) pick items by list. Every other list picks by message
        // type: 2, 3, 4, or the full set.
        switch (msglistType) {
        case 4:
        	addSentMenuItems(menu, message);
			break;
		case 5: 
			addDraftMenuItems(menu, message);
			break;
		case 6: 
			addRemoveOnlyItems(menu, message);
			break;
        case 7:
			addOpenRemoveItems(menu, message);
			break;
		case 11: 
			addSentMenuItems(menu, message);
			break;
		case 12: 
			addDraftMenuItems(menu, message);
			break;
		case 13: 
			addRemoveOnlyItems(menu, message);
			break;
		case 14: 
			addOpenRemoveItems(menu, message);
			break;
		default:
			//check type
			if(message.type == 2){
				addSocialMenuItems(menu, message);
			}else if(message.type == 3){
				addMailMenuItems(menu, message);
			}else if(message.type == 4){
				addVvmMenuItems(menu, message);
			}else{
				addFullMenuItems(menu, message);
			}
        	
        	
        	break;
		}
    }

 /**
  * The id comes from the row view, which bindRow set with messageRow.setId(msgid). The message is
  * loaded into contextMessage in the first runnable and passed to handleContextAction in the
  * second. The method returns true before the lookup has finished.
  */
 @Override
public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if(info == null)return false;
        final int msgId = info.targetView.getId();

        new BackgroundCallbackTask (new Runnable() {			
			@Override
			public void run() {
				contextMessage = MailApp.getMailController().getMessage(msgId);
				
			}
			}, new Runnable() {			
			@Override
			public void run() {
				
				handleContextAction(contextMessage, item.getItemId());
	  			
	  			
				}
			});


        return true;
 }


 /**
  * Carries out a context menu choice. State changes (flag, read) are written in the background and
  * then the list is reloaded. A null message or an unknown id does nothing.
  */
 private void handleContextAction(final MailMessage message, int id) {

    	if(message == null)return;

    	switch(id) {
    	case 9:

    		new BackgroundCallbackTask (new Runnable() {

				@Override
				public void run() {

					BusinessLogic.setFlagged(message, true);
				}
				}, new Runnable() {

				@Override
				public void run() {

					updateCursorAdapter();

				}
				});

    		break;
    	case 10:

    		new BackgroundCallbackTask (new Runnable() {

				@Override
				public void run() {

					BusinessLogic.setFlagged(message, false);
				}
				}, new Runnable() {

				@Override
				public void run() {

					updateCursorAdapter();

				}
				});
    		break;
    	case 2:

    		new BackgroundCallbackTask (new Runnable() {

				@Override
				public void run() {

					BusinessLogic.setMailRead(message, true);
				}
				}, new Runnable() {

				@Override
				public void run() {

					updateCursorAdapter();

				}
				});


			break;
    	case 3:

    		new BackgroundCallbackTask (new Runnable() {

				@Override
				public void run() {

					BusinessLogic.setMailRead(message, false);
				}
				}, new Runnable() {

				@Override
				public void run() {

					updateCursorAdapter();

				}
				});

    		break;
    	case 7:

    		openMessage(message.id);

    		break;
    	case 4:

    		// In sent lists (4 and 11), reply reopens the message with composeInline(true).
    		// Everywhere else it starts composeReplyOrForward with mode 1, and reply-all uses mode
    		// 3.
    		if(msglistType != 4 && msglistType != 11) {
    			BusinessLogic.composeReplyOrForward(MessageList.this, message, 1);
    		} else {
    			BusinessLogic.composeInline(MessageList.this, message, true);
    		}

    		break;
    	case 5:

    		BusinessLogic.composeReplyOrForward(MessageList.this, message, 3);

    		break;
    	case 6:

    		// Forward in sent lists uses composeInline(false). Elsewhere, type 4 messages go
    		// through composeForwardVvm and all others use composeReplyOrForward with mode 2.
    		if(msglistType != 4 && msglistType != 11) {

    			if(message.type == 4){
        			BusinessLogic.composeForwardVvm(MessageList.this, message);
        		}else{
        			BusinessLogic.composeReplyOrForward(MessageList.this, message, 2);
        		}

    		} else {
    			BusinessLogic.composeInline(MessageList.this, message, false);
    		}

    		break;
    	// Remove-from-list asks for no confirmation. It drops the local record and its attachment
    	// files directly rather than going through markDeletionByLocalIds as delete does.
    	case 12:

    
    		new BackgroundCallbackTask (new Runnable() {
    			
    			@Override
    			public void run() {
    				
    	    		MailApp.getMailController().removeMessages(new int[]{message.id});
    	    		BusinessLogic.deleteAttachmentFiles(message);
    			}
    			}, new Runnable() {
    			
    			@Override
    			public void run() {
    				
    				//reload list
        			updateCursorAdapter();
    	
    			}
    			});
    		
    		

    		break;
    	case 8:
    		
    		// The quantity is 1. For type 4 messages the name is the resolved sender; for all
    		// other messages it is the subject.
    		String promptPattern = getResources().getQuantityString(message.type == 4 ? R.plurals.vvm_dialog_delete_voicemail : R.plurals.dialog_delete_msg,1,message.type == 4 ? BusinessLogic.resolveSenderName(message.senderId, message.senderAddress, BusinessLogic.getSenderPhoneNumber(message), message.id,true) : message.subject);
    		
    		// The incomplete-message hint is appended at most once, because the preference is set
    		// as soon as it is used. For example, fullyLoaded true, totalSize 5000 and a body of
    		// 3000 chars gives 5000 > 3000, so the hint is added if it was not shown before.
    		if((message.fullyLoaded == false || message.totalSize > message.body.length()) && !AppSettings.getBooleanPreference("fullyLoadingNoMorePossibleInfoShown", false)){
    			AppSettings.setBooleanPreference("fullyLoadingNoMorePossibleInfoShown", true);
    			promptPattern = promptPattern.concat(" "+getResources().getString(R.string.dialog_ondeleteincompletemsg));
    		}
    		
    		confirmDialog = new StyledAlertDialog(MessageList.this, promptPattern, R.string.dialog_yes, R.string.dialog_cancel, new View.OnClickListener() {

    			@Override
    			public void onClick(final View v) {

    				confirmDialog.dismiss();

    				new BackgroundCallbackTask (new Runnable() {

    					@Override
    					public void run() {
    						
    						// selectedIds is reused as a one-element list, so any selection in
    						// progress is lost.
    						selectedIds.clear();
    						selectedIds.add(message.id);
    						BusinessLogic.markDeletionByLocalIds(selectedIds,MessageList.this);

    					}
    					}, new Runnable() {

    					@Override
    					public void run() {

    						//reload list
    	        			updateCursorAdapter();

    					}
    					});

    			}
    		}, null);
    		
    		
    		
    		break;
    	case 13:
    			
    		// Call back dials the sender's number only if one can be resolved; with none, nothing
    		// happens.
    		final String number = BusinessLogic.getSenderPhoneNumber(message);
    		
    		if(number != null){
    			BusinessLogic.dialNumber(getApplicationContext(), number);
    		}
    		
    		break;
    	  	
    	}

    }

 
 
 	/**
 	 * Every switch clears selectedIds and rebinds all rows, because bindRow passes selectionMode
 	 * to each row's checkbox state. Entering the mode hides the FOM bar and footers and shows the
 	 * delete buttons. Leaving it reverses that.
 	 */
 	private void setSelectionMode(boolean mode) {
		
		selectionMode = mode;
		adapter.notifyDataSetChanged();
		selectedIds.clear();
		updateDeleteButton();
		
		if(mode){
			fomView.setVisibility(View.GONE);
			findViewById(R.id.deletebuttons).setVisibility(View.VISIBLE);
			
			// remove placeholder
			if(getResources().getBoolean(R.bool.show_messagelist_list_placeholderbottom) && footerPlaceholder != null){
				
				// A ClassCastException from removeFooterView is logged and ignored so that
				// switching the mode still completes.
				try{
				listView.removeFooterView(footerPlaceholder);
				}catch(ClassCastException ex){
					Logger.d("ClassCastException messageList.removeFooterView");
				}
			}
			
			try{
				listView.removeFooterView(fomPlaceholder);
				}catch(ClassCastException ex){
					Logger.d("ClassCastException messageList.removeFooterView");
				}
			
			// In removeMode both buttons get their remove labels. The counter on the delete button
			// comes from updateDeleteButton.
			if(removeMode){
				deleteButton.setText(R.string.label_msglist_doremovefromlist);
				deleteAllButton.setText(R.string.label_msglist_doremovealllist);
			}
			
			
		}else{
			
			// Leaving the mode lets BusinessLogic decide again whether the FOM bar and its
			// placeholder show.
			BusinessLogic.updateFomVisibility(fomView,fomPlaceholder);
			
			findViewById(R.id.deletebuttons).setVisibility(View.GONE);
			
			// add placeholder again
			if(getResources().getBoolean(R.bool.show_messagelist_list_placeholderbottom) && footerPlaceholder != null){
            	
            	
				// The footers are added back with data -1 and as not selectable. The FOM
				// placeholder is added back only while quick links are in use.
				listView.addFooterView(footerPlaceholder, Integer.valueOf(-1), false);
            }
			
			if(AppSettings.isUseQuickLinks()){
				listView.addFooterView(fomPlaceholder, Integer.valueOf(-1), false);
			}
			
		}
		
		
		
		
	}
	
	/**
	 * The prompt names only the first selected message but uses the selected count for the plural.
	 * For example, three selected mails give getQuantityString(res, 3, subjectOfFirst). If the
	 * first message can't be loaded, no dialog appears and selection mode stays on. The dialog
	 * itself has to be built on the UI thread.
	 */
	private void confirmRemoveSelected() {
 		
 		if(selectedIds.size() > 0){
 			
 			new BackgroundCallbackTask (new Runnable() {
 				
 				@Override
 				public void run() {
 					
 					if(selectedIds.size() > 0){
 						
 						final MailMessage message = MailApp.getMailController().getMessage(selectedIds.get(0));
 						
 						if(message == null){
 				 			return;
 				 		}
 						
 						final int res = message.type == 4 ? R.plurals.vvm_dialog_remove_voicemail_fromlist : R.plurals.dialog_remove_msg_fromlist;
 						final String name = message.type == 4 ? BusinessLogic.resolveSenderName(message.senderId, message.senderAddress, BusinessLogic.getSenderPhoneNumber(message), message.id,true) : message.subject;
 						
 						runOnUiThread(new Runnable() {			
 							@Override
 							public void run() {
 								
 								confirmDialog = new StyledAlertDialog(MessageList.this, getResources().getQuantityString(res, selectedIds.size(), name), R.string.dialog_yes, R.string.dialog_cancel, new View.OnClickListener() {

 									@Override
 									public void onClick(final View v) {

 										confirmDialog.dismiss();
 										
 										removeSelectedFromList();

 									}
 								}, new View.OnClickListener() {

 									@Override
 									public void onClick(final View v) {
 										
 										selectedIds.clear();
 										setSelectionMode(false);
 										confirmDialog.dismiss();

 									}
 								});
 								
 							}
 							});
 						
 						
 					
 					}
 					
 					
 				}
 				}, null);
 			
 			
 		}
 		
 	}


 	
/**
 * Copies selectedIds into an int array. For example, [12, 40] becomes {12, 40}. Attachment files
 * are deleted for each message that still loads, and then all ids are removed in one
 * removeMessages call. Afterwards the UI leaves selection mode and reloads the list.
 */
private void removeSelectedFromList() {
	

	new BackgroundCallbackTask (new Runnable() {
		
		@Override
		public void run() {
			
			int[] resultSet = new int[selectedIds.size()];
			
			for(int i=0; i<selectedIds.size(); i++){
				resultSet[i] = selectedIds.elementAt(i);
				
				MailMessage message = MailApp.getMailController().getMessage(resultSet[i]);
				
				if(message != null){
		    		BusinessLogic.deleteAttachmentFiles(message);
		    	}
	
			}
			
			
			MailApp.getMailController().removeMessages(resultSet);
			
			selectedIds.clear();
			
		}
		}, new Runnable() {
		
		@Override
		public void run() {
			
			setSelectionMode(false);
        	updateCursorAdapter();
	
		}
		});
}


/**
 * Only for the favorites list. For each message in the cursor a request to clear its favorite
 * flag (folder 2) is sent, then it is unfavorited, set to state 14 and saved.
 */
private void removeAllFromFavorites() {
	
	if(msglistType != 2)return;

	// Walks every cursor row, collects the ids first and then handles each message. Ids whose
	// message no longer loads are skipped.
	new BackgroundCallbackTask (new Runnable() {

		@Override
		public void run() {
			
			final Vector<Integer> resultSet = new Vector<Integer>();
			
			if(cursor != null && cursor.moveToFirst()){
  				
				do{

  					resultSet.add(cursor.getInt(0));

  				}while(cursor.moveToNext());
				
				if(resultSet.size() > 0){

					for(int i=0; i<resultSet.size(); i++){
						
						final MailMessage message = MailApp.getMailController().getMessage(resultSet.elementAt(i));
						
			 			if(message != null){
			 				
			 				MailApp.sendRequest(new MessageDeleteRequest(message, message.favorite ? 2 : 0, 2));
			 			
			 				message.favorite = false;
			 				message.status = 14;
			 				MailApp.getMailController().updateMessage(message);
			 			}
					}

				}
				
			}
			
			
		}
	}, new Runnable() {

		@Override
		public void run() {
			
			// The favorites cursor is requeried so that the unfavorited rows drop out of the list.
			cursor.requery();

		}
	});

}

	/**
	 * Registers one receiver for several actions. The NEWMAILS filter gets priority 10, so for an
	 * ordered broadcast this list is asked before lower-priority receivers, and abortBroadcast in
	 * the receiver can stop them.
	 */
	@Override
	protected void onResume(){
		
		super.onResume();
		
				
		IntentFilter filter = new IntentFilter("at.meldalin.mobilemail.SERVICE_NEWMAILS");
		filter.setPriority(10);
		
		registerReceiver(receiver, filter);
		
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_UPDMAILLIST"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGDELETED"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.APP_SOCIAL_ACTION"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.APP_UPDATEMSGLISTADAPATER"));
		
		// loadFolder runs at the end of this method, so on the first resume folder is still null
		// and the global listener is set. On later resumes the account state is reported for the
		// known folder. This matches which callback in accountListener reacts.
		if(folder == null) {
			AppSettings.setListener(accountListener);
		}else {
			updateAccountHeader();
			
			AppSettings.reportAccountState(accountListener, folder.id);
		}
		
		// While the app is marked not visible, a non-forced refresh of the folder starts and the
		// app is marked visible.
		if(!MailService.isAppVisible()){
			BusinessLogic.refreshFolder(MessageList.this, folder, false);
			MailService.setAppVisible(true);
		}
		
		BusinessLogic.updateFomVisibility(fomView,fomPlaceholder);
		
		BusinessLogic.showDevicesStolenDialog(activityContext);
        BusinessLogic.showUnknownUserDialog(activityContext);
        BusinessLogic.showInfoDialogs(activityContext);
		BusinessLogic.showRoamingDialog(activityContext);
		BusinessLogic.showUpdateDialog(activityContext);
		BusinessLogic.showAuthDialog(activityContext);
		
		// The info dialog is kept so that onPause can dismiss it.
		infoDialog = BusinessLogic.getAppWidgetInfoDialog(activityContext);
		
		// Pairs with scheduleTimeout in onPause.
		AppSettings.cancelTimeout();
		
		
		
		// loadFolder runs after the receiver and listener are in place, so broadcasts that arrive
		// during loading are not missed.
		loadFolder();
		
	}
	
	/**
	 * Undoes onResume. A single unregisterReceiver call covers all the registered filters, and a
	 * failure is only logged. Open dialogs are dismissed. Playback is released. Handler messages 0
	 * (refresh label timer) and 11 (end of refresh wait) are dropped; loadFolder restarts the
	 * timer on the next resume.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		
		try{
			unregisterReceiver(receiver);
		}catch(Exception ex){
			Logger.d("unregisterReceiver "+ex);
			
		}
		
		
		if(infoDialog != null && infoDialog.isShowing())infoDialog.dismiss();
		if(confirmDialog != null && confirmDialog.isShowing())confirmDialog.dismiss();
		if(refresher != null && refresher.isShowing())refresher.dismiss();
		
		if(firstRunInfoDialog != null && firstRunInfoDialog.isShowing())firstRunInfoDialog.dismiss();
		
		
		if(AppSettings.viewCache.isPlaying()){
			AppSettings.viewCache.release();
		}
		
		AppSettings.scheduleTimeout();
		
		handler.removeMessages(0);
		handler.removeMessages(11);
		
		
	}

	
	@Override
	protected void onDestroy(){
		
		super.onDestroy();
				
		// The cursor is closed only here, not on pause, so it survives while the activity is in
		// the background.
		if(cursor != null)cursor.close();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// back leaves the selection mode first
		if(keyCode == KeyEvent.KEYCODE_BACK && selectionMode){
			setSelectionMode(false);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stores the three values restoreArguments reads back when the relaunch intent carries no
	 * extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putInt("msglistType", msglistType);
		state.putLong("accountID", accountId);
		state.putString("accountName", accountName);
		
		super.onSaveInstanceState(state);
	}
	
	/**
	 * Maps options menu IDs to actions. Every selection is reported as handled, including unknown
	 * IDs.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		  if(item.getItemId() == R.id.menu_msglist_accounts){
			  openAccounts();
		  }else if(item.getItemId() == R.id.menu_msglist_refresh){
			  refreshMessages();
		  }else if(item.getItemId() == R.id.menu_msglist_composemsg){
			  composeNewMessage();
		  }else if(item.getItemId() == R.id.menu_msglist_delete){
			  enterDeleteMode();
		  }else if(item.getItemId() == R.id.menu_msglist_info){
			  openInfo();
		  }else if(item.getItemId() == R.id.menu_msglist_help){
			  openHelp();
		  }else if(item.getItemId() == R.id.menu_msglist_addaccount){
			  openAddAccount();
		  }else if(item.getItemId() == R.id.menu_msglist_settings){
			  openSettings();
		  }else if(item.getItemId() == R.id.menu_msglist_accountsettings){
			  openAccountSettings();
		  }else if(item.getItemId() == R.id.menu_msglist_markallread){
			  markAllRead();
		  }else if(item.getItemId() == R.id.menu_msglist_favorites){
			  openFavorites();
		  }else if(item.getItemId() == R.id.menu_msglist_folders){
			  openFolders();
		  }else if(item.getItemId() == R.id.menu_msglist_removeallfromfavs){
			  removeAllFromFavorites();
		  }else if(item.getItemId() == R.id.menu_msglist_go2fbapp){
			  openFacebookApp();
		  }
		  
		  
		  return true;
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messagelist_menu, menu);
		
	    return true;
	}

	
	/**
	 * The folder picker gets the list type so it can tell an account's folders from the aggregated
	 * folders.
	 */
	private void openFolders() {

		new FolderPickerDialog(activityContext, accountId, accountName, this.msglistType);
		
		
	}
	
	
	
	/**
	 * Clearing cursor makes the next updateCursorAdapter build a fresh cursor when the user
	 * returns and onResume runs loadFolder again.
	 */
	private void openSettings() {

		cursor = null;
		startActivity(new Intent(this, Settings.class));
	
	}


	
	/**
	 * Collects IDs from the cursor: every type 2 or 3 row, and other rows only when column 4 is 1.
	 * It hands them to markMailsRead, then requeries.
	 */
	private void markAllRead() {

		new BackgroundCallbackTask (new Runnable() {

			@Override
			public void run() {
				
				if(cursor != null) {

					Vector<Integer> resultset = new Vector<Integer>();

					if(cursor.moveToFirst()){
  					 
						do{
							// Column 7 is the message type and column 4 the unread flag, as in
							// bindView. Rows of types 2 and 3 are always collected; other rows
							// only when unread. For example, rows (id 5, type 1, unread), (id 6,
							// type 1, read) and (id 7, type 2, read) yield [5, 7].
							int type = cursor.getInt(7);
							boolean unread = cursor.getInt(4) == 1;
							int id = -1;

							if(type == 2 || type == 3) {
								id = cursor.getInt(0);
							} else if(unread) {
								id = cursor.getInt(0);
							}

							if(id != -1) {
								resultset.add(id);
							}

						}while(cursor.moveToNext());

						// markMailsRead is reached only when the cursor has at least one row; an
						// empty result is still passed on.
						BusinessLogic.markMailsRead(resultset);

					}

				}

			}
			}, new Runnable() {

			@Override
			public void run() {
				// The requery shows the new read states in the list.
				if(cursor != null) cursor.requery();

			}
			});
		
		
		
		
		
	}

	private void openFavorites() {

		// Opens the favorites list (type 2) with no account.
		BusinessLogic.openMessageList(activityContext, 2, -1L, null, false);
	}

	private void openAccountSettings() {

		// cursor is cleared here for the same reason as in openSettings.
		cursor = null;
		// open account settings
		BusinessLogic.openSettings(this, accountId);
	}

	/**
	 * Same flow as confirmRemoveSelected, but confirming marks the selection for deletion. The
	 * first selected message may be null, and buildDeleteMessage copes with that through its
	 * fallback.
	 */
	private void confirmDeleteSelected(){
		
		if(selectedIds == null)return;
		
		if(selectedIds.size() > 0){
			
			new BackgroundCallbackTask (new Runnable() {
				
				@Override
				public void run() {
					
					if(selectedIds.size() > 0){
						
						final MailMessage message = MailApp.getMailController().getMessage(selectedIds.get(0));
						
						runOnUiThread(new Runnable() {			
							@Override
							public void run() {
								
								confirmDialog = new StyledAlertDialog(MessageList.this, buildDeleteMessage(message, selectedIds.size()) , R.string.dialog_yes, R.string.dialog_cancel, new View.OnClickListener() {

									@Override
									public void onClick(final View v) {

										confirmDialog.dismiss();
										deleteSelectedMessages();

									}
								}, new View.OnClickListener() {

									@Override
									public void onClick(final View v) {
										
										selectedIds.clear();
										setSelectionMode(false);
										confirmDialog.dismiss();

									}
								});
								
							}
							});
						
						
					
					}
					
					
				}
				}, null);
			
			
		}
		
	}

	/**
	 * The prompt covers every row. The incomplete-message hint is appended once, and then the
	 * preference is set. Yes deletes everything through deleteSelectedNow. No clears the selection
	 * and leaves selection mode.
	 */
	private void confirmDeleteAll(){
		
		String promptText = getResources().getString(R.string.label_msglist_dodeleteall_diag);
		
		if(AppSettings.getBooleanPreference("fullyLoadingNoMorePossibleInfoShown", false) == false){
			
			AppSettings.setBooleanPreference("fullyLoadingNoMorePossibleInfoShown", true);
			
			promptText+=" "+getResources().getString(R.string.dialog_ondeleteincompletemsg);
		}
		
		confirmDialog = new StyledAlertDialog(MessageList.this, promptText, R.string.dialog_yes, R.string.dialog_no, new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
					
					confirmDialog.dismiss();
					deleteSelectedNow();
						
		
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				confirmDialog.dismiss();
				selectedIds.clear();
				setSelectionMode(false);

			}
		});
	}

	/**
	 * On yes, every cursor row except social ones (type 2) goes into selectedIds. Their
	 * attachments and records are then removed in the background. The list is reloaded and
	 * selection mode ends.
	 */
	private void confirmRemoveAllFromList(){
		
		confirmDialog = new StyledAlertDialog(activityContext, R.string.label_msglist_doremoveallfromlist_diag, R.string.dialog_yes, R.string.dialog_no, new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
							
					confirmDialog.dismiss();
					
					selectedIds.clear();
					
					if(cursor != null && cursor.moveToFirst()){
						selectedIds.clear();
						do{
							
							if(cursor.getInt(7) != 2){
								selectedIds.add(cursor.getInt(0));
							}
							

						}while(cursor.moveToNext());
						
						new BackgroundCallbackTask (new Runnable() {
							
							@Override
							public void run() {
								
								int[] resultSet = new int[selectedIds.size()];
								
								for(int i=0; i<selectedIds.size(); i++){
									resultSet[i] = selectedIds.elementAt(i);
									
									MailMessage message = MailApp.getMailController().getMessage(resultSet[i]);
									
									if(message != null){
							    		BusinessLogic.deleteAttachmentFiles(message);
							    	}

								}
								
								
								MailApp.getMailController().removeMessages(resultSet);
								
							}
							}, new Runnable() {
							
							@Override
							public void run() {
								
								updateCursorAdapter();
								setSelectionMode(false);
					
							}
							});
						
					}	
						
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				confirmDialog.dismiss();
				selectedIds.clear();
				setSelectionMode(false);

			}
		});
	}

	
	/**
	 * Builds the delete prompt. The voicemail plural and the resolved sender are used for type 4;
	 * the mail plural and the subject for everything else. The hint about incomplete messages is
	 * appended once, when one selected message is partly loaded or when more than one is selected.
	 * For example, with 3 selected and the flag unset, the hint is added and the flag is set. Any
	 * exception falls back to the generic plural for two with an empty name.
	 */
	private String buildDeleteMessage(MailMessage message, int msgCount){
		
		String result = "";

		try{
			final boolean fullLoadingNoMorePossibleInfoShown = AppSettings.getBooleanPreference("fullyLoadingNoMorePossibleInfoShown", false);

			int msgResource = R.plurals.dialog_delete_msg;

			if(message != null && message.type == 4){
				msgResource = R.plurals.vvm_dialog_delete_voicemail;
			}

			String subject = message != null && message.type == 4 ? BusinessLogic.resolveSenderName(message.senderId, message.senderAddress, BusinessLogic.getSenderPhoneNumber(message), message.id,true) : message.subject;

			result  = getResources().getQuantityString(msgResource, msgCount == 1 && message == null ? 2 : msgCount, subject);


			if(selectedIds == null)selectedIds = new Vector<Integer>(0);

			if(!fullLoadingNoMorePossibleInfoShown && ((selectedIds.size() == 1 && message != null && (message.fullyLoaded == false || message.totalSize > message.body.length())) || selectedIds.size() > 1)){
				AppSettings.setBooleanPreference("fullyLoadingNoMorePossibleInfoShown", true);
				result = result.concat(" "+getResources().getString(R.string.dialog_ondeleteincompletemsg));
			}

		}catch(Exception ex){
			result = getResources().getQuantityString(R.plurals.dialog_delete_msg, 2, "");
		}


		return result;
	}

	
	/**
	 * The marking runs in the background; the selection is cleared, the mode left and the list
	 * reloaded afterwards.
	 */
	private void deleteSelectedMessages() {		
			
		new BackgroundCallbackTask (new Runnable() {
			
			@Override
			public void run() {
				
				BusinessLogic.markDeletionByLocalIds(selectedIds,MessageList.this);
			}
			}, new Runnable() {
			
			@Override
			public void run() {
				
				selectedIds.clear();
				setSelectionMode(false);
				updateCursorAdapter();
			}
			});
		
		
	}
	
	/**
	 * Rebuilds selectedIds from the whole cursor, skipping social rows, and marks all of them for
	 * deletion. An empty or null cursor marks nothing, but selection mode is still left.
	 */
	private void deleteSelectedNow() {	
		
		new BackgroundCallbackTask (new Runnable() {
			
			@Override
			public void run() {
				
				selectedIds.clear();
				
				if(cursor != null && cursor.moveToFirst()){
					
					selectedIds.clear();
					
					do{
						
						// social messages are skipped
						if(cursor.getInt(7) != 2){
							selectedIds.add(cursor.getInt(0));	
						}
						
					}while(cursor.moveToNext());
					
					BusinessLogic.markDeletionByLocalIds(selectedIds,MessageList.this);
				}
			}
			}, new Runnable() {
			
			@Override
			public void run() {
				
				setSelectionMode(false);
			}
			});
		
	}
	
	/**
	 * Entry point for delete mode from both the options menu and onOptionsButtonClicked.
	 */
	private void enterDeleteMode(){
		
		setSelectionMode(true);
	}
	
	
	/**
	 * Launches the launcher intent if it is available. Otherwise a toast tells the user to
	 * install, with a different text depending on whether a web browser exists. Any exception is
	 * logged and ignored.
	 */
	private void openFacebookApp() {
		
		try{
			
			if(BusinessLogic.isLauncherAvailable(activityContext)){
				
				startActivity(BusinessLogic.getLauncherIntent());
				
			}else if(BusinessLogic.hasWebBrowser(activityContext)){
				
				Toast.makeText(getApplicationContext(), R.string.label_msglist_facebook_installmarket, Toast.LENGTH_LONG).show();		
				
			}else{
				Toast.makeText(getApplicationContext(), R.string.label_msglist_facebook_install, Toast.LENGTH_LONG).show();
			}
	
		}catch(Exception ex){
			Logger.error("actionDoGo2FbApp", ex);
		}
	
	}
	
	/**
	 * Opens the website intent only when a browser exists and the launcher does not.
	 */
	private void installFacebookApp() {
		
		if(BusinessLogic.hasWebBrowser(activityContext) && !BusinessLogic.isLauncherAvailable(activityContext)){
			startActivity(BusinessLogic.getWebsiteIntent());
		}
		
	}

	
	/**
	 * Action codes from the FOM bar: 0 refresh, 1 compose, 3 delete mode, 4 open app, 5 install.
	 * Other codes are ignored.
	 */
	@Override
	public void onOptionsButtonClicked(int action) {
		switch(action) {
		case 0:
			refreshMessages();
			break;
		case 1:
			composeNewMessage();
			break;
		case 3:
			
			enterDeleteMode();
			
			break;
		case 4:
			openFacebookApp();
			break;
		case 5:
			installFacebookApp();
			break;
		
		}
		
	}


	private void composeNewMessage() {
		
		// Combined lists have no folder, so compose gets -1 and picks no account.
		if(folder != null){
			BusinessLogic.composeMessage(this, folder.accountId);
		}else{
			BusinessLogic.composeMessage(this, -1L);
		}
	}
	

	private void refreshMessages(){


		// Unlike the calls in onResume and loadFolder, this refresh is forced (true).
		BusinessLogic.refreshFolder(activityContext, folder, true);
		
		

		
	}
	
	
	/**
	 * Every touch restarts the FOM fade timer after normal dispatch, so the bar stays visible
	 * while the user interacts.
	 */
	@Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        boolean r = super.dispatchTouchEvent(ev);
        if(fomView != null)fomView.restartFadeTimer();

        return r;
    }
	
	

	/**
	 * Reads the extras first; the saved bundle is used only when there are none. accountID is read
	 * from extras only for types 0 and 4 to 7, so combined lists keep -1. When restoring from
	 * saved state the type defaults to 1 and the account to -1.
	 */
	private void restoreArguments(Bundle bundle, Bundle saved) {
		
		if(bundle != null) {
			
			if(bundle.containsKey("msglistType")) {
				msglistType = bundle.getInt("msglistType");
				
				if(msglistType == 0 ||
						msglistType == 5 ||
						msglistType == 7 ||
						msglistType == 4 ||
						msglistType == 6){
					
					accountId = bundle.getLong("accountID", -1);
					
				}
				
			}
		
			
			if(bundle.containsKey("accountName")) {
				
				accountName = bundle.getString("accountName");
			}
			
		} else if(saved != null){
			msglistType = saved.getInt("msglistType", 1);
			accountId = saved.getLong("accountID", -1);
			accountName = saved.getString("accountName");
		}
	}
	
	
	/**
	 * Items appear in the order they are added because all of them use order 0.
	 */
	private void addFullMenuItems(Menu menu, MailMessage message) {

    	addOpenItem(menu);
    	addDeleteItem(menu);
        addReplyItem(menu);
        addReplyAllItem(menu, message);
        addForwardItem(menu, message);
        addMarkReadItem(menu, message);
        
        if(AppSettings.isFavoritesEnabled()){
        	addFavoriteItem(menu, message);
        }
        
    }


	/**
	 * ID 13 leads to dialing the sender in handleContextAction.
	 */
	private void addCallbackItem(Menu menu, MailMessage message) {
		
		menu.add(0, 13, 0,R.string.vvm_messagelist_menu_callback);
		
	}


	/**
	 * Type 4 messages get callback and their own read labels. Forward is left out while a sync is
	 * pending.
	 */
	private void addVvmMenuItems(Menu menu, MailMessage message) {
		
    	addOpenItem(menu);
    	addDeleteItem(menu);
    	addCallbackItem(menu, message);
        addVvmMarkReadItem(menu, message);
        
        if(AppSettings.isFavoritesEnabled()){
        	addFavoriteItem(menu, message);
        }
        
        // disable forward if syncing
        if(!app.settings.AppSettings.pendingSync){
        	  addForwardItem(menu, message);
        }

	}

 

	/**
	 * Type 3 rows get no reply or forward, and their favorite item is added whether or not
	 * favorites are enabled.
	 */
	private void addMailMenuItems(Menu menu, MailMessage message) {
    	
    	addOpenItem(menu);
    	addDeleteItem(menu);
        addMarkReadItem(menu, message);
        addFavoriteItem(menu, message);      

    }
    
    /**
     * Social rows (type 2) get no delete item, which matches the delete paths that skip type 2
     * rows.
     */
    private void addSocialMenuItems(Menu menu, MailMessage message) {
    	
    	addOpenItem(menu);
        addMarkReadItem(menu, message);
        addFavoriteItem(menu, message);
    	
    }
    
    private void addDraftMenuItems(Menu menu, MailMessage message) {
    	
    	addOpenItem(menu);
    	addRemoveFromListItem(menu);    	
        
    }

    private void addOpenRemoveItems(Menu menu, MailMessage message) {
    	
    	addOpenItem(menu);
    	addRemoveFromListItem(menu);    	
       
    	
    }
    
 
    
    /**
     * Reply items are offered for sent messages unless they are type 3.
     */
    private void addSentMenuItems(Menu menu, MailMessage message) {
    	
    	addOpenItem(menu);
    	addRemoveFromListItem(menu);
    	
    	if(message.type != 3 ){
			addReplyItem(menu);
    		addReplyAllItem(menu, message);
		}
    	
		addForwardItem(menu, message);
        
    }

    private void addRemoveOnlyItems(Menu menu, MailMessage message) {    	
    	
    	addOpenItem(menu);
    	addRemoveFromListItem(menu);    	
       
    	
    }
	
    private void addOpenItem(Menu menu) {

        menu.add(0, 7, 0, R.string.menu_open);
    }
    
    private void addRemoveFromListItem(Menu menu) {

        menu.add(0, 12, 0, R.string.menu_removefromlist);
    }
    
    /**
     * For type 4 messages, forward stays enabled only when the message is fully loaded and the
     * first type 9 attachment's file exists, is non-empty, and has downloadStatus 0 or 2. For
     * example, downloadStatus 1 disables it. A type 4 message with no type 9 attachment keeps it
     * enabled.
     */
    private void addForwardItem(Menu menu, MailMessage message) {

        MenuItem mi = menu.add(0, 6, 0, R.string.menu_forward);
        
        if(message.type == 4){
        	
        	if(!message.fullyLoaded){
        		mi.setEnabled(false);
        		return;
        	}
        	
        	boolean audioAvailable = true;
        	
        	Attachment2 audioAtt = null;
        	
        	if(message.attachments != null && message.attachments.length > 0){
        		
        		for(Attachment2 item : message.attachments){
        			
        			if(item.type == 9){
        				audioAtt = item;
        				break;
        			}
        			
        		}
        		
        			
        		if(audioAtt != null){
        			
        			// The file path is resolved from the message's account and the attachment's
        			// file name.
        			File file = new File(BusinessLogic.getAttachmentPath(message.accountId,audioAtt.fileName));
        			
        			if(!file.exists() || file.length() == 0 || (audioAtt.downloadStatus != 2 && audioAtt.downloadStatus != 0)){
        				audioAvailable = false;
        			}else{
        				audioAvailable = true;
        			}
        		}
        		
        		
        	}
        	
        	if(!audioAvailable){
        		mi.setEnabled(false);
        	}

        }


    }

    private void addVvmMarkReadItem(Menu menu,MailMessage message) {

    	// The item shown is the opposite action. Unread messages get ID 3, which marks them read
    	// in handleContextAction, and read ones get ID 2.
    	if(message.unread) {
    		// Same ID mapping as addMarkReadItem; only the labels differ for type 4 messages.
    		menu.add(0, 3, 0, R.string.menu_vvm_showmail_markread);
    	} else {
    		menu.add(0, 2, 0, R.string.menu_vvm_showmail_markunread);
    	}
    }

    private void addMarkReadItem(Menu menu,MailMessage message) {

    	if(message.unread) {
    		menu.add(0, 3, 0, R.string.menu_markread);
    	} else {
    		menu.add(0, 2, 0, R.string.menu_markunread);    		
    	}
    }
    
    /**
     * ID 10 clears the flag and ID 9 sets it, matching handleContextAction.
     */
    private void addFavoriteItem(Menu menu,MailMessage message) {

    	if(message.favorite) {
    		menu.add(0, 10, 0, R.string.menu_markunfav);
    	} else {
    		menu.add(0, 9, 0, R.string.menu_markfav);    		
    	}
    }

    private void addDeleteItem(Menu menu) {

       menu.add(0, 8, 0, R.string.menu_delete);
    }

    private void addReplyItem(Menu menu) {

        menu.add(0, 4, 0, R.string.menu_reply);
    }

    /**
     * Reply-all is enabled only when the combined recipient and cc lists have more than one line. A
     * null list counts as empty.
     */
    private void addReplyAllItem(Menu menu, MailMessage message) {

        MenuItem mi = menu.add(0, 5, 0, R.string.menu_replyAll);

        // to and cc are joined without a separator.
        String body = message.to;

        if(body != null && message.cc != null) {
            body = message.to + message.cc;
        } else if(body == null) {
            body = message.cc == null ? "" : message.cc;
        }


        // split drops trailing empty strings. For example, to "a\n" with cc null gives ["a"],
        // which has one entry, so reply-all is disabled. to "a\nb" gives two entries, so it is
        // enabled.
        if(body.split("\n").length > 1) {
            mi.setEnabled(true);
        } else {
            mi.setEnabled(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);
    }
	
	private void openHelp() {
		
		startActivity(new Intent(this, Help.class));
	}
	
	private void openAccounts(){
		BusinessLogic.openAccounts(this);
	}
	
	private void openInfo(){
		
		firstRunInfoDialog = new StyledOkDialog(this, BusinessLogic.getVersionInfo(),null,false);
	}
	
	private void openAddAccount() {

    	startActivity(new Intent(this, AccountAdder.class));
    }


    /**
     * what 0 is the one-minute refresh-label timer. what 11 ends a refresh wait: it reloads the
     * list and label and stops the header animation.
     */
    @SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what) {
			case 0: {
				// periodic update of the refresh label
				updateRefreshText();
				// The message re-posts itself every 60000 ms until onPause removes it or
				// resetRefreshTimer replaces it.
				handler.sendEmptyMessageDelayed(0, 60000);
			
			}
				break;
			case 11:
			{
				updateCursorAdapter();
				updateRefreshText();
				miniHeader.stopRefreshAnimation();

			}
			break;
			}
		}
	};

	
	
	/**
	 * Written by the lookup runnable in onContextItemSelected and read by its follow-up runnable.
	 */
	MailMessage contextMessage = null;
	
	/**
	 * onPendingChanged matters only for lists without a folder, and onAccountStateChanged only for
	 * folder lists. This mirrors onResume's choice between setListener and reportAccountState.
	 * Both post to the handler so that the view work runs on the handler's thread.
	 */
	private AppSettings.StateListener accountListener = new AppSettings.StateListener() {
		
		@Override
		public void onPendingChanged(final boolean state) {
			if(folder == null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						MessageList.this.onSyncStateChanged(state);
					}
				});
			}
		}
		
		@Override
		public void onAccountStateChanged(String name, final boolean state) {
			if(folder != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						MessageList.this.onSyncStateChanged(state);
					}
				});
			}
		}
	};
	
	/**
	 * true cancels a pending stop and starts the refresh animation, then updates the label. false
	 * schedules the stop through message 11.
	 */
	private void onSyncStateChanged(boolean state) {
		if(state) {
			cancelRefreshWait();
			updateRefreshText();
		} else {
			scheduleRefreshWait();
		}
	}


    /**
     * Only RelativeLayout views are handled. In selection mode a tap toggles the row's checkbox
     * and its id in selectedIds; otherwise the message opens.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    		if(view != null && (view instanceof RelativeLayout)) {

    			int msgid = -1;

    			if(position >= 0 && cursor != null && cursor.getCount() > position && cursor.moveToPosition(position)) {
    				msgid = cursor.getInt(0);
    				if(msgid == -1)return;
    			}

    			if(selectionMode) {
    				
    				ImageView imageView = (ImageView)view.findViewById(R.id.delcheck);
    				
    				// social messages cannot be selected
    				if(cursor != null && cursor.getCount() > position && cursor.moveToPosition(position) && cursor.getInt(7) == 2){
    					return;
    				}

    				// msgid is boxed to Integer, so Vector.removeElement removes by value rather
    				// than by index.
    				if(selectedIds.contains(msgid)) {

    					imageView.setImageDrawable(MessageList.this.getResources().getDrawable(R.drawable.btn_delcheck_off));
						
    					selectedIds.removeElement(msgid);

					} else {

						
						imageView.setImageDrawable(MessageList.this.getResources().getDrawable(R.drawable.btn_delcheck_on));
						selectedIds.add(msgid);
						
					}
    				updateDeleteButton();

    			} else {
    				
    				
    				openMessage(msgid);       		
    			}

    		}
    	}
    };

	/**
	 * Draft and outgoing lists (5, 7, 12, 14) reopen the message for editing. Every other list
	 * loads the message in the background and starts a viewer by type: 4 uses VVMShowMail, 2 the
	 * thread view, 3 the thread view when its folder has type 0, and the rest ShowMail. All
	 * viewers get the same three extras.
	 */
	private void openMessage(final int msgid) {
		
		if(msglistType != 5 && msglistType != 7 && msglistType != 12 && msglistType != 14){
			
			new BackgroundCallbackTask (new Runnable() {
	  			
	  			@Override
	  			public void run() {
	  				
    				MailMessage msg = MailApp.getMailController().getMessage(msgid);
    				
    				if (msg != null && msg.type == 4) {
    					Intent intent = new Intent(MessageList.this, VVMShowMail.class);
    					intent.putExtra("messageID", msgid);
    					intent.putExtra("accountName", accountName);
    					intent.putExtra("msglistType", msglistType);
    					MessageList.this.startActivity(intent);
    					
    				} else if(msg != null && msg.type == 2){
    					
    					// open thread view
    					Intent intent = new Intent(MessageList.this, SocialMessageThreadView.class);
    					intent.putExtra("messageID", msgid);
    					intent.putExtra("accountName", accountName);
    					intent.putExtra("msglistType", msglistType);
    					MessageList.this.startActivity(intent);
    					
    				} else if(msg != null && msg.type == 3){
    					
    					DefaultFolder folder = MailApp.getMailController().getFolder(msg.folderId);
    					
    					
    					if(folder != null && folder.type == 0){
    						
    						Intent intent = new Intent(MessageList.this, SocialMessageThreadView.class);
        					intent.putExtra("messageID", msgid);
        					intent.putExtra("accountName", accountName);
        					intent.putExtra("msglistType", msglistType);
        					MessageList.this.startActivity(intent);
    						
    					}else{
    						
    						Intent intent = new Intent(MessageList.this, ShowMail.class);
            				intent.putExtra("messageID", msgid);
            				intent.putExtra("accountName", accountName);
            				intent.putExtra("msglistType", msglistType);
            				MessageList.this.startActivity(intent);
    					}
    					
    					
    				} else {
    					
    					Intent intent = new Intent(MessageList.this, ShowMail.class);
        				intent.putExtra("messageID", msgid);
        				intent.putExtra("accountName", accountName);
        				intent.putExtra("msglistType", msglistType);
        				MessageList.this.startActivity(intent);
    				}
	  	
	  			}
	  			}, null);
			
		}else{
			
			BusinessLogic.composeNormal(MessageList.this, msgid);
			
		}
		
		
		
	}

	/**
	 * Shown only while trashInfoShown is false; loadFolder calls it for the trash lists (6 and
	 * 13).
	 */
	private void showTrashInfo() {
		
		if(!AppSettings.getBooleanPreference("trashInfoShown", false)){	
			
			firstRunInfoDialog  = new StyledOkDialog(activityContext, R.string.label_folder_info_onfirstshow, "trashInfoShown", true, true, false);
	   	}
		
	}

	/**
	 * The old message is removed first, so at most one stop is pending. For example, two false
	 * states 300 ms apart stop the animation 900 ms after the second.
	 */
	private void scheduleRefreshWait() {

		handler.removeMessages(11);
		handler.sendEmptyMessageDelayed(11, 900);
	}

	/**
	 * Called while a sync is active: it drops a pending stop and starts the header animation.
	 */
	private void cancelRefreshWait() {

		handler.removeMessages(11);

		miniHeader.startRefreshAnimation();

	}

	/**
	 * One receiver is registered in onResume for several service and app actions. Folder-bound
	 * lists react to NEWMAILS only when the folderID extra matches the current folder's id,
	 * while lists without a folder take every NEWMAILS.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// Intents without the extra get -1, which never matches a loaded folder's id in the
			// folder branch below.
			final int folderID = intent.getIntExtra("folderID", -1);

			if(intent.getAction().equals("at.meldalin.mobilemail.APP_SOCIAL_ACTION")){
				final int what = intent.getIntExtra("what", -1);
				final boolean result = intent.getBooleanExtra("resultok", false);
				BusinessLogic.showSocialConfirmation(what, result);
				
				// The list reloads only for a successful result with one of two specific what
				// codes.
				if(result && (what == 110 || what == 124)){
					updateCursorAdapter();
				}
			}

			if(action.equals("at.meldalin.mobilemail.APP_INIT")){
				BusinessLogic.showDevicesStolenDialog(activityContext);
				BusinessLogic.showInfoDialogs(activityContext);
				BusinessLogic.showUpdateDialog(activityContext);

				showMarqueeText();
			}

			// These three actions reload both the refresh label and the rows.
			if(action.equals("at.meldalin.mobilemail.SERVICE_UPDMAILLIST") || action.equals("at.meldalin.mobilemail.APP_UPDATEMSGLISTADAPATER") || action.equals("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT")) {
				updateRefreshText();
				updateCursorAdapter();
			}
			
			
			// Both helpers see every received intent and decide from it whether there is anything
			// to show.
			BusinessLogic.showDeleteResult(getApplicationContext(),intent);
			BusinessLogic.showMailSentConfirmation(MessageList.this,intent);
			
			// When an account is deleted, this activity closes and the main screen opens, since
			// its list may belong to that account.
			if(action.equals("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED")){
				BusinessLogic.showAccountDeleted(getApplicationContext(), intent);
				finish();
				BusinessLogic.openMainScreen(activityContext, null);
			}
			
			
			
			if(action.equals("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS")) {
				updateAccountHeader();
			}

			// Lists without a folder take every NEWMAILS and clear the new flags of all folders
			// (-1). Folder lists take it only for their own folder. In both cases abortBroadcast
			// keeps the ordered broadcast from reaching lower-priority receivers.
			if(folder == null) {
				if(intent.getAction().equals("at.meldalin.mobilemail.SERVICE_NEWMAILS")) {

					updateRefreshText();
					updateCursorAdapter();
					
					new BackgroundCallbackTask (new Runnable() {
		    			
		    			@Override
		    			public void run() {
		    				
		    				
		    				MailApp.getMailController().clearNewFlags(-1);
		        			
		    				}
		    				}, null);


					abortBroadcast();
				}
			} else if(folder != null && folderID == folder.id) {

				if(action.equals("at.meldalin.mobilemail.SERVICE_NEWMAILS")) {
					updateCursorAdapter();

					new BackgroundCallbackTask (new Runnable() {
		    			
		    			@Override
		    			public void run() {
		    				
		    				if(folder != null){
		    					MailApp.getMailController().clearNewFlags(folder.id);
		    				}
		    				}
		    				}, null);

					abortBroadcast();
				}

			}

		}
	};

	/**
	 * Works in two steps. If there is no cursor yet, one is chosen by list type and attached with
	 * changeCursor. Then any open cursor is requeried and the rows are rebound. Folder lists (0, 4
	 * to 7) need a loaded folder, and type 0 also needs the account; combined lists need neither.
	 * Any exception is logged and the list stays as it was.
	 */
	private void updateCursorAdapter() {
		
		try{
			
			if(adapter != null && cursor == null) {

				switch(msglistType) {

				case 4:
					if(folder != null){
						cursor = MailApp.getMailController().getFolderCursor(folder.id, folder.accountId, true);
					}else{
						Logger.d("no folder object to retrieve a cursor!");
					}
					break;
				case 7:
					if(folder != null){
						cursor = MailApp.getMailController().getFolderCursor(folder.id, folder.accountId, true);
					}else{
						Logger.d("no folder object to retrieve a cursor!");
					}
					break;
				case 6:
					if(folder != null){
						cursor = MailApp.getMailController().getFolderCursor(folder.id, folder.accountId, false);
					}else{
						Logger.d("no folder object to retrieve a cursor!");
					}
					break;
				case 5:
					if(folder != null){
						cursor = MailApp.getMailController().getFolderCursor(folder.id, folder.accountId, true);
						
					}else{
						Logger.d("no folder object to retrieve a cursor!");
					}
					break;
				case 0:
					if(folder != null){			
						if(account != null){
							cursor = MailApp.getMailController().getFolderCursor(folder.id, folder.accountId, false);
						}
					}else{
						Logger.d("no folder object to retrieve a cursor!");
					}

					break;
				case 12:
					cursor = MailApp.getMailController().getMessageCursor(2, true, false);
					break;
				case 14:
					cursor = MailApp.getMailController().getMessageCursor(4, true, false);
					break;
				case 13:
					cursor = MailApp.getMailController().getMessageCursor(3, false, false);
					break;
				case 11:
					cursor = MailApp.getMailController().getMessageCursor(1, true, false);
					break;
				case 1:
					cursor = MailApp.getMailController().getMessageCursor(0, false, true);
					break;
				case 2:
					accountName = getString(R.string.label_accounts_favorites);
					cursor = MailApp.getMailController().getFavoritesCursor();
					break;
				case 15:
					
					accountName = getString(R.string.label_accounts_socialinbox);
					cursor = MailApp.getMailController().getSocialInboxCursor();
										
					break;

				}

				// If no cursor could be built (for example, the folder is still null), the adapter
				// keeps its old cursor and the next call tries again.
				if(cursor != null) {
					adapter.changeCursor(cursor);	
				}

			}

			// The requery runs on every call, including right after a new cursor has been
			// attached.
			if(cursor != null && !cursor.isClosed()){
				
				adapter.refreshCursor();
				adapter.notifyDataSetChanged();
			}
			
			
		}catch(Exception ex){
			Logger.error("udpateAdapter", ex);
		}
		
	}
	
	/**
	 * loads the account and folder for the list type, then fills the list
	 */
	private void loadFolder() {
		
		new BackgroundCallbackTask (new Runnable() {
			
			@Override 
			public void run() {
				
				
				
				// Each case sets what the list needs: type 0 loads the account and inbox, while
				// types 4 to 7 load the account's sent, outgoing, trash or draft folder by kind 1,
				// 4, 3, 2. The combined and folder lists set removeMode, so their buttons remove
				// instead of delete. View changes inside the cases go through runOnUiThread.
				switch(msglistType) {

				case 0:
					account = MailApp.getMailController().getAccount(accountId);
					folder = MailApp.getMailController().getFolder(accountId, 0);
					
					// Analytics events are recorded per account type when an account list opens.
					if(account != null &&  (account.type == 2 || account.type == 6)){
						MailApp.trackEvent("Account_open_facebook");
					}
					
					if(account != null && (account.type == 3 || account.type == 5)){
						MailApp.trackEvent("Account_open_twitter");
					}
					
					if(account != null && account.type == 1){
						MailApp.trackEvent("Account_open_mail");
					}
					if(account != null && account.type == 2) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fomView.configure(2, activityContext);	
							}
							});
					}else if(account != null && account.type == 4) {
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
							    fomView.configure(3, activityContext);
							}
							});

                        MailApp.trackEvent("Account_open_vvm"); 
	                }
				
					break;
				case 4:
					folder = MailApp.getMailController().getFolder(accountId, 1);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							miniHeader.setFolderName(R.string.label_folder_mgmt_mainsent, true);
							
						}
					});
					removeMode = true;
					break;
				case 7:
					folder = MailApp.getMailController().getFolder(accountId, 4);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							miniHeader.setFolderName(R.string.label_folder_mgmt_mainoutgoing, true);
							
						}
					});
					removeMode = true;
					break;
				case 6:
					folder = MailApp.getMailController().getFolder(accountId, 3);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							miniHeader.setFolderName(R.string.label_folder_mgmt_maintrash, true);
							showTrashInfo();
							
						}
					});
					removeMode = true;
					break;
				case 5:
					folder = MailApp.getMailController().getFolder(accountId, 2);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							miniHeader.setFolderName(R.string.label_folder_mgmt_maindraft, true);
							
						}
					});
					removeMode = true;
					break;
				case 12:
					accountName = getString(R.string.label_accounts_allaccounts);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							miniHeader.setFolderName(R.string.label_folder_mgmt_maindraft, true);
							
						}
					});
					removeMode = true;
					break;
				case 14:
					accountName = getString(R.string.label_accounts_allaccounts);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							miniHeader.setFolderName(R.string.label_folder_mgmt_mainoutgoing, true);
							
						}
					});
					removeMode = true;
					break;
				case 13:
					accountName = getString(R.string.label_accounts_allaccounts);

					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							miniHeader.setFolderName(R.string.label_folder_mgmt_maintrash, true);
							removeMode = true;
							showTrashInfo();
							
						}
					});
					break;
				case 11:
					accountName = getString(R.string.label_accounts_allaccounts);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							miniHeader.setFolderName(R.string.label_folder_mgmt_mainsent, true);
							
						}
					});
					removeMode = true;
					break;
				case 1:
					accountName = getString(R.string.label_accounts_allaccounts);
					break;
				case 2:
					accountName = getString(R.string.label_accounts_favorites);
					break;
				case 15:
					accountName = getString(R.string.label_accounts_socialinbox);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							
							showSocialInboxInfo();
						}
					});
					break;
					

				}

				// The folder is reloaded by id to get fresh values, and the current account and
				// folder are published through BaseActivity. lastViewed is stamped and lastRefresh
				// copied. The folder update, new-flag clearing and notification cancels run on a
				// plain Thread. If the reload returns null, the method returns and lastRefresh
				// keeps its old value.
				if(folder != null) {
					
					folder = MailApp.getMailController().getFolder(folder.id);
					if(folder == null)return;
					
					BaseActivity.currentAccountId = folder.accountId;
					
					BaseActivity.currentFolderId = folder.id;
					
					folder.lastViewed = System.currentTimeMillis();
					lastRefresh = folder.lastRefresh;
					
					
					new Thread(){
						
						@Override
						public void run() {
							
							notificationManager.cancel(5);

							if(folder != null){
								
								MailApp.getMailController().updateFolder(folder);
								MailApp.getMailController().clearNewFlags(folder.id);
								
								// Notification 1 is cancelled only when removeAccountMapping
								// reports a change.
								if(AppSettings.removeAccountMapping(folder.accountId, -1)) {
									notificationManager.cancel(1);
								}
							}
							
							
						}
					}.start();
					
				}else {
					// Without a folder, the boundary timestamp serves as the last refresh, and
					// every account mapping is dropped along with notification 1.
					lastRefresh = BusinessLogic.getBoundaryTimestamp(true);
					AppSettings.clearAccountMappings();
					notificationManager.cancel(1);
				}
				

				
			}
			}, new Runnable() {
			
			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
                        
                        if(accountName != null && accountName.length() > 0) {
							headerView.setHeaderLabel(accountName);
						}
						
						listView.setEmptyView(emptyView);
						onloadLayout.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						
						// A non-forced refresh starts when the last refresh is more than 5*60*1000
						// = 300000 ms old. For example, a refresh six minutes ago gives 360000 >
						// 300000.
						if(MailService.isAppVisible() && System.currentTimeMillis() - lastRefresh > 5*60*1000) {
							
							BusinessLogic.refreshFolder(activityContext, folder, false);
						}
						
						updateRefreshText();
						updateCursorAdapter();
						resetRefreshTimer();
						
					}
					});

			
	  			
	  			
				}
		});
		
	}





	/**
	 * Removing message 0 first keeps a single timer chain running instead of stacking a second
	 * one.
	 */
	private void resetRefreshTimer() {
		
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 60000);
		
	}



	/**
	 * Lists without a folder show the boundary timestamp. Inbox folders (type 0) are reloaded when
	 * their lastRefresh is more than 60 s old. Other folder types don't update the label here. A
	 * timestamp of 0 selects the first-load empty text.
	 */
	private void updateRefreshText() {
		
		
		new BackgroundCallbackTask (new Runnable() {
			
			@Override
			public void run() {
				
				if(folder == null) {

					final long timestamp = BusinessLogic.getBoundaryTimestamp(false);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							updateEmptyText(timestamp != 0);

							miniHeader.setRefreshText(timestamp);

						}
					});

				}else if(folder.type == 0) {
					
				    if(folder.lastRefresh < System.currentTimeMillis()-60*1000) {
				    	folder = MailApp.getMailController().getFolder(accountId, 0);
				    }
				    
				    if(folder == null)return;
					
					final long timestamp = folder.lastRefresh;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateEmptyText(timestamp != 0);

							miniHeader.setRefreshText(timestamp);
							
						}


					});

				}
				
				
			}
			}, null);
		
		
		
		
	}
	
	
	/**
	 * loaded false means nothing has been fetched yet, so the first-load hint is shown instead of
	 * the no-messages text.
	 */
	private void updateEmptyText(boolean loaded) {
		
		if(loaded){
			if(msglistType == 15){
				emptyView.setText(R.string.label_socialinbox_emptytext);
			}else{
				emptyView.setText(R.string.label_msglist_emtyview_nomsges);
			}
		}else{
			emptyView.setText(R.string.label_msglist_emtyview_firstload);
		}
	}



	/**
	 * Shows the account label and a status banner. Non-empty status text is shown as is; a flag of
	 * 0 shows the generic error; otherwise the banner is hidden. Nothing changes when the account
	 * can't be loaded, for example with accountId -1.
	 */
	private void updateAccountHeader() {
		new BackgroundCallbackTask (new Runnable() {

			@Override
			public void run() {
				
				final ImageData account = MailApp.getMailController().getAccount(accountId);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if(account != null) {
							headerView.setHeaderLabel(account.label);

							ViewGroup statusHeader = (ViewGroup)findViewById(R.id.statusHeader);
							TextView statusHeaderText = (TextView)findViewById(R.id.statusHeaderText);

							String statusMessage = AppSettings.getAccountLabel(account.timestamp);

							if(statusMessage != null && statusMessage.length() > 0) {
								statusHeader.setVisibility(View.VISIBLE);
								statusHeaderText.setText(statusMessage);
							} else if(AppSettings.getAccountFlag(account.timestamp) == 0){
								statusHeader.setVisibility(View.VISIBLE);
								statusHeaderText.setText(R.string.label_account_generror);
							}else{
								statusHeader.setVisibility(View.GONE);
								statusHeaderText.setText("");
							}
						}
					}
				});

			}
		}, null);
	}
	
	
	/**
	 * The cache is created lazily and shared with getTwitterAccountName. Empty or missing names
	 * are not stored, so those accounts are looked up again on every bind.
	 */
	private String getSocialAccountName(long accountId) {
		
		if(accountNameCache == null){
			accountNameCache = new HashMap<Long, String>();
		}
		
		if(accountNameCache.get(accountId) != null){
			return accountNameCache.get(accountId);
		}
		
		ImageData entry = MailApp.getMailController().getAccount(accountId);
		
		if(entry != null && entry.name != null && entry.name.length() > 0){
			accountNameCache.put(accountId, entry.name);
			return entry.name;
		}
		
		return "";
	}
	
	private String getTwitterAccountName(long accountId) {
		
		if(accountNameCache == null){
			accountNameCache = new HashMap<Long, String>();
		}
		
		if(accountNameCache.get(accountId) != null){
			return accountNameCache.get(accountId);
		}
		
		ImageData entry = MailApp.getMailController().getAccount(accountId);
		
		if(entry != null && entry.name != null && entry.name.length() > 0){
			accountNameCache.put(accountId, entry.name);
			return entry.name;
		}
		
		return "";
	}
	
	
	/**
	 * Binds cursor rows into MessageRow views. todayEpochDay and currentYear are fixed when the
	 * adapter is built; refreshCursor updates only the calendar's time.
	 */
	private class MessageCursorAdapter extends CursorAdapter {

	
		public boolean isExpanded = false;
		
		private LayoutInflater inflater;
		long todayEpochDay;
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		

		public MessageCursorAdapter(Context context, Cursor cursor, Activity activity) {
			super(context, cursor);

			inflater = LayoutInflater.from(context);
			
			final Calendar sysCal = Calendar.getInstance();
			sysCal.setTimeInMillis(System.currentTimeMillis());
			
			// shift to local time before counting days
			todayEpochDay = (System.currentTimeMillis()+ sysCal.getTimeZone().getOffset(System.currentTimeMillis()))/(24*60*60*1000);
		
		}
		

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if(view instanceof MessageRow) {
				// Column layout: 0 id, 1 subject, 2 sender, 3 attachment flag, 4 unread, 5 date, 6
				// favorite, 7 type, 8 state, 9 server id, 10 contact name, 11 account id. Social
				// rows also read 12, 14, 15 and 17 in bindRow.
				bindRow(cursor, (MessageRow)view,          cursor.getInt(0),cursor.getString(1),cursor.getString(2), cursor.getInt(3) == 1, cursor.getInt(4) == 1, cursor.getLong(5), cursor.getInt(6) == 1,cursor.getInt(7),cursor.getInt(8),cursor.getInt(9),cursor.getString(10),cursor.getLong(11));
			}
		}

		
	    
		/**
		 * Rows fall into three branches: type 4 gets a player view, types 2 and 3 get a picture
		 * and recipient line, and every other type gets plain subject and sender. Recycled views
		 * carry the previous row's icon container, so each branch resets or reuses it.
		 */
		private void bindRow(Cursor cursor, MessageRow messageRow,int msgid, String subject, String sender, boolean attachment, boolean unread, long date, boolean favorite, int messageType,int messageState, int serverId, String contactName, long accountId) {
	    	
			messageRow.setId(msgid);
			messageRow.setAttachment(attachment);
			messageRow.setFavorite(favorite);
			messageRow.setMessageState(unread,messageState);
			
			// The non-breaking spaces pad the short date on both sides.
			messageRow.date.setText(Html.fromHtml("&nbsp;"+BusinessLogic.formatShortDate(date, todayEpochDay, currentYear, calendar,false)+"&nbsp;"));
			
			messageRow.setSelectionMode(selectionMode, messageType, selectedIds,msgid);
			
			if(messageType == 4){
				
				
				if(contactName != null){
					messageRow.fromName.setText(contactName);
				}
				
				// Type 4 rows never show the attachment icon, even when column 3 is set.
				messageRow.setAttachment(false);
				messageRow.subject.setText(Html.fromHtml(subject));
				
				// A recycled row that already holds a single player view is rebound and the method
				// returns early. Otherwise the container is cleared and a new player view is
				// added.
				if(messageRow.iconContainer.getChildCount() == 1){
					 
					View childView = messageRow.iconContainer.getChildAt(0);
					
					 if(childView instanceof VvmRowPlayerView){
						
						VvmRowPlayerView row = (VvmRowPlayerView)childView;
						row.bindMessage(serverId, msgid, (int) accountId, unread);
					
						return;
					 }
				}
				
				
				messageRow.iconContainer.removeAllViews();
				
				messageRow.iconContainer.setPadding(0, 0, 0, 0);
				VvmRowPlayerView row = new VvmRowPlayerView(MailApp.appContext, serverId, msgid, (int) accountId, unread);
				messageRow.iconContainer.addView(row);
				
			}else if(messageType != 2 && messageType != 3){
				
				messageRow.subject.setText(Html.fromHtml(subject));
				messageRow.fromName.setText(sender);
				
				// remove child views
				messageRow.iconContainer.removeAllViews();
				
				//clear padding
				messageRow.iconContainer.setPadding(0, 0, 0, 0);
				
			}else{
				
				String senderName = cursor.getString(15);
				
				String recipients = cursor.getString(12);
				
				String message = cursor.getString(14);
				String cc = cursor.getString(17);
				
				String recipientNames = MailApp.getMailController().getRecipientNames(msgid);
				
				String ccHandle = null;
				String recipientHandle = null;
				
				// twitter entries hold "account.handle"
				if(messageType == 3){
					
					int separatorIndex = recipients.indexOf(".");
					
					if(separatorIndex > -1){
						recipients.substring(0, separatorIndex);
						recipientHandle =  recipients.substring(separatorIndex+1);
					}
					
					
					separatorIndex = cc.indexOf(".");
					if(separatorIndex > -1){
						cc.replace("\n", "").substring(0, separatorIndex);
						ccHandle =  cc.replace("\n", "").substring(separatorIndex+1);
					}
					
				}
				
				// For social rows the subject line holds the recipient names, and the body text
				// may end up in the sender line.
				messageRow.subject.setText(Html.fromHtml(recipientNames));
				
				String network = messageType == 2 ? getSocialAccountName(accountId) : messageType == 3 ? getTwitterAccountName(accountId) : "";
				
				String to = sender;
				String pictureId = null;
				
				// Handles are the text after the first dot. For example, recipients "a.x" and cc
				// "b.x" both give "x", so to and network are cleared and the picture uses "x".
				if(messageType == 3){
					if(recipientHandle != null && ccHandle != null && recipientHandle.equals(ccHandle)){
						to = "";
						network = "";
						pictureId = recipientHandle;
					}else if(recipientHandle != null && recipientHandle.equals(network)){
						to = "";
						network = "";
						pictureId = ccHandle;
					}else if(ccHandle != null && ccHandle.equals(network)){
						network = message.replaceAll("\n", "");
						message = "";
						pictureId = recipientHandle;
					}
				}
				
				// plainFolder is false for sent, draft and outgoing lists (4, 5, 7, 11, 12), where
				// the sender line shows only the message text.
				boolean plainFolder = msglistType != 5 && msglistType != 12 && msglistType != 4 && msglistType != 11 && msglistType != 7;
				
				messageRow.fromName.setText(plainFolder ? BusinessLogic.joinRecipientNames(to, network, message) : message);
				

				final ImageView iconView;
				
				// An ImageView already in a recycled row is reused and only its padding is reset;
				// otherwise one is created at the store's thumb size.
				if(messageRow.iconContainer.getChildCount() > 0 && (messageRow.iconContainer.getChildAt(0) instanceof ImageView)){
					iconView = (ImageView) messageRow.iconContainer.getChildAt(0);
					
					messageRow.iconContainer.setPadding(0, 0, MessageList.this.getResources().getInteger(R.integer.message_row_fromicon_paddingright), 0);
				}else{
					// remove child views
					messageRow.iconContainer.removeAllViews();
									
					iconView = new ImageView(MailApp.appContext);
					
					iconView.setLayoutParams(new RelativeLayout.LayoutParams(AppSettings.getStore().thumbWidth, AppSettings.getStore().thumbHeight));
					
					messageRow.iconContainer.setPadding(0, 0, MessageList.this.getResources().getInteger(R.integer.message_row_fromicon_paddingright), 0);
					messageRow.iconContainer.addView(iconView);
				}
				
	            // When the sender is the account itself, the row is shown as read and the picture
	            // shows the recipient: for type 2 the first line of cc, or of recipients when cc
	            // is empty.
	            if(senderName.equals(network)) {
	            	
	            	if(cc != null && cc.length() != 0){
	            		recipients = cc;
	            	}
	            	
	            	messageRow.setMessageState(false,1);
	            	
	            	// show picture of recipient
	            	if(messageType == 2){
	            		
						String[] recipientItems = recipients.split("\n");
	            		
	            		if(recipientItems.length > 0){
	            			BusinessLogic.showFacebookPicture(iconView, recipientItems[0], accountId, true);
	            		}
	    				
	    			}else if(messageType == 3){
	    				
	    				BusinessLogic.showFacebookPicture(iconView, plainFolder ? (ccHandle != null && ccHandle.length() > 0 ? ccHandle : "") : (message.startsWith("@") ? message.substring(1) : message), accountId, false);
	    				
	    			}

	            }else if(messageType == 2){
	       
	            	BusinessLogic.showFacebookPicture(iconView, recipients, accountId, true);
	            	
	            }else if(messageType == 3 && recipientHandle != null && recipientHandle.length() > 0){
	            	
	            	BusinessLogic.showFacebookPicture(iconView, pictureId, accountId, false);
	            	
	            }
				
				// Rows that have no recipient names yet trigger a background load of the message.
				fetchMessageIfNeeded(msgid,recipientNames);
				
			} 
		
		}
		

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			return new MessageRow(context, inflater);
		}

		/**
		 * Requeries the current cursor if there is one and sets the calendar to now for date
		 * formatting.
		 */
		public void refreshCursor() {

			Cursor cursor = getCursor();
			if(cursor != null) cursor.requery();
                   
			calendar.setTimeInMillis(System.currentTimeMillis());
			
		}

	}
	
	
	/**
	 * Does nothing when recipient names are present; otherwise the message is loaded and its body
	 * requested in the background.
	 */
	private void fetchMessageIfNeeded(final int msgid, final String recipientNames) {
		
		if(recipientNames == null || recipientNames.length() == 0){
			
		  new BackgroundCallbackTask (new Runnable() {
	  			
	  			@Override
	  			public void run() {
	  				
	  				MailMessage msg = MailApp.getMailController().getMessage(msgid);
	  				loadMessageBody(msg);
	  			}
	  			}, null);
			
		}
		
		
	}
	
	
	
	
	
	/**
	 * Asks for a reparse first. Messages that are complete, have no body, or are in status 6 or 7
	 * stop there. With sync enabled, the message is set to status 9 and saved, the service's
	 * pendingLoads is raised, and a fetch is sent. Without sync, a reconnect broadcast goes out
	 * and a toast is shown on the UI thread.
	 */
	private void loadMessageBody(MailMessage msg) {
		
		if(msg == null)return;
		
		requestMessageSync(msg);
		
		if(msg.fullyLoaded || !msg.hasBody) return;
		
		if(msg.status == 7 || msg.status == 6) return;
		
		if(app.settings.AppSettings.syncEnabled) {
			msg.status = 9;
			MailApp.getMailController().updateMessage(msg);
			
			if(MailService.getInstance() != null){
				MailService.getInstance().pendingLoads++;
			}
			
			MailApp.sendRequest(new MessageFetchRequest(msg,MailService.getInstance(),0,-1, false,true));
		} else {
			Intent intent = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
	        intent.setPackage(app.settings.AppSettings.packageName);
			sendBroadcast(intent);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MessageList.this, R.string.toast_noconnection_loadMsg, Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}
	
	/**
	 * Runs only when the message was parsed with a different parse version. Complete messages,
	 * messages without a body and messages in status 6 or 7 are skipped unless totalSize exceeds
	 * the body length. For example, totalSize 4000 with a 4000-char body is skipped. The id taken
	 * from nextStreamId links the MailBodyTask to its fetch request.
	 */
	private void requestMessageSync(MailMessage msg) {
		
		if(msg.parseVersion == app.settings.AppSettings.mailParseVersion)return;
		
		if(msg.fullyLoaded || !msg.hasBody || msg.status == 7 || msg.status == 6) {
			
			if(msg.totalSize <= msg.body.length()) return;
			
			if(msg.status == 7 || msg.status == 6) return;
		}
		
		
		if(app.settings.AppSettings.syncEnabled) {
			final int requestID = app.settings.AppSettings.nextStreamId++;
			
			new MailBodyTask(requestID, msg).execute((Void)null);

			MailApp.sendRequest(new MessageFetchRequest(msg,null,0,requestID, true,false));
		}
		
	}
	
	
	
	/**
	 * Example: two selected rows give the label with " (2)" appended and an enabled button. With
	 * none selected, the plain label shows and the button is disabled.
	 */
	private void updateDeleteButton(){
		
		String text = removeMode ? getString(R.string.label_msglist_doremovefromlist) : getString(R.string.label_msglist_dodelete);
		
		if(selectedIds.size() == 0){
			deleteButton.setText(text);
			deleteButton.setEnabled(false);
		}else{
			deleteButton.setText(text+" ("+selectedIds.size()+")");
			deleteButton.setEnabled(true);
		}
	}
	
	
	/**
	 * The container's content is replaced only when auto login is on, there is exactly one account
	 * and the pending payload text is not empty.
	 */
	private void showMarqueeText(){

		if(app.settings.AppSettings.autoLoginEnabled && AppSettings.getAccountCount() == 1){
		
			final String text = app.settings.AppSettings.pendingPayload;
					
					if(text != null && text.length()>0){
						
						LinearLayout lvi = (LinearLayout)findViewById(R.id.marqueeTextContainer);
						
						lvi.removeAllViews();										
						
						lvi.addView(BusinessLogic.createMarqueeLink(this));
					}
			
			
		}
		
	}



	private FOM fomView;
	
	private TextView emptyView;
	private ListView listView;
	private CompoundHeaderView headerView;
	private LinearLayout onloadLayout;
	
	/**
	 * Dismissed in onPause if it is showing.
	 */
	private AccountPickerDialog refresher;
	/**
	 * Holds the last confirmation dialog so that its button listeners and onPause can dismiss it.
	 */
	private StyledAlertDialog confirmDialog = null;
	private StyledOkDialog infoDialog;
	private StyledOkDialog firstRunInfoDialog = null;
	
	private Button cancelButton,deleteButton,deleteAllButton;
	
	private MessageCursorAdapter adapter;
	
	private BaseActivity activityContext;
	private View footerPlaceholder,fomPlaceholder;
	
	
	private CompoundMiniHeaderView miniHeader;

	/**
	 * Used from the plain Thread in loadFolder to cancel notifications 1 and 5.
	 */
	NotificationManager notificationManager;
	/**
	 * Copied from the folder, or the boundary timestamp, by loadFolder and compared with the
	 * 5-minute auto-refresh threshold.
	 */
	private long lastRefresh = 0;
    /**
     * Created lazily by updateCursorAdapter and read by background runnables and the adapter. It
     * is closed only in onDestroy.
     */
    private Cursor cursor;
	/**
	 * Stays null for combined, favorites and social lists, which changes how the receiver,
	 * listener and refresh label behave.
	 */
	private DefaultFolder folder;
	
	private boolean selectionMode = false;
	/**
	 * Set by loadFolder for folder and combined folder lists. It switches the delete buttons to
	 * removing local copies.
	 */
	private boolean removeMode = false;

	/**
	 * Stays -1 for lists that are not tied to an account.
	 */
	private long accountId;
	private String accountName;
	private int msglistType;
	private ImageData account;
	
	private HashMap<Long, String> accountNameCache;
	
	/**
	 * Shared by the UI handlers and background runnables. Entering or leaving selection mode
	 * clears it, and several delete paths refill it from the cursor.
	 */
	private Vector<Integer> selectedIds = new Vector<Integer>(0);

}
