/*
 * Extends WebView to keep the content's scroll range in contentWidth and contentHeight, and to
 * call one registered listener when either changes. The framework calls the two
 * compute…ScrollRange overrides, which update the fields. The listener is called only once both
 * values are above zero, so it hears nothing until both dimensions have been measured. Returning
 * null from getZoomControls leaves no zoom controls, and null touch events get false instead of
 * being passed to WebView.
 */
package at.meldalin.mobilemail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView which notifies a listener when its content dimensions change and which has no zoom controls
 */
public class CustomWebView extends WebView {

    public int contentWidth = 0;
    public int contentHeight = 0;
    /**
     * Only one listener is held, and setting a new one replaces it.
     */
    VirtualDimensChangedListener dimensChangedListener;
    
    public interface VirtualDimensChangedListener {
        public void onDimensChanged ();
    }
    
    public CustomWebView (Context context, AttributeSet set) {
        super (context, set);
    }
    
    private void notifyDimensChanged () {
        // Stays silent until both dimensions are known. For example, width 980 with height 0
        // triggers no call.
        if (contentWidth > 0 && contentHeight > 0) {
            if (null != dimensChangedListener) {
                dimensChangedListener.onDimensChanged ();
            }
        }
    }
    
    @Override
    public int computeHorizontalScrollRange () {
        int width = super.computeHorizontalScrollRange ();
        // A zero result is ignored, so a range that has not yet been measured cannot overwrite the
        // last known width. An unchanged width triggers no call.
        if (width > 0 && width != this.contentWidth) {
            this.contentWidth = width;
            notifyDimensChanged ();
        }
        
        return width;
    }
    
    @Override
    protected int computeVerticalScrollRange () {
        int height = super.computeVerticalScrollRange ();
        if (height > 0 && height != this.contentHeight) {
            this.contentHeight = height;
            notifyDimensChanged ();
        }
        
        return height;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public View getZoomControls () {
        return null;
    }
    
    @Override
    protected void onSizeChanged (int x, int y, int oldX, int oldY) {
        super.onSizeChanged (x, y, oldX, oldY);
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // A null event returns false (not handled) instead of reaching WebView.
        if (event != null) {
            return super.onTouchEvent (event);
        }
        else {
            return false;
        }
    }
    
    public void setOnVirtualDimensChangedListener (VirtualDimensChangedListener listener) {
        this.dimensChangedListener = listener;
    }
}
