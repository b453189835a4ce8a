/*
 * Forwards media-button key events to the MediaService last passed to the static setter. Once the
 * service reports that it handled the key, an ordered broadcast is aborted so later receivers do
 * not also act on it. With no service set, presses are ignored.
 */
package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hands media button presses to the running MediaService.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    private static MediaService __mediaService;

    public static void setMediaService(MediaService mediaService) {
        __mediaService = mediaService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && __mediaService != null) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (__mediaService.handleMediaKey(event) && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }
}
