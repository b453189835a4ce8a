/*
 * Reads Nielsen settings from JSON. App ID and sfcode pairs come from the "test" and "prod"
 * sub-objects; asset ID, provider and station type come from the top level. getMetadata builds its
 * JSON string once and caches it. getAppInfo builds a new string on each call and picks one pair
 * by the isProduction flag.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class Nielsen extends Api {

    protected String _metadata;
    protected String _testAppId;
    protected String _testSfcode;
    protected String _productionAppId;
    protected String _productionSfcode;
    protected String _assetId;
    protected String _provider;
    protected String _stationType;

    public Nielsen(JsonObject settings) {
        super(ApiType.NIELSEN, settings);

        // Each environment's pair is read from its own nested object.
        JsonObject object = getSettingsObject("test");
        _testAppId = Feature.getSettingString("app_id", object);
        _testSfcode = Feature.getSettingString("sfcode", object);

        object = getSettingsObject("prod");
        _productionAppId = Feature.getSettingString("app_id", object);
        _productionSfcode = Feature.getSettingString("sfcode", object);

        _assetId = getSettingString("asset_id");
        _provider = getSettingString("provider");
        _stationType = getSettingString("station_type");
    }

    /**
     * Get the metadata for Nielsen usage.
     * @return the metadata for Nielsen usage.
     */
    public String getMetadata() {
        // Built on the first call only; fields a subclass changes later do not reach the cached
        // string.
        if (_metadata == null) {
            JsonObject metadataObject = new JsonObject();
            // dataSrc and type are fixed; only the last three properties come from settings.
            metadataObject.addProperty("dataSrc", "cms");
            metadataObject.addProperty("type", "radio");
            metadataObject.addProperty("assetid", _assetId);
            metadataObject.addProperty("stationType", _stationType);
            metadataObject.addProperty("provider", _provider);
            _metadata = metadataObject.toString();
        }
        return _metadata;
    }

    public String getAppInfo(String appName, String appVersion, boolean isProduction) {
        JsonObject appInfo = new JsonObject();

        appInfo.addProperty("appName", appName);
        // Both values come from the same environment: isProduction true gives the prod app_id and
        // sfcode, false gives the test pair.
        appInfo.addProperty("appId", isProduction ? _productionAppId : _testAppId);
        appInfo.addProperty("appVersion", appVersion);
        appInfo.addProperty("sfcode", isProduction ? _productionSfcode : _testSfcode);

        return appInfo.toString();
    }
}
