package android.support.v7.a;

/**
 * Callbacks for action modes, implemented by the dialog base m.
 */
public interface e {
    android.support.v7.view.b a(android.support.v7.view.b.a callback);

    void a(android.support.v7.view.b mode);

    void b(android.support.v7.view.b mode);
}
