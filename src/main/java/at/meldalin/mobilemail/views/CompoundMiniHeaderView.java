package at.meldalin.mobilemail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

import app.settings.Logger;

import app.core.BusinessLogic;

/**
 * Small header showing the folder name and refresh state with a rotating refresh icon.
 */
public class CompoundMiniHeaderView extends RelativeLayout {

	private LayoutInflater inflater;
	private TextView refreshText;
	private TextView folderName;
	private ImageView refreshIcon;
	private Context context;
	private Animation refreshAnimation;
	private ImageView topLine;
	private ImageView bottomLine;
	private boolean refreshing = false;
	
	
	/**
	 * Constructor
	 * @param actContext
	 * @param attrs
	 */
	public CompoundMiniHeaderView (Context actContext, AttributeSet attrs) {
	    super (actContext, attrs);
	    this.context = actContext;
	    initViews ();
	}
	
    /**
     * Inflates the layout, looks up the child views and loads the refresh animation
     */
    private void initViews () {
        inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate (R.layout.compoundminiheader, this, true);
        refreshText = (TextView) findViewById (R.id.miniheader_refreshtext);
        folderName = (TextView) findViewById (R.id.miniheader_foldername);
        refreshIcon = (ImageView) findViewById (R.id.miniheader_refreshicon);
        topLine = (ImageView) findViewById (R.id.miniheader_topline);
        bottomLine = (ImageView) findViewById (R.id.miniheader_bottomline);
        refreshAnimation = AnimationUtils.loadAnimation (context, R.anim.ic_refresh_rotate);
    }
    
    /**
     * Sets the visibility of the refresh info (the refresh icon and the refresh string) to a specified state
     * @param visible True if the views should be visible or false if not
     */
    private void setRefreshInfoVisible (boolean visible) {
        if (visible) {
            refreshIcon.setVisibility (View.VISIBLE);
            refreshText.setVisibility (View.VISIBLE);
        }
        else {
            refreshIcon.setVisibility (View.INVISIBLE);
            refreshText.setVisibility (View.INVISIBLE);
        }        
    }
    /**
     * Sets the name of the current folder in the view
     * @param id The ID of the String containing the folder's name
     * @param hideRefresh If true, the headerview will hide all views which show the refresh info (icon and string)
     */
    public void setFolderName (int id, boolean hideRefresh) {
        // set folder name
        folderName.setText (id);
        
        // if enabled, hide refresh info
        if (hideRefresh) {
            setRefreshInfoVisible (false);
        }
    }
    /**
     * Sets the name of the current folder in the view
     * @param name The name of the folder
     * @param hideRefresh If true, the headerview will hide all views which show the refresh info (icon and string)
     */
    public void setFolderName (String name, boolean hideRefresh) {
        folderName.setText (name);
        if (hideRefresh) {
			setRefreshInfoVisible (false);
		}
    }
    /**
     * The animation only starts when the icon is visible and not already running; the refreshing
     * flag prevents the animation from restarting mid-turn on repeated calls.
     */
    public void startRefreshAnimation () {
        if ((!refreshing) && (refreshIcon.getVisibility () == View.VISIBLE)) {
            refreshing = true;
            refreshIcon.startAnimation (refreshAnimation);
            Logger.d ("miniheader - startRefreshAnimation");
        }
    }

    /**
     * Safe to call repeatedly; it also resets the flag, so a later start works again.
     */
    public void stopRefreshAnimation () {
        refreshing = false;
        refreshIcon.clearAnimation ();
    }
    public void setBottomlineVisible (boolean visible) {
    	if (visible) {
            bottomLine.setVisibility (View.VISIBLE);
    	}
    	else {
            bottomLine.setVisibility (View.GONE);
    	}
	}
    public void setRefreshText (String text) {
    	refreshText.setText (text);
	}
    public void setToplineVisible (boolean visible) {
    	if (visible) {
            topLine.setVisibility (View.VISIBLE);
    	}
    	else {
            topLine.setVisibility (View.GONE);
    	}
	}
    /**
     * Sets the visibility of the View (the whole CompoundMiniHeaderView - visible / gone).
     * @param visible True = VISIBLE, false = GONE
     */
    public void setVisibleOrGone (boolean visible) {
        // Visibility is only set when it differs, so repeated calls do not trigger a relayout.
        if (visible) {
            if (getVisibility () != VISIBLE) {
                setVisibility (VISIBLE);    
            }
        }
        else {
            if (getVisibility () != GONE) {
                setVisibility (GONE);
            }
        }
    }
    /**
     * ago is passed to BusinessLogic.formatRelativeTime, which builds the shown text.
     */
    public void setRefreshText (long ago) {
        String refreshTime = BusinessLogic.formatRelativeTime (ago, true);
        refreshText.setText (refreshTime);
	}
    public void setRefreshText (int resId) {
        refreshText.setText (resId);
	}
}
