// Stand-in for com.jacobsmedia.view.AlertDialogFragment (outside code, not served): a message with an OK button.
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    public static AlertDialogFragment newInstance(int messageRes, boolean finishActivityOnClose) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("messageRes", messageRes);
        args.putBoolean("finishActivityOnClose", finishActivityOnClose);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean finish = getArguments().getBoolean("finishActivityOnClose");
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt("messageRes"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (finish) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
