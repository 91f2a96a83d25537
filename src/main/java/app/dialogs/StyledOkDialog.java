/*
 * Dialogs with no title and one OK button, built on the styledokdialog layout; each constructor
 * shows itself before returning. One variant shows a message resource that can be left aligned.
 * Another renders an HTML string and can add a release-notes button. A third puts a supplied view
 * in place of the message. The last shows a message resource with a "do not show again" checkbox
 * whose state is stored when OK is pressed. Where an OK listener can be passed, a null one falls
 * back to onClick here, which dismisses.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppSettings;
import app.core.BusinessLogic;
import at.meldalin.mobilemail.R;

public class StyledOkDialog extends Dialog implements View.OnClickListener {
	private TextView messageView;
	private Button okButton;
	
	public StyledOkDialog(Context context, int messageID, final View.OnClickListener _clickListenerOk, boolean alignLeft) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.styledokdialog);

		messageView = (TextView)findViewById(R.id.diag_message);
		okButton = (Button)findViewById(R.id.ok_button);

		messageView.setText(messageID);
		
		if(alignLeft)
			messageView.setGravity(Gravity.LEFT);
		
		okButton.setText(R.string.dialog_ok);

		if(_clickListenerOk == null)
			okButton.setOnClickListener(this);
		else
			okButton.setOnClickListener(_clickListenerOk);

		show();
	}
	
	public StyledOkDialog(Context context, String message, final View.OnClickListener _clickListenerOk, boolean showReleaseNotes) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.styledokdialog);

		messageView = (TextView)findViewById(R.id.diag_message);
		okButton = (Button)findViewById(R.id.ok_button);

		// The message is parsed as HTML, so tags such as <b> render as styling.
		messageView.setText(Html.fromHtml(message));
		
		okButton.setText(R.string.dialog_ok);
		
		// The release-notes button goes in at index 0 of the bottom container, turned horizontal,
		// so it sits before the existing children. Its weight of 1 shares the width.
		if(showReleaseNotes) {
			LinearLayout ll = (LinearLayout)findViewById(R.id.diag_viewcontainerbottom);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			Button releaseNotes = new Button(context);
			releaseNotes.setText(R.string.infodiag_releasenotes);
			LinearLayout.LayoutParams lParamsPos = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lParamsPos.weight = 1;
			
			releaseNotes.setLayoutParams(lParamsPos);
			releaseNotes.setBackgroundResource(R.drawable.button_normal_selector);
			releaseNotes.setTextAppearance(context, R.style.button_normal);
			
			releaseNotes.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the release notes and leaves this dialog open.
					BusinessLogic.showReleaseNotes(context, false);					
				}
			});
			ll.addView(releaseNotes, 0);
		}
		

		if(_clickListenerOk == null)
			okButton.setOnClickListener(this);
		else
			okButton.setOnClickListener(_clickListenerOk);

		show();
	}
	
	public StyledOkDialog(Context context, View viewContent, final View.OnClickListener _clickListenerOk) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.styledokdialog);

		messageView = (TextView)findViewById(R.id.diag_message);
		LinearLayout llCon = (LinearLayout)findViewById(R.id.diag_viewcontainer);
		okButton = (Button)findViewById(R.id.ok_button);

		// The supplied view replaces the message, which is hidden.
		messageView.setVisibility(View.GONE);
		llCon.addView(viewContent);
		llCon.setVisibility(View.VISIBLE);
		
		okButton.setText(R.string.dialog_ok);

		if(_clickListenerOk == null)
			okButton.setOnClickListener(this);
		else
			okButton.setOnClickListener(_clickListenerOk);

		show();
	}
	
	/**
	 * key and value are written to AppSettings only when the checkbox is ticked as OK is pressed.
	 */
	public StyledOkDialog(Context context, int messageID, final String key, final boolean value, boolean showDoNotShowAgainBtn, boolean alignLeft) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.styledokdialog);
		
		messageView = (TextView)findViewById(R.id.diag_message);
		LinearLayout llCon = (LinearLayout)findViewById(R.id.diag_viewcontainerbottom);
		okButton = (Button)findViewById(R.id.ok_button);

		messageView.setText(messageID);
		
		if(alignLeft)
			messageView.setGravity(Gravity.LEFT);
		
		okButton.setText(R.string.dialog_ok);
		
		 final CheckBox doNotShowAgain = new CheckBox(context);
		 doNotShowAgain.setText(R.string.label_styledok_donotshowagain);
		 doNotShowAgain.setBackgroundResource(R.drawable.btn_check_bg_selector);
		 doNotShowAgain.setButtonDrawable(R.drawable.btn_check_button_selector);
		 doNotShowAgain.setChecked(false);
		 doNotShowAgain.setTextAppearance(context, R.style.styledokdialog_msg);
		 // The if guards only the addView call; when it is false the checkbox is never shown,
		 // stays unchecked, and nothing is stored.
		 if(showDoNotShowAgainBtn)
		 
		 llCon.addView(doNotShowAgain);
		 
		// This variant takes no OK listener; OK always runs this handler, which dismisses whether
		// or not the box is ticked.
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(doNotShowAgain.isChecked()) {
					AppSettings.setBooleanPreference(key, value);
					dismiss();
				} else
					dismiss();
			}
		});

		show();
	}
	/**
	 * Default handler for an OK button with no listener of its own: closes the dialog.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}
	
	@Override
	public void setCancelable(boolean enable) {
		super.setCancelable(enable);
	}
}
