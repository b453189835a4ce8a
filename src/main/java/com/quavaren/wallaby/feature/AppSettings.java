/*
 * Describes an app-settings feature and passes setting changes around the process as local
 * broadcasts. A change is sent as a SETTING_CHANGE intent: its MIME subtype names the SettingType
 * and its data URI carries the value. The static getters decode such intents, and
 * registerSettingChangeReceiverForSetting builds a filter that matches them. An instance decides
 * which settings to list. Configuration flags pick the optional ones in the constructor, and
 * getSettingsList adds the push, analytics and opt-out entries once, based on the support object
 * it first receives. onSelected and fragmentForContainer both hand the feature to a new
 * AppSettingsFragment.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppSettings extends Feature {

    /**
     * Booleans travel as the strings "on" and "off". The boolean readers below treat any value
     * other than "on" as false.
     */
    public static void broadcastSettingChange(Context context, SettingType settingType, boolean value){
        broadcastSettingChange(context, settingType, value ? "on" : "off");
    }

    /**
     * The setting is encoded in the MIME subtype and the value in the URI, e.g. WEATHER with "on"
     * gives type "vnd.quavaren.wbsetting/weather" and data "wbsetting:on". The broadcast is local,
     * so only receivers in this process get it.
     */
    public static void broadcastSettingChange(Context context, SettingType settingType, String value){
        Intent intent = new Intent("com.quavaren.wallaby.SETTING_CHANGE");
        Uri data = Uri.parse("wbsetting:"+value);
        String type = "vnd.quavaren.wbsetting/"+settingType.name().toLowerCase(Locale.US);
        intent.setDataAndType(data, type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the raw value only when both the action and the exact MIME type for the given
     * setting match, so an intent for another setting yields null. For data "wbsetting:off" the
     * scheme-specific part, and so the result, is "off".
     */
    public static String getBroadcastValueForSetting(SettingType setting, Intent intent){
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())){
            if (("vnd.quavaren.wbsetting/"+setting.name().toLowerCase(Locale.US)).equals(intent.getType())){
                Uri data = intent.getData();
                if (data != null){
                    return data.getSchemeSpecificPart();
                }
            }
        }
        return null;
    }

    /**
     * Null means the intent is not a change of this setting. Otherwise only "on" maps to true, so
     * "off" or any other string gives false.
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType settingType, Intent intent){
        String value = getBroadcastValueForSetting(settingType, intent);
        if (value != null){
            return "on".equals(value);
        } else {
            return null;
        }
    }

    /**
     * Drops the fixed prefix and upper-cases the rest, so "vnd.quavaren.wbsetting/autostart" gives
     * AUTOSTART. An unknown name is logged and yields null.
     */
    public static SettingType getSettingTypeFromBroadcast(Intent intent){
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())){
            String mimeType = intent.getType();
            if (mimeType != null){
                try{
                    return SettingType.valueOf(mimeType.substring("vnd.quavaren.wbsetting/".length()).toUpperCase(Locale.US));
                } catch (IllegalArgumentException e){
                    Log.e(AppSettings.class.getSimpleName(), "Got bad MIME type: "+mimeType, e);
                }
            }
        }
        return null;
    }

    /**
     * Unlike getBroadcastValueForSetting, this ignores the MIME type and returns the value of a
     * change to any setting.
     */
    public static String getStringValueFromBroadcast(Intent intent){
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())){
            Uri data = intent.getData();
            if (data != null){
                return data.getSchemeSpecificPart();
            }
        }
        return null;
    }

    /**
     * Follows the same null and "on" rule as getBooleanBroadcastValueForSetting, but for whichever
     * setting the intent carries.
     */
    public static Boolean getBooleanValueFromBroadcast(Intent intent){
        String value = getStringValueFromBroadcast(intent);
        if (value != null){
            return "on".equals(value);
        } else {
            return null;
        }
    }

    /**
     * A null setting registers for the wildcard subtype "*", so the receiver then sees changes to
     * every setting.
     */
    public static void registerSettingChangeReceiverForSetting(Context context, SettingType setting, BroadcastReceiver receiver){
        try {
            IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE", "vnd.quavaren.wbsetting/" + (setting == null ? "*" : setting.name().toLowerCase(Locale.US)));
            // The sent intents carry a wbsetting: data URI. Android only matches such data against
            // a filter that lists its scheme, so without this line no setting broadcast would
            // reach the receiver.
            filter.addDataScheme("wbsetting");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e){
            Log.e(AppSettings.class.getSimpleName(), "Bad MIME Type: vnd.quavaren.wbsetting/" + (setting == null ? "*" : setting.name().toLowerCase(Locale.US)), e);
        }
    }

    /**
     * The lower-cased constant name is the MIME subtype of the broadcast, so renaming a constant
     * changes what senders and receivers match on. The last flag is true for plain toggles and
     * false for PLAYBACK_QUALITY, QUANTCAST_PRIVACY and NIELSEN_OPT_OUT.
     */
    public static enum SettingType {
        PUSH_NOTIFICATIONS(R.string.feature_app_settings_name_push_notifications, R.string.feature_app_settings_description_push_notifications, true),
        WEATHER(R.string.feature_app_settings_name_weather, R.string.feature_app_settings_description_weather, true),
        AUTOSTART(R.string.feature_app_settings_name_autostart, R.string.feature_app_settings_description_autostart, true),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_name_remember_last_stream, R.string.feature_app_settings_description_remember_last_stream, true),
        AUTOPLAY_AUDIO(R.string.feature_app_settings_name_autoplay_audio, R.string.feature_app_settings_description_autoplay_audio, true),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_name_autoplay_video, R.string.feature_app_settings_description_autoplay_video, true),
        PLAYBACK_QUALITY(R.string.feature_app_settings_name_playback_quality, R.string.feature_app_settings_description_playback_quality, false),
        QUANTCAST_PRIVACY(R.string.feature_app_settings_name_quantcast_privacy, R.string.feature_app_settings_description_quantcast_privacy, false),
        GOOGLE_PRIVACY(R.string.feature_app_settings_name_google_privacy, R.string.feature_app_settings_description_google_privacy, true),
        NIELSEN_OPT_OUT(R.string.feature_app_settings_name_nielsen, R.string.feature_app_settings_description_nielsen, false);

        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;

        private SettingType(int nameId, int descriptionId, boolean isOnOff){
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
        }

        public int getNameId() {
            return _nameId;
        }

        public int getDescriptionId(){
            return _descriptionId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }

    }

    /**
     * Guards getSettingsList so that its additions happen on the first call only.
     */
    private boolean _addedStaticSettings = false;
    /**
     * Field initializers run after super(...) returns and before the constructor body. So these
     * flags, fetched with getSettingBoolean under the given keys, are already set when the body
     * tests them.
     */
    private boolean _hasCredits = getSettingBoolean("quavaren_credits");
    private boolean _hasVersion = getSettingBoolean("versioning");
    private boolean _hasWeather = getSettingBoolean("weather");
    private boolean _hasAutostart = getSettingBoolean("autostart");
    private boolean _hasRememberLastStream = getSettingBoolean("remember_last");
    private boolean _hasAutoplayAudio = getSettingBoolean("autoplay_audio");
    private boolean _hasAutoplayVideo = getSettingBoolean("autoplay_video");
    private boolean _hasPlaybackQuality = getSettingBoolean("playback_quality");
    /**
     * The capacity is only a hint taken from the number of entries in _settings; the list grows as
     * needed.
     */
    private List<SettingType> _allSettings = new ArrayList<SettingType>(_settings.entrySet().size());

    public AppSettings(int id, String name, FeatureType featureType, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int favoritesCategoryId, JsonObject settings) {
        super(id, name, featureType, displayType, image, order, detailDisplayType, favoritesCategoryId, settings);
        // The order of these checks fixes the order in which the settings are listed. A
        // PUSH_NOTIFICATIONS entry that getSettingsList inserts at index 0 still comes before
        // them.
        if (_hasWeather){
            _allSettings.add(SettingType.WEATHER);
        }
        if (_hasAutostart){
            _allSettings.add(SettingType.AUTOSTART);
        }
        if (_hasRememberLastStream){
            _allSettings.add(SettingType.REMEMBER_LAST_STREAM);
        }
        if (_hasAutoplayAudio){
            _allSettings.add(SettingType.AUTOPLAY_AUDIO);
        }
        if (_hasAutoplayVideo){
            _allSettings.add(SettingType.AUTOPLAY_VIDEO);
        }
        if (_hasPlaybackQuality){
            _allSettings.add(SettingType.PLAYBACK_QUALITY);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        // With the external detail display type nothing is shown; the call only logs an error.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, AppSettingsFragment.newInstance(this));
        } else {
            Log.e(AppSettings.class.getSimpleName(), "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface support, boolean fromFavoritesScroller) {
        return AppSettingsFragment.newInstance(this);
    }

    public boolean hasCredits(){
        return _hasCredits;
    }

    public boolean hasVersion(){
        return _hasVersion;
    }

    /**
     * Returns the same mutable list on every call. The support passed on the first call decides
     * which push and analytics entries are added; later calls skip the block, so a different
     * support has no effect. Example: with push messaging and Google Analytics available and only
     * weather configured, the list becomes PUSH_NOTIFICATIONS, WEATHER, GOOGLE_PRIVACY.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface support){
        if (!_addedStaticSettings){
            if (support.hasPushMessaging()){
                _allSettings.add(0, SettingType.PUSH_NOTIFICATIONS);
            }

            if (support.getApiOfType(Api.ApiType.QUANTCAST) != null){
                _allSettings.add(SettingType.QUANTCAST_PRIVACY);
            }

            if (support.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS) != null){
                _allSettings.add(SettingType.GOOGLE_PRIVACY);
            }

            if (support.getApiOfType(Api.ApiType.NIELSEN) != null){
                _allSettings.add(SettingType.NIELSEN_OPT_OUT);
            }
            _addedStaticSettings = true;
        }

        return _allSettings;
    }

}
