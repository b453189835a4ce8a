/*
 * Base class for outside reporting services. A subclass passes its type and a JSON settings object
 * to the constructor, then reads typed settings through the protected helpers, which never see a
 * null settings object.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * An outside service the app reports to, configured by its settings object.
 */
public abstract class Api {

    public static enum ApiType {
        NIELSEN,
        QUANTCAST,
        GOOGLE_ANALYTICS
    }

    private final ApiType _type;
    protected final JsonObject _settings;

    public Api(ApiType type, JsonObject settings) {
        _type = type;
        // Swapping in an empty object lets every helper call get without first checking for null.
        _settings = settings != null ? settings : new JsonObject();
    }

    public ApiType getType() {
        return _type;
    }

    /**
     * Null when the setting is absent or not an object.
     */
    protected JsonObject getSettingsObject(String key) {
        JsonElement value = _settings.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    protected String getSettingString(String key) {
        return Feature.getSettingString(key, _settings);
    }

    protected boolean getSettingsBoolean(String key, boolean defaultValue) {
        JsonElement value = _settings.get(key);
        // Only an absent or JSON-null value yields the default. Any other value goes through
        // Gson's getAsBoolean.
        return value == null || value.isJsonNull() ? defaultValue : value.getAsBoolean();
    }
}
