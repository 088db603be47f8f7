package android.support.v7.a;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog that sends content, title, view lookup and menu calls through the object from b(), and
 * keeps that object for its whole life.
 */
public class m extends Dialog implements e {
    private f a_3;

    public m(Context context, int theme) {
        // The theme is resolved before super runs because the Dialog constructor takes the final
        // id; an id of 0 becomes the dialogTheme value.
        super(context, a(context, theme));
        // The first b() call happens here, so a_3 exists before onCreate.
        b().a((Bundle) null);
        b().i();
    }

    // A theme id of 0 falls back to the dialogTheme attribute of the context's theme
    private static int a(Context context, int themeResId) {
        int themeId = themeResId;
        if (themeResId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.support.v7.b.a.a_2.dialogTheme, outValue, true);
            themeId = outValue.resourceId;
        }
        return themeId;
    }

    @Override
    public android.support.v7.view.b a(android.support.v7.view.b.a callback) {
        return null;
    }

    @Override
    public void a(android.support.v7.view.b mode) {
    }

    @Override
    public void b(android.support.v7.view.b mode) {

    }

    public boolean a(int id) {
        return b().c(id);
    }

    @Override
    public View findViewById(int id) {
        return b().a(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        b().f();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep this order: b().h() before the superclass onCreate, and b().a(state) after it.
        b().h();
        super.onCreate(savedInstanceState);
        b().a(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        b().d();
    }

    @Override
    public void setContentView(int layoutResID) {
        b().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        b().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        b().a(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        b().b(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The id is turned into text here, so b() only ever receives the string.
        b().a(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        b().a(title);
    }

    public f b() {
        // Built on first use and reused afterwards.
        if (this.a_3 == null) {
            this.a_3 = f.a(this, this);
        }
        return this.a_3;
    }
}
