/*
 * Wraps one MediaPlayer for voicemail attachments and reports its state to a single
 * PlaybackListener. load creates the player and a progress Handler on first use, resets the player
 * and synchronously prepares the attachment file, with the audio stream chosen from the
 * AppSettings loudspeaker mode. play, seekAndPlay and pause start and stop a 250 ms Handler loop
 * that reports onProgress while the `playing` flag is set. switchOutput flips the loudspeaker mode
 * and re-prepares at the current position. release frees the player, so the next load builds a new
 * one.
 */
package at.meldalin.mobilemail.views;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import app.settings.Logger;

import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.AppSettings;

public class ViewCache {


	private MediaPlayer player = null;
	private PlaybackListener listener;
	private Attachment2 item;
	/**
	 * release clears this, so the next load never matches it and always prepares.
	 */
	private String dataSource = "";
	/**
	 * Set on start and cleared on pause, completion, errors and release; isPlaying and the
	 * progress ticks read this flag, not MediaPlayer.isPlaying.
	 */
	private boolean playing = false;
	/**
	 * Set while switchOutput re-prepares the player, so preparedListener does not report
	 * onPrepared for that re-prepare.
	 */
	private boolean restarting = false;
	
	public interface PlaybackListener {
		public void onStarted();
		public void onProgress(int duration, int posMillis, int itemIndex);
		public void onPrepared();
		public void onCompletion();
		public void onPaused();
		public void onOutputChanged(boolean loudSpeaker);
		public void onError();
	}
		
