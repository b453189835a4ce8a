package vallelin.sdk.callbacks;

import vallelin.sdk.XappAds;

/**
 * This class should be used internally to track callbacks. The default behavior of various callback methods is to be used in certain cases even by external clients
 * 
 */
public abstract class AdAudioCallback implements ICallback<Void> {

	/**
	 * Default for subclasses: writes the error message and code onto the current ad result, then
	 * cancels the advertisement.
	 */
	@Override
	public void onError(vallelin.sdk.model.Error error) {

		XappAds.getInstance().getAdDirector().getAdDirectorContext()
				.getCurrentAdResult().setErrorMessage(error.getMessage());
		XappAds.getInstance().getAdDirector().getAdDirectorContext()
				.getCurrentAdResult().setErrorCode(error.getCode());
		XappAds.getInstance().getAdDirector().cancelAdvertisement();

	}

}
