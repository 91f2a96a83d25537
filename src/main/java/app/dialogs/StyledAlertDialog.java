/*
 * Dialog with no title, built on the styledalertdialog layout. It has positive and negative
 * buttons, or only a positive one, plus an optional cancel button. The content area holds either a
 * message text or a supplied view. Each constructor shows the dialog immediately. The shorter
 * two-button constructors pass through to the full one with no cancel button (-1). A button given
 * a null listener uses onClick here, which dismisses. A listener you supply replaces that, so it
 * must dismiss the dialog itself if needed.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

public class StyledAlertDialog extends Dialog implements View.OnClickListener {
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private Button cancelButton;
	
	/**
	 * Standard 2 Button dialog
	 */
	public StyledAlertDialog(Context context, int messageID, int _positiveButton, int _negativeButton, View.OnClickListener _clickListenerPos, View.OnClickListener _clickListenerNeg) {
		// Resolves the string resource first and then uses the String constructor.
		this(context, context.getResources().getString(messageID), _positiveButton, _negativeButton, _clickListenerPos, _clickListenerNeg);
	}
	
	/**
	 * Standard 2 Button dialog
	 */
	public StyledAlertDialog(Context context, String message, int _positiveButton, int _negativeButton, View.OnClickListener _clickListenerPos, View.OnClickListener _clickListenerNeg) {
		this(context, message, null, _positiveButton, _negativeButton, -1, _clickListenerPos, _clickListenerNeg, null);
	}
	
	/**
	 * Standard 2 Button dialog - no Message but viewcontent
	 */
	public StyledAlertDialog(Context context, View messageView, int _positiveButton, int _negativeButton, View.OnClickListener _clickListenerPos, View.OnClickListener _clickListenerNeg) {
		this(context, null, messageView, _positiveButton, _negativeButton, -1, _clickListenerPos, _clickListenerNeg, null);
	}
	
	/**
	 * Message and viewcontent: only one should be set
	 */
	public StyledAlertDialog(Context context, String message, View viewcontent, int _positiveButton, int _negativeButton, int _cancelButton, View.OnClickListener _clickListenerPos, View.OnClickListener _clickListenerNeg, View.OnClickListener _clickListenerCancel) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.styledalertdialog);

		messageView = (TextView)findViewById(R.id.diag_message);
		positiveButton = (Button)findViewById(R.id.pos_button);
		negativeButton = (Button)findViewById(R.id.neg_button);
		
		// -1 means no cancel button; cancelButton is looked up and shown only otherwise, and stays
		// null when it is -1.
		if(_cancelButton != -1) {
			cancelButton = (Button)findViewById(R.id.cancel_button);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(_cancelButton);
			if(_clickListenerCancel == null)
				cancelButton.setOnClickListener(this);
			else
				cancelButton.setOnClickListener(_clickListenerCancel);
		}
		
		// A content view wins over the message: the message view is hidden and the container is
		// shown.
		if(viewcontent != null){
			LinearLayout llCon = (LinearLayout)findViewById(R.id.diagalert_viewcontainer);
			messageView.setVisibility(View.GONE);
			llCon.addView(viewcontent);
			llCon.setVisibility(View.VISIBLE);
		}else
			messageView.setText(message);
		
		positiveButton.setText(_positiveButton);
		negativeButton.setText(_negativeButton);
		
		// Posting defers this until after layout, when heights are measured. Both buttons then
		// take the taller height; for example, 48 and 60 both become 60.
		positiveButton.post(new Runnable() {
			@Override
			public void run() {
				if(positiveButton.getHeight() > negativeButton.getHeight())
					negativeButton.setHeight(positiveButton.getHeight());
				
				if(negativeButton.getHeight() > positiveButton.getHeight())
					positiveButton.setHeight(negativeButton.getHeight());
			}
		});
		

		if(_clickListenerPos == null)
			positiveButton.setOnClickListener(this);
		else
			positiveButton.setOnClickListener(_clickListenerPos);
		
		if(_clickListenerNeg == null)
			negativeButton.setOnClickListener(this);
		else
			negativeButton.setOnClickListener(_clickListenerNeg);

		show();
	}
	
	/**
	 * Standard 1 Button Dialog
	 */
	public StyledAlertDialog(Context context, int _positiveButton, View viewcontent, int _cancelButton, View.OnClickListener _clickListenerPos, View.OnClickListener _clickListenerCancel) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.styledalertdialog);

		messageView = (TextView)findViewById(R.id.diag_message);
		positiveButton = (Button)findViewById(R.id.pos_button);
		negativeButton = (Button)findViewById(R.id.neg_button);
		negativeButton.setVisibility(View.GONE);
		
		if(_cancelButton != -1) {
			cancelButton = (Button)findViewById(R.id.cancel_button);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(_cancelButton);
			if(_clickListenerCancel == null)
				cancelButton.setOnClickListener(this);
			else
				cancelButton.setOnClickListener(_clickListenerCancel);
		}
		
		if(viewcontent != null){
			LinearLayout llCon = (LinearLayout)findViewById(R.id.diagalert_viewcontainer);
			messageView.setVisibility(View.GONE);
			llCon.addView(viewcontent);
			llCon.setVisibility(View.VISIBLE);
		}

		positiveButton.setText(_positiveButton);

		if(_clickListenerPos == null)
			positiveButton.setOnClickListener(this);
		else
			positiveButton.setOnClickListener(_clickListenerPos);

		show();
	}
	
	/**
	 * Default handler for any button with no listener of its own: closes the dialog.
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
