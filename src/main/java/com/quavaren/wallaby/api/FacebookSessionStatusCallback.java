/*
 * Facebook session status callback with an added boolean removeCallback query.
 */
package com.quavaren.wallaby.api;

import com.facebook.Session;

@SuppressWarnings("deprecation")
public interface FacebookSessionStatusCallback extends Session.StatusCallback {
    boolean removeCallback();
}
