/*
 * Gives the library's dialog fragments one attach hook, onAttachToContext, whichever onAttach
 * overload the platform calls; subclasses override that hook rather than either onAttach.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;

/**
 * The library's dialogs. onAttachToContext is called once per attach on every Android version:
 * from onAttach(Context) from Android M, from onAttach(Activity) before it.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onAttachToContext(context);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // From M on, the framework calls both overloads, so this guard keeps the hook from running
        // twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Invoked when this fragment is being attached to a context object; does nothing here.
     */
    protected void onAttachToContext(final Context context) {
    }
}
