/*
 * Three constants naming how an ad is presented.
 */
package vallelin.sdk.model;

public enum AdDisplayType {
	INTERSTITIAL, IN_TUNER, AUDIO_ONLY,
}
