/*
 * A row widget with a play/stop button and a progress ring that downloads a message's attachment
 * and plays or pauses it through the shared AppSettings.viewCache player. The constructor and
 * bindMessage store the ids and call playMessage(false), which only mirrors the current state;
 * clicks and onDone call playMessage(true), which acts. That call either takes over a DownloadTask
 * already cached for the attachment, fetches the message when no attachment record exists, starts
 * a download when the file is missing, or toggles playback. downloadListener posts its updates
 * through handler, and a finished download calls playMessage(true) again; playbackListener is
 * driven by the shared player.
 */
package at.meldalin.mobilemail.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.notification.MailService;

import java.io.File;

import app.asynctask.DownloadTask;
import app.asynctask.MailBodyTask;

import app.settings.Logger;

import app.core.AppSettings;
import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.MailMessage;

import app.request.MessageFetchRequest;

public class VvmRowPlayerView  extends RelativeLayout implements  MessageFetchRequest.Callback {
	
	/**
	 * Created with the Looper of the thread that constructs the view; download callbacks and
	 * onDone post through it so that view updates and playMessage run on that thread.
	 */
	Handler handler = new Handler();
		
	private Context context;
	
	private ImageView playButton;
	private VVMRowPlayerProgressRing progressRing;
	
	private ViewCache.PlaybackListener playbackListener;
	
	/**
	 * -1 means no message is bound: playMessage returns at once while either id is -1, and
	 * onCompletion skips the list update while messageId is -1.
	 */
	private int messageId = -1, accountId = -1;
	private boolean updateListOnStop;
	private long serverMessageId = -1;
	
	/**
	 * Set by bindMessage so that events from a download still reporting to this reused row are
	 * dropped; playMessage clears it whenever it takes over or starts a download.
	 */
	private boolean ignoreCallbacks = false;
	
