/*
 * Holds an audio ad. load() checks that it runs on the library's background thread, normalizes the
 * URL and downloads it to a file through HttpUtil; the download callback sets mediaFile and
 * loaded. playContinuously and playWithCompletion both go through playImpl, which requires loaded
 * to be true, releases any earlier player, prepares a new one from the file and starts it, looping
 * or not. The completion listener releases that player and clears mediaPlayer and resumeCallback,
 * so pause, resume, stop and reset act only on the player from the latest play call.
 */
package vallelin.sdk.model;

import android.media.MediaPlayer;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.util.HttpUtil;
import vallelin.sdk.util.Logger;

/**
 * Audio ad resource that downloads to a file on disk and plays it through a MediaPlayer built anew
 * on each play call, which releases the one before.
 */
public class AdAudio extends AdResource {
	private static final String TAG = AdAudio.class.getName();

	/**
	 * Null before the first play and after playback completes; each play call replaces it.
	 */
	private MediaPlayer mediaPlayer;
	private File mediaFile;
	/**
	 * Holds the callback from the latest play call, and resume() reads non-null as a player to
	 * restart. playContinuously passes null, so resume returns false during looping playback.
	 */
	private ICallback resumeCallback;
	/**
	 * Set only by a successful download; nothing in this class sets it back to false.
	 */
	private boolean loaded;

	public AdAudio(String urlString) {
		super(urlString);
	}
	
