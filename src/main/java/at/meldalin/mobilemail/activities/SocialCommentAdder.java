/*
 * Lets the user type a comment on a social top story and hands it to the store's
 * requestPostComment, finishing the screen whether or not anything was sent. The account id and
 * story id arrive as intent extras in onCreate. postComment posts only when both ids are set and
 * the trimmed text is non-empty. While in the foreground the screen listens for the social-action
 * broadcast and shows its confirmation, pairing cancelTimeout on resume with scheduleTimeout on
 * pause.
 */
package at.meldalin.mobilemail.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundHeaderView;

import app.billing.BaseActivity;

import app.settings.Logger;

import app.core.BusinessLogic;
import app.core.AppSettings;

/**
 * here you can write a comment on a social top story and post it.
 * 
 */
public class SocialCommentAdder extends BaseActivity {

	CompoundHeaderView headerView;
	EditText contentEdit;
	Button postButton;
	Button cancelButton;

	Handler handler = new Handler();

	/**
	 * Reads the what code (-1 if absent) and the resultok flag, then shows the confirmation
	 * through handler, which was created with the activity on its thread.
	 */
	BroadcastReceiver socialReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("at.meldalin.mobilemail.APP_SOCIAL_ACTION")) {
				final int what = intent.getIntExtra("what", -1);
				final boolean resultok = intent.getBooleanExtra("resultok", false);

				handler.post(new Runnable() {

					@Override
					public void run() {
						BusinessLogic.showSocialConfirmation(what, resultok);
					}
				});
			}
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private long accountId = -1;
	private String topStoryId = "";

	/**
	 * Posting always closes the screen, even when postComment skipped the request.
	 */
	View.OnClickListener postListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			postComment();
			finish();
		}
	};

	private void postComment() {
		String content = contentEdit.getText().toString().trim();

		// All three conditions are required; for example, the text "   " trims to empty and is
		// only logged.
		if (content.length() > 0 && accountId != -1 && !topStoryId.equals("")) {
			AppSettings.getStore().requestPostComment(accountId, topStoryId, content);
		} else {
			Logger.d("not enought information to post a comment");
		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_commentadder);

		headerView = (CompoundHeaderView) findViewById(R.id.headerView);
		contentEdit = (EditText) findViewById(R.id.social_commentadder_content);
		postButton = (Button) findViewById(R.id.social_commentadder_buttondopost);
		cancelButton = (Button) findViewById(R.id.social_commentadder_buttondocancel);

		postButton.setOnClickListener(postListener);
		cancelButton.setOnClickListener(cancelListener);

		headerView.setHeaderLabel(R.string.social_commentadder_headerlabel);
		headerView.setActivityCallback(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing extras give 0 for the account and an empty string for the story id.
			accountId = extras.getLong("accountID");
			topStoryId = extras.getString("topstoryid", "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws, so the exception is caught and
		// logged.
		try {
			unregisterReceiver(socialReceiver);
		} catch (Exception e) {
			Logger.d("unregisterReceiver " + e);
		}

		// Paired with cancelTimeout in onResume.
		AppSettings.scheduleTimeout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(socialReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SOCIAL_ACTION"));

		AppSettings.cancelTimeout();
	}
}
