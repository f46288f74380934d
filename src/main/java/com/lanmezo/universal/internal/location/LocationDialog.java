/*
 * Asks the user whether to share location, in a dialog that only its two buttons can close, and
 * hands the answer to the hosting context when it implements OnLocationDialogListener. The static
 * show adds at most one instance under a fixed tag. The listener is captured on attach and dropped
 * on detach.
 */
package com.lanmezo.universal.internal.location;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;

public class LocationDialog extends BaseDialogFragment {

    private static final String TAG = "LocationDialog";

    private OnLocationDialogListener listener;

    public static void show(FragmentManager manager) {
        // A dialog already present under TAG is left alone, so repeated calls never stack copies.
        Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(newInstance(), TAG);
            // Allows showing after the host has saved its state, at the cost that the dialog may
            // not be restored with it.
            transaction.commitAllowingStateLoss();
        }
    }

    public static LocationDialog newInstance() {
        return new LocationDialog();
    }

    /**
     * Both buttons dismiss the dialog, and the listener, if any, gets true for yes and false for
     * no.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builder calls: message, positive button, negative button, not cancelable, create
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.universal_location_request)
                .setPositiveButton(R.string.universal_location_request_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRequestLocationConfirmation(true);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_location_request_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRequestLocationConfirmation(false);
                        }
                    }
                })
                .setCancelable(false)
                .create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // DialogFragment applies its own cancelable flag to the dialog, so this call is what keeps
        // the back button from dismissing it.
        setCancelable(false);

        return dialog;
    }

    @Override
    protected void onAttachToContext(Context context) {
        // A host that does not implement the interface gets no callback, and the buttons then only
        // close the dialog.
        if (context instanceof OnLocationDialogListener) {
            listener = (OnLocationDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnLocationDialogListener {
        void onRequestLocationConfirmation(boolean confirmed);
    }
}
