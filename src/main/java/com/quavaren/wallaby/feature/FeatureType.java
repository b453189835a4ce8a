/*
 * Kinds of feature; APP_SETTINGS is the only value declared.
 */
package com.quavaren.wallaby.feature;

public enum FeatureType {
    APP_SETTINGS
}
