/*
 * Shows a non-cancelable dialog with an HTML message and one check box per server entry, then
 * reports the user's choice. Accepting works only when every entry that uses SSL is checked. The
 * callback then receives the bitwise OR of the checked entries' port numbers, and the dialog
 * closes. Declining ends the app, so the dialog cannot be left without a decision.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import java.util.ArrayList;

import app.core.AppSettings;
import app.core.ServerInfo;

/**
 * Asks the user to accept the privacy terms
 */
public class PrivacyDialog extends Dialog
{
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	/**
	 * Filled in the same order as AppSettings.entries. The accept handler pairs the two lists by
	 * index, so the entries must not change while the dialog is open.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	
	public interface Callback
	{
		/**
		 * Receives the OR of the port numbers of all checked entries, or 0 when nothing is
		 * checked.
		 */
		public void onAccept(int usingPorts);
	}
	
	/**
	 * Shows the privacy dialog with one check box per entry
	 *
	 * @param context
	 */
	public PrivacyDialog(final Context context,
	                     final Callback callback)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.styledalertdialog);
		
		messageView = (TextView) findViewById(R.id.diag_message);
		positiveButton = (Button) findViewById(R.id.pos_button);
		negativeButton = (Button) findViewById(R.id.neg_button);
		
		// Back presses cannot dismiss it; only the accept or deny buttons end it.
		setCancelable(false);
		
		
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(context);
		// The message comes from AppSettings.lastError and is parsed as HTML; the movement method
		// makes its links tappable.
		textView.setText(fromHtml(AppSettings.lastError));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		container.addView(textView);
		
		for (ServerInfo server : AppSettings.entries)
		{
			CheckBox checkBox = new CheckBox(context);
			checkBox.setText(server.host);
			checkBoxes.add(checkBox);
			container.addView(checkBox);
		}
		
		LinearLayout diagAlertViewContainer = (LinearLayout) findViewById(R.id.diagalert_viewcontainer);
		// The layout's plain message view is hidden, and the built container takes its place.
		messageView.setVisibility(View.GONE);
		diagAlertViewContainer.addView(container);
		diagAlertViewContainer.setVisibility(View.VISIBLE);
		
		positiveButton.setText(R.string.privacy_accept);
		negativeButton.setText(R.string.privacy_deny);
		// Give both buttons the same height
		positiveButton.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted so it runs after layout, when both heights are measured; the shorter
				// button is raised to the taller one's height.
				if (positiveButton.getHeight() > negativeButton.getHeight())
				{
					negativeButton.setHeight(positiveButton.getHeight());
				}
				if (negativeButton.getHeight() > positiveButton.getHeight())
				{
					positiveButton.setHeight(negativeButton.getHeight());
				}
			}
		});

		// Add button listener
		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean allAccept = true;
				int usingPorts = 0;

				for (int i = 0; i < checkBoxes.size(); i++)
				{
					CheckBox checkBox = checkBoxes.get(i);
					ServerInfo serverInfo = AppSettings.entries.get(i);
					if (checkBox.isChecked())
					{
					    // Example: entries with port numbers 1 and 4, both checked, give
					    // usingPorts 5.
					    usingPorts |= serverInfo.portNumber;
					}
					// An unchecked entry without SSL is allowed, but any unchecked SSL entry
					// blocks acceptance and shows the warning toast.
					if (!checkBox.isChecked() && serverInfo.useSsl)
					{
						allAccept = false;
					}
				}

				if (allAccept)
				{
					callback.onAccept(usingPorts);
					// The callback runs before the dialog is dismissed.
					dismiss();
				}
				else
				{
					Toast.makeText(context, R.string.privacy_notselected, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Cancel button listener
		negativeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Denying ends the whole app instead of just dismissing the dialog.
				MailApp.killApp();
			}
		});
		// The constructor shows the dialog itself, so callers only need to create it.
		show();
	}
	
	private static Spanned fromHtml(String html)
	{
		// API 24 and later use the flags overload; flag 0 is the legacy mode, which matches the
		// older single-argument call.
		if (Build.VERSION.SDK_INT >= 24)
		{
			return Html.fromHtml(html, 0);
		}
		return Html.fromHtml(html);
	}
}
