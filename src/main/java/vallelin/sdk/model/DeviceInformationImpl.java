/*
 * Gathers device facts from Android system services: a persisted device identifier, network type,
 * carrier, model, microphone support, the current audio route and whether a phone number is
 * present. The constructor asks the Bluetooth adapter for a headset profile proxy. Its listener
 * stores the proxy in a static field, which getAudioRouteDeviceName later uses to name connected
 * headset devices. The identifier is cached both in a static field and in private
 * SharedPreferences, so all instances share it and it survives restarts.
 */
package vallelin.sdk.model;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import vallelin.sdk.XappAds;

public class DeviceInformationImpl implements DeviceInformation {
  private static final String TAG = DeviceInformationImpl.class.getName();
  /**
   * Public and static; each getCarrier call overwrites it with the raw operator name, which may be
   * empty.
   */
  public static String carrier = "unknown";
  /**
   * Static, so every instance shares one identifier.
   */
  private static String adId;
  private String connectedAudioAccesoryType;
  private static String XAPP_DEVICE_ID_FILE = "XAPP_DEVICE_ID_FILE";
  private static String XAPP_DEVICE_ID_PREFS_KEY = "XAPP_DEVICE_ID_PREFS_KEY";
  private static String DEFAULT_AUDIO_ROUTE = "Phone";
  private static String FAILED_TO_DETECT_AUDIO_ROUTE = "AUDIO_ROUTE_DETECTION_FAILED";
  /**
   * Read once, when the class loads.
   */
  private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  private static BluetoothHeadset mBluetoothHeadset;
  /**
   * Set when the headset service connects and cleared on disconnect; while it is null, no
   * Bluetooth device name is reported.
   */
  private static BluetoothProfile mBtProfile;

