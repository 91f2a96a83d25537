/*
 * Provides a title bar with a label, a home button and a menu button. The home button opens the
 * main screen, and the menu button opens the options menu of the activity given to
 * setActivityCallback. Until an activity is set, the menu button does nothing, and the home button
 * opens the main screen without a slide transition. updatePremiumButton replaces the home button's
 * listener with an upgrade action when the freemium state is not PRO, so calling it changes what
 * that button does from then on. setError marks the label with an error icon, and
 * disableHomeButton hides the home button.
 */
package at.meldalin.mobilemail.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;

import app.core.BusinessLogic;
import app.core.FreemiumManager;

public class CompoundHeaderView extends RelativeLayout {

	private Context context;
    private LayoutInflater inflater;
    private TextView labelView;
    private ImageView homeButton;
    private boolean clickEnabled = true;
    /**
     * Remains null until setActivityCallback is called. Every use checks for null, except the
     * upgrade click.
     */
    private Activity activity = null;

	/**
     * Constructor
     * @param actContext
     * @param attrs
     */
    public CompoundHeaderView (Context actContext, AttributeSet attrs) {
        super (actContext, attrs);

        this.context = actContext;
        inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate (R.layout.compound_header_view, this, true);
                 
        labelView = (TextView) findViewById (R.id.headerview_label);
        homeButton = (ImageView) findViewById (R.id.headerHome);
        // The listener is attached only if the layout has a home button. updatePremiumButton and
        // disableHomeButton use the button without checking.
        if (null != homeButton) homeButton.setOnClickListener (homeClickListener);

        findViewById (R.id.headerMenu).setOnClickListener (new OnClickListener () {
            @Override
            public void onClick (View v) {
                if (null != activity) {
                    activity.openOptionsMenu ();
                }
            }
        });
        
        this.setAlwaysDrawnWithCacheEnabled (true);
        this.setChildrenDrawingCacheEnabled (true);
    }
    
    /**
     * Updates the state of the premium button (visible / hidden) depending on the freemium mode
     */
    public void updatePremiumButton () {
        // When the state is not PRO, the button gets the premium image and an upgrade listener
        // that replaces homeClickListener. The state is checked again on click, because it may
        // change after this call.
        if (FreemiumManager.getFreemiumState () != FreemiumManager.FreemiumState.PRO) {
            homeButton.setImageResource (R.drawable.button_premium_selector);
            homeButton.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    if (FreemiumManager.getFreemiumState () != FreemiumManager.FreemiumState.PRO) {
                        FreemiumManager.openUpgradeScreen (activity);
                    }
                }
            });
            homeButton.setVisibility (View.VISIBLE);
        }
        else {
            homeButton.setVisibility (View.GONE);
        }
    }
    
    /**
     * Honours clickEnabled, so after disableHomeButton a click does nothing, even if the button is
     * shown again.
     */
    private View.OnClickListener homeClickListener = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            if (clickEnabled) {
                BusinessLogic.openMainScreen (context, null);
                if (null != activity) {
                    // The slide transition needs an activity, so without one the main screen opens
                    // without it.
                    MethodAccessorNewApi.overrideSlideTransition (true, activity);
                }
            }
        }
    };

    public void disableHomeButton () {
        clickEnabled = false;
        homeButton.setVisibility (View.GONE);
    }
    
    public void setHeaderLabel (String text) {
        labelView.setText (text);
    }

    public void setHeaderLabel (int textDescription) {
        labelView.setText (textDescription);
    }
    
    public void setActivityCallback (Activity callback) {
        this.activity = callback;
    }
    
    public void setError (boolean value) {
        if (value == true) {
            // A single space is a non-empty message, so the error icon shows on the label with
            // blank text. Passing null clears it.
            labelView.setError (" "); //$NON-NLS-1$
        }
        else {
            labelView.setError (null);
        }
    }
}
