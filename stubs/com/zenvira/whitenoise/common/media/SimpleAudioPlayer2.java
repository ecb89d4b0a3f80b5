// Replacement for the maker's library class com.zenvira.whitenoise.common.media.SimpleAudioPlayer2, written from its callers.
package com.zenvira.whitenoise.common.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * {@link SimpleMediaPlayer} over android.media.MediaPlayer. Callbacks from play()/stop() run on
 * the caller's thread; end, buffering and error callbacks on the main thread (or the looper of the
 * thread that prepared the player). The listener is always called outside this player's lock.
 */
public class SimpleAudioPlayer2 extends SimpleMediaPlayer {

	private static final String TAG = "SimpleAudioPlayer2";

	private final Object lock = new Object();
	private MediaPlayer player;
	private boolean prepared = false;
	private boolean playing = false;
	private float volume = 1.0f;

	/**
	 * A new player. The context and appName (the user agent of streaming backends) are not needed
	 * to play local files.
	 */
	public static SimpleMediaPlayer newPlayer(Context context, String appName) {
		return new SimpleAudioPlayer2();
	}

	private SimpleAudioPlayer2() {
	}

	@Override
	public boolean prepare(String localPath, int startPosition) {
		releasePlayer();
		if (localPath == null || localPath.isEmpty()) {
			return false;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			mp.setDataSource(localPath);
			mp.setOnCompletionListener(this::onCompletion);
			mp.setOnErrorListener(this::onError);
			mp.setOnInfoListener(this::onInfo);
			mp.prepare();
			if (startPosition > 0) {
				mp.seekTo(startPosition);
			}
			mp.setVolume(volume, volume);
		} catch (Exception e) {
			Log.e(TAG, "Failed to prepare " + localPath + ": " + e.getMessage());
			mp.release();
			PlayerListener l = getListener();
			if (l != null) {
				l.onPlayException(this, e);
			}
			return false;
		}
		synchronized (lock) {
			player = mp;
			prepared = true;
			playing = false;
		}
		return true;
	}

	@Override
	public void play() {
		Exception failure = null;
		boolean started = false;
		synchronized (lock) {
			if (player == null || !prepared || playing) {
				return;
			}
			try {
				player.start();
				playing = true;
				started = true;
			} catch (IllegalStateException e) {
				failure = e;
			}
		}
		PlayerListener l = getListener();
		if (l != null) {
			if (started) {
				l.onPlayStarted(this);
			}
			else {
				l.onPlayException(this, failure);
			}
		}
	}

	@Override
	public void stop() {
		boolean stopped = false;
		synchronized (lock) {
			if (player != null && playing) {
				try {
					player.stop();
				} catch (IllegalStateException e) {
					Log.w(TAG, "stop: " + e.getMessage());
				}
				playing = false;
				// a stopped MediaPlayer must be prepared again before it can play
				prepared = false;
				stopped = true;
			}
		}
		PlayerListener l = getListener();
		if (stopped && l != null) {
			l.onPlayStopped(this);
		}
	}

	@Override
	public void release() {
		releasePlayer();
		setListener(null);
	}

	private void releasePlayer() {
		MediaPlayer mp;
		synchronized (lock) {
			mp = player;
			player = null;
			prepared = false;
			playing = false;
		}
		if (mp != null) {
			mp.release();
		}
	}

	@Override
	public boolean isPlaying() {
		synchronized (lock) {
			return player != null && playing;
		}
	}

	@Override
	public float getVolume() {
		synchronized (lock) {
			return volume;
		}
	}

	@Override
	public void setVolume(float volume) {
		float v = Math.max(0f, Math.min(1f, volume));
		synchronized (lock) {
			this.volume = v;
			if (player != null) {
				try {
					player.setVolume(v, v);
				} catch (IllegalStateException e) {
					Log.w(TAG, "setVolume: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public int getDuration() {
		synchronized (lock) {
			if (player == null || !prepared) {
				return -1;
			}
			try {
				return player.getDuration();
			} catch (IllegalStateException e) {
				return -1;
			}
		}
	}

	@Override
	public int getCurrentPosition() {
		synchronized (lock) {
			if (player == null) {
				return 0;
			}
			try {
				return player.getCurrentPosition();
			} catch (IllegalStateException e) {
				return 0;
			}
		}
	}

	private void onCompletion(MediaPlayer mp) {
		synchronized (lock) {
			if (mp != player || !playing) {
				return;
			}
			playing = false;
		}
		PlayerListener l = getListener();
		if (l != null) {
			l.onPlayEnded(this);
		}
	}

	private boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized (lock) {
			if (mp != player) {
				return true;
			}
			playing = false;
			prepared = false;
		}
		PlayerListener l = getListener();
		if (l != null) {
			l.onPlayException(this, new Exception("Media player error " + what + " (" + extra + ")"));
		}
		// handled: no completion callback follows an error
		return true;
	}

	private boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mp == player) {
			PlayerListener l = getListener();
			if (l != null) {
				l.onPlayBuffering(this);
			}
		}
		return false;
	}
}
