/*
 * Inflates a row with one caption label. The caption can be set from a string resource or a plain
 * string, and a boolean overload shows the whole row or removes it from the layout.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

public class LoadingMoreRow extends RelativeLayout
{
    
    private LayoutInflater inflater;
    private TextView captionView;
    
    public LoadingMoreRow(final Context c)
    {
        super(c);
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.social_feed_loadingmore_row, this, true);
        captionView = (TextView) this.findViewById(R.id.social_feed_loadingmore_caption);
    }
    
    public void setName(int resId)
    {
        captionView.setText(resId);
    }
    
    /**
     * Sets the visibility of this row
     *
     * @param showPlaceholder The new placeholder visibility in this view
     */
    public void setVisibility(boolean showPlaceholder)
    {
        // Delegates to the int overload of setVisibility; false uses GONE, so the hidden row takes
        // no space in the list.
        if (showPlaceholder)
        {
            setVisibility(VISIBLE);
        } else
        {
            setVisibility(GONE);
        }
    }
    
    public void setName(String caption)
    {
        captionView.setText(caption);
    }
}