	/**
	 * One listener is shared by every DownloadTask this row starts or takes over; no callback
	 * reads messageIndex.
	 */
	private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {		
		
		@Override
		public void onFinish(int messageIndex) {

			if (ignoreCallbacks)  return;
			
			// After 250 ms the ring and button are reset, then playMessage(true) plays the newly
			// stored file unless the shared player is already playing.
			handler.postDelayed(new Runnable() {						
				@Override
				public void run() {
					
					if (progressRing != null) 
						progressRing.update(false, true, -1);
					
					if (playButton != null) 
						playButton.setSelected(false);
			
					if (!AppSettings.viewCache.isPlaying()) playMessage(true);
				}
			}, 250L);
			
		}
		
		@Override
		public void onStart(int messageIndex) {
			if (ignoreCallbacks)  return;
			
			handler.post(new Runnable() {
				public void run() {
					
					if (progressRing != null) 
						progressRing.update(true, true, -1);
					
					if (playButton != null) 
						playButton.setSelected(true);
					
				}
			});
			
		}
		
		@Override
		public void onProgress(int messageIndex) {
			if (ignoreCallbacks)  return;
			
			// Shows the same indeterminate ring as onStart (update(true, true, -1)), with no
			// percentage.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (progressRing != null) 
						progressRing.update(true, true, -1);
					
					if (playButton != null) playButton.setSelected(true);
				}
			});
		}
		
		@Override
		public void onError(int messageIndex) {
			if (ignoreCallbacks)  return;
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					if (progressRing != null) 
						progressRing.update(false, true, -1);
					
					Logger.d("rowplayer - download onerror");
				}
			});
		}
		
		@Override
		public void onCancel(int messageIndex) {
			if (ignoreCallbacks)  return;
			
			handler.post(new Runnable() {
				public void run() {
					
					if (progressRing != null) 
						progressRing.update(false, true, -1);
					
					Logger.d("rowplayer - download oncanceled");
				}
			});
		
		}
	};	

	/**
	 * initPlayerListener must run before playMessage, because the non-notify path calls
	 * playbackListener directly and would otherwise hit a null listener.
	 */
	public VvmRowPlayerView(Context context, long serverMessageId, int messageId, int accountId, boolean updateListOnStop) {
		super(context);	
		
		this.context = context;	
		
		this.serverMessageId = serverMessageId;
		this.messageId = messageId;
		this.accountId = accountId;
		this.updateListOnStop = updateListOnStop;
				
		// some initialisations
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vvm_rowplayer, this, true);

		setDrawingCacheEnabled(true);
	
		progressRing = (VVMRowPlayerProgressRing) findViewById(R.id.vvm_rowplayer_progressring);
		playButton = (ImageView) findViewById(R.id.vvm_rowplayer_playstopbutton);
		playButton.setOnClickListener(clickListener);
		
		// A tap anywhere on the row is forwarded to the button, so both reach playMessage(true).
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playButton.performClick();
			}
		});
		
		// init listeners	
		initPlayerListener();
		
		// and play
		playMessage(false);
	}
	
	
	/**
	 * With notify false, only the current download or playback state is mirrored; with notify true
	 * (a click or a fetched message), a download or playback is started or stopped. Nothing
	 * happens while the message or account id is -1.
	 */
	private void playMessage(boolean notify) {
		if (messageId == -1 || accountId == -1) return;
		
		// check if we are downloading this file currently
		Attachment2 loaded = MailApp.getMailController().getAttachment(messageId);
		// A DownloadTask cached under the attachment id means a download is running; this row
		// takes over its listener and returns without starting anything else.
		DownloadTask downloadTask = loaded == null ? null : AppSettings.drawableCache.get(loaded.id);
		if (downloadTask != null) {
			downloadTask.setListener(downloadListener);
			
			ignoreCallbacks = false;
			
			if (notify) {
				Toast.makeText(context, R.string.vvm_messagelist_onloadingattachment, Toast.LENGTH_LONG).show();
			}
			// Called directly so the ring and button show the running download before the task's
			// next callback arrives.
			downloadListener.onStart(0);
			
			return;
		}
		
		
		// without a user request only reflect the current playback state
		if (!notify) {
			// The shared player holds one item; this row counts as current only when that item
			// index equals messageId, and only then does it become the player's listener.
			boolean playing = AppSettings.viewCache.getItemIndex() == messageId;
			
			if (playing && AppSettings.viewCache.isPlaying()) {
				playbackListener.onStarted();
				AppSettings.viewCache.setListener(playbackListener);
				return;
			}
			if (playing && !AppSettings.viewCache.isPlaying()) {
				playbackListener.onPaused();
				AppSettings.viewCache.setListener(playbackListener);
				return;
			}
			playbackListener.onPaused();
			return;
		}


		Attachment2 attachment2 = MailApp.getMailController().getAttachment(messageId);

		// With no attachment record, the row shows the loading state, starts a MailBodyTask and
		// sends a MessageFetchRequest under the same stream id; the request's onDone runs
		// playMessage(true) again.
		if (attachment2 == null ) {
			// Loading
			Toast.makeText(getContext(), R.string.vvm_messagelist_onloadingfullmail, Toast.LENGTH_LONG).show(); 
			
			if (progressRing != null) 
				progressRing.update(true, true, -1);
			
			if (playButton != null)	
				playButton.setSelected(true);
			
			try {
				final MailMessage mm = MailApp.getMailController().getMessage(messageId);
				
				// start the body download and queue a fetch request for the message
				int streamId = app.settings.AppSettings.nextStreamId++;
				MailBodyTask task = new MailBodyTask(streamId, mm);
				
				task.execute((Void) null);
				
				MessageFetchRequest request = new MessageFetchRequest(mm, MailService.getInstance(), 0, streamId, false, false);
				request.callback = this;
				MailApp.sendRequest(request);
				
			} catch (Exception exception) {
				Logger.error("", exception);
			}			
			
		} else  {			
			// Only for status 2 or 0 is the local file checked; a missing or empty file, or any
			// other status, starts a new download.
			if (attachment2.downloadStatus == 2 || attachment2.downloadStatus == 0) {
				
				String absoluteFileName = BusinessLogic.getAttachmentPath(accountId, attachment2.fileName);				
				
				File tempFile = new File(absoluteFileName);
				if (tempFile.exists() && tempFile.length() > 0) {

					if (AppSettings.viewCache != null) {
						// The attachment is handed to the player before the toggle; a running
						// playback is then paused, otherwise play(true) starts it.
						AppSettings.viewCache.load(attachment2, accountId, playbackListener, false);
		
						// stop a running playback, otherwise start it
						if (AppSettings.viewCache.isPlaying()) {
							AppSettings.viewCache.setListener(playbackListener);
							AppSettings.viewCache.pause();
						} else {
							AppSettings.viewCache.setListener(playbackListener);
							AppSettings.viewCache.play(true);
						}
					}
				} else {
					// The download reports through downloadListener, whose onFinish calls
					// playMessage(true) to play the file.
					DownloadTask task = new DownloadTask(accountId, serverMessageId, attachment2, downloadListener, false);
					
					ignoreCallbacks = false;	
					task.setHideFromMedia(true); 
					
					task.execute();
				}
				
			} else {
				DownloadTask task = new DownloadTask(accountId, serverMessageId, attachment2, downloadListener, false);
					
				ignoreCallbacks = false;	
				task.setHideFromMedia(true); 
				
				task.execute();
			}
		}		
	}
	
	/**
	 * Rebinds a reused row to another message and mirrors that message's state without starting
	 * anything; download events stay muted until playMessage takes over or starts a download for
	 * this message.
	 */
	public void bindMessage(long serverMessageId, int messageId, int accountId, boolean updateListOnStop) {
		this.serverMessageId = serverMessageId;
		this.messageId = messageId;
		this.accountId = accountId;
		this.updateListOnStop = updateListOnStop;

		ignoreCallbacks = true;	
		
		playMessage(false);
	}
	

	OnClickListener clickListener = new OnClickListener(){
		
		@Override
		public void onClick(View view) {
			playMessage(true);
		}
		
	};

	
	/**
	 * Builds the listener the shared player calls; every callback except onProgress updates the
	 * row whatever item is playing.
	 */
	private void initPlayerListener() {
		playbackListener = new ViewCache.PlaybackListener() {
			
			@Override
			public void onStarted() {
				if (playButton != null) {
					playButton.setImageResource(R.drawable.vvm_rowplayer_stopbutton_selector);
					playButton.setSelected(true);
				}
			}
			
			@Override
			public void onPaused() { 
				
				if (progressRing != null) {
					progressRing.update(false, false, -1); 
				} else {
					Logger.d("onMediaStop - prgressring == NULL!");
				}
				
				if (playButton != null) {
					playButton.setImageResource(R.drawable.vvm_rowplayer_playbutton_selector);
					playButton.setSelected(false);
				}
			}
			
			@Override
			public void onCompletion() {
				
				if (progressRing != null) {
					progressRing.update(false, false, -1); 
				}
				
				if (playButton != null) {
					playButton.setImageResource(R.drawable.vvm_rowplayer_playbutton_selector);
					playButton.setSelected(false);
				}
				
				// When asked, the controller's playing flag for this message is cleared and a
				// broadcast tells the message list to refresh.
				if (messageId != -1 && updateListOnStop) {
					
					MailApp.getMailController().setPlaying(false, messageId);
					
					Intent intent = new Intent("at.meldalin.mobilemail.APP_UPDATEMSGLISTADAPATER");
					// setPackage limits delivery to receivers in that package.
					intent.setPackage(app.settings.AppSettings.packageName);
					context.sendBroadcast(intent);
				}
			}

			@Override
			public void onOutputChanged(boolean loudSpeaker) { }
			
			@Override
			public void onPrepared() { }
		
			@Override
			public void onProgress(int duration, int position, int messageIndex) {

				// Only events for this row's message move the ring; position 30000 of duration
				// 120000 gives 25.0, passed as 25.
				if (messageIndex == VvmRowPlayerView.this.messageId) {
					double percent = (double)position / (double)duration * 100;
					
					if (progressRing != null) {
						progressRing.update(true, false, (int) percent);
					} 
				
					if (playButton != null) {
						playButton.setImageResource(R.drawable.vvm_rowplayer_stopbutton_selector);
						playButton.setSelected(true);
					}
				}
			}
			
			@Override
			public void onError() {
				if (progressRing != null) {
					progressRing.update(false, false, -1);
				}
				
				if (playButton != null) {
					playButton.setImageResource(R.drawable.vvm_rowplayer_playbutton_selector);
					playButton.setSelected(false);
				}
			}
		};
	}

	@Override
	public void onDone() {
		handler.post(new Runnable() {		
			@Override
			public void run() {
				Logger.d("CALLBACK");
				playMessage(true);
			}
		});
		
	}
}
