/*
 * Routes a dialog's content, title, view lookup, window feature and menu calls through one
 * AppCompatDelegate, which acts on the dialog's own window. getDelegate() creates the delegate
 * lazily, first from the constructor, and it is then kept for the dialog's life, so every override
 * talks to the same object. A theme id of 0 is replaced by the context theme's dialogTheme before
 * the Dialog superclass is built.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog that sends content, title, view lookup and menu calls through its delegate, and
 * keeps that object for its whole life.
 */
public class AppCompatDialog extends Dialog implements AppCompatCallback {
    private AppCompatDelegate delegate;

    public AppCompatDialog(Context context, int theme) {
        // The theme is resolved before super runs because the Dialog constructor takes the final
        // id; an id of 0 becomes the dialogTheme value.
        super(context, getThemeResId(context, theme));
        // The first getDelegate() call happens here, so delegate exists before onCreate.
        getDelegate().onCreate(null);
        getDelegate().applyDayNight();
    }

    // A theme id of 0 falls back to the dialogTheme attribute of the context's theme
    private static int getThemeResId(Context context, int themeResId) {
        // With themeResId 0, resolveAttribute follows references, so outValue.resourceId holds the
        // style id the attribute points to. If the attribute is absent, resourceId stays 0 and the
        // Dialog superclass receives 0.
        int themeId = themeResId;
        if (themeResId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dialogTheme, outValue, true);
            themeId = outValue.resourceId;
        }
        return themeId;
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // No action mode of its own: null is returned for every callback.
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    /**
     * Unlike the framework requestWindowFeature, this goes through the delegate, and it must run
     * before setContentView.
     */
    public boolean supportRequestWindowFeature(int featureId) {
        return getDelegate().requestWindowFeature(featureId);
    }

    @Override
    public View findViewById(int id) {
        return getDelegate().findViewById(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep this order: installViewFactory before the superclass onCreate, onCreate after it.
        getDelegate().installViewFactory();
        super.onCreate(savedInstanceState);
        getDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        // The superclass runs first, then the delegate, which is the reverse of the order in
        // onCreate.
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes only to the delegate, not to Dialog.setContentView, and findViewById reads
        // it back the same way.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The id is turned into text here, so the delegate only ever receives the string.
        getDelegate().setTitle(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both the Dialog and the delegate set the window title, so the two stay equal.
        super.setTitle(title);
        getDelegate().setTitle(title);
    }

    public AppCompatDelegate getDelegate() {
        // Built on first use and reused afterwards.
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, this);
        }
        return this.delegate;
    }
}
