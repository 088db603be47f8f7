/*
 * Carries out a dialog's content, title, view lookup and window feature calls directly on that
 * dialog's framework Window, which is fetched again on every call. The lifecycle and menu hooks
 * are empty, so calling them in any order has no effect.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Stand-in for the support library's AppCompatDelegate: does the content, title, view lookup and
 * feature work of a dialog on that dialog's window. Lifecycle calls have nothing to do on a
 * framework window and stay empty.
 */
public class AppCompatDelegate {
    private final Dialog dialog;

    private AppCompatDelegate(Dialog dialog) {
        this.dialog = dialog;
    }

    public static AppCompatDelegate create(Dialog dialog, AppCompatCallback callback) {
        return new AppCompatDelegate(dialog);
    }

    private Window window() {
        return dialog.getWindow();
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void applyDayNight() {
    }

    public void installViewFactory() {
    }

    public void onStop() {
    }

    public void invalidateOptionsMenu() {
    }

    /**
     * Window.requestFeature only works before any content is set, so this must come ahead of the
     * setContentView calls; AlertDialog.Builder.create() keeps that order.
     */
    public boolean requestWindowFeature(int featureId) {
        return window().requestFeature(featureId);
    }

    /**
     * Searches the window's whole view tree, so views added through setContentView and through
     * addContentView are both found.
     */
    public View findViewById(int id) {
        return window().findViewById(id);
    }

    public void setContentView(int layoutResId) {
        window().setContentView(layoutResId);
    }

    public void setContentView(View view) {
        window().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        window().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        window().addContentView(view, params);
    }

    public void setTitle(CharSequence title) {
        window().setTitle(title);
    }
}
