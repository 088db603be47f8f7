package android.support.v7.a;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Does the content, title, view lookup and feature work of a dialog on that dialog's window.
 * Lifecycle calls have nothing to do on a framework window and stay empty.
 */
public class f {
    private final Dialog dialog;

    private f(Dialog dialog) {
        this.dialog = dialog;
    }

    public static f a(Dialog dialog, e callback) {
        return new f(dialog);
    }

    private Window window() {
        return dialog.getWindow();
    }

    public void a(Bundle savedInstanceState) {
    }

    public void i() {
    }

    public void h() {
    }

    public void d() {
    }

    public void f() {
    }

    public boolean c(int featureId) {
        return window().requestFeature(featureId);
    }

    public View a(int id) {
        return window().findViewById(id);
    }

    public void b(int layoutResId) {
        window().setContentView(layoutResId);
    }

    public void a(View view) {
        window().setContentView(view);
    }

    public void a(View view, ViewGroup.LayoutParams params) {
        window().setContentView(view, params);
    }

    public void b(View view, ViewGroup.LayoutParams params) {
        window().addContentView(view, params);
    }

    public void a(CharSequence title) {
        window().setTitle(title);
    }
}
