package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.util.CallParameters;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class ShareDialog extends BaseDialogFragment {
    /**
     * Fragment tag
     */
    private static final String TAG = "ShareDialog";

    /* listener */
    private OnShareDialogListener listener;

    /**
     * Share dialog listener
     */
    public interface OnShareDialogListener {
        /**
         * Invoked when the share dialog has been cancelled
         */
        void onShareDialogCancelled();

        /**
         * Invoked when the user requests a picture from its photo gallery
         */
        void onRequestPicture();

        /**
         * Invoked when the user requests a photo from its camera
         */
        void onRequestPhoto();

        /**
         * Invoked when the user requests a video from its video gallery
         */
        void onRequestVideo();
    }

    /**
     * Show the share dialog
     *
     * @param manager the {@link FragmentManager} instance to use
     */
    public static void show(FragmentManager manager) {
        // The tag lookup prevents a second dialog from being stacked while one is already added.
        if (manager.findFragmentByTag(TAG) == null) {
            final FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(newInstance(), TAG);
            // Allowing state loss lets this run after the activity saved its state. In that case
            // the dialog may be missing after the activity is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Instantiate a class
     *
     * @return a {@link ShareDialog} instance
     */
    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    /**
     * Invoked when this fragment will create the dialog
     *
     * @param savedInstanceState the activity saved state
     * @return a dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] items = {
                getText(R.string.universal_call_share_picture_camera),
                getText(R.string.universal_call_share_picture_gallery),
                getText(R.string.universal_call_share_video_gallery),
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.universal_call_share_content_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Indexes follow the order of items: 0 is the camera photo, 1 the
                            // gallery picture, 2 the gallery video.
                            switch (which) {
                                case 0:
                                    listener.onRequestPhoto();
                                    break;
                                case 1:
                                    listener.onRequestPicture();
                                    break;
                                case 2:
                                    listener.onRequestVideo();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                })
                .create();
    }

    /**
     * On cancel
     *
     * @param dialog the displayed dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // If the host activity does not implement the listener, cancelling and item choices are
        // silently ignored.
        if (listener != null) {
            listener.onShareDialogCancelled();
        }
    }

    /**
     * Invoked when this fragment is being attached to a context object
     *
     * @param context the source context
     */
    @Override
    protected void onAttachToContext(Context context) {
        // The listener is only set when the host implements OnShareDialogListener. The cast is
        // guarded by the instanceof check.
        if (context instanceof OnShareDialogListener) {
            listener = (OnShareDialogListener) context;
        }
    }

    /**
     * Invoked when this fragment has been detached
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    /**
     * The dialog has started
     */
    @Override
    public void onStart() {
        super.onStart();
        final Call call = Rtcc.instance().call().get();
        if (call != null) {
            // The share prompt is flagged on the current call only while the dialog is started.
            // onStop clears the flag again.
            CallParameters.setSharePromptDisplayed(call, true);
        }
    }

    /**
     * The dialog has stopped
     */
    @Override
    public void onStop() {
        super.onStop();
        final Call call = Rtcc.instance().call().get();
        if (call != null) {
            CallParameters.setSharePromptDisplayed(call, false);
        }
    }
}
