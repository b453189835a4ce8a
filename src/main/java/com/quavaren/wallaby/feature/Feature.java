/*
 * Abstract base for an app feature. It holds immutable descriptive fields and a settings JSON
 * object, offers setting readers that tolerate null, and leaves selection handling and fragment
 * creation to subclasses. A subclass receives the host as a FeatureSupportInterface, through which
 * it can pass a fragment to showFeatureFragment or look up an Api.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class Feature {

    protected final int _id;
    protected final String _name;
    protected final FeatureType _featureType;
    protected final DisplayType _displayType;
    protected final String _image;
    protected final int _order;
    protected final DetailDisplayType _detailDisplayType;
    protected final int _favoritesCategoryId;
    /**
     * Never null: a feature without settings gets an empty object.
     */
    protected final JsonObject _settings;

    public Feature(int id, String name, FeatureType featureType, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int favoritesCategoryId, JsonObject settings) {
        _id = id;
        _name = name;
        _featureType = featureType;
        _displayType = displayType;
        _image = image;
        _order = order;
        _detailDisplayType = detailDisplayType;
        _favoritesCategoryId = favoritesCategoryId;
        _settings = settings != null ? settings : new JsonObject();
    }

    /**
     * An absent or null setting reads as false.
     */
    public boolean getSettingBoolean(String key) {
        JsonElement value = _settings.get(key);
        // The && chain short-circuits, so getAsBoolean runs only on an element that is neither
        // missing nor JSON null.
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /**
     * Null when the object is null or has no such setting.
     */
    public static String getSettingString(String key, JsonObject object) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(key);
        // A non-string primitive comes back in its string form; for example, the number 5 becomes
        // "5".
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Subclasses act on selection here, with the host reachable through support.
     */
    public abstract void onSelected(Context context, FeatureSupportInterface support);

    public abstract Fragment fragmentForContainer(Context context, FeatureSupportInterface support, boolean fromFavoritesScroller);
}
