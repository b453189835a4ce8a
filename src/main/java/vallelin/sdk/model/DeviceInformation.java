package vallelin.sdk.model;

import android.content.Context;

/**
 * DeviceInformation interface description.
 * 
 * <p>DeviceInformation is responsible for retrieving information about the device
 * for the purpose of reporting individual device metrics.
 * 
 */
public interface DeviceInformation {

	/**
	 * Returns a device identifier.
	 * @param context Context of the Android application.
	 * @return Returns a String, the device identifier.
	 */
	public String getIdentifier(Context context);

	/**
	 * Returns a device identifier for the given Android version.
	 * @param context Context of the Android application.
	 * @param buildSDK Android OS Build SDK version to test against.
	 * @return Returns a String, the device identifier.
	 */
	public String getIdentifier(Context context, int buildSDK);

	/**
	 * Returns the connection type being used.
	 * @param context Context
	 * @return Returns the connection type (example: WIFI)
	 */
	public String getConnectionType(Context context);

	/**
	 * Returns whether there is a connection to the Internet.
	 * @param context Context of the Android application.
	 * @return Returns true if there is an Internet connection, false otherwise.
	 */
	public boolean hasInternetConnection(Context context);

	/**
	 * Returns the name of the platform used (Android).
	 * @return Returns the name of the platform used (Android).
	 */
	public String getPlatform();

	/**
	 * Returns the type of the device.
	 * @return Returns the type of the device.
	 */
	public String getDeviceType();

	/**
	 * Returns the name of the device (example:"Droid")
	 * @return Returns the name of the device (example:"Droid")
	 */
	public String getDeviceName();

	/**
	 * Returns the mobile service provider (like AT&T, T-Mobile, etc).
	 * @param context Context of the Android application.
	 * @return Returns the mobile service provider (like AT&T, T-Mobile, etc).
	 */
	public String getCarrier(Context context);

	/**
	 * Returns false if there is no supported microphone in phone, true otherwise.
	 * @return Returns false if there is no supported microphone in phone, true otherwise.
	 */
	public boolean inputAvailable();

	/**
	 * Returns the name of the audio route being used (examples: "Wired Headset", "Phone").
	 * @return Returns the name of the audio route being used (examples: "Wired Headset", "Phone").
	 */
	public String getAudioRouteDeviceName();

	/**
	 * Returns whether or not the device has a phone number assigned to it.
	 * @return Returns true if the phone has a phone number assigned to it, false otherwise (Ex: a tablet).
	 */
	public boolean phoneSupportsCalls();

	/**
	 * Sets the adId.
	 * @param id The external identifier.
	 */
	public void setAdId(String id);
}
