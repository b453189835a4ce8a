package vallelin.sdk.util;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.Error;

/**
 * Class encompassing static helper methods to play queued audio cues.
 *
 */
@SuppressWarnings("deprecation")
public class AudioUtil {

    /**
     * AudioHandler for responsible for playing it, and telling listeners
     * when it is done.
     */
    private static class AudioHandler implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        /**
         * Callback which can be triggered by the MediaPlayer
         * when the sound file is done, or there is an error.
         */
        private AudioCallback callback;

        /**
         * MediaPlayer responsible for operating the file on the system.
         */
        private MediaPlayer player;

        /**
         * Create a new AudioHandler.
         * @param player MediaPlayer responsible for playing the file.
         * @param callback AudioCallback for any listeners.
         */
        public AudioHandler(MediaPlayer player, AudioCallback callback) {
            this.callback = callback;
            this.player = player;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Each MediaPlayer is released after one use, so a handler can never be played twice.
            // Releasing before donePlaying frees this player before the next queued cue starts.
            mediaPlayer.reset();
            mediaPlayer.release();
            donePlaying();

            // The caller's callback runs after the next queued cue has already been started.
            if (callback != null) {
                callback.onCompletion();
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            mediaPlayer.reset();
            mediaPlayer.release();
            donePlaying();
            String errorMessage = "ErrorCode: " + what + " ErrorCodeExtra: " + extra;
            ExceptionUtil.logError(AudioUtil.class, errorMessage);
            XappAds.getInstance().getLogglyService().logE(AudioUtil.class.getName() + "MediaPlayer on error",
                    "91", Error.ERROR_CODE_AD_PLAYBACK, "An error occured when isPlaying audio. Media player error codes. What: " + what + " extra: " + extra);

            if (callback != null) {
                callback.onError(errorMessage);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion and the queue advances only once.
            return true;
        }

        /**
         * play the audio.
         */
        private void play() {
            // Listeners are attached before start so that completion or an error from a very short
            // cue is not missed.
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            player.start();
        }
    }

    /**
     * Must override called for any callback when a
     * utterance/sound effect completes.
     */
    public static abstract class AudioCallback {
        /**
         * called by the play method once the cue is done.
         */
        public void onCompletion() { }

        /**
         * called by the play method once when there is an error playing the audio cue.
         * @param errorMessage String describing the error.
         */
        public void onError(String errorMessage) { }
    }

    /** The AudioHandler currently playing, or null if none. */
    private static AudioHandler currentAudio;

    /** The MediaPlayer most recently created for a resource. */
    private static MediaPlayer player;

    /** TAG generated for this class for debugging. */
	private static final String TAG = AudioUtil.class.getName();

	/**
	 * Actual queue that holds the audio files
	 * that are to be played after the current file is done.
	 */
	private static List<AudioHandler> audioQueue = new ArrayList<AudioHandler>();

	/**
	 * Non-queued operations atomically removal of item at top of queue,
	 * which becomes the current audio.
	 * @return AudioHandler item on top of the queue, or <code>null</code>
	 * if the queue is empty.
	 */
	private synchronized static AudioHandler dequeue() {
		if (audioQueue.size() == 0) {
			return null;
		}
		// currentAudio is set as soon as an item is taken from the queue. isPlaying() stays true
		// from this point until donePlaying clears it.
		currentAudio = audioQueue.remove(0);
		return currentAudio;
	}

	/**
	 * Non-queued operation to add new AudioHandler
	 * to bottom of the queue.
	 * @param audioInfo AudioHandler to be played later.
	 */
	private synchronized static void enqueue(AudioHandler audioInfo) {
		audioQueue.add(audioInfo);
	}

    /**
     * Synchronized operation responsible for
     * identify if there is currently a MediaPlayer
     * in operation.
     *
     * @return true if there is an audio file currently being played.
     */
	private synchronized static boolean isPlaying() {
		return currentAudio != null;
	}

	/**
	 * Once the current audio is done playing, the queue can be polled again.
	 */
	private synchronized static void donePlaying() {
		currentAudio = null;
		playNext();
	}

	/**
	 * Plays the audio cue at the specified resource, and
	 * invokes the callback method when it completes.
	 * @param resource the raw resource in the resource to play.
	 * @param callback AudioCallback which can be invoked when it completes.
	 */
	public static void playResource(int resource, AudioCallback callback) {
		Logger.d(TAG, "Play audio Resource: " + resource);

		// The static player field is overwritten on every call; each handler keeps its own
		// reference.
		player = MediaPlayer.create(XappAds.getInstance().getApplicationContext(), resource);

		Logger.d(TAG, "Volume: " + XappAds.getInstance().getAudioManager()
				.getStreamVolume(XappAds.getInstance().getAudioManager().getMode()));

		enqueue(new AudioHandler(player, callback));

		// Cues play in first-in, first-out order. A new cue starts immediately only when nothing
		// is current; otherwise donePlaying picks it up later.
		if (!isPlaying()) {
			playNext();
		}
	}

	/**
	 * Plays the next audio file on the queue.
	 * If there is no audio file on the queue then nothing further happens.
	 */
	private static void playNext() {
		// An empty queue leaves currentAudio null, which lets the next playResource start at once.
		AudioHandler audio = dequeue();
		if (audio != null) {
			audio.play();
		}
	}
}