  public DeviceInformationImpl() {
    // getDefaultAdapter() returns null on devices without Bluetooth
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
        && mBluetoothAdapter != null) {
      // The proxy arrives later through the listener, so route queries made early can still see
      // mBtProfile as null.
      mBluetoothAdapter.getProfileProxy(XappAds.getInstance().getApplicationContext(),
          getServiceListener(), BluetoothProfile.HEADSET);
    }
  }

  public String getIdentifier(Context ctx) {
    return getIdentifier(ctx, Build.VERSION.SDK_INT);
  }

  /**
   * Reads the stored identifier and recomputes it only when none is stored or it equals the
   * literal "android_id". From Gingerbread on it uses ANDROID_ID, falling back to Build.SERIAL; on
   * earlier versions it tries the telephony device ID and then a random UUID. The result is
   * written back on every call.
   */
  public String getIdentifier(Context context, int buildSDK) {
    // Fetched up front but used only on the pre-Gingerbread path.
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    final SharedPreferences preferences = context.getSharedPreferences(XAPP_DEVICE_ID_FILE, Context.MODE_PRIVATE);
    adId = preferences.getString(XAPP_DEVICE_ID_PREFS_KEY, null);

    if((adId == null) || ((adId != null) && adId.equals("android_id"))) {
      if(buildSDK >= Build.VERSION_CODES.GINGERBREAD) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // 9774d56d682e549c is a known duplicated ANDROID_ID
        if((androidId != null) && !androidId.equals("9774d56d682e549c")) {
          adId = androidId;
        } else {
          adId = android.os.Build.SERIAL;
        }
      } else {
        if((tm != null) && (tm.getDeviceId() != null)) {
          adId = tm.getDeviceId();
        } else {
          adId = UUID.randomUUID().toString();
        }
      }
    }

    // commit() writes synchronously, so the value is saved before this returns.
    preferences.edit().putString(XAPP_DEVICE_ID_PREFS_KEY, adId).commit();

    return adId;
  }

  public void setAdId(String adId) {
    // adId is static, so this changes it for every instance. It is stored too, so the next
    // getIdentifier call returns it.
    this.adId = adId;
    XappAds.getInstance().getApplicationContext().getSharedPreferences(XAPP_DEVICE_ID_FILE, Context.MODE_PRIVATE).edit().putString(XAPP_DEVICE_ID_PREFS_KEY, adId).commit();
  }
  
  /**
   * Returns UNKNOWN when there is no active network, NO_CONNECTION when one exists but is not
   * connected, and otherwise a label for its type. All five mobile types become WWAN; for example,
   * TYPE_MOBILE_HIPRI gives WWAN. A connected type not listed gives UNKNOWN.
   */
  public String getConnectionType(Context context) {
    final ConnectivityManager cm = (ConnectivityManager)context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni == null ? "UNKNOWN"
        : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI"
            : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_DUMMY ? "DUMMY"
                : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_ETHERNET ? "ETHERNET"
                    : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE ? "WWAN"
                        : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE_DUN ? "WWAN"
                            : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI ? "WWAN"
                                : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE_MMS ? "WWAN"
                                    : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE_SUPL ? "WWAN"
                                        : ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIMAX ? "WIMAX"
                                            : !ni.isConnected() ? "NO_CONNECTION" : "UNKNOWN";
  }

  public boolean hasInternetConnection(Context context) {
    final ConnectivityManager cm = (ConnectivityManager)context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public String getPlatform() {
    return "Android";
  }

  public String getDeviceType() {
    // Build.DEVICE is the device code name, while getDeviceName returns Build.MODEL.
    return android.os.Build.DEVICE;
  }

  public String getDeviceName() {
    return android.os.Build.MODEL;
  }

  public String getCarrier(Context context) {
    TelephonyManager manager = (TelephonyManager)context
        .getSystemService(Context.TELEPHONY_SERVICE);

    carrier = manager.getNetworkOperatorName();

    // A name made only of whitespace also counts as blank.
    return (carrier == null || carrier.trim().equals("")) ? "unknown" : carrier;
  }

  public boolean inputAvailable() {
    // getAudioSourceMax returns the highest audio source constant, and any value above zero is
    // treated as input being available.
    return MediaRecorder.getAudioSourceMax() > 0;
  }

  /**
   * Checks in order: a wired headset; then, on Honeycomb and later with A2DP on, the names of
   * connected headset devices; then the speakerphone; and finally defaults to "Phone". An empty
   * Bluetooth result, such as when the proxy has not connected yet, falls through to the speaker
   * check.
   */
  public String getAudioRouteDeviceName() {
    AudioManager audioManager = (AudioManager)XappAds.getInstance().getApplicationContext()
        .getSystemService(Context.AUDIO_SERVICE);
    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    String audioRoute = "";

    if(audioManager.isWiredHeadsetOn()) {
      audioRoute = "Wired Headset";
    } else if(audioManager.isBluetoothA2dpOn()
        && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {

      audioRoute = getApiElevenPlusName(bluetooth);
    }

    if(audioRoute.equals("")) {
      if(audioManager.isSpeakerphoneOn()) {
        audioRoute = "Phone Speaker";
      } else {
        audioRoute = "Phone";
      }
    }

    return audioRoute;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private BluetoothProfile.ServiceListener getServiceListener() {
    return new BluetoothProfile.ServiceListener() {
      @Override
      public void onServiceConnected(int profile, BluetoothProfile proxy) {
        mBtProfile = proxy;
      }

      @Override
      public void onServiceDisconnected(int profile) {
        if(profile == android.bluetooth.BluetoothProfile.HEADSET) {
          mBluetoothHeadset = null;
        }

        mBtProfile = null;
      }
    };
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private String getApiElevenPlusName(BluetoothAdapter bluetooth) {
    String ret = "";
    BluetoothDevice[] devices = bluetooth.getBondedDevices().toArray(
        new BluetoothDevice[bluetooth.getBondedDevices().size()]);

    if(mBtProfile != null) {
      for(BluetoothDevice device : devices) {

        if(mBtProfile.getConnectionState(device) == BluetoothHeadset.STATE_CONNECTED) {
          ret += device.getName();
        }
      }
    }
    return ret;
  }

  @Override
  public boolean phoneSupportsCalls() {
    TelephonyManager telephonyManager = (TelephonyManager)XappAds.getInstance().getApplicationContext()
        .getSystemService(Context.TELEPHONY_SERVICE);

    // Any non-null line number counts, even an empty string.
    return (telephonyManager.getLine1Number() != null);
  }
  
}
