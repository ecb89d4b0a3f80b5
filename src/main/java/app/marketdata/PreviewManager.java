/*
 * Plays short audio previews through a singleton that holds at most one current player and one
 * fading player. Starting a preview moves the current player into the fading slot. A 100 ms Timer
 * then posts adjustVolumes to the main thread: each tick lowers the fading player until it is
 * released, and shapes the current player with half-second fade-in and fade-out ramps, capped at
 * the chosen volume. Player callbacks go through onPlayerDone, which releases finished players,
 * stops the timer once both slots are empty and reports stops. Listener events are posted to the
 * main looper, and swaps of the player fields happen under lock.
 */
package app.marketdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.media.SimpleAudioPlayer2;
import com.zenvira.whitenoise.common.media.SimpleMediaPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewManager implements SimpleMediaPlayer.PlayerListener {

    /**
     * Holds the application context, so the long-lived singleton does not keep a shorter-lived
     * context alive.
     */
    private Context context;
    /**
     * Read inside runnables posted to the main thread, so add and remove calls show up at delivery
     * time, not at post time.
     */
    private ArrayList<PreviewListener> listeners;
    private SimpleMediaPlayer currentPlayer;
    /**
     * The previous preview, losing volume each tick until it reaches zero or stops playing, and
     * then released.
     */
    private SimpleMediaPlayer fadingPlayer;
    private Timer fadeTimer;

    /**
     * Upper bound for the current player's volume, kept within 0 to 1 by setVolumeLevel.
     */
    private float volume = 0.5f;
    /**
     * Guards swaps and releases of the two player fields; the simple field reads outside it do not
     * take it.
     */
    private final Object lock = new Object();

    private static PreviewManager instance;

    /**
     * Each preview gets a fresh player, labelled with the app name.
     */
    private SimpleMediaPlayer createPlayer() {
        String appName = Utils.getAppName(context);
        return SimpleAudioPlayer2.newPlayer(context, appName);
    }

    /**
     * Detaches the listener before stopping, so this manager gets no more callbacks from a player
     * it is discarding.
     */
    private void releasePlayer(SimpleMediaPlayer player) {
        if (player != null) {
            Log.d("PreviewManager", "Stopping and releasing player.");
            player.setListener(null);

            if (player.isPlaying()) {
                player.stop();
            }

            player.release();
        }
    }

    /**
     * Runs once per timer tick. Example: a fading player at 0.5 reaches zero after about five
     * ticks, or roughly 500 ms, and is then released. For the current player with volume 0.5,
     * position 0.2 s gives target 0.5 × 0.4 = 0.2. On a 3 s clip, position 2.8 s leaves 0.2 s,
     * also giving 0.2.
     */
    private void adjustVolumes() {

        if (fadingPlayer != null) {
            float update = fadingPlayer.getVolume() - 0.1f;
            if (update <= 0.0f || !fadingPlayer.isPlaying()) {
                Log.d("PreviewManager", "Stopping inactive player.");
                synchronized (lock) {
                    releasePlayer(fadingPlayer);
                    fadingPlayer = null;
                }
            } else {
                fadingPlayer.setVolume(update);
            }
        }

        if (currentPlayer != null) {
            float target = volume;

            float duration = currentPlayer.getDuration() / 1000.0f;
            // A negative duration, meaning it is not yet known, is treated as 5 s, so the fade-out
            // ramp does not start early.
            if (duration < 0.0f) {
                duration = 5.0f;
            }

            float position = currentPlayer.getCurrentPosition() / 1000.0f;
            if (position < 0.0f) {
                position = 0.0f;
            }

            float remaining = duration - position;
            if (position < 0.5f) {
                float multiplier = (position * 2.0f);
                target *= multiplier;
                // At position 0 the ramp would give 0; the 0.01 floor keeps a just-started player
                // audible.
                if (target < 0.01f)
                    target = 0.01f;
            } else if (remaining < 0.5f) {
                target *= (remaining * 2.0f);
            }

            if (target > volume)
                target = volume;

            // Calls setVolume only when the value changes, which skips the call on most ticks in
            // the middle of the clip.
            if (currentPlayer.getVolume() != target) {
                currentPlayer.setVolume(target);
            }
        }
    }

    /**
     * When done is true, whichever slot holds the player is released and cleared. A finished
     * fading player has already been cleared by the time of the check below, so it is still
     * reported. Only an early stop from a player still in the fading slot goes unreported.
     */
    private void onPlayerDone(SimpleMediaPlayer player, boolean done) {

        if (done) {
            synchronized (lock) {
                if (fadingPlayer == player) {
                    releasePlayer(fadingPlayer);
                    fadingPlayer = null;
                } else if (currentPlayer == player) {
                    releasePlayer(currentPlayer);
                    currentPlayer = null;
                }
            }
        }

        if (fadingPlayer == null && currentPlayer == null) {
            stopFadeTimer();
        }

        if (player != fadingPlayer) {
            notifyListeners(kEvent_Stopped, done);
        }
    }

    /**
     * kEvent_Started and kEvent_Playing both end up in onPreviewStarted, because notifyListeners
     * treats every event other than kEvent_Stopped as a start.
     */
    private static final int kEvent_Stopped = 0;
    private static final int kEvent_Started = 1;
    private static final int kEvent_Playing = 2;

    /**
     * Builds a new Handler for each call; null entries in the list are skipped.
     */
    private void notifyListeners(final int event, final boolean isComplete) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    PreviewListener l = listeners.get(i);
                    if (l != null) {
                        if (event == kEvent_Stopped) {
                            l.onPreviewStopped(isComplete);
                        } else {
                            l.onPreviewStarted();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public synchronized static PreviewManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreviewManager(context);
        }

        return instance;
    }

    private PreviewManager(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null.");

        this.context = context.getApplicationContext();
        this.listeners = new ArrayList<>();

        Log.d("PreviewManager", "Initialized PreviewManager.");
    }

    /**
     * Replaces any running timer. The task fires at once and then every 100 ms on the Timer
     * thread. It posts each tick to the main looper, so adjustVolumes runs on the main thread.
     */
    private void startFadeTimer() {

        stopFadeTimer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustVolumes();
                    }
                });
            }
        };

        fadeTimer = new Timer();
        fadeTimer.scheduleAtFixedRate(task, 0, 100L);
    }

    /**
     * Ticks that are already posted to the main looper can still run once after the timer is
     * cancelled.
     */
    private void stopFadeTimer() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
        }
    }

    public void addListener(PreviewListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * A player that is already fading is cut to silence and released at once, so only one fade
     * runs at a time. The current player then becomes the fading one, with its volume capped at
     * 0.5 so the fade lasts about five ticks. The timer restarts only if something is fading.
     */
    public void fadeOutPreview() {

        stopFadeTimer();

        synchronized (lock) {
            if (fadingPlayer != null) {
                fadingPlayer.setListener(null);
                fadingPlayer.setVolume(0);
                releasePlayer(fadingPlayer);
                fadingPlayer = null;
            }

            if (currentPlayer != null) {

                Log.d("PreviewManager", "Fading out current preview.");

                fadingPlayer = currentPlayer;
                currentPlayer = null;

                if (fadingPlayer.getVolume() > 0.5f) {
                    fadingPlayer.setVolume(0.5f);
                }
            }
        }

        if (fadingPlayer != null) {
            startFadeTimer();
        }
    }

    /**
     * Counts only the current player; a preview that is fading out does not count.
     */
    public boolean isPreviewPlaying() {
        return (currentPlayer != null && currentPlayer.isPlaying());
    }

    /**
     * Needs both the remote flag and the local preference, which defaults to false.
     */
    public boolean isPreviewAudioEnabled() {
        PreferenceStore store = PreferenceStore.defaultStore(context);
        boolean pref = store.getBool("chatter_preview_audio", false);
        return (isPreviewEnabled() && pref);
    }

    /**
     * Listeners get the started event before prepare runs, so they see it even when prepare fails;
     * a failed prepare then releases the player and sends them a stopped event.
     */
    public void playPreview(String dataPath) {

        // A null or empty path returns without notifying listeners and without fading the current
        // preview.
        if (dataPath == null || dataPath.length() == 0) {
            Log.e("PreviewManager", "Attempted to play invalid path.");
            return;
        }

        Log.d("PreviewManager", "Playing preview from path: " + dataPath);

        // Must come before the new player is created, because it moves the old current player into
        // the fading slot.
        fadeOutPreview();

        notifyListeners(kEvent_Started, false);

        synchronized (lock) {
            currentPlayer = createPlayer();
            currentPlayer.setListener(this);
            if (currentPlayer.prepare(dataPath, 0)) {
                // Starts silent; the timer, which onPlayStarted starts, ramps the volume up from
                // the 0.01 floor.
                currentPlayer.setVolume(0.0f);
                currentPlayer.play();
            } else {
                Log.e("PreviewManager", "Preview player has failed to prepare.");
                releasePlayer(currentPlayer);
                currentPlayer = null;
                notifyListeners(kEvent_Stopped, false);
            }
        }
    }

    /**
     * Defaults to true when the remote config has no value.
     */
    public boolean isPreviewEnabled() {
        return RemoteConfigHelper.sharedInstance(context).boolForKey("chatter_preview", true);
    }

    public void removeListener(PreviewListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    /**
     * Example: 1.5 becomes 1.0 and -0.2 becomes 0. The new cap takes effect on the next timer
     * tick.
     */
    public void setVolumeLevel(float level) {

        if (level > 1.0f)
            level = 1.0f;
        if (level < 0.0f)
            level = 0;

        volume = level;
    }

    @Override
    public void onPlayBuffering(SimpleMediaPlayer player) {

    }

    @Override
    public void onPlayEnded(SimpleMediaPlayer player) {
        Log.d("PreviewManager", "Preview player has reached end of stream.");
        onPlayerDone(player, true);
    }

    @Override
    public void onPlayException(SimpleMediaPlayer player, Exception err) {
        Log.e("PreviewManager", "Preview player has failed with exception: " + err.getMessage());
    }

    @Override
    public void onPlayStarted(SimpleMediaPlayer player) {
        Log.d("PreviewManager", "Preview player has started.");
        notifyListeners(kEvent_Playing, false);
        startFadeTimer();
    }

    @Override
    public void onPlayStopped(SimpleMediaPlayer player) {
        Log.d("PreviewManager", "Preview player has stopped early.");
        onPlayerDone(player, false);
    }

    /**
     * Releases both slots and sends one stopped event, even when nothing was playing.
     */
    public void stopAllPreviews() {
        Log.d("PreviewManager", "Stopping all previews.");
        stopFadeTimer();
        synchronized (lock) {
            if (currentPlayer != null) {
                releasePlayer(currentPlayer);
                currentPlayer = null;
            }

            if (fadingPlayer != null) {
                releasePlayer(fadingPlayer);
                fadingPlayer = null;
            }
        }

        notifyListeners(kEvent_Stopped, false);
    }

    public interface PreviewListener {
        void onPreviewStarted();
        void onPreviewStopped(boolean isComplete);
    }

}
