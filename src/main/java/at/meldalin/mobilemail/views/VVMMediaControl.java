/*
 * Inflates a small audio player UI and links its play/pause button, loudspeaker button and seek
 * bar to the shared ViewCache. User input goes to the cache. The cache's callbacks come back
 * through playbackListener, which switches the play/pause icon, updates the elapsed and remaining
 * labels and moves the seek bar. playItem loads an attachment and makes this control the cache's
 * listener. stopPlayback releases the player.
 */
package at.meldalin.mobilemail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.AppSettings;

/**
 * Compound view that inflates vvm_mediacontrol and drives the shared AppSettings.viewCache player.
 * Its controls stay disabled until the player reports onPrepared.
 */
public class VVMMediaControl extends RelativeLayout {
	
	private SeekBar seekBar;
	private TextView elapsedText;
	private TextView remainingText;
	private ImageView playPauseButton;
	private ImageView speakerButton;
	
	private ViewCache player = null;
	private LayoutInflater inflater;
	
	
    public VVMMediaControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All instances share this one player. playItem and stopPlayback do nothing when it is null.
        player = AppSettings.viewCache;
        
       
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.vvm_mediacontrol, this, true);
        playPauseButton = (ImageView)this.findViewById(R.id.vvm_mediacont_playpause);
        speakerButton= (ImageView)this.findViewById(R.id.vvm_mediacont_loudspeaker);
        seekBar = (SeekBar)this.findViewById(R.id.vvm_mediacont_seekbar);
        elapsedText = (TextView)this.findViewById(R.id.vvm_mediacont_actprogress);
        remainingText = (TextView)this.findViewById(R.id.vvm_mediacont_actremaining);
        
        // The listener fields below are initialised after super() and before this constructor body
        // runs, so they are already set here.
        playPauseButton.setOnClickListener(playPauseListener);
		speakerButton.setOnClickListener(speakerListener);
		seekBar.setOnSeekBarChangeListener(seekListener);
		
		this.setControlsEnabled(false);

    }
    
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// updateProgress also moves the bar and triggers this callback, with fromUser false.
			// Filtering on fromUser keeps those updates from seeking again.
			if (fromUser) {
				VVMMediaControl.this.playPauseButton.setImageResource(R.drawable.ic_btn_pause);
				// The seek bar max is the duration in ms (set in onPrepared), so progress is a
				// position in ms.
				player.seekAndPlay(progress, true);
			}
			
		}
	};
	
	/**
	 * With current 15000 and duration 60000, the labels show formatDuration(15000) and "-" plus
	 * formatDuration(45000), and the bar moves to 15000 ms.
	 */
	private void updateProgress(int current, int duration) {
		VVMMediaControl.this.elapsedText.setText(BusinessLogic.formatDuration(current));
		VVMMediaControl.this.remainingText.setText("-" + BusinessLogic.formatDuration(duration - current));
		VVMMediaControl.this.seekBar.setProgress(current);
	}
	
	OnClickListener playPauseListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// isPlaying is the cache's own flag. At the end of the file, where position equals
			// duration, playback restarts from 0; otherwise it resumes where it paused.
			if (player.isPlaying()) {
				player.pause();
			} else {
				if (player.isAtEnd()) {
					player.play(true);
				} else {
					player.play(false);	
				}
			}
		}
	};
	
	OnClickListener speakerListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The loudspeaker icon changes later, when the cache reports onOutputChanged.
			player.switchOutput();
			
			
		}
	};
	
    ViewCache.PlaybackListener playbackListener = new ViewCache.PlaybackListener() {
		
		@Override
		public void onStarted() {
			VVMMediaControl.this.playPauseButton.setImageResource(R.drawable.ic_btn_pause);
			
		}
		
		@Override
		public void onProgress(int duration, int posMillis, int itemIndex) {
				// The item index is not used; the control shows whatever the cache is playing.
				VVMMediaControl.this.updateProgress(posMillis, duration);
			
			
		}
		
		@Override
		public void onPrepared() {

			VVMMediaControl.this.playPauseButton.setImageResource(R.drawable.ic_btn_play);
			VVMMediaControl.this.setControlsEnabled(true);			
			int duration = player.getDuration();
			VVMMediaControl.this.seekBar.setMax(duration);
			VVMMediaControl.this.updateProgress(0, duration);

			
		}
		
		@Override
		public void onPaused() {
			VVMMediaControl.this.playPauseButton.setImageResource(R.drawable.ic_btn_play);
		}

		@Override
		public void onCompletion() {
			// The labels drop back to zero, but the seek bar keeps its last position.
			VVMMediaControl.this.elapsedText.setText(BusinessLogic.formatDuration(0));
			VVMMediaControl.this.remainingText.setText("- " + BusinessLogic.formatDuration(0));
			VVMMediaControl.this.playPauseButton.setImageResource(R.drawable.ic_btn_play);
			
		}

		@Override
		public void onOutputChanged(boolean loudSpeaker) {
			if (loudSpeaker) {
				VVMMediaControl.this.speakerButton.setImageResource(R.drawable.vvm_mediacontrol_speakerbutton_off_selector);
			} else {
				VVMMediaControl.this.speakerButton.setImageResource(R.drawable.vvm_mediacontrol_speakerbutton_on_selector);				
			}
		}

		@Override
		public void onError() {
			
			
		}
	};
	
	
	/**
	 * position is passed to load as its account index, which selects the attachment path. force is
	 * true, so the file is always prepared again.
	 */
	public void playItem(Attachment2 item, int position) {
		
		if (player != null) {
			
			player.load(item, position, playbackListener, true);
		}		
	}
	
	public void stopPlayback() {
		if (player != null) {
			// The cache then drops its MediaPlayer; the next playItem makes a new one.
			player.release();
		}
	}


	/**
	 * The text views are disabled too, so they look inactive along with the buttons.
	 */
	public void setControlsEnabled(boolean enabled) {
		this.speakerButton.setEnabled(enabled);
		this.playPauseButton.setEnabled(enabled);
		this.seekBar.setEnabled(enabled);
		this.elapsedText.setEnabled(enabled);
		this.remainingText.setEnabled(enabled);
		
	}


}
