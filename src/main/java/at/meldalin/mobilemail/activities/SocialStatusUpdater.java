/*
 * Composes a facebook status or wall post (msgType 6) or a tweet, reply or mention (msgType 5),
 * optionally with one photo or video, and hands it to the store when Share is pressed. onCreate
 * reads the extras and sets up the header, hint and button, plus a 140-character limit with a live
 * counter for tweets. An attachment comes either from a content picker (request 1004 or 1007), set
 * directly in onActivityResult, or from the camera (1005 or 1006). Camera files are scanned by
 * BusinessLogic and reported back through mediaHandler. Both routes end in setAttachment, which
 * fills the attachment fields that submitStatus later reads.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.views.CompoundHeaderView;

import java.io.File;
import java.io.InputStream;

import app.billing.BaseActivity;

import app.settings.Logger;

import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.FileHelper;
import app.core.MediaCapture;

/**
 * here you can write a status message.. and send it out to your friends!
 * 
 */
public class SocialStatusUpdater extends BaseActivity {

	/**
	 * Set only once setAttachment finds a display name; an attachment alone is enough to submit.
	 */
	boolean hasAttachment = false;
	/**
	 * Chooses the fallback preview icon and is passed along with the facebook post.
	 */
	boolean isVideo = false;
	String attachmentName = "";

	Uri attachmentUri;
	/**
	 * Size in bytes, from File.length or the provider's _size column.
	 */
	long attachmentSize;

	/**
	 * 5 selects the tweet setup and send path, 6 the facebook one. The default -1 matches neither,
	 * so the screen stays unconfigured and Share does nothing.
	 */
	int msgType = -1;

