/*
 * Layout kinds a feature can carry; LIST is the only value.
 */
package com.quavaren.wallaby.feature;

public enum DisplayType {
    LIST
}