	private void initPlayer() {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(completionListener);
			player.setOnErrorListener(errorListener);
			player.setOnInfoListener(infoListener);
			player.setOnPreparedListener(preparedListener);
		}
	}
	
	/**
	 * The index is the attachment's messageId, or -1 when nothing is loaded.
	 */
	public int getItemIndex() {
		if (item != null) {
			return item.messageId;
		} else {
			return -1;
		}
	}
	
	public int getDuration() {
		if (player != null ) {
			return player.getDuration();
		} else {
			return 0;
		}

	}
	
	public boolean isAtEnd() {
		if (player == null) return false;
		
		// Only an exact match between position and duration counts as the end.
		return (player.getCurrentPosition() == player.getDuration());
		
		
	}
	
	public void pause() {
		try {
			if (player != null) {
				if (player.isPlaying() ) {
					player.pause();
					// The progress loop re-posts itself, so it only stops when its pending message
					// is removed.
					progressHandler.removeMessages(0);
					this.playing = false;
					if (listener != null) listener.onPaused();
				}
			} else {
				this.playing = false;
				progressHandler.removeMessages(0);
			}
		} catch (IllegalStateException e) { 
			this.playing = false;
			if (listener != null) listener.onError();
		}
	}
	
	public void seekAndPlay(int position, boolean play) {
		if (player != null) {
			player.seekTo(position);
			if (play) {
				player.start();
				this.playing = true;
				// The first progress tick comes 250 ms after start.
				progressHandler.sendEmptyMessageDelayed(0, 250);	
				if (listener != null) listener.onStarted();
			}

		} 
		
	}
	
	public void load(Attachment2 item, int accountIndex, PlaybackListener listener, boolean force) {
		if (player == null) {
			initPlayer();
		}
		
		// Only load creates progressHandler, so load must run before play, seekAndPlay or
		// switchOutput. The no-argument Handler binds to the calling thread's Looper.
		if (progressHandler == null) {
			initHandler();
		}
		
		this.item = item;
		// A null item is stored, and load returns before the listener is replaced.
		if (item == null) return;
		
		
		
		
		String newSource = BusinessLogic.getAttachmentPath(accountIndex, item.fileName);
	
		// Same path without force: the player is left as it is and onPrepared is reported at once.
		if (newSource.equals(dataSource) && !force) {
			Logger.d("same file!");
			if (listener != null) listener.onPrepared();
		} else {

			if (player != null) {
				dataSource = newSource;
				try {
					this.playing = false;
					player.reset();
					player.setDataSource(dataSource);
					// The stream type must be set before prepare for it to take effect.
					if (AppSettings.isVvmLoudspeakerMode()) {
						player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					} else {
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
					
					
					// prepare blocks until the file is ready to play.
					player.prepare();
					
					if (listener != null) listener.onOutputChanged(AppSettings.isVvmLoudspeakerMode());
				} catch (IllegalStateException e) {
					this.playing = false;
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
					this.playing = false;
				}	
			}
		}
		// Replacing the listener first sends onCompletion to the previous one so its controls
		// reset.
		if (this.listener == null) {
			this.listener = listener;
		} else {
			if (this.listener != listener) {
				this.listener.onCompletion();
				this.listener = listener;
			}
		}
	}
	
	public void play(boolean restart) {

		if (player != null) {
			try {
				if (restart) {
					player.seekTo(0);
				}
				player.start();
				this.playing = true;
				progressHandler.sendEmptyMessageDelayed(0, 250);
				if (listener != null) listener.onStarted();
			} catch (IllegalStateException e) {
				this.playing = false;
				if (listener != null) listener.onError();
			}
			
			
		} else {
			this.playing = false;
			Logger.d("start() - mediaplayer null");
		}
	}
	
	public void release() {

		// Stops the progress loop before the player goes away.
		if (progressHandler != null) progressHandler.removeMessages(0);

		if (this.player != null) {
			if (this.isPlaying()) {
				player.stop();
				this.playing = false;
			}
			player.reset();
			player.release();
			player = null;
			dataSource = "";
		}
	}
	
	/**
	 * Rebuilds the player from dataSource on the other stream at the current position. For
	 * example, when playing at 12000 ms it prepares again, seeks to 12000 and starts. restarting
	 * stops preparedListener from reporting onPrepared, which would reset the control's UI.
	 */
	public void switchOutput() {
		if (player == null) return;
		
		try {
			int position = player.getCurrentPosition();

			// This checks MediaPlayer's own state, not the `playing` flag.
			if (player.isPlaying()) {
				
				progressHandler.removeMessages(0);
				
				restarting = true;


				player.reset();
				player.setDataSource(dataSource);
				
				if (AppSettings.isVvmLoudspeakerMode()) {
					// The stream is the opposite of the current mode, because the mode is flipped
					// here.
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					AppSettings.setVvmLoudspeakerMode(false);
				} else {
					player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					AppSettings.setVvmLoudspeakerMode(true);
				}
				
				player.prepare();
				
				
				
				player.seekTo(position);
				player.start();
				progressHandler.sendEmptyMessageDelayed(0, 250);

				
			}  else {
				restarting = true;


				player.reset();
				player.setDataSource(dataSource);
				
				if (AppSettings.isVvmLoudspeakerMode()) {
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					AppSettings.setVvmLoudspeakerMode(false);
				} else {
					player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					AppSettings.setVvmLoudspeakerMode(true);
				}
				
				player.prepare();
				
				// At position 0 no seek is needed after prepare.
				if (position > 0) {
					player.seekTo(position);
				}
			} 
			
			if (listener != null) listener.onOutputChanged(AppSettings.isVvmLoudspeakerMode());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Handler progressHandler;
	
	private void initHandler() {
		// Each tick re-posts itself every 250 ms, whatever the state; it reports progress only
		// while a player exists and `playing` is set.
		progressHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (player != null) {
					if (playing) {
						if (listener != null) {
							listener.onProgress(player.getDuration(), player.getCurrentPosition(), item.messageId);
						}
					}
				}

				sendEmptyMessageDelayed(0, 250);

			}

		};
	}
	
	public boolean isPlaying() {
		return this.playing;
	}

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			progressHandler.removeMessages(0);
			playing = false;
			if (listener != null) listener.onCompletion();
		}

	};
	
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Logger.d("mediaError");
			if (listener != null) listener.onError();
			
			// Returning false makes MediaPlayer also call completionListener after an error.
			return false;
		}
	};
	
	MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			// restarting is cleared on the first prepared callback after switchOutput.
			if (listener != null && !restarting) listener.onPrepared();
			
			if (restarting) {
				restarting = false;
			}
		}
	};
	


	/**
	 * Unlike load, this replaces the listener without sending onCompletion to the previous one.
	 */
	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}



}
