// Stand-in for com.jacobsmedia.view.ListDialogFragment (outside code, not served): a list of choices reported to a listener.
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ListDialogFragment extends DialogFragment {

    public interface ListDialogFragmentListener {
        public void onListItemSelected(ListDialogFragment dialog, int index);
    }

    private ListDialogFragmentListener _listener;

    /**
     * A title of 0 shows no title.
     */
    public static ListDialogFragment newInstance(int titleRes, String[] items, boolean cancelable) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleRes", titleRes);
        args.putStringArray("items", items);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getArguments().getInt("titleRes") != 0) {
            builder.setTitle(getArguments().getInt("titleRes"));
        }
        return builder.setItems(getArguments().getStringArray("items"), (dialog, which) -> {
            if (_listener != null) {
                _listener.onListItemSelected(this, which);
            }
        }).create();
    }
}
