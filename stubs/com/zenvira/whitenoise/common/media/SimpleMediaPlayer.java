// Replacement for the maker's library class com.zenvira.whitenoise.common.media.SimpleMediaPlayer, written from its callers.
package com.zenvira.whitenoise.common.media;

/**
 * A minimal player of one local audio file: prepare, play, stop, volume and position, with
 * callbacks to a {@link PlayerListener}. Make one with {@link SimpleAudioPlayer2#newPlayer}.
 */
public abstract class SimpleMediaPlayer {

	/**
	 * Playback events. onPlayStopped: stopped before the end by {@link #stop()}; onPlayEnded:
	 * reached the end. A listener may release the player from inside a callback.
	 */
	public interface PlayerListener {
		void onPlayBuffering(SimpleMediaPlayer player);

		void onPlayEnded(SimpleMediaPlayer player);

		void onPlayException(SimpleMediaPlayer player, Exception err);

		void onPlayStarted(SimpleMediaPlayer player);

		void onPlayStopped(SimpleMediaPlayer player);
	}

	private volatile PlayerListener listener;

	/** null removes the listener. */
	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	protected PlayerListener getListener() {
		return listener;
	}

	/**
	 * Loads a local file synchronously, ready to {@link #play()} from startPosition (ms).
	 *
	 * @return false when the file cannot be played.
	 */
	public abstract boolean prepare(String localPath, int startPosition);

	public abstract void play();

	public abstract void stop();

	public abstract void release();

	public abstract boolean isPlaying();

	/** 0..1. */
	public abstract float getVolume();

	/** 0..1. */
	public abstract void setVolume(float volume);

	/** Length in ms; negative when unknown. */
	public abstract int getDuration();

	/** Position in ms. */
	public abstract int getCurrentPosition();
}
