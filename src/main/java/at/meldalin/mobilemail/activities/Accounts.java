/*
 * Shows the mail app's start screen, a list of accounts and shortcut entries, and turns taps,
 * context-menu picks and option-menu picks into other screens, wizards or a confirmed account
 * deletion. Account lookups and list reloads run in BackgroundCallbackTask runnables and hop back
 * with runOnUiThread to touch views. A Handler queues numbered messages: 12 and 13 force a list
 * reload, 11 ends a refresh, and 14 re-arms a once-a-minute update of the last-refresh text.
 * onResume registers one BroadcastReceiver for several service and app actions plus a state
 * listener, and onPause unregisters the receiver and cancels message 14. The list, header and
 * counter views switch between a combined view and a single-account header depending on
 * showAllAccounts, which refreshAccounts sets.
 */
package at.meldalin.mobilemail.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.settings.Settings;
import at.meldalin.mobilemail.activities.settings.SettingsProcessor;
import at.meldalin.mobilemail.notification.MailService;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.CompoundMiniHeaderView;
import at.meldalin.mobilemail.views.FOM;

import java.util.Vector;

import app.billing.BaseActivity;

import app.asynctask.AccountsListAdapter;
import app.asynctask.BackgroundCallbackTask;

import app.core.AppSettings;
import app.core.Attachment;
import app.core.BusinessLogic;
import app.core.FreemiumManager;
import app.core.ImageData;

import app.dialogs.AccountPickerDialog;
import app.dialogs.StyledAlertDialog;
import app.dialogs.StyledOkDialog;

import app.request.DeleteAccountRequest;

