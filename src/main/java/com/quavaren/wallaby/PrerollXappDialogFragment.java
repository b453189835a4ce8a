/*
 * Shows a fullscreen dialog that hosts an AdView, colored from the two arguments packed by
 * newInstance, and reports its events to an optional listener. The hosting activity must implement
 * BackButtonInterceptorInterface: onAttach registers the fragment with it so that an intercepted
 * back press dismisses the dialog, and onDismiss unregisters it. When the ad view is first laid
 * out, the view is handed to the listener. The close button and the back press both call dismiss,
 * which ends in onDismiss and the listener's close callback. Events that happen before setListener
 * is called are not delivered.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import vallelin.sdk.AdView;

public class PrerollXappDialogFragment extends DialogFragment
    implements View.OnClickListener, BackButtonInterceptorInterface.OnBackButtonInterceptedInterface {

    private PrerollDialogFragment.PrerollDialogListener _listener;
    private BackButtonInterceptorInterface _backButtonIntercept;

    public static PrerollXappDialogFragment newInstance(int backgroundColor, int foregroundColor) {
        PrerollXappDialogFragment fragment = new PrerollXappDialogFragment();

        // Capacity two for the two color entries; these keys must match the ones read back in
        // onCreateDialog.
        Bundle args = new Bundle(2);
        args.putInt("com.quavaren.wallaby.BACKGROUND_COLOR", backgroundColor);
        args.putInt("com.quavaren.wallaby.FOREGROUND_COLOR", foregroundColor);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(PrerollDialogFragment.PrerollDialogListener listener) {
        _listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message that names the interface the activity
            // lacks.
            _backButtonIntercept = (BackButtonInterceptorInterface) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " +
                    BackButtonInterceptorInterface.class.getSimpleName());
        }
        // Paired with the removal in onDismiss, so each shown dialog is registered exactly once.
        _backButtonIntercept.addBackButtonInterceptor(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme;
        // Picks the theme by API level: 13 and up gets Holo light fullscreen, 11 and 12 get Holo
        // dark fullscreen, and anything older gets the pre-Holo light fullscreen theme.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
            theme = android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
        }
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_NoActionBar_Fullscreen;
        }
        else {
            theme = android.R.style.Theme_Light_NoTitleBar_Fullscreen;
        }
        Dialog dialog = new Dialog(getActivity(), theme);
        dialog.setContentView(R.layout.dialog_xapp_ad);
        // Relies on the arguments placed by newInstance.
        dialog.findViewById(R.id.playerAdXappRoot).setBackgroundColor(getArguments().getInt("com.quavaren.wallaby.BACKGROUND_COLOR"));
        ((Button) dialog.findViewById(R.id.playerAdXappCloseButton)).setTextColor(getArguments().getInt("com.quavaren.wallaby.FOREGROUND_COLOR"));

        final AdView xappView = dialog.findViewById(R.id.playerAdXapp);

        // Set up the close button
        dialog.findViewById(R.id.playerAdXappCloseButton).setOnClickListener(this);

        // Waits for the first layout pass so the ad view is measured before it is handed to the
        // listener.
        xappView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // removeOnGlobalLayoutListener exists only from API 16; older devices need the
                // deprecated spelling. Removing the listener keeps the callback to a single call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    xappView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    xappView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // A listener set after this first layout never receives the view.
                if (_listener != null) {
                    _listener.onXappAdViewReady(xappView);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog!=null) {
            Log.d(PrerollXappDialogFragment.class.getSimpleName(), "onStart with dialog");
            // getDialog is null when the fragment is not showing as a dialog, hence the check.
            dialog.getWindow().setWindowAnimations(R.style.SplashDialogAnimationStyle);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Undoes the registration made in onAttach.
        _backButtonIntercept.removeBackButtonInterceptor(this);
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }

    @Override
    public void onClick(View view) {
        // Dismissing runs onDismiss, which unregisters the interceptor and notifies the listener.
        dismiss();
    }

    @Override
    public void onBackButtonIntercepted() {
        // A back press follows the same path as the close button.
        dismiss();
    }

}