	/**
	 * Registered in onResume for two actions, but only the social action passes the check and
	 * shows a confirmation for its what code and resultok flag.
	 */
	BroadcastReceiver socialReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("at.meldalin.mobilemail.APP_SOCIAL_ACTION")) {
				int what = intent.getIntExtra("what", -1);
				boolean resultok = intent.getBooleanExtra("resultok", false);

				BusinessLogic.showSocialConfirmation(what, resultok);
			}
		}
	};

	View.OnClickListener attachClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAttachClick();
		}
	};

	private CompoundHeaderView headerView;
	private EditText contentEdit;
	private Button shareButton;
	private ImageView addAttachmentButton;
	private ImageView attachmentIcon;
	private TextView remainingChars;
	private TextView deleteSign;
	/**
	 * Non-null only when passed in; its presence turns a type-6 post into a wall post instead of
	 * the user's own status update.
	 */
	private String fbUserId;

	private long accountId = -1;
	/**
	 * Stays -1 unless a twPostID extra arrives; any other value together with a screen name makes
	 * the tweet a reply.
	 */
	private long twitterPostId = -1;

	View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submitStatus();
		}
	};

	private String twitterScreenName = null;

	/**
	 * Tapping the attachment thumbnail removes the attachment.
	 */
	View.OnClickListener attachmentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRemoveAttachmentClick();
		}
	};

	/**
	 * Opens a chooser for any openable image; the result comes back to onActivityResult under 1004
	 * and is attached as a picture.
	 */
	private void pickImage() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Intent j = Intent.createChooser(intent, null);
		startActivityForResult(j, 1004);
	}

	/**
	 * Codes 1005 and 1006 match the camera request codes. When the first permission is granted,
	 * the photo or video capture starts with that code; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1005) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				MediaCapture.takePhoto(this, 1005);
			}
		}
		if (requestCode == 1006) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				MediaCapture.recordVideo(this, 1006);
			}
		}
	}

	/**
	 * Works like pickImage but for videos; result code 1007 marks the attachment as a video.
	 */
	private void pickVideo() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Intent j = Intent.createChooser(intent, null);
		startActivityForResult(j, 1007);
	}

	private void captureMedia(boolean photo) {
		if (photo) {
			MediaCapture.takePhoto(SocialStatusUpdater.this, 1005);
		} else {
			MediaCapture.recordVideo(SocialStatusUpdater.this, 1006);
		}

	}

	/**
	 * The list length decides what each index means: with four items index 1 picks a video, with
	 * two items index 1 takes a photo.
	 */
	private void showAttachmentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.popup_addattachment_title));
		final CharSequence[] items;
		// facebook wall posts (type 6) also allow videos
		if (msgType == 6) {
			items = new CharSequence[] { getString(R.string.social_statusupdater_attachment_addphoto), getString(R.string.social_statusupdater_attachment_addvideo), getString(R.string.popup_addattachment_takephoto),
					getString(R.string.popup_addattachment_recordvideo) };
		} else {
			items = new CharSequence[] { getString(R.string.social_statusupdater_attachment_addphoto), getString(R.string.popup_addattachment_takephoto) };
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items.length == 4) {
					if (item == 0) {
						pickImage();
					} else if (item == 1) {
						pickVideo();
					} else if (item == 2) {
						captureMedia(true);
					} else if (item == 3) {
						captureMedia(false);
					}
				} else {
					if (item == 0) {
						pickImage();
					} else if (item == 1) {
						captureMedia(true);
					}
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Without an attachment, non-empty trimmed text and a known account are needed; with one, the
	 * check passes even for empty text. A missing URI is sent as an empty string.
	 */
	private void submitStatus() {
		String content = contentEdit.getText().toString().trim();

		if ((content.length() > 0 && accountId != -1 && !hasAttachment) || hasAttachment) {
			// Type 6 goes through postTweet with fbUserId, and type 5 through requestTweetCompose
			// with twitterPostId. The screen closes only after one of them, so any other type
			// leaves it open.
			if (msgType == 6) {
				AppSettings.getStore().postTweet(this, accountId, fbUserId, content, hasAttachment, isVideo, "", attachmentName, attachmentUri != null ? attachmentUri.toString() : "", attachmentSize);
				finish();
			} else if (msgType == 5) {
				AppSettings.getStore().requestTweetCompose(this, accountId, content, twitterPostId, hasAttachment, attachmentUri != null ? attachmentUri.toString() : "", attachmentSize);
				finish();
			}
		} else {
			Logger.d("not enought information to post status");
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Cancelled pickers or captures change nothing.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				// Camera results come from MediaCapture's pending URI rather than the intent, and
				// are scanned first; mediaHandler later receives code 33 or 34 with the URI.
				case 1005:
					BusinessLogic.scanAndNotifyImage(MediaCapture.getPendingUri(), mediaHandler, SocialStatusUpdater.this);

					break;

				case 1006:
					BusinessLogic.scanMediaFile(MediaCapture.getPendingUri(), mediaHandler, SocialStatusUpdater.this);

					break;

				// Picker results carry the content URI in the intent data and are attached
				// straight away.
				case 1004:
					setAttachment(data.getData(), false);
					break;

				case 1007:
					setAttachment(data.getData(), true);
					break;
			}
		}
	}

	/**
	 * The name starts as null so a failed lookup leaves hasAttachment unchanged; the URI and
	 * isVideo are still overwritten.
	 */
	private void setAttachment(Uri uri, boolean isVideo) {
		attachmentUri = uri;
		attachmentName = null;

		this.isVideo = isVideo;

		if (uri.toString().startsWith("file:")) {
			File file = new File(uri.toString().substring(7));
			attachmentName = file.getName();
			attachmentSize = file.length();
		} else {
			String[] proj = { "_display_name", "_size" };
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);

			// An empty cursor leaves the name null, so nothing is marked as attached.
			if (cursor.moveToFirst()) {
				attachmentName = cursor.getString(0);
				attachmentSize = cursor.getLong(1);
			}
		}

		if (attachmentName != null && attachmentName.length() > 0) {
			attachmentIcon.setVisibility(View.VISIBLE);
			deleteSign.setVisibility(View.VISIBLE);
			// isVideo was set above, so the preview picks the right fallback icon.
			showAttachmentPreview(uri);
			hasAttachment = true;
		}
	}

	/**
	 * INVISIBLE hides the icon and delete sign but keeps their layout space.
	 */
	private void clearAttachment() {
		attachmentUri = null;
		attachmentIcon.setImageBitmap(null);
		hasAttachment = false;
		isVideo = false;
		attachmentIcon.setVisibility(View.INVISIBLE);
		deleteSign.setVisibility(View.INVISIBLE);
	}

	/**
	 * Decodes a thumbnail no larger than 40 dp square, from the file path or an opened stream, and
	 * rounds its corners by 4. Any failure is printed and falls through to a generic video or
	 * picture icon.
	 */
	private void showAttachmentPreview(Uri uri) {
		boolean showedImage = false;
		int maxSize = BusinessLogic.dpToPx(40);
		try {
			if (uri.toString().startsWith("file:")) {
				File file = new File(uri.toString().substring(7));
				if (file.exists()) {
					Bitmap bitmap = FileHelper.decodePicture(file.getPath(), null, maxSize, maxSize, false, true, null);
					if (bitmap != null) {
						attachmentIcon.setImageBitmap(BusinessLogic.roundCorners(bitmap, 4.0F));
						showedImage = true;
					}
				}
			} else {
				InputStream is = FileHelper.openUriStream(uri.toString());
				if (is != null) {
					Bitmap bitmap = FileHelper.decodePicture(null, null, maxSize, maxSize, false, true, is);
					if (bitmap != null) {
						attachmentIcon.setImageBitmap(BusinessLogic.roundCorners(bitmap, 4.0F));
						showedImage = true;
					}
					is.close();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!showedImage && isVideo) {
			attachmentIcon.setImageResource(R.drawable.ic_file_video_normal);
		} else if (!showedImage && !isVideo) {
			attachmentIcon.setImageResource(R.drawable.ic_file_pic_normal);
		}

	}

	/**
	 * Passed to the scan helpers in onActivityResult. The URI in msg.obj goes through
	 * setAttachment just like a picked file, and other codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mediaHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 33: // captured photo available
					Uri uri = (Uri) msg.obj;
					setAttachment(uri, false);
					break;

				case 34: // captured video available
					Uri uriV = (Uri) msg.obj;
					setAttachment(uriV, true);
					break;
			}
		}
	};

	private void prefillMention() {
		if (twitterScreenName != null && twitterScreenName.length() > 0) {
			contentEdit.setText("@" + twitterScreenName + " ");

			String contentText = contentEdit.getText().toString();

			updateRemainingChars(contentText);
			contentEdit.setSelection(contentText.length());
			contentEdit.requestFocus();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shows the keyboard as soon as the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.social_statusupdater);

		headerView = (CompoundHeaderView) findViewById(R.id.headerView);
		contentEdit = (EditText) findViewById(R.id.social_statusupdater_content);
		shareButton = (Button) findViewById(R.id.social_statusupdater_buttonDoShare);

		shareButton.setOnClickListener(shareClickListener);

		addAttachmentButton = (ImageView) findViewById(R.id.buttonAddAttachment);
		addAttachmentButton.setOnClickListener(attachClickListener);

		attachmentIcon = (ImageView) findViewById(R.id.attachmentIcon);
		remainingChars = (TextView) findViewById(R.id.social_statusupdater_remainingchars);
		deleteSign = (TextView) findViewById(R.id.social_statusupdaterdeletesign);

		attachmentIcon.setOnClickListener(attachmentClickListener);

		// Each value is read only if its key is present, so absent keys keep the field defaults
		// (-1 or null).
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("accountID")) {
				accountId = extras.getLong("accountID");
			}
			if (extras.containsKey("msgType")) {
				msgType = extras.getInt("msgType");
			}
			if (extras.containsKey("fbUserID")) {
				fbUserId = extras.getString("fbUserID");
			}
			if (extras.containsKey("twPostID")) {
				twitterPostId = extras.getLong("twPostID");
			}
			if (extras.containsKey("twScreenName")) {
				twitterScreenName = extras.getString("twScreenName");
			}
		}

		// Without a facebook user id the post is the user's own status update.
		if (msgType == 6 && fbUserId == null) {
			headerView.setHeaderLabel(R.string.social_statusupdater_headerlabel_statusupdate);
			contentEdit.setHint(R.string.social_statusupdater_contenthint);
			shareButton.setText(R.string.social_statusupdater_buttondoshare);
			shareButton.setBackgroundResource(R.drawable.social_button_fb_selector);

			// no char counter for facebook
			remainingChars.setVisibility(View.GONE);
		} else if (msgType == 6 && fbUserId != null) {
			headerView.setHeaderLabel(R.string.social_statusupdater_headerlabel_writeonwall);
			contentEdit.setHint(R.string.social_statusupdater_contenthintprofile);
			shareButton.setText(R.string.social_statusupdater_buttondoshare);
			shareButton.setBackgroundResource(R.drawable.social_button_fb_selector);

			// no char counter for facebook
			remainingChars.setVisibility(View.GONE);
		} else if (msgType == 5) {
			contentEdit.setHint(R.string.social_statusupdater_contenthint_twitter);
			remainingChars.setVisibility(View.VISIBLE);
			// A reply needs both a post id and a screen name; a screen name alone gives a mention;
			// otherwise it is a new tweet.
			if (twitterPostId != -1 && twitterScreenName != null && twitterScreenName.length() > 0) {
				prefillMention();

				headerView.setHeaderLabel(R.string.social_statusupdater_headerlabel_newreply);
			} else if (twitterScreenName != null && twitterScreenName.length() > 0) {
				prefillMention();

				headerView.setHeaderLabel(R.string.social_statusupdater_headerlabel_mention);
			} else {
				headerView.setHeaderLabel(R.string.social_statusupdater_headerlabel_newtweet);
			}
			contentEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					updateRemainingChars(s.toString());
				}
			});
			// The filter stops input at 140 characters, matching the counter's 140 minus length.
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(140);
			contentEdit.setFilters(filterArray);
			shareButton.setText(R.string.social_statusupdater_buttondoshare_twitter);
			shareButton.setBackgroundResource(R.drawable.social_button_tw_selector);
		}

		headerView.setActivityCallback(this);
	}

	/**
	 * For example, 20 characters show 120. The value is set only on the tweet path, where the
	 * counter is visible.
	 */
	private void updateRemainingChars(final String contentText) {
		int left = 140 - contentText.length();
		remainingChars.setText("" + left);
	}

	/**
	 * Back finishes with the vertical transition override and consumes the event; other keys
	 * return false without the default handling.
	 */
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MethodAccessorNewApi.overrideVerticalTransition(false, this);

			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering throws if the receiver is not registered, so failures are only logged.
		try {
			unregisterReceiver(socialReceiver);
		} catch (Exception e) {
			Logger.d("unregisterReceiver " + e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same receiver is registered for both actions, and the single unregister in onPause
		// removes both filters.
		registerReceiver(socialReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SOCIAL_ACTION"));
		registerReceiver(socialReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));
	}

	private void onAttachClick() {
		showAttachmentDialog();
	}

	private void onRemoveAttachmentClick() {
		clearAttachment();
	}
}
