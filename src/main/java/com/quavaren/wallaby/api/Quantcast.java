/*
 * Reads Quantcast settings: a key, a network, a streaming-label flag that defaults to false, and a
 * comma-separated static label string that is split into trimmed entries.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Quantcast extends Api {

    private final String _key;
    private final ArrayList<String> _staticLabels;
    private final String _network;
    private final boolean _isStreamingLabelEnabled;

    public Quantcast(JsonObject settings) {
        super(ApiType.QUANTCAST, settings);
        _key = getSettingString("key");
        String staticLabels = getSettingString("static_labels");
        if (staticLabels != null) {
            // For example, "a, b ,c" becomes [a, b, c]. An empty string still yields one empty
            // label.
            String[] labels = staticLabels.split(",");
            _staticLabels = new ArrayList<String>(labels.length);
            for (String label : labels) {
                _staticLabels.add(label.trim());
            }
        }
        else {
            // A missing setting leaves an empty list, so getStaticLabels never returns null.
            _staticLabels = new ArrayList<String>(0);
        }
        _network = getSettingString("network");

        _isStreamingLabelEnabled = getSettingsBoolean("streaming_label", false);
    }

    /**
     * Get the Quantcast key.
     *
     * @return the key.
     */
    public String getKey() {
        return _key;
    }

    /**
     * Get the list of static labels for Quantcast.
     *
     * @return the list of static labels.
     */
    public ArrayList<String> getStaticLabels() {
        // Returns the internal list itself, so changes made by a caller alter this object's
        // labels.
        return _staticLabels;
    }

    public boolean isStreamingLabelEnabled() {
        return _isStreamingLabelEnabled;
    }
}
