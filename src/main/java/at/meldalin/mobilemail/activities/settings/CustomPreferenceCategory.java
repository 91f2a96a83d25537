/*
 * Preference category whose header title is forced onto a single line, with any overflow cut off
 * by a trailing ellipsis.
 */
package at.meldalin.mobilemail.activities.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomPreferenceCategory extends PreferenceCategory
{
	public CustomPreferenceCategory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// Only a header view that is itself a TextView is changed; any other layout is left as
		// bound.
		if (view instanceof TextView)
		{
			TextView t = (TextView)view;
			t.setEllipsize(TextUtils.TruncateAt.END);
			t.setLines(1);
			t.setSingleLine();
		}
	}
}
