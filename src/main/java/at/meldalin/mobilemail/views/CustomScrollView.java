package at.meldalin.mobilemail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView which also takes over horizontal drags from its children, so the screen's touch
 * listener can scroll a wide mail body sideways while the view itself scrolls vertically.
 */
public class CustomScrollView extends ScrollView {

    private final int touchSlop;
    private float downX;

    public CustomScrollView (Context context, AttributeSet attrs) {
        super (context, attrs);
        // Slop in pixels for this display, so the jitter of a tap is not taken as a drag.
        touchSlop = ViewConfiguration.get (context).getScaledTouchSlop ();
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) {
        if (event.getAction () == MotionEvent.ACTION_DOWN) {
            // Taken on every down, so each gesture is measured from its own start.
            downX = event.getX ();
        }
        else if (event.getAction () == MotionEvent.ACTION_MOVE && Math.abs (event.getX () - downX) > touchSlop) {
            // Only horizontal travel beyond the slop is taken over; vertical drags are left to
            // ScrollView. Once this returns true, the rest of the gesture goes to this view's
            // onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent (event);
    }
}