	/**
	 * Returns the position as a ms offset
	 */
	public int getPosition() {
		Logger.d(TAG, "mediaplayer: " + mediaPlayer);
		int position = 0;
		// Gives 0 when there is no player or its position is zero or less.
		if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0) {
			Logger.d(TAG, "mediaplayer position: " + this.mediaPlayer.getDuration() + " " +this.mediaPlayer.getCurrentPosition());
			position = mediaPlayer.getCurrentPosition();
		}
		return position;
	}

	@Override
	public AdResource load(int timeout, final ICallback<Boolean> callback) {
		throwIfNotOnBackground();
		final long startTime = System.currentTimeMillis();
		// cleanupUrl returns null when the URL can be neither accepted as is nor rebuilt, and that
		// ends the load with an error.
		String urlStr = cleanupUrl(getUrlString());
		if (urlStr == null) {
			Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "InvalidUrl: " + urlStr).call(callback);
			return this;
		}
		
		// Returns at once and the result arrives through these callbacks, so the returned object
		// is not yet loaded.
		HttpUtil.getAndSaveFileAsynchronously(urlStr, new ICallback<File>() {
			
			@Override
			public void onComplete(File object) {
				// Both fields are set before the callback runs, so its handler can call play right
				// away.
				mediaFile = object;
				loaded = true;
				callback.onComplete(true);
				Logger.d(AdResource.class.getName(), "Done loading Ad Audio: " + (System.currentTimeMillis() - startTime));
			}
			
			@Override
			public void onError(Error error) {
				Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, error).call(callback);
			}
		});
		
		return this;
	}

	/***************************************************************************
	 * Playback
	 ***************************************************************************/

	public void playContinuously() {
		playImpl(true, null);
	}

	/**
	 * The callback gets onComplete(null) when playback ends, or an error if setup or the player
	 * fails.
	 */
	public void playWithCompletion(ICallback<Void> completionCallback) {
		playImpl(false, completionCallback);
	}
	
	private void playImpl(boolean loop, final ICallback<Void> callback) {
		throwIfNotOnBackground();
		Logger.d(TAG, "play mediaplayer: " + mediaPlayer + ". mediaFile: " + mediaFile);
		if (!loaded) {
			Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, 
					"Trying to call play on audio that has not finished loading or had errors on load.")
					.call(callback);
		} else {
			// Kept for resume(); cleared again when playback completes.
			resumeCallback = callback;
			if (mediaPlayer != null) {
				// Only one player exists at a time. After a completion this is skipped, because
				// the listener has already released the player and nulled the field.
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();

			FileInputStream fis;
			try {
				fis = new FileInputStream(mediaFile);
				FileDescriptor fd = fis.getFD();

				try {
					// Plays the whole file: offset 0, and the file size in bytes as the length.
					mediaPlayer.setDataSource(fd, 0, mediaFile.length());
				} catch (IOException e) {
					Error.handle(Error.ERROR_CODE_AD_PLAYBACK,
							"Failed to load " + mediaFile.getName() + ".  Are you sure your Audio file is a valid format?").call(
									callback);
					return;
				} finally {
					// The stream can be closed as soon as setDataSource returns. The finally block
					// closes it on the failure path too.
					fis.close();
				}

				// prepare() is synchronous, so start() below always runs on a prepared player.
				mediaPlayer.prepare();
			} catch (FileNotFoundException e) {
				Error.handle(Error.ERROR_CODE_AD_PLAYBACK, e, "Failed to load " + mediaFile.getName()).call(callback);
				return;
			} catch (IOException e) {
				Error.handle(Error.ERROR_CODE_AD_PLAYBACK, e, "Failed to prepare " + mediaFile.getName()).call(callback);
				return;
			}
			
			// Listeners are attached only after a successful prepare, so setup failures are
			// reported through the catch blocks instead.
			mediaPlayer.setOnErrorListener(new OnErrorListener(callback));
			mediaPlayer.setOnCompletionListener(new OnCompletionListener(callback));

			// When looping is on, MediaPlayer does not fire the completion listener, so a looping
			// player stays in place until the next play call.
			mediaPlayer.setLooping(loop);
			mediaPlayer.start();
		}
	}

	/**
	 * Returns 0 when there is no player, which includes any time after playback completes.
	 */
	public int getDuration() {
		int duration = 0;
		if (mediaPlayer != null) {
			try {
				Logger.v(TAG, "Duration of current mediaPlayer: " + mediaPlayer.getDuration());
				duration = mediaPlayer.getDuration();
			} catch (IllegalStateException e) {
				Error.handle(Error.ERROR_CODE_AD_PLAYBACK, "Illegal State Exception in getDuration().  The media player was not properly initialized.  Returning 0 for duration");
			}
		} else {
			Logger.d(TAG, "MediaPlayer is null.");
		}

		return duration;
	}

	@Override
	public boolean loaded() {
		return loaded;
	}

	/**
	 * Returns the URL unchanged when URLUtil accepts it. Otherwise it rebuilds the URL with the
	 * multi-argument URI constructor, which quotes illegal characters; for example, a path "/a
	 * b.mp3" becomes "/a%20b.mp3". Any exception gives null.
	 */
	private String cleanupUrl( String urlStr ) {
		if ( URLUtil.isValidUrl(urlStr) ) {
			return urlStr;
		} else {
			try {
				URL url = new URL(urlStr);
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url
						.getPath(), url.getQuery(), url.getRef());
				return uri.toString();
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Any exception from a player in a bad state counts as not playing.
	 */
	public boolean isPlaying() {
		try {
			return mediaPlayer != null && mediaPlayer.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	// onComplete will not be called back!!
	public void pause() {
		// The player and resumeCallback are both kept, so resume() can restart playback from the
		// same position.
		try {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false without touching the player when no completion callback is pending. That
	 * covers looping playback and playback that has finished.
	 */
	public boolean resume() {
		if(resumeCallback == null) {
			return false;
		} else {
			mediaPlayer.start();
			return true;
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
	
	/**
	 * Sends the player back to its idle state; the next play call builds a fresh player either
	 * way.
	 */
	public void reset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
	}
	
	/**
	 * Reports player errors to the callback of the play call that built this player.
	 */
	private class OnErrorListener implements MediaPlayer.OnErrorListener {
		private ICallback<Void> callback;


		public OnErrorListener(ICallback<Void> callback) {
			this.callback = callback;
		}

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			String errorMsg = "OnErrorListener URL: " 
					+ urlString 
					+ " What: " + what + " Extra: " + extra;
			
			Error.handle(Error.ERROR_CODE_AD_PLAYBACK, errorMsg).call(callback);
			// Returning false makes MediaPlayer also call the completion listener, which then
			// releases the player and completes the callback.
			return false;
		}
	}

	private class OnCompletionListener implements MediaPlayer.OnCompletionListener {

		private ICallback<Void> callback;

		public OnCompletionListener(ICallback<Void> callback) {
			this.callback = callback;
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// A released player cannot be reused; the next play call creates a new one. Until
			// then there is no player to stop, ask or resume.
			mediaPlayer.reset();
			mediaPlayer.release();
			// The listener's parameter hides the outer field, so the outer instance's field has to
			// be cleared explicitly.
			AdAudio.this.mediaPlayer = null;
			resumeCallback = null;
			
			if (this.callback == null) {
				return;
			} else {
				this.callback.onComplete(null);
			}
		}
	}

}
