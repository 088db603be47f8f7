/*
 * Declares the three action mode hooks a dialog answers to; AppCompatDialog implements them by
 * returning null or doing nothing.
 */
package android.support.v7.app;

import android.support.v7.view.ActionMode;

/**
 * Stand-in for the support library's AppCompatCallback: action mode callbacks, implemented by
 * AppCompatDialog.
 */
public interface AppCompatCallback {
    ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback);

    void onSupportActionModeStarted(ActionMode mode);

    void onSupportActionModeFinished(ActionMode mode);
}
