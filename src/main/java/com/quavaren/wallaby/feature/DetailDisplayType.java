package com.quavaren.wallaby.feature;

/**
 * INTERNAL details show in the app's own fragment container; EXTERNAL ones leave the app.
 */
public enum DetailDisplayType {
    INTERNAL,
    EXTERNAL
}