import app.settings.AccountType;
import app.settings.Logger;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Accounts extends BaseActivity {

    private ListView listView = null;
    private AccountsListAdapter adapter = null;
    private LinearLayout loadingLayout = null;
    private CompoundHeaderView headerView = null;
    private CompoundMiniHeaderView miniHeaderView = null;
	private FOM fom = null;
    /**
     * Account id of the row under the context menu; set in onCreateContextMenu and read later by
     * the Open, Settings and Delete handlers, including the delete dialog's click listener.
     */
    private long selectedAccountId = 0;
    private StyledAlertDialog alertDialog = null;
    private StyledOkDialog okDialog = null;
    private AccountPickerDialog accountPicker = null;
    /**
     * True until the first list refresh swaps the loading layout for the list with a fade-in.
     */
    boolean firstLoad = true;
    private View placeholderFom;

    /**
     * Aliases of this, used inside the anonymous runnables and listeners, where this would mean
     * the inner object.
     */
    private Activity activity = this;
    private Context context = this;

    /**
     * Item ids for the context menu built in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    private final static int OPEN = 3;
    private final static int SETTINGS = 1;
    private final static int DELETE = 2;
    private final static int REMOVEFROMLIST = 4;

    /**
     * Ids passed to onOptionsButtonClicked; they mirror the refresh, compose and contacts entries
     * of the options menu.
     */
    private final static int MENU_ACTION_REFRESH = 0;
    private final static int MENU_ACTION_COMPOSE = 1;
    private final static int MENU_ACTION_CONTACTS = 2;
    /**
     * Request code shared by both permission requests, so onRequestPermissionsResult handles a
     * reply to either one.
     */
    private static final int CONTACT_ACCESS = 7982;

    /**
     * With READ_CONTACTS missing, only that permission is requested and the contacts screen opens
     * later from onRequestPermissionsResult if it is granted. With READ_CONTACTS held, a missing
     * GET_ACCOUNTS is requested, but openContacts runs at once without waiting for that answer.
     */
    private void requestContacts() {
        if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, CONTACT_ACCESS);
        } else {
            if(ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.GET_ACCOUNTS}, CONTACT_ACCESS);
            }

            BusinessLogic.openContacts(activity);
        }
    }

    /**
     * Ids other than the three MENU_ACTION values are ignored.
     */
    @Override
    public void onOptionsButtonClicked(int id) {
	    switch(id) {
	    case MENU_ACTION_REFRESH:
		    refreshFolders();
		    break;
	    case MENU_ACTION_COMPOSE:
		    composeMessage();
		    break;
	    case MENU_ACTION_CONTACTS:
            requestContacts();
		    break;
	    }
    }

    /**
     * Every touch first goes through normal dispatch, then restarts the fom fade timer, so the
     * result of the dispatch is returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
	    boolean result = super.dispatchTouchEvent(ev);
	    if(fom != null) {
		    fom.restartFadeTimer();
	    }
	    return result;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);
        
        // The list starts hidden behind loadingLayout; refreshAccounts swaps them on the first
        // load.
        listView = (ListView) findViewById(R.id.accounts_accountlist);
        loadingLayout = (LinearLayout) findViewById(R.id.onload);
        headerView = (CompoundHeaderView) findViewById(R.id.headerView);
        miniHeaderView = (CompoundMiniHeaderView) findViewById(R.id.compoundminiheader);

        headerView.setHeaderLabel(R.string.header_myaccounts);
        headerView.disableHomeButton();
        headerView.setActivityCallback(this);

        miniHeaderView.setToplineVisible(this.getResources().getBoolean(R.bool.show_accounts_miniheader_topline));
        miniHeaderView.setBottomlineVisible(this.getResources().getBoolean(R.bool.show_accounts_miniheader_topline));

	    fom = (FOM) findViewById(R.id.fom);
	    fom.configure(0, this);

        listView.setVerticalFadingEdgeEnabled(this.getResources().getBoolean(R.bool.accounts_list_fadingedge_enabled));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The line footer is added only when the resource flag and quick links are both on;
        // passing false makes the footer not selectable.
        if(this.getResources().getBoolean(R.bool.show_accounts_list_placeholderbottom) && AppSettings.isUseQuickLinks()) {
            View lineFooterView = inflater.inflate(R.layout.list_placeholder_line, null);
            listView.addFooterView(lineFooterView, null, false);
        }

        placeholderFom = inflater.inflate(R.layout.list_placeholder_fom, null);

        // Footers are added before setAdapter because older ListView releases reject footers added
        // after an adapter is set.
        FOM.addFooterViewIfNeeded(listView, placeholderFom);

        adapter = new AccountsListAdapter(getApplicationContext(), this, inflater);  
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(itemClickListener);
        // Long presses on list rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
	    // Also called on APP_INIT, so the link can appear once the app has finished initialising.
	    updateMarqueeLink();
        BusinessLogic.storeAppVersion(this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {  
    	// Rows are Attachment objects; their size field serves as the account id and their number
    	// field selects the kind of row.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	Attachment item = adapter.getListItem(info.position);
    	if (item != null) {    		
    		selectedAccountId = item.size;
    		// Only account rows with a real id (not -1) and number 0, 17 or 21 get Open, Settings
    		// and Delete; rows with number 19 get only "remove from list", and all other rows get
    		// no menu.
    		if (selectedAccountId!=-1 && (item.number==0 || item.number==17 || item.number==21)) {
	           menu.add(0, OPEN, 0, R.string.menu_accounts_accopen);
	           menu.add(0, SETTINGS, 0, R.string.menu_accounts_accsettings);
	           MenuItem delete = menu.add(0, DELETE, 0, R.string.menu_accounts_accremove);
	           // Locked accounts still show Delete, but greyed out.
	           if (item.type == AccountType.LOCKED) {
	        	   delete.setEnabled(false);
	           }
    		} else if (item.number==19) {
			    menu.add(0, REMOVEFROMLIST, 0, R.string.menu_removefromlist);
		    }
	    }
    } 
    
  	/**
  	 * Returns true for every item, so the menu event counts as handled even for unknown ids.
  	 */
  	@Override
    public boolean onContextItemSelected (MenuItem item) {
	    switch (item.getItemId()) {
	    case SETTINGS:
	    	Intent editintent = new Intent(this, SettingsProcessor.class);
    		editintent.putExtra("serverid", selectedAccountId);
    		startActivity(editintent);
  		    break;
  		case DELETE:
            // Without sync the delete cannot be sent, so a reconnect broadcast limited to the
            // app's own package is sent and a toast explains the problem instead.
            if(!app.settings.AppSettings.syncEnabled) {
                Intent request = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
                request.setPackage(app.settings.AppSettings.packageName);
                sendBroadcast(request);
                Toast.makeText(this, R.string.toast_noconnection_removeAccount, Toast.LENGTH_LONG).show();
            } else {
                // The account list is read off the UI thread; if no account's timestamp equals
                // selectedAccountId, the runnable returns and no dialog appears.
                new BackgroundCallbackTask(new Runnable() {
                    public void run() {
                        Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
                        ImageData temp = null;
                        if(accounts != null) {
                            // The loop does not break, so with duplicate timestamps the last
                            // matching account wins.
                            for(ImageData account : accounts) {
                                if(account.timestamp == selectedAccountId) {
                                    temp = account;
                                }
                            }
                        }
                        if(temp == null) {
                            return;
                        }
                        final ImageData selected = temp;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The prompt names the account by displayName, falling back to the
                                // email when displayName is empty; the dialog is kept in
                                // alertDialog so onPause can close it.
                                alertDialog = new StyledAlertDialog(activity, getString(R.string.dialog_delete_account, selected.displayName.length() > 0 ? selected.displayName : selected.email),
                                        R.string.dialog_yes, R.string.dialog_no, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        Toast.makeText(getApplicationContext(), R.string.label_accounts_onDelAccount, Toast.LENGTH_SHORT).show();
                                        // Deletion itself is only requested here; the list changes
                                        // when SERVICE_BC_SERVICE_ACCDELETED arrives in
                                        // accountReceiver.
                                        MailApp.sendRequest(new DeleteAccountRequest(selectedAccountId));
                                        alertDialog.dismiss();
                                    }
                                }, null);
                            }
                        });
                    }
                }, null);
            }
  		    break;
  		case OPEN:
  		    // Looks up the account the same way as Delete, then picks the target screen on the UI
  		    // thread; nothing opens when no account matches.
  		    new BackgroundCallbackTask(new Runnable() {
                public void run() {
                    Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
                    ImageData temp = null;
                    if(accounts != null) {
                        for(ImageData account : accounts) {
                            if(account.timestamp == selectedAccountId) {
                                temp = account;
                            }
                        }
                    }
                    if(temp != null) {
                        final ImageData selected = temp;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Accounts of type 6 or 5 open the social newsfeed with that
                                // same type. All other accounts open the message list for
                                // selectedAccountId.
                                if(selected.type == 6) {
                                    openSocialNewsfeed(selected.timestamp, selected.displayName, 6);
                                } else if(selected.type == 5) {
                                    openSocialNewsfeed(selected.timestamp, selected.displayName, 5);
                                } else {
                                    BusinessLogic.openMessageList(activity, 0, selectedAccountId, selected.displayName, true);
                                }
                            }
                        });
                    }
                }
            }, null);
  		    break;
	    // Clearing the prepared account and forcing a reload removes the row with number 19 from
	    // the list.
	    case REMOVEFROMLIST:
		    AppSettings.clearPrepAccount();
		    refreshAccounts(true);
		    break;
  		}
	    return true;
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so apps outside this one
     * cannot send to it; older releases use the plain overload.
     */
    private void registerAccountReceiver(IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= 33) {
            registerReceiver(accountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(accountReceiver, filter);
        }
    }

    /**
     * Each extra is added only when it carries a value: id -1, a null or empty name and type -1
     * are left out.
     */
    private void openSocialNewsfeed(long id, String displayName, int type) {
        Intent openSocialNewsfeed = new Intent(this, SocialNewsfeed.class);
        if(id != -1) openSocialNewsfeed.putExtra("accountID", id);
        if(displayName != null && !displayName.equals("")) openSocialNewsfeed.putExtra("accountName", displayName);
        if(type != -1) openSocialNewsfeed.putExtra("msgType", type);
        startActivity(openSocialNewsfeed);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending last-refresh update so the 60 s timer stops while the screen is not
        // visible.
        handler.removeMessages(14);
        // One unregisterReceiver call removes every filter registered for accountReceiver in
        // onResume; the catch covers the case where it was not registered.
        try {
            unregisterReceiver(accountReceiver);
        } catch(Exception e1) {
            Logger.d("unregisterReceiver " + e1);
        }
        // Open dialogs are closed on pause; each is null-checked because they are created only on
        // demand.
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (accountPicker != null && accountPicker.isShowing()) {
            accountPicker.dismiss();
        }
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.dismiss();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // All actions share accountReceiver; onReceive branches on the action string.
        registerAccountReceiver(new IntentFilter("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS"));
        // Priority 5 places this receiver ahead of lower-priority receivers of an ordered
        // broadcast, which onReceive then aborts for this action.
        IntentFilter refreshFilter=new IntentFilter("at.meldalin.mobilemail.SERVICE_NEWMAILS");
        refreshFilter.setPriority(5);
        registerAccountReceiver(refreshFilter);
        registerAccountReceiver(new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED"));
        registerAccountReceiver(new IntentFilter("at.meldalin.mobilemail.APP_INIT"));
        registerAccountReceiver(new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGDELETED"));
        registerAccountReceiver(new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));
        registerAccountReceiver(new IntentFilter("at.meldalin.mobilemail.APP_SOCIAL_ACTION"));
        registerAccountReceiver(new IntentFilter("at.meldalin.mobilemail.APP_TPLOADED"));

        // Screen-on events reach the final else branch in onReceive.
        registerAccountReceiver(new IntentFilter(Intent.ACTION_SCREEN_ON));

	    BusinessLogic.updateFomVisibility(fom, placeholderFom);
	    AppSettings.setListener(stateListener);

        // Settings may have changed while away, so the adapter flags are re-read before the list
        // is reloaded at once with message 12.
        if(adapter != null) {
            unifiedInbox = AppSettings.isUnifiedInboxEnabled();
            adapter.showFavorites = AppSettings.isFavoritesEnabled();
            adapter.showSocialInbox = AppSettings.isSocialInboxEnabled() && AppSettings.isUseSocialInbox();

            if(!adapter.showAllAccounts) {
                updateRefreshText();
            }

            scheduleListRefresh(true);
        }

        BusinessLogic.showDevicesStolenDialog(activity);
        BusinessLogic.showUnknownUserDialog(activity);
        BusinessLogic.showInfoDialogs(activity);
        BusinessLogic.showRoamingDialog(activity);
		BusinessLogic.showUpdateDialog(activity);
        BusinessLogic.showAuthDialog(activity);

        // The first resume while the app is marked invisible marks it visible and starts a folder
        // refresh. Otherwise a refresh starts only if the boundary timestamp is older than 300000
        // ms: 6 minutes ago gives 360000 > 300000 and a refresh, 4 minutes ago gives 240000 and
        // none.
        if(!MailService.isAppVisible()) {
            MailService.setAppVisible(true);
            BusinessLogic.refreshFolder(activity, null, false);
        } else {
            if(MailService.isAppVisible()) {
                if(System.currentTimeMillis() - BusinessLogic.getBoundaryTimestamp(true) > 300000) {
                    BusinessLogic.refreshFolder(activity, null, false);
                }
            }
        }

        // Runs off the UI thread: cancels notifications 5 and 1, clears new-mail flags for all
        // accounts (-1) and clears account mappings.
        new BackgroundCallbackTask(new Runnable() {
            public void run() {
                NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notMan != null) {
                    notMan.cancel(5);
                    notMan.cancel(1);
                }
                MailApp.getMailController().clearNewFlags(-1);
                AppSettings.clearAccountMappings();
            }
        }, null);

        if(FreemiumManager.isFreemiumBuild()) {
            headerView.updatePremiumButton();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.accounts_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item1 = menu.findItem(R.id.menu_accounts_refresh);
        MenuItem item2 = menu.findItem(R.id.menu_accounts_composemsg);
        MenuItem item3 = menu.findItem(R.id.menu_accounts_contacts);

        // With quick links on, refresh, compose and contacts are hidden from the options menu,
        // because onOptionsButtonClicked offers them there.
        if (AppSettings.isUseQuickLinks() == true) {
            item1.setVisible(false);
            item2.setVisible(false);
            item3.setVisible(false);
        } else {
            item1.setVisible(true);
            item2.setVisible(true);
            item3.setVisible(true);
        }

        return true;
    }
    
    /**
     * The superclass result is ignored and the method returns true for every item, including ids
     * it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);              

        if (item.getItemId()==R.id.menu_accounts_refresh) {
        	refreshFolders(); 
        } else if (item.getItemId()==R.id.menu_accounts_composemsg) {
            composeMessage();
        } else if (item.getItemId()==R.id.menu_accounts_contacts) {
            requestContacts();
        } else if (item.getItemId()==R.id.menu_accounts_addacc) {
            openAddAccount();
        } else if (item.getItemId()==R.id.menu_accounts_settings) {
            Intent settings_intent = new Intent(this, Settings.class);
            startActivity(settings_intent);
        } else if (item.getItemId()==R.id.menu_accounts_info) {
            openInfo();
        } else if (item.getItemId()==R.id.menu_accounts_help) {
            openHelp();
        }
        
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    private void openHelp() {
    	runOnUiThread(new Runnable() {
            public void run() {
        		startActivity(new Intent(Accounts.this, Help.class));
            }});
    }
    
    /**
     * Kept in okDialog so onPause can dismiss it.
     */
    private void openInfo() {
    	okDialog = new StyledOkDialog(this, BusinessLogic.getVersionInfo(), null, true);
    }
    
    private void openAddAccount() {
    	runOnUiThread(new Runnable() {
            public void run() {
            	Intent intent = new Intent(Accounts.this, AccountAdder.class);
            	startActivity(intent);
            }});
    }
    
    /**
     * Priority 1 with a file name opens AccountWizard, or AccountWizardThirdParty when inline is
     * set, passing the file name as useFakeAccEmail. Priority 2 or 3 opens AccountWizardThirdParty
     * with the priority as useFakeAccMsgType. A null account or any other case shows a short
     * toast.
     */
    private void openAccountWizard(final Attachment account) {
    	runOnUiThread(new Runnable() {
            public void run() {
            	Intent intent;
            	if ( account!= null && account.priority == 1 && account.fileName != null) {
            		if (account.inline==false) {
                    	intent = new Intent(context, AccountWizard.class);
                		intent.putExtra("useFakeAccEmail", account.fileName);
            		} else {
            			intent = new Intent(context, AccountWizardThirdParty.class);
                		intent.putExtra("useFakeAccEmail", account.fileName);
            		}
            		context.startActivity(intent);
            	} else if ( account!= null && account.priority == 2) {
        			intent = new Intent(context, AccountWizardThirdParty.class);   	
        			intent.putExtra("useFakeAccMsgType", account.priority);
        			context.startActivity(intent);
        		} else if ( account!= null && account.priority == 3) {
        			intent = new Intent(context, AccountWizardThirdParty.class);   	
        			intent.putExtra("useFakeAccMsgType", account.priority);
        			context.startActivity(intent);
        		} else {  
                    Toast.makeText(activity, "oter" , Toast.LENGTH_LONG).show();
        		}
            }});
    }
    
    private void openHostedExchangeWizard() {
    	runOnUiThread(new Runnable() {
            public void run() {
            	Intent intent = new Intent(context, AccountWizard.class);
            	intent.putExtra("useHostedExchange", true);
            	context.startActivity(intent);
            }});
    }

    private void openPreparedAccountWizard() {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(context, AccountWizard.class);
                intent.putExtra("usePrepAcc", true);
                context.startActivity(intent);
            }});
    }

    /**
     * Maps the row's number to a screen: 1 opens the message list with no account (-1), 17 and 21
     * open the social newsfeed with types 6 and 5, 16 adds an account, 18, 19 and 20 open the
     * wizards. Any other number opens the message list for the row's account id, with contentId as
     * the name.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    	runOnUiThread(new Runnable() {
	            public void run() {
		    		// Rows without an item at the clicked position are ignored.
		    		Attachment item = adapter.getListItem(position);
		    		if (item != null) {
		    			if (item.number == 1)
		    					BusinessLogic.openMessageList(activity, item.number, -1, null, true);
		    			else if(item.number == 17) {
		    				openSocialNewsfeed(item.size, item.contentId, 6);
		    			} else if(item.number == 21) {
		    				openSocialNewsfeed(item.size, item.contentId, 5);
		    			} else if (item.number == 16)
		    					openAddAccount();
		    			else if (item.number == 18)
		    					openAccountWizard(item);
		    			else if (item.number == 19)
                                        openPreparedAccountWizard();
		    			else if (item.number == 20)
		    					openHostedExchangeWizard();
		    			else {
		    				BusinessLogic.openMessageList(activity, item.number, item.size, item.contentId, true);
		    			}
		    		}
	            }
	    	});
	    }
    };
    
    /**
     * -1L is passed to BusinessLogic.composeMessage as the value for a new message not tied to a
     * specific item.
     */
    private void composeMessage() {
    	runOnUiThread(new Runnable() {
            public void run() {
            	BusinessLogic.composeMessage(Accounts.this, -1L);
            }
    	});
    }

    /**
     * Reloads the list data in the background and then refreshes the list.
     */
    private void refreshAccounts(final boolean force){
        // The first runnable gathers counts and decides the layout off the UI thread; the second
        // only posts the adapter refresh and first-load swap to the UI thread.
        new BackgroundCallbackTask(new Runnable() {
            public void run() {
                if(adapter.showFavorites) {
                    adapter.showSpeechBubble = MailApp.getMailController().getSpeechBubble();
                }

                if(adapter.showSocialInbox) {
                    adapter.socialInboxCount = MailApp.getMailController().getSocialInboxUnread();
                }

                // With no accounts, showAllAccounts and the header keep their previous state.
                int accounts_count = AppSettings.getAccountCount();
                if(accounts_count > 0) {
                    // The combined view needs unified inbox on and more than one account: two
                    // accounts hide the mini header and count all unread messages (-1); a single
                    // account shows the mini header and sets the start-with-accounts-list setting.
                    if(unifiedInbox && accounts_count > 1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                miniHeaderView.setVisibleOrGone(false);
                            }
                        });
                        adapter.showAllAccounts = true;

                        adapter.unreadCount = MailApp.getMailController().countMessages("isunread", -1);
                    } else {
                        adapter.showAllAccounts = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                miniHeaderView.setVisibleOrGone(true);
                            }
                        });
                        AppSettings.setStartWithAccountsList(true);
                    }
                }
            }
        }, new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.refresh(force);
                        // Only the first completed load hides the loading layout and fades the
                        // list in; later reloads refresh in place.
                        if (firstLoad == true){
                            loadingLayout.setVisibility(LinearLayout.GONE);
                            listView.setVisibility(LinearLayout.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.listfadein);
                            listView.startAnimation(anim);
                            firstLoad = false;
                        }
                    }
                });
            }
        });
    }
    
    /**
     * The refresh is tied to BaseActivity.currentActivity when one is set, otherwise to this
     * screen, and passes true where onResume passes false.
     */
    private void refreshFolders() {
    	Activity temp = activity;
        if(BaseActivity.currentActivity != null) {
            temp = BaseActivity.currentActivity;
        }
    	BusinessLogic.refreshFolder(temp, null, true);
    }
    
    /**
     * The link shows only with auto-login on, more than one account and a non-empty pending
     * payload; the container is cleared first so repeated calls from onCreate and APP_INIT leave a
     * single link.
     */
    private void updateMarqueeLink() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(app.settings.AppSettings.autoLoginEnabled) {
                    if(AppSettings.getAccountCount() > 1) {
                        String payload = app.settings.AppSettings.pendingPayload;
                        if(payload != null && payload.length() > 0) {
                            LinearLayout container = (LinearLayout) findViewById(R.id.marqueeTextContainer);
                            container.removeAllViews();
                            container.addView(BusinessLogic.createMarqueeLink(Accounts.this));
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the first result is checked; an empty result array, as on a cancelled request, leaves
     * the contacts screen closed.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == CONTACT_ACCESS) {
            if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                BusinessLogic.openContacts(activity);
            }
        }
    }

        /**
         * The pending-state callback switches to the UI thread because handleRefreshState touches
         * views; account state changes are ignored.
         */
        private AppSettings.StateListener stateListener = new AppSettings.StateListener() {
        @Override
        public void onPendingChanged(final boolean syncPending) {
            runOnUiThread(new Runnable() {
	            public void run() {
	            	handleRefreshState(syncPending);
	            }
	        });
	    }

		@Override
		public void onAccountStateChanged(String accountEmail, boolean active) {
			
		}
    };

    /**
     * On start, the header or counter shows refreshing; on end, message 11 is queued so the
     * Handler reloads the list and stops the indicator.
     */
    private void handleRefreshState(boolean state) {
        if(state) {
	    	// Dropping a queued 11 keeps an earlier end-of-refresh message from stopping the
	    	// indicator that is being started now.
	    	handler.removeMessages(11);
            if(adapter != null && adapter.showAllAccounts) {
                if(adapter.counterView != null) {
                    adapter.counterView.showRefreshing();
                }
            } else {
                miniHeaderView.startRefreshAnimation();
            }
	    } else {
	    	handler.sendEmptyMessageDelayed(11, 0);
	    }
    }

    /**
     * The instant path reloads at once; the other waits 500 ms, and because older 12 messages are
     * removed first, several calls within 500 ms lead to one reload.
     */
    private void scheduleListRefresh(boolean instant) {
        if(instant) {
    		handler.removeMessages(12);
            handler.sendEmptyMessage(12);
        } else {
        	handler.removeMessages(12);
            handler.sendEmptyMessageDelayed(12, 500);
        }
    }
    
    /**
     * Set from settings in onResume and read by refreshAccounts on its background thread.
     */
    private boolean unifiedInbox = false;

    /**
     * Created during construction on the main thread, so messages are handled on the UI thread and
     * may touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 12 and 13 force a full reload of the adapter.
            if(msg.what == 12 || msg.what == 13) {
                refreshAccounts(true);
            }
            
            // 11 ends a refresh: the list reloads without force, and either the counter view stops
            // its refreshing state or the mini header stops animating and shows the new time.
            if (msg.what == 11) {
                refreshAccounts(false);
                if (adapter != null && adapter.showAllAccounts) {
                    if(adapter.counterView != null) {
                        adapter.counterView.hideRefreshing();
                    }
                } else {
                    miniHeaderView.stopRefreshAnimation();
                    updateRefreshText();
                }
            }

            // 14 is acted on only while the single-account header is shown; in the combined view
            // the periodic timer stops here.
            if(adapter != null && !adapter.showAllAccounts && msg.what == 14) {
                updateRefreshText();
            }
        }
    };

    /**
     * The boundary timestamp is read off the UI thread and handed to the mini header on the UI
     * thread.
     */
    private void updateRefreshText() {
        new BackgroundCallbackTask(new Runnable() {
            public void run() {
                final long boundaryTime = BusinessLogic.getBoundaryTimestamp(false);
                Accounts.this.runOnUiThread(new Runnable() {
                    public void run() {
                        miniHeaderView.setRefreshText(boundaryTime);
                    }
                });
            }
        }, null);

        // Every call re-arms message 14 for 60 s, so the "last refreshed" text keeps updating
        // while the single-account header is shown. Earlier 14 messages are removed first, so
        // only one is queued at a time.
        if(adapter != null && !adapter.showAllAccounts) {
            handler.removeMessages(14);
            handler.sendEmptyMessageDelayed(14, 60000);
        }
    }

    /**
     * Handles every action registered in onResume; APP_TPLOADED, screen-on and the other actions
     * without their own branch fall through to the final else.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On app init, the startup dialogs are shown again, the list is reloaded and the
            // marquee link rechecked; the early return skips the other branches.
            if(action.equals("at.meldalin.mobilemail.APP_INIT")) {
                BusinessLogic.showDevicesStolenDialog(activity);
                BusinessLogic.showInfoDialogs(activity);
                BusinessLogic.showUpdateDialog(activity);
                refreshAccounts(true);
                updateMarqueeLink();
                return;
            } else if(action.equals("at.meldalin.mobilemail.APP_TPLOADED")) {
		    	handler.post(new Runnable() {
                    public void run() {
                        refreshAccounts(true);
                    }
                });
            }

            // One remaining account or none ends this screen and opens the main screen with that
            // list; with more left, the list reloads after 500 ms.
            if (action.equals("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED")) {
            	BusinessLogic.showAccountDeleted(getApplicationContext(), intent);
    		    new BackgroundCallbackTask(new Runnable() {
                    public void run() {
                        final Vector<ImageData> vc = MailApp.getMailController().getAccounts(false);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (vc.size() <= 1) {
                                    Accounts.this.finish();
                                    BusinessLogic.openMainScreen(activity, vc);
                                } else {
                                    scheduleListRefresh(false);
                                }
                            }
                        });
                    }
                }, null);

            } else if(action.equals("at.meldalin.mobilemail.SERVICE_NEWMAILS")) {
                // New mail only clears the new flags here; the list is not reloaded.
                new BackgroundCallbackTask(new Runnable() {
                    public void run() {
                        MailApp.getMailController().clearNewFlags(-1);
                    }
                }, null);
                // Stops the ordered broadcast from reaching receivers with lower priority than 5.
                abortBroadcast();
            } else {
                // Both helpers receive the intent; they run for every action that reaches this
                // branch.
                BusinessLogic.showMailSentConfirmation(getApplicationContext(), intent);
                BusinessLogic.showDeleteResult(Accounts.this, intent);
            }
        }
    };
}
