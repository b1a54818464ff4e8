package net.dorrilin.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnofen.community.wcasd.Api;
import com.melnofen.community.wcasd.PLUtil;
import com.melnofen.community.wcasd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.util.VolleyFuture;

public class MessageAudioPlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener,
		SeekBar.OnSeekBarChangeListener {
	public interface MessageAudioListener {
		public void onMessageAudioLoaded();
	};

	private static int MESSAGE_ID_NOT_SET = -1;

	private int messageId;
	private double audioLength;
	private ImageButton startButton;
	private ImageButton playButton;
	private SeekBar audioSeekbar;
	private TextView audioDuration;
	private boolean mInitialized = false;
	private boolean hasAudio = false;
	private Handler mHandler = new Handler();
	private Handler loadAudioHandler = null;
	private Handler audioLoadedHandler;
	private HandlerThread loadAudioThread = null;
	private boolean isPlaying = false;
	private Integer updateInMilliseconds = 1;
	private int totalDuration;
	private int playerTotalDuration;
	private MediaPlayer mediaPlayer;
	private boolean isLoaded = false;
	private static String namespace = "http://schemas.android.com/apk/res";
	private boolean mediaPlayerInitialized = false;

	private MessageAudioListener messageAudioListener;

	public void setMessageAudioListener(MessageAudioListener messageAudioListener) {
		this.messageAudioListener = messageAudioListener;
	}

	private Runnable mLoadAudioTask = new Runnable() {
		public void run() {
			 // Runs on loadAudioThread and blocks on get() until the download finishes. If the
			 // request fails or is interrupted, a message without a path is sent, so the wait ends
			 // but no player is created. The thread ends with its download.
			 Future<File> fileFuture = Api.InboxAudioGet(messageId, new VolleyFuture<File>());
			try {
				File audioFile = fileFuture.get();
				Message message = new Message();
				message.obj = audioFile.getPath();
				audioLoadedHandler.sendMessage(message);

			} catch (InterruptedException | ExecutionException e) {
				audioLoadedHandler.sendMessage(new Message());
			} finally {
				Looper.myLooper().quit();
			}
		}
	};

	/**
	 * Updates the remaining time and the seek bar position while playing
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mediaPlayerInitialized) {
				int currentPosition = mediaPlayer.getCurrentPosition();
				// The player position is in milliseconds and is converted to whole seconds for the
				// label. For example, 65000 ms total and 20000 ms played gives 45.
				int timeRemainingPosition = (playerTotalDuration - currentPosition)/1000;
				String timeRemaining = PLUtil.formatTimeString(timeRemainingPosition);
				audioDuration.setText(timeRemaining);
				audioSeekbar.setProgress(currentPosition);
				// The task reschedules itself every updateInMilliseconds (1 ms) until
				// removeCallbacks is called. It also stops by itself once the player is closed and
				// the flag is cleared.
				mHandler.postDelayed(this, updateInMilliseconds);
			}
		}
	};

	private Runnable mWaitForAudioTask = new Runnable() {
		public void run() {
			// This polls every 10 ms on the UI thread until the audio handler marks the load done,
			// whether the download succeeded or failed.
			if (!isLoaded) {
				mHandler.postDelayed(this, 10);
			}
		}
	};

	public MessageAudioPlayer(Context context) {
		super(context);
		inflateView(context, null);
	}

	public MessageAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView(context, attrs);
	}

	public MessageAudioPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateView(context, attrs);
	}

	protected void inflateView(Context context, AttributeSet attributeSet) {
		if (!mInitialized) {
			LayoutInflater.from(context).inflate(R.layout.audio_player, this);
			this.startButton = (ImageButton) this.findViewById(R.id.btnStart);
			this.playButton = (ImageButton) this.findViewById(R.id.btnPlay);
			this.audioSeekbar = (SeekBar) this.findViewById(R.id.seekBar);
			this.audioDuration = (TextView) this.findViewById(R.id.total_duration);

			// Attribute values are read from the plain resource namespace. When they are absent, or
			// the view is built in code without attributes, messageId becomes MESSAGE_ID_NOT_SET and
			// audioLength becomes 0, which can later be replaced through init.
			messageId = attributeSet == null ? MESSAGE_ID_NOT_SET : attributeSet.getAttributeIntValue(namespace, "messageId", MESSAGE_ID_NOT_SET);
			audioLength = attributeSet == null ? 0 : attributeSet.getAttributeFloatValue(namespace, "audioLength", 0);

			final LinearLayout messageAudioAttachRow = (LinearLayout) this.findViewById(R.id.message_audio_attach_row);
			final LinearLayout messageAudioPlayRow = (LinearLayout) this.findViewById(R.id.message_audio_play_row);

			messageAudioAttachRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					messageAudioPlayRow.setVisibility(View.VISIBLE);
					view.setVisibility(View.GONE);
					playRecording();
				}
			});

			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					messageAudioPlayRow.setVisibility(View.VISIBLE);
					messageAudioAttachRow.setVisibility(View.GONE);
					playRecording();
				}
			});

			// Listener for play button
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playRecording();
				}

			});

			// Listener for the seek bar
			audioSeekbar.setOnSeekBarChangeListener(this);
			mInitialized = true;
		}
	}

	protected void loadView() {

		hasAudio = audioLength > 0;

		if (hasAudio) {
			// The value is truncated, not rounded, so 12.9 becomes 12.
			totalDuration = new Double(audioLength).intValue();

			if (!mediaPlayerInitialized) {
				openPlayer();
			}
		}
		else {
			totalDuration = 0;
		}
	}

	/**
	 * Open the player
	 */
	public void openPlayer() {
		// Loading needs a real message id and a positive audioLength. Otherwise nothing is fetched
		// and mediaPlayer stays null. A load whose result has not reached the handler yet is not
		// started a second time.
		if (loadAudioThread != null && !isLoaded) {
			return;
		}
		if (messageId != MESSAGE_ID_NOT_SET && hasAudio) {
			isLoaded = false;
			loadAudioThread = new HandlerThread("LoadAudioThread");
			loadAudioThread.start();
			loadAudioHandler = new Handler(loadAudioThread.getLooper());

			// Created with no Looper argument, so it binds to the thread running openPlayer (the
			// UI thread when called from a click or init). The player is therefore built and
			// prepared there, off the download thread.
			audioLoadedHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Set before the player is prepared, so mWaitForAudioTask stops polling even
					// when prepare() throws below.
					isLoaded = true;
					String audioPath = (String)msg.obj;
					if (audioPath == null) {
						// The download failed: the page is shown without the player, and play loads
						// the audio again.
						messageAudioListener.onMessageAudioLoaded();
						return;
					}
					try (FileInputStream fis = new FileInputStream(audioPath)) {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setDataSource(fis.getFD());
						mediaPlayer.prepare();
						mediaPlayer.setOnCompletionListener(MessageAudioPlayer.this);
						mediaPlayer.setVolume(1.0f, 1.0f);
						playerTotalDuration = mediaPlayer.getDuration();
						audioSeekbar.setMax(playerTotalDuration);
						// totalDuration is audioLength truncated to an int, taken from the caller
						// rather than the player. The label uses it as-is here, while the progress
						// updates use seconds derived from the player duration.
						int timeRemainingPosition = totalDuration;
						String timeRemaining = PLUtil.formatTimeString(timeRemainingPosition);
						audioDuration.setText(timeRemaining);
						audioSeekbar.setProgress(0);
						// This flag is set only after prepare() and the duration setup succeed.
						// playRecording, closePlayer and the update task all check it before
						// touching mediaPlayer.
						mediaPlayerInitialized = true;
						// There is no null check here, so a listener must be set before openPlayer
						// runs or this call throws after the player is already marked initialized.
						messageAudioListener.onMessageAudioLoaded();
					} catch (IOException e) {

						e.printStackTrace();
						messageAudioListener.onMessageAudioLoaded();
					}
				}
			};

			loadAudioHandler.postAtFrontOfQueue(mLoadAudioTask);
			mHandler.post(mWaitForAudioTask);
		} else {
			PLLog.debug("openPlayer did not create MediaPlayer instance because hasAudio=" + hasAudio + "==0 or MESSAGE_ID_NOT_SET=" + MESSAGE_ID_NOT_SET);
		}
	}

	public void closePlayer() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mediaPlayerInitialized) {
			// The UI update task is removed first so it cannot read the player after release().
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayerInitialized = false;
			isPlaying = false;
			playButton.setImageResource(R.drawable.message_audio_play_button);
		}
	}

	/**
	 * Toggles playback. Pauses if playing; otherwise starts or resumes
	 * playback, or opens the player first if it isn't initialized yet.
	 */
	public void playRecording() {
		if (isPlaying) {
			isPlaying = false;
			playButton.setImageResource(R.drawable.message_audio_play_button);
			// isPlaying is only set after the player started, so mediaPlayer is non-null here.
			mediaPlayer.pause();
			mHandler.removeCallbacks(mUpdateTimeTask);
		} else {
			try {
				if (!mediaPlayerInitialized) {
					// The first press only starts loading the file, and playback does not begin
					// until the user presses again.
					openPlayer();
				} else {
					// Start music
					mediaPlayer.start();
					isPlaying = true;
					// Change Button Image
					playButton.setImageResource(R.drawable.message_audio_pause_button);
					// Update Process bar
					updateProgressBar();
				}
			} catch (IllegalArgumentException | NullPointerException e) {
				e.printStackTrace();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Pause playback. Call playRecording() to resume.
	 */
	public void pauseRecording() {
		if (mediaPlayerInitialized && isPlaying) {
			playButton.setImageResource(R.drawable.message_audio_play_button);
			mediaPlayer.pause();
			isPlaying = false;
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
	}

	/**
	 * Update time position
	 * */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, updateInMilliseconds);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Seeking is applied when tracking stops.
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress is in milliseconds because setMax was given the player duration. The label is
		// refreshed even before the player exists.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int newPosition = seekBar.getProgress();
		// update the duration
		int timeRemainingPosition = (playerTotalDuration - newPosition)/1000;
		String timeRemaining = PLUtil.formatTimeString(timeRemainingPosition);
		audioDuration.setText(timeRemaining);
		if (mediaPlayerInitialized) {
			// Update media player current position
			mediaPlayer.seekTo(newPosition);
			// update timer progress again
			updateProgressBar();
		}
	}

	/**
	 * When the song is complete , it will call this callback
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		playButton.setImageResource(R.drawable.message_audio_play_button);
		isPlaying = false;
		audioSeekbar.setProgress(0);
		// update the duration to the total duration
		int timeRemainingPosition = totalDuration;
		String timeRemaining = PLUtil.formatTimeString(timeRemainingPosition);
		audioDuration.setText(timeRemaining);

	}

	/**
	 * The values are stored before loadView, which opens the player only when audioLength is above
	 * 0 and no player is initialized yet.
	 */
	public void init(int messageId, double audioLength) {
		this.messageId = messageId;
		this.audioLength = audioLength;
		loadView();
	}
}
