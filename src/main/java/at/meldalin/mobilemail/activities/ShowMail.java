/*
 * Shows one stored mail message. It reads the message id and list context from the launching
 * intent or from saved state, then on every resume loads the message from the mail controller. It
 * then fills the header, addresses, attachments and body, and passes an unread mail to
 * BusinessLogic.setMailRead. Work is split into BackgroundCallbackTask pairs: the first runnable
 * reads or writes storage, and the second is the follow-up that touches views. The shared mail
 * field links the two steps. Missing body parts are requested with MessageFetchRequest objects.
 * Broadcasts that mailReceiver gets between onResume and onPause either redraw the screen or close
 * it when this message finishes loading, is removed or fails. Swipes, the options menu and
 * onOptionsButtonClicked all lead to the same navigation, reply and delete helpers.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.notification.MailService;
import at.meldalin.mobilemail.views.CompoundAttachmentView;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.CustomScrollView;
import at.meldalin.mobilemail.views.CustomWebView;
import at.meldalin.mobilemail.views.FOM;
import at.meldalin.mobilemail.views.ShowMailAdressesView;

import app.asynctask.BackgroundCallbackTask;
import app.asynctask.MailBodyTask;
import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.MailMessage;
import app.dialogs.StyledAlertDialog;
import app.request.MessageFetchRequest;
import app.settings.AppSettings;
import app.settings.Logger;

import java.util.Vector;

import app.billing.BaseActivity;

/**
 * currentAccountId, currentFolderId and currentMessageId, assigned in loadMail, are not declared
 * here and so come from BaseActivity.
 */
public class ShowMail extends BaseActivity {

	// -------------------------------------------------------------------------
	// Class Variables
	// -------------------------------------------------------------------------

	private ProgressBar progressBar;
	private TextView subjectField;
	private TextView dateTimeField;
	private CustomScrollView scrollView;

	/**
	 * Quick-action bar. onCreate and onConfigurationChanged hide it in landscape, loadMail
	 * configures it, and dispatchTouchEvent restarts its fade timer.
	 */
	private FOM fom;
	/**
	 * Shown and hidden together with fom.
	 */
	private View placeholderFom;

	/**
	 * The message on screen. It is null until loadMail's background step reads it by messageID,
	 * and refreshView(true) replaces it. Background and UI runnables both read it, so many of them
	 * check it for null first.
	 */
	private MailMessage mail;

	private Button loadImagesButton;

	/**
	 * -1 means no attachment to open. Any other value makes loadMail open that attachment's dialog
	 * once the mail is loaded.
	 */
	private int attachmentID;
	/**
	 * Local id of the mail to show. -1 makes onCreate leave for the main screen. It is saved as
	 * lastmsgID in onSaveInstanceState.
	 */
	private int messageID;
	/**
	 * Header label. When it is null, loadMail looks the account name up in the background instead.
	 */
	private String accountName;

	private CustomWebView bodyWebView;
	private TextView plainBody;
	private WebSettings webSettings;
	private ImageView isReadMarker;

	private Button loadRemainingButton;

	/**
	 * Copy of the preference SETTINGS_GLOBALS_LOADIMAGES, read once in onCreate. When true, the
	 * web view loads images with no load-images button shown.
	 */
	boolean loadImages = false;

	private RelativeLayout zoomControlsContainer;
	private CompoundAttachmentView attachmentView;

	private CompoundHeaderView headerView;

	private SharedPreferences prefs;

	/**
	 * Two-element id pairs of the neighbouring messages, passed unchanged to
	 * BusinessLogic.openShowMail. Both start as -1 until refreshNavigation fills them. The menu
	 * tests only slot 0, while the FOM buttons need both slots to be other than -1.
	 */
	private int[] previousIds = new int[] {-1, -1};
	private int[] nextIds = new int[] {-1, -1};

	/**
	 * Last dialog built here. onPause dismisses it so it does not stay open when the activity
	 * pauses.
	 */
	private StyledAlertDialog dialog = null;

	/**
	 * Type of list the mail was opened from. It selects menu items, reply paths and the delete
	 * dialog, and it is passed to the neighbour lookups. A missing intent key leaves it at 0 and
	 * not -1.
	 */
	private int msglistType = -1;
	/**
	 * Shown while loading. loadMail hides it and reveals scrollView 150 ms after its UI step.
	 */
	private LinearLayout onloadLayout;
	/**
	 * Same object as this, kept so inner classes can reach the activity without ShowMail.this.
	 */
	private Context context = this;

	/**
	 * X of the previous single-finger move on scrollView. 0 means no move has been tracked yet,
	 * and ACTION_UP sets it back to 0.
	 */
	private int lastTouchX = 0;
	private View zoomControls;
	/**
	 * One detector shared by the web view, the plain text view, the scroll view and the activity's
	 * own onTouchEvent.
	 */
	private GestureDetector gestureDetector;

	/**
	 * Set by loadMail when mail.type is 2. It makes removal and load-error toasts use the message
	 * wording instead of the mail wording.
	 */
	private boolean removedMessageMode = false;
	private ShowMailAdressesView addressesView;
	private ImageView favIcon;

