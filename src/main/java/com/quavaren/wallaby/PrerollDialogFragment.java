/*
 * Dialog fragment that declares only a nested listener: one callback takes an AdView, the other
 * reports the dialog closing.
 */
package com.quavaren.wallaby;

import android.support.v4.app.DialogFragment;

import vallelin.sdk.AdView;

/**
 * Dialog shown before the station starts.
 */
public class PrerollDialogFragment extends DialogFragment {

    public interface PrerollDialogListener {
        void onXappAdViewReady(AdView adView);

        void onPrerollDialogClosed();
    }
}
