/*
 * Builds a footer menu of image buttons whose arrangement is picked by a number passed to
 * configure, and can fade that menu out and back in. configure clears the view, adds two
 * overlapping, horizontally centered rows, then one builder fills the first row with clickable
 * selector backgrounds and the second with icons in the same order, so each icon lies over its
 * button. Each button carries its action code as its view id and reports that id to the
 * BaseActivity given to configure. Some builders keep buttons and icons in fields so the public
 * setters can later swap icons or block taps. restartFadeTimer, through the handler, hides the
 * menu after a pause or shows it at once.
 */
package at.meldalin.mobilemail.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.settings.Logger;

import app.core.AppSettings;

import app.billing.BaseActivity;

public class FOM extends RelativeLayout {

    /**
     * Kept from the constructor because configure and every builder create views with it, and
     * fadeIn/fadeOut load their animations with it.
     */
    private Context context;
    /**
     * Row of clickable selector backgrounds; a new instance is created on every configure call.
     */
    private LinearLayout leftLayout;
    /**
     * Row of icons, added after leftLayout so it is drawn above it; icons are not clickable, so
     * taps pass through to the button underneath.
     */
    private LinearLayout rightLayout;

    /**
     * Clickable button with id 9 in the navigation layouts; setNextButtonEnabled enables or
     * disables it together with the nextButton icon.
     */
    private ImageView rightButton;
    /**
     * Clickable button with id 8 in the navigation layouts, paired with the previousButton icon;
     * setPreviousButtonEnabled toggles it.
     */
    private ImageView centerButton; 
    /**
     * Icon views for the id 8 and id 9 buttons; they stay null until a navigation layout has been
     * built.
     */
    private ImageView previousButton; 
    private ImageView nextButton;
    /**
     * callbackButton is the icon and callbackView the clickable left button with id 10; only
     * buildCallBackNavigationLayout assigns them.
     */
    private ImageView callbackButton;
    private ImageView callbackView;
    /**
     * Icon assigned by the follow layouts (13 and 15); setFollowButtonState swaps its image.
     */
    private ImageView followButton;
    /**
     * Icon assigned by the layouts 9 and 12; setLikeButtonState swaps its image.
     */
    private ImageView likeButton;
    
    /**
     * Receives every button click; the click listeners check it for null, so taps before configure
     * or with a null activity are ignored.
     */
    private BaseActivity actionListener;
	