	/**
	 * Turns a horizontal fling into navigation. Vertical travel must be at most 100 px, and
	 * horizontal travel must exceed 150 px at a speed above 1200 px/s. Example: a finger moving
	 * from x=400 to x=200 at 1500 px/s is a 200 px leftward fling, so the next message opens; the
	 * mirrored motion opens the previous one.
	 */
	class SwipeListener extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// The difference is cast to int before the test, so a vertical drift of 100.9 px
				// truncates to 100 and the fling still counts as horizontal.
				if (Math.abs((int) (e1.getY() - e2.getY())) > 100)
					return false;
				if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 1200) {
					showNextMessage();
				}
				else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 1200) {
					showPreviousMessage();
				}
			}
			catch (Exception e) {
				// nothing
			}
			// Never consumes the fling, so scrolling and clicks still reach the views underneath.
			return false;
		}
	}

	/**
	 * Any message sent here hides the zoom controls. The scroll listener sends message 0 with a 3
	 * s delay right after showing them.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			if( zoomControls != null && zoomControls.getVisibility() == View.VISIBLE ) {
				zoomControls.setVisibility(View.GONE);
			}

		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Dispatches the event first and then restarts the FOM fade timer, so every touch anywhere
		// in the window restarts it. The dispatch result is returned unchanged.
		final boolean ret = super.dispatchTouchEvent(ev);

		if( fom != null ) {
			fom.restartFadeTimer();
		}

		return ret;
	}

	@Override
	public void onOptionsButtonClicked(int actionId) {
		// Action ids from the options bar: 8 is previous, 9 next, 6 reply and 7 delete. Any other
		// id is ignored.
		switch(actionId) {
			case 8:
				showPreviousMessage();
				break;
			case 9:
				showNextMessage();
				break;
			case 6:
				replyMail();
				break;
			case 7:
				showDeleteDialog();
				break;
		}
	}

	/**
	 * Rebuilds the attachment rows from mail.attachments with the same loop as refreshView. While
	 * the mail or its list is null it does nothing, so the existing rows stay.
	 */
	public void refreshAttachments() {
		if( mail != null && mail.attachments != null ) {
			attachmentView.clearAttachments();
			for (Attachment2 att : mail.attachments) {
				attachmentView.addAttachmentRow(att, mail);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The setting is read before the null check. In landscape with quick links on, the bar and
		// its placeholder are hidden; in portrait they come back. With quick links off, neither
		// view changes.
		boolean useQuickLinks = app.core.AppSettings.isUseQuickLinks();
		if( newConfig == null )
			return;

		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && useQuickLinks ) {
			if( fom != null ) {
				fom.setVisibility(View.GONE);
			}
			if( placeholderFom != null )
				placeholderFom.setVisibility(View.GONE);
		} else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && useQuickLinks ) {
			if( fom != null ) {
				fom.setVisibility(View.VISIBLE);
			}
			if( placeholderFom != null )
				placeholderFom.setVisibility(View.VISIBLE);
		}
	}
	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.showmail);
		onloadLayout = (LinearLayout) findViewById(R.id.showmail_onload);

		attachmentID = -1;
		messageID = -1;
		// Intent extras take priority: lastmsgID from saved state is read only when the intent
		// carries no extras at all.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			attachmentID = extras.getInt("attachmentID", -1);
			messageID = extras.getInt("messageID", -1);
			accountName = extras.getString("accountName");
			// Bundle.getInt without a default returns 0 when the key is absent.
			msglistType = extras.getInt("msglistType");
		} else if (savedInstanceState != null) {
			messageID = savedInstanceState.getInt("lastmsgID", -1);
			msglistType = savedInstanceState.getInt("msglistType");
			accountName = savedInstanceState.getString("lastAccountName");
		}

		headerView = (CompoundHeaderView) findViewById(R.id.headerView);
		headerView.setActivityCallback(this);

		isReadMarker = (ImageView) findViewById(R.id.isReadMarker);
		subjectField = (TextView) findViewById(R.id.subjectField);
		dateTimeField = (TextView) findViewById(R.id.dateTimeField);

		// Nothing to show, so close and go to the main screen. This runs before the remaining
		// views are looked up, so fields such as fom stay null on this path.
		if(messageID == -1) {
			finish();
			BusinessLogic.openMainScreen(ShowMail.this, null);
			return;
		}

		fom = (FOM) findViewById(R.id.fom);
		addressesView = (ShowMailAdressesView) findViewById(R.id.adressesView);
		placeholderFom = findViewById(R.id.placeholderFom);
		// Starts hidden in landscape, because onConfigurationChanged only reacts to later changes.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			fom.setVisibility(View.GONE);
			placeholderFom.setVisibility(View.GONE);
		}

		attachmentView = (CompoundAttachmentView) findViewById(R.id.attachmentView);
		attachmentView.setEditable(false);
		attachmentView.setPaperclipVisible( getResources().getBoolean(R.bool.show_compattview_attachments_paperclip_showmail));
		attachmentView.setShowMailActivity(ShowMail.this);

		favIcon = (ImageView) findViewById(R.id.favIcon);
		favIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite();
			}
		});
		// The same eight list types also hide mark-read in the menu and choose the
		// remove-from-list dialog in showDeleteDialog.
		if( msglistType == 5 || msglistType == 7 || msglistType == 4 || msglistType == 6
				|| msglistType == 12 || msglistType == 14 || msglistType == 11 || msglistType == 13 ) {
			favIcon.setVisibility(View.GONE);
        }

		bodyWebView = (CustomWebView) findViewById(R.id.msgBody);
		bodyWebView.setVerticalScrollBarEnabled(false);
		bodyWebView.setVerticalScrollbarOverlay(true);
		bodyWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		scrollView = (CustomScrollView) findViewById(R.id.scrollView);

		plainBody = (TextView) findViewById(R.id.msgBodyPlain);

		gestureDetector = new GestureDetector(new SwipeListener());

		// Touch listeners feed the detector and return false, so each view still handles the touch
		// itself.
		bodyWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		plainBody.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event); // triggers swipe for
														// next/prev
														// message

				// Handle HTML content scrolling
				if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// Only single-finger moves pan the web view; multi-touch moves fall through.
					// The first move only records its x and does not scroll.
					if(MethodAccessorNewApi.getPointerCount(event) == 1 ) {
						if (lastTouchX == 0) {
							lastTouchX = (int) event.getX(); // Initialer offset nur merken
							return false;
						}

						int xDelta = lastTouchX - (int) event.getX(); // Delta berechnen
						lastTouchX = (int) event.getX(); // akt. Position merken

						// Example: lastTouchX 300 and finger now at 260 give xDelta 40. With
						// scrollX 100 the target is 140, clamped to 0..maxWidth, where maxWidth is
						// the content width minus the view width.
						int maxWidth = bodyWebView.computeHorizontalScrollRange() - bodyWebView.getWidth();
						int currentOffset = xDelta + bodyWebView.getScrollX();
						if (currentOffset < 0)
							currentOffset = 0;
						else if (currentOffset > maxWidth)
							currentOffset = maxWidth;

						bodyWebView.scrollTo(currentOffset, 0);

						// Zoom controls appear only for bodyType 1, the type refreshView loads
						// into the web view. The handler hides them 3 s later, and the delayed
						// message is sent only when they were hidden before.
						if( mail != null && mail.bodyType == 1 ) {
							if (zoomControls != null && zoomControls.getVisibility() == View.GONE) {
								zoomControls.setVisibility(View.VISIBLE);
								handler.sendEmptyMessageDelayed(0, 3000);
							}
						}
					}
				}

				// Ending the gesture resets the tracked x, so the next move starts a new delta.
				if (event.getAction() == MotionEvent.ACTION_UP && MethodAccessorNewApi.getPointerCount(event) == 1 ) {
					lastTouchX = 0;
				}

				// Returning false lets the scroll view keep its own vertical scrolling.
				return false;
			}
		});
		webSettings = bodyWebView.getSettings();
		zoomControlsContainer = (RelativeLayout) findViewById(R.id.zoomControlsContainer);
		// The web view's zoom controls are moved into zoomControlsContainer and stay hidden until
		// a horizontal pan shows them.
		zoomControls = bodyWebView.getZoomControls();
		if (zoomControls != null) {
			zoomControls.setVisibility(View.GONE);
			zoomControlsContainer.addView(zoomControls);
		}

		// Zoom, automatic image loading and JavaScript start off. loadMail turns image loading on
		// when the preference or the mail's imagesLoaded flag allows it.
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLightTouchEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setLoadsImagesAutomatically(false);
		webSettings.setJavaScriptEnabled(false);
		loadImagesButton = (Button) findViewById(R.id.loadImages);

		loadRemainingButton = (Button) findViewById(R.id.loadRemainingContent);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		prefs = PreferenceManager.getDefaultSharedPreferences(ShowMail.this);
		loadImages = prefs.getBoolean("SETTINGS_GLOBALS_LOADIMAGES", false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.showmail_menu, menu);
		// A menu built before the mail has loaded is built again once it has (loadMail).
		if (mail == null)
			return true;

		// Reply-all is enabled only when the receiver text, split on newlines, has more than one
		// entry. Example: to "a@x\nb@x" with a null cc gives two entries, so it is enabled.
		boolean canReplyToAll = false;
		String receivers = mail.to;
		if (receivers != null && mail.cc != null)
			receivers = mail.to + mail.cc;
		else if (receivers == null) {
			receivers = mail.cc;
			if (receivers == null)
				receivers = "";
		}

		String[] allrec = receivers.split("\n");
		if (allrec.length > 1)
			canReplyToAll = true;

		if (canReplyToAll)
			menu.findItem(R.id.menu_showmail_replyall).setEnabled(true);
		else
			menu.findItem(R.id.menu_showmail_replyall).setEnabled(false);

		// If we have a social mail, reply with Extern
		if( mail.type == 2 ) {
			menu.findItem(R.id.menu_showmail_reply_fbext).setVisible(true);
			menu.findItem(R.id.menu_showmail_delete).setVisible(false);
			menu.findItem(R.id.menu_showmail_forward).setVisible(false);
			menu.findItem(R.id.menu_showmail_reply).setVisible(false);
			menu.findItem(R.id.menu_showmail_replyall).setVisible(false);
		}

		// Mark-read is hidden for the same eight list types that hide the favorite icon.
		if( msglistType == 5 || msglistType == 7 || msglistType == 4 || msglistType == 6
                || msglistType == 12 || msglistType == 14 || msglistType == 11 || msglistType == 13 ) {
			menu.findItem(R.id.menu_showmail_markread).setVisible(false);
        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the item as handled, even for ids not matched below.
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.menu_showmail_reply)
			replyMail();
		else if (item.getItemId() == R.id.menu_showmail_delete)
			showDeleteDialog();
		else if (item.getItemId() == R.id.menu_showmail_next)
			showNextMessage();
		else if (item.getItemId() == R.id.menu_showmail_previous)
			showPreviousMessage();
		else if (item.getItemId() == R.id.menu_showmail_replyall)
			replyAllMail();
		else if (item.getItemId() == R.id.menu_showmail_forward)
			forwardMail();
		else if (item.getItemId() == R.id.menu_showmail_markread)
			toggleReadState();
		else if (item.getItemId() == R.id.menu_showmail_reply_fbext)
			replyExternal();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The receiver is registered in onResume. Any exception from unregistering is logged and
		// does not propagate.
		try {
			unregisterReceiver(mailReceiver);
		} catch (Exception e) {
			Logger.d("unregisterReceiver " + e);
		}

		attachmentView.dismissAttachmentDialog();

		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Before the mail has loaded the menu is not shown; loadMail invalidates it once it has.
		if (mail == null)
			return false;

		MenuItem replyMail = menu.findItem(R.id.menu_showmail_reply);
		MenuItem delete = menu.findItem(R.id.menu_showmail_delete);
		MenuItem prev = menu.findItem(R.id.menu_showmail_previous);
		MenuItem next = menu.findItem(R.id.menu_showmail_next);
		MenuItem forward = menu.findItem(R.id.menu_showmail_forward);
		MenuItem replyAll = menu.findItem(R.id.menu_showmail_replyall);

		MenuItem markread = menu.findItem(R.id.menu_showmail_markread);
		// Title and icon show the action that toggleReadState would take for the current unread
		// state.
		if (mail.unread) {
			markread.setTitle(R.string.menu_showmail_markread);
			markread.setIcon(R.drawable.ic_menu_read);
		} else {
			markread.setTitle(R.string.menu_showmail_markunread);
			markread.setIcon(R.drawable.ic_menu_unread);
		}

		// With quick links in portrait, reply, delete, previous and next are hidden from the menu;
		// onOptionsButtonClicked also handles these four. Otherwise they are shown, and previous
		// or next is enabled when slot 0 of its id pair is not -1.
		if (app.core.AppSettings.isUseQuickLinks() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			replyMail.setVisible(false);
			delete.setVisible(false);
			prev.setVisible(false);
			next.setVisible(false);
		} else {
			replyMail.setVisible(true);
			delete.setVisible(true);
			prev.setVisible(true);
			next.setVisible(true);
			if (previousIds[0] != -1)
				prev.setEnabled(true);
			else
				prev.setEnabled(false);

			if (nextIds[0] != -1)
				next.setEnabled(true);
			else
				next.setEnabled(false);
		}

		// These checks run after the block above and so override it. List types 6 and 13 hide
		// reply, forward and reply-all. Mail type 2 hides reply, reply-all and delete instead.
		if( msglistType == 6 || msglistType == 13 ) {
			replyMail.setVisible(false);
			forward.setVisible(false);
			replyAll.setVisible(false);
		} else if( mail.type == 2 ) {
			replyMail.setVisible(false);
			replyAll.setVisible(false);
			delete.setVisible(false);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		BusinessLogic.updateFomVisibility(fom, placeholderFom);

		// One receiver is registered for each action. The new-mail filter gets priority 15 because
		// mailReceiver may call abortBroadcast on it, which only works for ordered broadcasts.
		registerReceiver(mailReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_MAILBODY"));
		registerReceiver(mailReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_ATTLOADED"));
		registerReceiver(mailReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));
		registerReceiver(mailReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED"));

		IntentFilter intentFilter = new IntentFilter("at.meldalin.mobilemail.SERVICE_NEWMAILS");
		intentFilter.setPriority(15);
		registerReceiver(mailReceiver, intentFilter);

		// Reloads the mail on every resume, so coming back from compose or another screen shows
		// the current stored state.
		loadMail();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// These keys match the ones onCreate reads when the intent has no extras.
		savedInstanceState.putInt("lastmsgID", messageID);
		savedInstanceState.putInt("msglistType", msglistType);
		savedInstanceState.putString("lastAccountName", accountName);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Feeds the activity's own touches to the swipe detector before normal handling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------


    private void forwardMail() {
		// Except for list types 4 and 11, forwarding opens ComposeMail with sendtype 2, the
		// original server id and a prefixed subject. For those two types,
		// BusinessLogic.composeInline gets false, while replyMail passes true.
		if( msglistType != 4 && msglistType != 11 ) {
            Intent cmail = new Intent(ShowMail.this, ComposeMail.class);
            cmail.putExtra("accountID", mail.accountId);
            cmail.putExtra("sendtype", 2);
            cmail.putExtra("messageServerID", mail.serverId);
            cmail.putExtra("subject", getResources().getString(R.string.label_forwardprefix) + " " + mail.subject);

            startActivity(cmail);
        } else {
			BusinessLogic.composeInline(ShowMail.this, mail, false);
        }
    }

    private void replyMail() {
		// Same split as forwardMail, but with sendtype 1 and the sender prefilled as receiver.
		if( msglistType != 4 && msglistType != 11 ) {
            Intent cmail = new Intent(ShowMail.this, ComposeMail.class);
            cmail.putExtra("accountID", mail.accountId);
            cmail.putExtra("sendtype", 1);
            cmail.putExtra("messageServerID", mail.serverId);
            cmail.putExtra("receiver", mail.from);
            cmail.putExtra("subject", getResources().getString(R.string.label_replyprefix) + " " + mail.subject);

            startActivity(cmail);
        } else {
			BusinessLogic.composeInline(ShowMail.this, mail, true);
        }
    }

    /**
     * Creates a new E-mail with all known recipients prefilled.
     */
    private void replyAllMail() {
        Intent cmail = new Intent(ShowMail.this, ComposeMail.class);
        cmail.putExtra("accountID", mail.accountId);
        cmail.putExtra("sendtype", 3);
        cmail.putExtra("messageServerID", mail.serverId);

        // Receivers are the sender followed by the to list, joined by a newline, the same
        // separator onCreateOptionsMenu splits on. cc is passed through unchanged, and unlike
        // reply and forward there is no list-type branch.
        String allRec = mail.from + "\n" + mail.to;
        cmail.putExtra("receiver", allRec);
        cmail.putExtra("cc", mail.cc);
        cmail.putExtra("subject", getResources().getString(R.string.label_replyprefix) + " " + mail.subject);

        startActivity(cmail);
    }

	/**
	 * Flips the flag in the background, then refreshView(false) redraws without reading storage
	 * again. The star therefore shows whatever mail.favorite holds at that point.
	 */
	private void toggleFavorite() {
		new BackgroundCallbackTask(new Runnable() {
			@Override
			public void run() {
				if(mail.favorite) {
					BusinessLogic.setFlagged(mail, false);
				} else {
					BusinessLogic.setFlagged(mail, true);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				refreshView(false);
			}
		});
	}

	/**
	 * The argument is false for an unread mail and true otherwise, including when mail is null.
	 * updateReadMarker then shows mail.unread.
	 */
	private void toggleReadState() {
		new BackgroundCallbackTask(new Runnable() {
			@Override
			public void run() {
				if (mail != null && mail.unread) {
					BusinessLogic.setMailRead(mail, false);
				} else {
					BusinessLogic.setMailRead(mail, true);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				updateReadMarker();
			}
		});
	}

	private void showNextMessage() {
		// Differs from showPreviousMessage only in the id pair passed and the final flag.
		BusinessLogic.openShowMail(ShowMail.this, nextIds, msglistType, accountName, false);
	}

	private void showPreviousMessage() {
		BusinessLogic.openShowMail(ShowMail.this, previousIds, msglistType, accountName, true);
	}

	private void replyExternal() {
		// Opens the sender's profile URL built by BusinessLogic. The menu item for it is made
		// visible only for mail type 2.
		BusinessLogic.openUrl(BusinessLogic.getFacebookProfileUrl(mail.sender), ShowMail.this);
	}

	/**
	 * Runs entirely in the background. First loadMessageBody may stream a fresh copy. Then, if the
	 * body is still incomplete and the status is neither 7 nor 6, the web view is hidden and
	 * either a reconnect is requested or a full fetch is queued.
	 */
	private void ensureBodyLoaded() {
		new BackgroundCallbackTask(new Runnable() {
			@Override
			public void run() {
				if (mail == null)
					return;

				loadMessageBody(mail);

				// Wenn nicht fullyLoaded, dann ensure
				if (!mail.fullyLoaded && mail.hasBody && mail.status != 7 && mail.status != 6) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
								bodyWebView.setVisibility(View.GONE);
						}
					});

					// Without sync it broadcasts a reconnect to this package, shows a toast and
					// starts MailService with type 1 if it is not running. No fetch is queued on
					// this path.
					if (!AppSettings.syncEnabled) {
						Intent reconnect = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
						reconnect.setPackage(AppSettings.packageName);
						sendBroadcast(reconnect);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ShowMail.this, R.string.toast_noconnection_loadMsg, Toast.LENGTH_LONG).show();
							}
						});

						if (!MailService.isRunning()) {
							try {
								Intent mlService = new Intent(MailApp.appContext, MailService.class);
								mlService.putExtra("type", 1);
								MailApp.appContext.startService(mlService);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.VISIBLE);
							}
						});

						// Create bodyload request
						mail.status = 9;
						// Status 9 is stored before the request goes out. The service's
						// pendingLoads counter goes up when an instance exists, and the request
						// gets that instance, offset 0 and id -1.
						MailApp.getMailController().updateMessageStatus(mail);
						if( MailService.getInstance() != null )
							MailService.getInstance().pendingLoads++;

						MessageFetchRequest fetchRequest = new MessageFetchRequest(mail, MailService.getInstance(),  0, -1, false, false );

						MailApp.sendRequest(fetchRequest);

					}
				} else {
					// Mail not loadable?
					if (!mail.fullyLoaded && mail.hasBody && (mail.status == 7 || mail.status != 6)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

							Toast.makeText(ShowMail.this, R.string.showmail_oncreate_onalreadydeleted, Toast.LENGTH_SHORT).show();

							}
						});
					}
				}
			}
		}, null);
	}

	/**
	 * Starts a streamed body load only when the mail's parse version differs from
	 * AppSettings.mailParseVersion and sync is on. A mail that is complete, bodiless or in status
	 * 7 or 6 is skipped when totalSize is at most the body length or the status is 7 or 6.
	 * Example: a fully loaded mail with totalSize 5000 and a 3000-character body is still
	 * reloaded.
	 */
	private void loadMessageBody(MailMessage mail) {
		if( mail.parseVersion == AppSettings.mailParseVersion )
			return;

		if (mail.fullyLoaded || !mail.hasBody || mail.status == 7 || mail.status == 6) {
			if( mail.totalSize <= mail.body.length()  )
				return;

			if( mail.status == 7 || mail.status == 6 ) {
				return;
			}
		}

		if (AppSettings.syncEnabled) {

			// This is called from a background runnable, so the progress bar is shown through
			// post.
			progressBar.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});

			// Takes the next stream id and advances the shared counter. The MailBodyTask and the
			// MessageFetchRequest below both get this same id.
			int requestid = AppSettings.nextStreamId;
			AppSettings.nextStreamId++;

			// Neues MailBodyTask erzeugen
			MailBodyTask mbt = new MailBodyTask(requestid, mail);
			mbt.execute((Void) null);

			// Fetch Mail Request erzeugen
			MessageFetchRequest fetchRequest = new MessageFetchRequest(mail, null, 0, requestid, true, false);
			MailApp.sendRequest(fetchRequest);

		}
	}

	private void updateReadMarker() {
		if (mail == null)
			return;

		if (mail.unread)
			isReadMarker.setImageResource(R.drawable.messagelist_isunread_marker);
		else
			isReadMarker.setImageResource(R.drawable.messagelist_isread_marker);
	}

	/**
	 * The background step reads the message by id and sets the header label. If the lookup fails,
	 * that step finishes the activity itself, and the UI step checks mail for null again before
	 * using it.
	 */
	private void loadMail() {

		new BackgroundCallbackTask(new Runnable() {
			@Override
			public void run() {
				mail = MailApp.getMailController().getMessage(messageID);

				// Error?
				if (mail == null) {
					finish();
					BusinessLogic.openMainScreen(ShowMail.this, null);
					return;
				}

				// A label from the intent takes priority. Otherwise the account's name is looked
				// up in the background and shown only if it is not empty.
				if (accountName != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							headerView.setHeaderLabel(accountName);
						}
					});
				} else {
					final String accountLabel = MailApp.getMailController().getAccountName(mail.accountId);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						if (accountLabel != null && accountLabel.length() > 0)
							headerView.setHeaderLabel(accountLabel);
						}
					});
				}
			}
        }, new Runnable() {
            @Override
            public void run() {
                // remove notification
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 5 is cancelled whenever a mail is shown. Id 1 and the folder's
                // new flags are cleared only when removeAccountMapping reports true for this mail
                // id.
                nm.cancel(5);

                // Remove "latest" accountMapping if necessary
                if (mail != null && app.core.AppSettings.removeAccountMapping(-1L, mail.id)) {

                    MailApp.getMailController().clearNewFlags(mail.folderId);
                    nm.cancel(1);
                }

                updateReadMarker();

                // FOM layout 6 is used for list types 13 and 6, before any null check. Layout 5 is
                // used for mail type 2, which also sets removedMessageMode, and layout 4
                // otherwise.
                if (msglistType == 13 || msglistType == 6) {
                    fom.configure(6, ShowMail.this);
                } else {
					if (mail == null)
						return;

                    if( mail.type == 2 ) {
                        removedMessageMode = true;
                        fom.configure(5, ShowMail.this);
                    } else {
                        fom.configure(4, ShowMail.this);
                    }
                }

                // MailMessage null?
                if (mail == null) {
                    finish();
                    BusinessLogic.openMainScreen(ShowMail.this, null);
                    return;
                }

				// Rebuilds the menu, since both menu callbacks suppress their mail-dependent items
				// while mail was still null.
				invalidateOptionsMenu();
				attachmentView.setAccountId(mail.accountId);

                // When images are neither globally on nor already loaded for this mail, a click
                // turns them on for this view, stores imagesLoaded in the background and hides the
                // button. The first click ever also builds a dialog offering to make this the
                // global setting.
                if (!loadImages && !mail.imagesLoaded) {

					loadImagesButton.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							webSettings.setLoadsImagesAutomatically(true);
							mail.imagesLoaded = true;
							new BackgroundCallbackTask(new Runnable() {
								@Override
								public void run() {
									MailApp.getMailController().updateImagesLoaded(mail);
								}
							}, null);

							loadImagesButton.setVisibility(View.GONE);

							// The already-clicked flag is saved right after, so the question comes
							// only once. Yes saves SETTINGS_GLOBALS_LOADIMAGES, which loadImages
							// only picks up in the next onCreate.
							if (prefs.getBoolean("SHOWMAIL_LOADIMAGES_ALREADYCLICKED", false) == false)
                            dialog = new StyledAlertDialog(context, R.string.showmail_load_images_dialog, R.string.dialog_yes, R.string.dialog_no, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    prefs.edit().putBoolean("SETTINGS_GLOBALS_LOADIMAGES", true).apply();
                                    dialog.dismiss();
                                }
                            }, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

							prefs.edit().putBoolean("SHOWMAIL_LOADIMAGES_ALREADYCLICKED", true).apply();

							// Images are still enabled for a status 7 mail; the user only gets an
							// extra notice.
							if (mail.status == 7) {
								Toast.makeText(BaseActivity.activeContext, R.string.showmail_load_images_button_onalreadydeleted, Toast.LENGTH_LONG).show();
							}
						}
					});
				} else {
					webSettings.setLoadsImagesAutomatically(true);
				}

				// Draws from the mail already in memory, without reading storage again.
				refreshView(false);

				if (attachmentID != -1) {
					attachmentView.openAttachmentDialog(attachmentID, mail.serverId);
					attachmentView.setAttachmentsViewVisible(true);
				}

				// Queued after refreshView, so the stored body is shown first while any missing
				// part is requested.
				ensureBodyLoaded();

				// Set current tracker values
				currentAccountId = mail.accountId;
				currentFolderId = mail.folderId;
				currentMessageId = mail.id;

				if (attachmentID != -1)
					attachmentView.openAttachmentDialog(attachmentID, mail.serverId);

				addressesView.setFromPicture(mail);

				// An unread mail not in status 7 has pendingRead cleared and
				// BusinessLogic.setMailRead(mail, false) run in the background. A status 7 mail is
				// left unread.
				if (mail.unread) {
					if( mail.status != 7 ) {
						mail.pendingRead = false;

						new BackgroundCallbackTask(new Runnable() {
							@Override public void run() {
								BusinessLogic.setMailRead(mail, false);
								}
						}, null);
					}
				}

				refreshNavigation();
				BusinessLogic.showDevicesStolenDialog(context);
				BusinessLogic.showUnknownUserDialog(context);

				// An accountId of -1 skips the offline check. Otherwise isOfflineFor and
				// handleOffline run in the background.
				long accId = mail.accountId;
				if (accId != -1) {
					new BackgroundCallbackTask(new Runnable() {
						@Override
						public void run() {
							if( BusinessLogic.isOfflineFor(mail.accountId)) {
								handleOffline(mail.accountId);
							}
						}
					}, null);

				}

				if( app.core.AppSettings.isSocialInboxEnabled() ) {
					new BackgroundCallbackTask(new Runnable() {
						@Override public void run() {
							BusinessLogic.resolveSenderUser(mail, false);
							}
					}, null);
				}

				// The panel is revealed 150 ms after this step through the same handler. A posted
				// Runnable does not reach handleMessage, so the zoom controls are unaffected.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// Show mail panel again
						scrollView.setVisibility(View.VISIBLE);
						onloadLayout.setVisibility(View.GONE);

					}
				}, 150);
            }
        });

	}

	/**
	 * Looks up the previous (true) and next (false) neighbours for msglistType in the background.
	 * Each FOM button is enabled only when its pair is non-null and both slots are not -1. The
	 * options menu reads the same fields the next time it is prepared.
	 */
	private void refreshNavigation() {
		new BackgroundCallbackTask(new Runnable() {
			@Override
			public void run() {
				previousIds = MailApp.getMailController().getAdjacentMessageIds(mail, true, msglistType);
				nextIds = MailApp.getMailController().getAdjacentMessageIds(mail, false, msglistType);
			}

		}, new Runnable() {
			@Override public void run() {
				if (previousIds != null && previousIds[0] != -1 && previousIds[1] != -1)
					fom.setPreviousButtonEnabled(true);
				else
					fom.setPreviousButtonEnabled(false);

				if (nextIds != null && nextIds[0] != -1 && nextIds[1] != -1)
					fom.setNextButtonEnabled(true);
				else
					fom.setNextButtonEnabled(false);
				}
		});

	}

	/**
	 * With reload true, the mail is read again by its own id, or by messageID when none is loaded.
	 * With false, the mail in memory is drawn. The UI step closes the screen when mail is null.
	 */
	private void refreshView(final boolean reload) {
		new BackgroundCallbackTask(new Runnable() {
			@Override
			public void run() {
				if( reload )
					mail = MailApp.getMailController().getMessage((mail != null) ? mail.id : messageID);
			}

		}, new Runnable() {
			@Override public void run() {

				// MailMessage null?
				if (mail == null) {
					finish();
					BusinessLogic.openMainScreen(ShowMail.this, null);
					return;
				}

				// Show addresses
				addressesView.setMail(mail, false);

				subjectField.setText(mail.subject);

				// Long date plus time in the device's formats, joined by one space.
				String dateFormat = DateFormat.getLongDateFormat(context).format(mail.date) + " ";
				dateFormat += DateFormat.getTimeFormat(context).format(mail.date);
				dateTimeField.setText(dateFormat);

				// Set favorite state
				if( app.core.AppSettings.isFavoritesEnabled() ) {
					if (mail.favorite) {
						favIcon.setImageResource(R.drawable.ic_mark_favorite_on_selector);
					} else {
						favIcon.setImageResource(R.drawable.ic_mark_favorite_off_selector);
					}
				} else {
					// With favorites disabled the icon is cleared; it stays clickable.
					favIcon.setImageBitmap(null);
				}

				if (mail.attachments != null) {
					attachmentView.clearAttachments();
					for (Attachment2 att : mail.attachments) {
						attachmentView.addAttachmentRow(att, mail);
					}
				}

				// This assigns mail.body, so the size comparisons below measure the placeholder
				// text.
				if (!mail.hasBody)
					mail.body = getResources().getString(R.string.showmail_bodytoobig);

				String data = mail.body;

				// bodyType 0 goes to the TextView as plain text, and 1 goes into the web view as
				// HTML with the given base URL. Any other value leaves both views as they were.
				if( mail.bodyType == 0) {
					bodyWebView.setVisibility(View.GONE);
					plainBody.setVisibility(View.VISIBLE);
					plainBody.setText(data);
				} else if( mail.bodyType == 1) {
					bodyWebView.setVisibility(View.VISIBLE);
					plainBody.setVisibility(View.GONE);

					bodyWebView.loadDataWithBaseURL("fake://fake.fk", data, "text/html", "UTF-8", null);
				}

				// Mail type 3 in list types 6 or 13 shows no body view at all.
				if (mail.type == 3 && (msglistType == 6 || msglistType == 13) ) {
					bodyWebView.setVisibility(View.GONE);
					plainBody.setVisibility(View.GONE);
				}

				// The button is updated only while images are off and the web view is shown. It
				// appears only when the HTML contains an img tag.
				if (!loadImages && !mail.imagesLoaded && bodyWebView.getVisibility() == View.VISIBLE) {
					if (data.contains("<img"))
						loadImagesButton.setVisibility(View.VISIBLE);
					else
						loadImagesButton.setVisibility(View.GONE);
				}

				// Load remaining button zeigen?
				if( mail.status == 13 ) {
					// Status 13 is set by the load-remaining click below. While the body is still
					// shorter than totalSize the progress bar stays. Once the body has caught up,
					// the status becomes 10, the mail is treated as read, and this is stored in
					// the background.
					if( mail.totalSize > mail.body.length() )
						progressBar.setVisibility(View.VISIBLE);
					else {
						progressBar.setVisibility(View.GONE);
						mail.status = 10;
						mail.pendingRead = false;
						mail.unread = false;

						new BackgroundCallbackTask(new Runnable() {
							@Override
							public void run() {
								MailApp.getMailController().updateMessageStatus(mail);
							}
						}, null);

					}
				} else {
					// For any other status, a body shorter than totalSize shows the load-remaining
					// button with the missing size. Otherwise the button and the progress bar are
					// hidden.
					if( mail.totalSize > mail.body.length() ) {

						loadRemainingButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Without sync, the click requests a reconnect and shows a toast;
								// the button stays visible.
								if( !AppSettings.syncEnabled) {

									Intent serverReconnect = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
									serverReconnect.setPackage(AppSettings.packageName);
									sendBroadcast(serverReconnect);

									Toast.makeText(ShowMail.this, R.string.toast_noconnection_loadMsg, Toast.LENGTH_LONG).show();
								} else {

									// A status 7 mail gets a toast and no request.
									if( mail.status == 7 ) {
										Toast.makeText(BaseActivity.activeContext,  R.string.showmail_loadremaining_button_onalreadydeleted, Toast.LENGTH_LONG).show();
										return;
									}


									// Create new update request
									int requestID = AppSettings.nextStreamId;
									// The stream id links this MailBodyTask to the fetch request.
									// The fetch starts at the current body length.
									AppSettings.nextStreamId++;

									// Mail als zu body laden markieren
									mail.status = 13;

									new BackgroundCallbackTask(new Runnable() {

										@Override
										public void run() {
											MailApp.getMailController().updateMessageStatus(mail);
										}
									}, null);

									// BodyTask starten
									MailBodyTask mbt = new MailBodyTask(requestID, mail);
									mbt.execute((Void) null);

									// MessageFetch Request erzeugen
									MessageFetchRequest fetchRequest = new MessageFetchRequest(mail, null, mail.body.length(), requestID, false, false );
									MailApp.sendRequest(fetchRequest);
									progressBar.setVisibility(View.VISIBLE);

									// The button hides while the progress bar stays until the
									// status 13 branch sees a complete body.
									loadRemainingButton.setVisibility(View.GONE);
								}
							}
						});

							// Example: totalSize 10000 and a 3000-character body leave 7000, which
							// is over 1024. 7000/1024 is 6 in integer division, shown as 6.0 with
							// the kilobyte label. A remainder of 900 is shown as 900 bytes.
							int remainingSize = mail.totalSize - mail.body.length();

							String sizeStr = "";
							if (remainingSize > 1024)
								sizeStr = ((float) (remainingSize / 1024)) + " " + getString(R.string.label_size_kbytes);
							else
								sizeStr = remainingSize + " " + getString(R.string.label_size_bytes);

							loadRemainingButton.setText(getString(R.string.showmail_loadremaining_button) + " " + sizeStr);
							loadRemainingButton.setVisibility(View.VISIBLE);


					} else {
						loadRemainingButton.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
					}
				}
            }
        });
	}

	private void showDeleteDialog() {

		// For the eight list types that also hide the favorite icon, confirming removes the
		// message through the mail controller and deletes its attachment files. All other lists
		// hand the id to BusinessLogic.markDeletionByLocalIds. Both paths close the screen right
		// after queuing the work.
		if (msglistType == 4 || msglistType == 7 || msglistType == 5 || msglistType == 6
                || msglistType == 12 || msglistType == 14 || msglistType == 11 || msglistType == 13 ) {

            Resources res = getResources();

            String title = res.getQuantityString (R.plurals.dialog_remove_msg_fromlist, 1, mail.subject);
            dialog = new StyledAlertDialog(ShowMail.this, title, R.string.dialog_yes, R.string.dialog_cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new BackgroundCallbackTask(new Runnable() {
                        @Override
                        public void run() {
                            int[] ids = new int[1];
                            ids[0] = mail.id;
                            MailApp.getMailController().removeMessages(ids);
                            BusinessLogic.deleteAttachmentFiles(mail);
                        }
                    }, null);


                    dialog.dismiss();
                    finish();
                }
            }, null);

        } else {
            Resources res = getResources();
            String title = res.getQuantityString (R.plurals.dialog_delete_msg, 1, mail.subject);
            // The incomplete-body note is appended only when the mail is not complete and the note
            // was never shown before. Setting the preference at once limits it to one dialog
            // across all mails.
            if (mail.fullyLoaded && (mail.totalSize <= mail.body.length()) || app.core.AppSettings.getBooleanPreference("fullyLoadingNoMorePossibleInfoShown", false)) {
                // do nothing
            } else {
                title += " " + getResources().getString(R.string.dialog_ondeleteincompletemsg);
                app.core.AppSettings.setBooleanPreference("fullyLoadingNoMorePossibleInfoShown", true);
            }
            dialog = new StyledAlertDialog(ShowMail.this, title, R.string.dialog_yes, R.string.dialog_cancel, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    new BackgroundCallbackTask(new Runnable() {
                        @Override
                        public void run() {
                            Vector<Integer> deletions = new Vector<>(1);
                            deletions.add(mail.id);
                            BusinessLogic.markDeletionByLocalIds(deletions, ShowMail.this);
                        }
                    }, null);


					dialog.dismiss();
					finish();
				}
			}, null);

		}
	}

	// Receives broadcasts from current loading tasks
	private BroadcastReceiver mailReceiver = new BroadcastReceiver() {

		// Handles every action registered in onResume. The account-deleted action is reported
		// first and then also falls into the else branch, like every action other than new mail.
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Is the intent for this specific folder?

			String action = intent.getAction();
			// Folder id from the broadcast, -1 when missing, so such broadcasts match no real
			// folder.
			final int folderID = intent.getIntExtra("folderID", -1);

			if (action.equals("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED")) {
				BusinessLogic.showAccountDeleted(getApplicationContext(), intent);
			}

			if (action.equals("at.meldalin.mobilemail.SERVICE_NEWMAILS")) {

				if (mail != null && folderID == mail.folderId) {
					int[] new_ids = MailApp.getMailController().getMessageIds("isnew", mail.accountId);
					// The broadcast is consumed only when this open mail is the account's only new
					// message. In that case its folder's new flags are cleared on a separate
					// thread. The abort counts only while onReceive runs.
					if(new_ids != null && new_ids.length == 1 && new_ids[0] == mail.id ) {
						new Thread() {
							public void run() {
								MailApp.getMailController().clearNewFlags(mail.folderId);
							}
						}.start();
						abortBroadcast();
					}
				}

			} else {
				// Every non-new-mail broadcast first goes through showMailSentConfirmation. It is
				// then matched by the ids it carries: messageID for a finished load,
				// removedMessage for removal and failedMessage for a load error.
				BusinessLogic.showMailSentConfirmation(ShowMail.this, intent);

				// This local variable hides the field of the same name inside this block.
				int messageID 	= intent.getIntExtra( "messageID", -1 );
				final int mailRemovedID = intent.getIntExtra( "removedMessage", -1 );
				final int messageFailedID = intent.getIntExtra( "failedMessage", -1 );

				// The body for this mail has arrived, so it is read again from storage and the web
				// view hidden by ensureBodyLoaded is shown again.
				if( mail != null && mail.id == messageID ) {
					handler.post(new Runnable() {
						@Override
						public void run() {
						refreshView(true);

						progressBar.setVisibility(View.GONE);
						bodyWebView.setVisibility(View.VISIBLE);

						}
					});
				} else if (mail != null && mail.id == mailRemovedID && mail.status != 7 ) {
					handler.post(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(ShowMail.this, (removedMessageMode) ? R.string.popup_messageremoved : R.string.popup_mailremoved, Toast.LENGTH_LONG).show();

						}
					});
					finish();
				} else if( mail != null && mail.id == mailRemovedID && mail.status == 7 ) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShowMail.this, (removedMessageMode) ? R.string.popup_messageremoved : R.string.popup_mailremoved, Toast.LENGTH_LONG).show();
						}
					});

					finish();
				} else if (mail != null && mail.id == messageFailedID ) {
					// A failed load shows an error toast and puts the progress bar and web view
					// back, leaving the screen open.
					handler.post(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(ShowMail.this, (removedMessageMode) ? R.string.popup_messageloadingerror : R.string.popup_mailloadingerror, Toast.LENGTH_LONG).show();

							progressBar.setVisibility(View.GONE);
							bodyWebView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}
	};

	public int getMsglistType() {
		return msglistType;
	}

	public void setAttachmentId(int attachmentId) {
		// Changes which attachment dialog opens. It takes effect the next time loadMail runs,
		// which happens on resume.
		this.attachmentID = attachmentId;
	}

}