	//this handler controls the fading of the footer menu
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
    	// The no-argument Handler binds to the looper of the thread that creates this view, so
    	// fadeIn and fadeOut run there.
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
	    	// Code 44 hides the menu and code 45 shows it; any other code does nothing.
	    	if(msg.what == 44) {
	    		fadeOut();
	    	}
	    	if(msg.what == 45) {
	    		fadeIn();
	    	}
	    }
    };
    /**
     * Constructor used for XML inflation; the menu stays empty until configure is called.
     */
    public FOM(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
	}
	
	/**
	 * Does nothing unless the fading resource flag and the quick-links setting are both true. A
	 * visible menu gets its pending fade-out pushed back; a hidden one is faded in at once, so
	 * calling this on each user interaction keeps the menu up while the user is active.
	 */
	public void restartFadeTimer() {
		if(getResources().getBoolean(R.bool.fomfading_enabled) &&
				AppSettings.isUseQuickLinks()){
      		if(this.getVisibility() == VISIBLE){
       			//remove pending fade-out messages and schedule a new one
   	        	handler.removeMessages(44);
   	        	// Removing first keeps at most one pending fade-out, so calls at 0 ms and 1000 ms
   	        	// hide the menu at 2500 ms, not at 1500 ms.
   	        	handler.sendEmptyMessageDelayed(44, 1500);
       		}else{
       			//immediate call to fadeIn if that view isn't visible
       			fadeIn();
       		}
       	}
	}
	
	/**
	 * Must be called before the menu shows any buttons; buttonLayout selects one builder and
	 * actionListener receives the clicks. Calling it again rebuilds the menu from scratch.
	 */
	public void configure(int buttonLayout,BaseActivity actionListener) {
		
		if(getResources().getBoolean(R.bool.fomfading_enabled)) {
			// With fading on the menu starts hidden, so the first restartFadeTimer call takes the
			// fadeIn branch.
			this.setVisibility(View.GONE);
		}
		this.actionListener = actionListener;
		
		// Drops the rows of any earlier configuration. The fields holding buttons and icons are
		// not reset here; only the builder for the new layout overwrites the ones it uses.
		removeAllViews();

    	leftLayout = new LinearLayout(context);
		leftLayout.setOrientation(LinearLayout.HORIZONTAL);
		rightLayout = new LinearLayout(context);
		rightLayout.setOrientation(LinearLayout.HORIZONTAL);

	    RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
	    		LayoutParams.WRAP_CONTENT);
	    // Both rows use the same centering rule and size to their content, so they lie on top of
	    // each other in this RelativeLayout.
	    leftParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    rightParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    addView(leftLayout, leftParams);
	    addView(rightLayout, rightParams);

	    // A buttonLayout outside 0 to 15 takes the default branch and leaves both rows empty.
	    switch (buttonLayout) {
	    	case 0:
				buildDefaultLayout();
				break;
	    	case 1:
				buildRefreshDeleteLayout();
				break;
	    	case 2:
	    		buildRefreshOnlyAltLayout();
	    		break;
	    	case 3:
	    		buildRefreshDeleteCompactLayout();
	    		break;
	    	case 4:
	    		buildReplyNavigationLayout();
	    		break;
	    	case 5:
	    		buildNavigationOnlyLayout();
	    		break;
	    	case 6:
	    		buildDeleteNavigationLayout();
	    		break;
	    	case 7:
	    		buildCallBackNavigationLayout();
	    		break;
	    	case 8:
	    		buildRefreshOnlyCenteredLayout();
	    		break;
	    	case 9:
	    		buildLikeCommentLayout();
	    		break;
	    	case 10:
	    		buildRefreshMentionLayout();
	    		break;
	    	case 11:
	    		buildDeleteReplyNavigationLayout();
	    		break;
	    	case 12:
	    		buildReplyRetweetLayout();
	    		break;
	    	case 13:
	    		buildFollowMentionLayout();
	    		break;
	    	case 14:
	    		buildRefreshOnlyLayout();
	    		break;
	    	case 15:
	    		buildFollowLayout();
	    		break;
	    	default:
	    		break;
	    }  
	}
	
	/**
	 * Adds three buttons with ids 16, 18 and 17; the listener sees those ids, not the position, so
	 * the right-hand button reports 17.
	 */
	private void buildFollowLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//FOLLOW | MENTION | COMPOSE
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuFollow = createLeftButton(16);
	    ImageView menuMention = createCenterButton(18);
	    ImageView menuCompose = createRightButton(17);
	    
    	//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuFollow);
	    leftLayout.addView(menuMention);
	    leftLayout.addView(menuCompose);
	    
	    //DEFINE ICONS
	    followButton = createIconView(R.drawable.ic_options_follow);
	    ImageView menuMentionIcon = createIconView(R.drawable.ic_options_mention);
	    ImageView menuComposeIcon = createIconView(R.drawable.ic_options_compose);
   
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(followButton);
	    rightLayout.addView(menuMentionIcon);
	    rightLayout.addView(menuComposeIcon);
	}
	
	/**
	 * Single button with id 0 built from the single-button selector, with the refresh icon over
	 * it.
	 */
	private void buildRefreshOnlyLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//REFRESH 
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuRefresh = createSingleButton(0);
	    
    	//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuRefresh);
	    
	    //DEFINE ICONS
	    ImageView menuRefreshIcon = createIconView(R.drawable.ic_options_refresh);
   
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(menuRefreshIcon);
	}

	/**
	 * Starts the fom_in animation and then makes the view visible, so it animates into view.
	 */
	private void fadeIn() {
		Logger.d("actionDoFadeIn");
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fom_in);
        
        startAnimation(animation);
        this.setVisibility(VISIBLE);
	}

	private void fadeOut() {
		Logger.d("actionDoFadeOut");
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fom_out);
        // Visibility becomes GONE before the fom_out animation starts, in the reverse order of
        // fadeIn.
        this.setVisibility(GONE);
        startAnimation(animation);
	}
	
	/**
	 * Static helper for list screens; does nothing when either argument is null.
	 */
	public static void addFooterViewIfNeeded(ListView listView, View fomFooterView) {
		if(listView != null && fomFooterView != null) {
			if(AppSettings.isUseQuickLinks() &&
					!MailApp.appContext.getResources().getBoolean(R.bool.fomfading_enabled)) {
				// Added only when quick links are on and fading is off, the case in which
				// configure does not hide the menu; the false flag makes the footer row not
				// selectable, and -1 is its data object.
				listView.addFooterView(fomFooterView, -1, false);
			}
		}
	}

	/**
	 * The four create*Button methods differ only in their background selector drawable. The id
	 * doubles as the action code, e.g. createCenterButton(1) makes a button whose tap calls
	 * onOptionsButtonClicked(1).
	 */
	private ImageView createCenterButton(int buttonType) {
		ImageView centerButton = new ImageView(context);
		centerButton.setImageResource(R.drawable.center_button_selector);
		centerButton.setClickable(true);
		centerButton.setId(buttonType);
		// Reads the id from the clicked view, so one listener shape serves every button.
		centerButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(actionListener !=null) {
					actionListener.onOptionsButtonClicked(v.getId());
				}
			}
		});
		return centerButton;
	}

	/**
	 * Same as createCenterButton but with the left-edge selector background.
	 */
	private ImageView createLeftButton(int buttonType) {
		ImageView leftButton = new ImageView(context);
    	leftButton.setImageResource(R.drawable.left_button_selector);
    	leftButton.setClickable(true);
    	leftButton.setId(buttonType);
    	leftButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(actionListener !=null) {
					actionListener.onOptionsButtonClicked(v.getId());
				}
			}
    	});
    	return leftButton;
	}

	/**
	 * Same as createCenterButton but with the right-edge selector background.
	 */
	private ImageView createRightButton(int buttonType) {
		ImageView rightButton = new ImageView(context);
		rightButton.setImageResource(R.drawable.right_button_selector);
		rightButton.setClickable(true);
		rightButton.setId(buttonType);
		rightButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(actionListener !=null) {
					actionListener.onOptionsButtonClicked(v.getId());
				}
			}
		});
		return rightButton;
	}

	/**
	 * Same as createCenterButton but with a standalone selector background, used when a layout has
	 * one button.
	 */
	private ImageView createSingleButton(int buttonType) {
		ImageView singleButton = new ImageView(context);
		singleButton.setImageResource(R.drawable.single_button_selector);
		singleButton.setClickable(true);
		singleButton.setId(buttonType);
		singleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(actionListener !=null) {
					actionListener.onOptionsButtonClicked(v.getId());
				}
			}
		});
		return singleButton;
	}

	/**
	 * No click listener is set, so the icon does not consume taps and they reach the button below
	 * it.
	 */
	private ImageView createIconView(int iconResourceId) {
		ImageView iconView = new ImageView(context);
		iconView.setImageResource(iconResourceId);
		return iconView;
	}

	/**
	 * Layout 0: buttons with ids 0, 1 and 2 under the refresh, compose and contacts icons.
	 */
	private void buildDefaultLayout() {
	    //BUTTON LAYOUT 
		//--------------------
		//REFRESH | COMPOSE | CONTACTS
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuRefresh = createLeftButton(0);
	    ImageView menuDefault = createCenterButton(1);
	    ImageView menuCompose = createRightButton(2);
	    
	    //ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuRefresh);
	    leftLayout.addView(menuDefault);
	    leftLayout.addView(menuCompose);
	    
	    //DEFINE ICONS
	    ImageView menuRefreshIcon = createIconView(R.drawable.ic_options_refresh);
	    ImageView menuComposeIcon = createIconView(R.drawable.ic_options_compose);
	    ImageView menuContactsIcon = createIconView(R.drawable.ic_options_contacts);
   
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(menuRefreshIcon);
	    rightLayout.addView(menuComposeIcon);
	    rightLayout.addView(menuContactsIcon);
	}

	/**
	 * Layout 1: ids 0, 1 and 3 under the refresh, compose and delete icons.
	 */
	private void buildRefreshDeleteLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//REFRESH | COMPOSE | DELETE
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuRefresh = createLeftButton(0);
	    ImageView menuDefault = createCenterButton(1);
	    ImageView menuDelete = createRightButton(3);
	    
    	//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuRefresh);
	    leftLayout.addView(menuDefault);
	    leftLayout.addView(menuDelete);
	    
	    //DEFINE ICONS
	    ImageView menuRefreshIcon = createIconView(R.drawable.ic_options_refresh);
	    ImageView menuComposeIcon = createIconView(R.drawable.ic_options_compose);
	    ImageView menuContactsIcon = createIconView(R.drawable.ic_options_delete);
   
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(menuRefreshIcon);
	    rightLayout.addView(menuComposeIcon);
	    rightLayout.addView(menuContactsIcon);
	}

	/**
	 * Layout 2: one id 0 button under the refresh icon.
	 */
	private void buildRefreshOnlyAltLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//REFRESH 
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuRefresh = createSingleButton(0);
	    
    	//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuRefresh);
	    
	    //DEFINE ICONS
	    ImageView menuRefreshIcon = createIconView(R.drawable.ic_options_refresh);
   
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(menuRefreshIcon);
	}

	/**
	 * Layout 3: two buttons, ids 0 and 3, under the refresh and delete icons.
	 */
	private void buildRefreshDeleteCompactLayout() {

	    //BUTTON LAYOUT 
		//--------------------
		//REFRESH | DELETE
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuRefresh = createLeftButton(0);
	    ImageView menuDelete = createRightButton(3);
	    
	    //ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuRefresh);
	    leftLayout.addView(menuDelete);
	    
	    //DEFINE ICONS
	    ImageView menuRefreshIcon = createIconView(R.drawable.ic_options_refresh);
	    ImageView menuDeleteIcon = createIconView(R.drawable.ic_options_delete);
	    
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(menuRefreshIcon);
	    rightLayout.addView(menuDeleteIcon);
	}

	/**
	 * Layout 4: ids 7, 6, 8 and 9 under the delete, reply, previous and next icons. The id 8 and
	 * id 9 buttons and their icons go into fields so the navigation setters can disable them at
	 * either end of a list.
	 */
	private void buildReplyNavigationLayout() {

		//BUTTON LAYOUT 
		//--------------------
		//DEL | RE | < | >
		//--------------------

	    // BUTTON/ACTION LEFT
	    ImageView leftButton = createLeftButton(7);
	    // BUTTON/ACTION CENTER
	    ImageView firstCenterButton = createCenterButton(6);
	    // BUTTON/ACTION CENTER
	    centerButton = createCenterButton(8);
	    // BUTTON/ACTION RIGHT
	    rightButton = createRightButton(9);
	    
	    //ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(leftButton);
	    leftLayout.addView(firstCenterButton);
	    leftLayout.addView(centerButton);
	    leftLayout.addView(rightButton);

	    
	    //DEFINE BUTTON ICONS
	    ImageView centerButtonIcon =  createIconView(R.drawable.ic_options_delete);
	    ImageView leftButtonIcon =  createIconView(R.drawable.ic_options_reply);
	    previousButton =  createIconView(R.drawable.ic_options_previous);
	    nextButton =  createIconView(R.drawable.ic_options_next);

	    //ADD BUTTON ICONS TO ICON LAYOUT
	    rightLayout.addView(centerButtonIcon);
	    rightLayout.addView(leftButtonIcon);
	    rightLayout.addView(previousButton);
	    rightLayout.addView(nextButton);

	}

	/**
	 * Layout 6: ids 7, 8 and 9 under the delete, previous and next icons, with the same field
	 * assignments as layout 4.
	 */
	private void buildDeleteNavigationLayout() {
	    //BUTTON LAYOUT 
		//--------------------
		//DEL | < | >
		//--------------------

		// BUTTON/ACTION LEFT
		ImageView leftButton = createLeftButton(7);
		// BUTTON/ACTION CENTER
		centerButton = createCenterButton(8);
		// BUTTON/ACTION RIGHT
		rightButton = createRightButton(9);
		
		//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(leftButton);
	    leftLayout.addView(centerButton);
	    leftLayout.addView(rightButton);
	    
	    //DEFINE BUTTON ICONS
	    ImageView centerButtonIcon =  createIconView(R.drawable.ic_options_delete);
	    previousButton =  createIconView(R.drawable.ic_options_previous);
	    nextButton =  createIconView(R.drawable.ic_options_next);
	    
	    //ADD BUTTON ICONS TO ICON LAYOUT
	    rightLayout.addView(centerButtonIcon);
	    rightLayout.addView(previousButton);
	    rightLayout.addView(nextButton);
	}

	/**
	 * Layout 7: the left button with id 10 is kept as callbackView and its icon as callbackButton,
	 * so setCallbackButtonEnabled can block it; ids 7, 8 and 9 follow.
	 */
	private void buildCallBackNavigationLayout() {

	    //BUTTON LAYOUT 
		//--------------------
		//CB | DEL | < | >
		//--------------------

		// BUTTON/ACTION LEFT
	    ImageView leftButton = createLeftButton(10);
	    callbackView = leftButton;
	    // BUTTON/ACTION CENTER
	    ImageView firstCenterButton = createCenterButton(7);
	    // BUTTON/ACTION CENTER
	    centerButton = createCenterButton(8);
	    // BUTTON/ACTION RIGHT
	    rightButton = createRightButton(9);
		
	    // ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(leftButton);
	    leftLayout.addView(firstCenterButton);
	    leftLayout.addView(centerButton);
	    leftLayout.addView(rightButton);


	    //DEFINE BUTTON ICONS
	    ImageView centerButtonIcon =  createIconView(R.drawable.ic_options_call_back);
	    callbackButton = centerButtonIcon;
	    ImageView centerButtonIcon2 =  createIconView(R.drawable.ic_options_delete);
	    previousButton =  createIconView(R.drawable.ic_options_previous);
	    nextButton =  createIconView(R.drawable.ic_options_next);


	    //ADD BUTTON ICONS TO ICON LAYOUT
	    rightLayout.addView(centerButtonIcon);
	    rightLayout.addView(centerButtonIcon2);
	    rightLayout.addView(previousButton);
	    rightLayout.addView(nextButton);
	}

	/**
	 * Layout 9: ids 12, 11, 8 and 9 under the like, comment, previous and next icons; the like
	 * icon is stored in likeButton.
	 */
	private void buildLikeCommentLayout() {

	    //BUTTON LAYOUT 
		//--------------------
		//LIKE | COMMENT | < | >
		//--------------------

		// BUTTON/ACTION LEFT
	    ImageView leftButton = createLeftButton(12);
	    // BUTTON/ACTION CENTER
	    ImageView firstCenterButton = createCenterButton(11);
	    // BUTTON/ACTION CENTER
	    centerButton = createCenterButton(8);
	    // BUTTON/ACTION RIGHT
	    rightButton = createRightButton(9);
		
		//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(leftButton);
	    leftLayout.addView(firstCenterButton);
	    leftLayout.addView(centerButton);
	    leftLayout.addView(rightButton);


	    //DEFINE BUTTON ICONS
	    likeButton =  createIconView(R.drawable.ic_options_like);
	    ImageView centerButtonIcon =  createIconView(R.drawable.ic_options_comment);
	    previousButton =  createIconView(R.drawable.ic_options_previous);
	    nextButton =  createIconView(R.drawable.ic_options_next);

	    //ADD BUTTON ICONS TO ICON LAYOUT
	    rightLayout.addView(likeButton);
	    rightLayout.addView(centerButtonIcon);
	    rightLayout.addView(previousButton);
	    rightLayout.addView(nextButton);
	}

	
	/**
	 * Layout 12: ids 14, 15, 8 and 9 under the reply, retweet, previous and next icons.
	 */
	private void buildReplyRetweetLayout() {

	    //BUTTON LAYOUT 
		//--------------------
		//RE | RT | < | >
		//--------------------

	    // BUTTON/ACTION LEFT
	    ImageView leftButton = createLeftButton(14);
	    // BUTTON/ACTION CENTER
	    ImageView firstCenterButton = createCenterButton(15);
	    // BUTTON/ACTION CENTER
	    centerButton = createCenterButton(8);
	    // BUTTON/ACTION RIGHT
	    rightButton = createRightButton(9);
		
	    //ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(leftButton);
	    leftLayout.addView(firstCenterButton);
	    leftLayout.addView(centerButton);
	    leftLayout.addView(rightButton);


	    //DEFINE BUTTON ICONS
	    likeButton =  createIconView(R.drawable.ic_options_reply);
	    ImageView centerButtonIcon =  createIconView(R.drawable.ic_options_retweet);
	    previousButton =  createIconView(R.drawable.ic_options_previous);
	    nextButton =  createIconView(R.drawable.ic_options_next);

	    //ADD BUTTON ICONS TO ICON LAYOUT
	    rightLayout.addView(likeButton);
	    rightLayout.addView(centerButtonIcon);
	    rightLayout.addView(previousButton);
	    rightLayout.addView(nextButton);

	}

	/**
	 * Layout 5: only the previous and next buttons. The id 8 button uses the left-edge selector
	 * here but is still stored in centerButton, which setPreviousButtonEnabled uses.
	 */
	private void buildNavigationOnlyLayout() {
	    //BUTTON LAYOUT 
		//-----------------------
		// < | > 
		//-----------------------

	    // BUTTON/ACTION LEFT
	    centerButton = createLeftButton(8);
	    
	    // BUTTON/ACTION RIGHT
	    rightButton = createRightButton(9);
		
	    //ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(centerButton);
	    leftLayout.addView(rightButton);
	    // Icons are created after the buttons are added; only the order within each row decides
	    // how they line up.
	    previousButton =  createIconView(R.drawable.ic_options_previous);
	    nextButton =  createIconView(R.drawable.ic_options_next);
	    
	    //ADD BUTTON ICONS TO ICON LAYOUT
	    rightLayout.addView(previousButton);
	    rightLayout.addView(nextButton);
	}

	/**
	 * Layout 11: ids 3, 6, 8 and 9 under the delete, reply, previous and next icons.
	 */
	private void buildDeleteReplyNavigationLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//DEL | RE | < | >
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuDelete = createLeftButton(3);
	    ImageView menuReply = createCenterButton(6);
	    // BUTTON/ACTION CENTER
	    centerButton = createCenterButton(8);
	    // BUTTON/ACTION RIGHT
	    rightButton = createRightButton(9);
	    
	    //ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuDelete);
	    leftLayout.addView(menuReply);
	    leftLayout.addView(centerButton);
	    leftLayout.addView(rightButton);
	    
    	
	    //DEFINE BUTTON ICONS
	    ImageView deleteIcon = createIconView(R.drawable.ic_options_delete);
	    ImageView replyIcon = createIconView(R.drawable.ic_options_reply);
	    previousButton =  createIconView(R.drawable.ic_options_previous);
	    nextButton =  createIconView(R.drawable.ic_options_next);
   
	    
	    //ADD BUTTON ICONS TO ICON LAYOUT
	    rightLayout.addView(deleteIcon);
	    rightLayout.addView(replyIcon);
	    rightLayout.addView(previousButton);
	    rightLayout.addView(nextButton);
	}

	/**
	 * Layout 8: one id 0 button under the refresh icon.
	 */
	private void buildRefreshOnlyCenteredLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//REFRESH 
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuRefresh = createSingleButton(0);
	    
    	//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuRefresh);
	    
	    //DEFINE ICONS
	    ImageView menuRefreshIcon = createIconView(R.drawable.ic_options_refresh);
   
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(menuRefreshIcon);
	}

	/**
	 * Layout 10: ids 0 and 13 under the refresh and mention icons.
	 */
	private void buildRefreshMentionLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//REFRESH | MENTION
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuRefresh = createLeftButton(0);
	    ImageView menuMention = createRightButton(13);
	    
	    //ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuRefresh);
	    leftLayout.addView(menuMention);
	    
	    //DEFINE ICONS
	    ImageView menuRefreshIcon = createIconView(R.drawable.ic_options_refresh);
	    ImageView menuMentionIcon = createIconView(R.drawable.ic_options_mention);
	    
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(menuRefreshIcon);
	    rightLayout.addView(menuMentionIcon);
	}

	/**
	 * Layout 13: ids 16 and 18 under the follow and mention icons; the follow icon is stored in
	 * followButton.
	 */
	private void buildFollowMentionLayout() {
		//BUTTON LAYOUT 
		//--------------------
		//FOLLOW | MENTION
		//--------------------
	    
	    //DEFINE BUTTONS
	    ImageView menuFollow = createLeftButton(16);
	    ImageView menuMention = createRightButton(18);
	    
    	//ADD BUTTONS TO BUTTON LAYOUT
	    leftLayout.addView(menuFollow);
	    leftLayout.addView(menuMention);
	    
	    //DEFINE ICONS
	    followButton = createIconView(R.drawable.ic_options_follow);
	    ImageView menuMentionIcon = createIconView(R.drawable.ic_options_mention);
      
	    //ADD ICONS TO ICON LAYOUT
	    rightLayout.addView(followButton);
	    rightLayout.addView(menuMentionIcon);
	}


	/**
	 * Does nothing until both fields are set by a navigation layout. A disabled view still takes
	 * the tap but does not run its click listener, so onOptionsButtonClicked(9) is not sent while
	 * disabled.
	 */
	public void setNextButtonEnabled(boolean enabled) {
		if (nextButton != null && rightButton != null) {
			if (enabled) {
				nextButton.setImageResource(R.drawable.ic_options_next);
				rightButton.setEnabled(true);
			} else {
				nextButton.setImageResource(R.drawable.ic_options_next_disabled);
				rightButton.setEnabled(false);
			}
		}
	}

	/**
	 * Every builder that assigns previousButton also assigns centerButton, so this one null check
	 * covers both fields.
	 */
	public void setPreviousButtonEnabled(boolean enabled) {
		if (previousButton != null) {
			if (enabled) {
				previousButton.setImageResource(R.drawable.ic_options_previous);
				centerButton.setEnabled(true);
			} else {
				previousButton.setImageResource(R.drawable.ic_options_previous_disabled);
				centerButton.setEnabled(false);
			}
		}
	}

	/**
	 * Unlike the navigation setters, this toggles clickability, not the enabled state; a
	 * non-clickable view does not handle the tap, so the id 10 action does not reach the listener.
	 */
	public void setCallbackButtonEnabled(boolean enabled) {
		if (callbackButton != null && callbackView != null) {
			if (enabled) {
				callbackButton.setImageResource(R.drawable.ic_options_call_back);
				callbackView.setClickable(true);
			} else {

				callbackButton.setImageResource(R.drawable.ic_options_call_back_disabled);
				callbackView.setClickable(false);
			}
		}
	}

	/**
	 * Changes only the icon, not the button below it: followed shows the follow image, anything
	 * else the unfollow image. Has no effect while followButton is null, i.e. before layout 13 or
	 * 15 has been configured.
	 */
	public void setFollowButtonState(boolean isFollowed) {
		if (followButton != null) {
			if (isFollowed) {
				followButton.setImageResource(R.drawable.ic_options_follow);
			} else {
				followButton.setImageResource(R.drawable.ic_options_unfollow);
			}
		}
	}

	/**
	 * Changes only the icon: liked shows the like image, otherwise the unlike image. Has no effect
	 * while likeButton is null.
	 */
	public void setLikeButtonState(boolean isLiked) {
		if (likeButton != null) {
			if (isLiked) {
				likeButton.setImageResource(R.drawable.ic_options_like);
			} else {
				likeButton.setImageResource(R.drawable.ic_options_unlike);
			}
		}
	}
}
